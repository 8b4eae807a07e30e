/*
 * Drives the login, registration and password-recovery screens through the inherited harness. The
 * tests type into fields, click buttons and assert the toast each step produces. registeredPhone
 * supplies an account that logs in with 123456, newPhone an unregistered one, and smsCode gives a
 * phone's sent code, or null until one exists. Local validation is read with toast() right after
 * the click, while answers from the shop are awaited with waitForToast.
 */
package cn.welletix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;

import cn.welletix.android.act.ActFindPwd;
import cn.welletix.android.act.ActLogin;
import cn.welletix.android.act.ActRegist;

import com.telleria.template.TempLogin;

import org.junit.Test;

public class AccountTest extends ShopHarness {

	private void login(ActLogin login, String phone, String pwd) {
		type(login, R.id.hmj_login_account, phone);
		type(login, R.id.hmj_login_pwd, pwd);
		click(login, R.id.hmj_login_btn);
	}

	@Test
	public void loginChecksItsFieldsAndTheShopsAnswer() throws Exception {
		ActLogin login = launch(ActLogin.class);
		// An empty phone is rejected before the password is looked at.
		login(login, "", "");
		assertEquals("请输入手机号", toast());
		login(login, "13900000000", "");
		assertEquals("请输入密码", toast());
		// A wrong password goes to the shop, so its answer is awaited; no user is stored and the
		// screen stays open.
		login(login, registeredPhone(), "654321");
		waitForToast("手机号或密码错误");
		assertNull(app().user);
		assertFalse(login.isFinishing());
	}

	@Test
	public void loginLogsInSavesTheAccountAndRefillsIt() throws Exception {
		String phone = registeredPhone();
		ActLogin login = launch(ActLogin.class);
		type(login, R.id.hmj_login_account, phone);
		type(login, R.id.hmj_login_pwd, "123456");
		// Submits through the keyboard's Go action instead of the button, covering that path too.
		editorAction(login, R.id.hmj_login_pwd, EditorInfo.IME_ACTION_GO);
		waitForToast("登录成功");
		assertTrue(login.isFinishing());
		assertEquals("测试用户", app().user.getName());
		// A fresh login screen comes back filled with the phone and password, so a successful
		// login saves both.
		ActLogin again = launch(ActLogin.class);
		assertEquals(phone, text(again, R.id.hmj_login_account));
		assertEquals("123456", text(again, R.id.hmj_login_pwd));
		// Both links are used on the same screen, and each click must start its named activity.
		click(again, R.id.hmj_login_regist);
		follow(again, ActRegist.class);
		click(again, R.id.hmj_login_findpwd);
		follow(again, ActFindPwd.class);
	}

	private void fillRegist(ActRegist regist, String phone, String name, String pwd, String pwd2, String code) {
		type(regist, R.id.hmj_regist_phone, phone);
		type(regist, R.id.hmj_regist_account, name);
		type(regist, R.id.hmj_regist_pwd, pwd);
		type(regist, R.id.hmj_regist_pwd2, pwd2);
		type(regist, R.id.hmj_regist_code, code);
		click(regist, R.id.hmj_regist_btn);
	}

	@Test
	public void registerGetsTheCodeRegistersAndLoginThenLogsInByItself() throws Exception {
		String phone = newPhone();
		ActRegist regist = launch(ActRegist.class);
		type(regist, R.id.hmj_regist_phone, phone);
		click(regist, R.id.hmj_regist_getsms);
		waitFor(() -> smsCode(phone) != null);
		// The countdown text looks like 59s; the pattern accepts 50s to 59s, so a few elapsed
		// seconds still match.
		waitFor(() -> text(regist, R.id.hmj_regist_getsms_text).matches("5\\ds"));
		assertFalse(regist.findViewById(R.id.hmj_regist_getsms).isEnabled());
		// Picks a code sure to differ from the real one: 111111 if the real code is 000000,
		// otherwise 000000.
		fillRegist(regist, phone, "张三", "abcdef", "abcdef", "000000".equals(smsCode(phone)) ? "111111" : "000000");
		waitForToast("验证码错误");
		fillRegist(regist, phone, "张三", "abcdef", "abcdef", smsCode(phone));
		waitForToast("注册成功");
		assertTrue(regist.isFinishing());
		// Login launched with nothing typed still succeeds as the new user, so registration saved
		// the credentials the login screen submits itself.
		launch(ActLogin.class);
		waitForToast("登录成功");
		assertEquals("张三", app().user.getName());
	}

	@Test
	public void registerChecksPhoneNamePasswordAndCodeInOrder() throws Exception {
		ActRegist regist = launch(ActRegist.class);
		click(regist, R.id.hmj_regist_getsms);
		assertEquals("请输入您的手机号码", toast());
		// 12345678901 has eleven digits yet is rejected, so the phone check is more than a length
		// check; ten digits fails too.
		type(regist, R.id.hmj_regist_phone, "12345678901");
		click(regist, R.id.hmj_regist_getsms);
		assertEquals("请输入正确的手机号码", toast());
		fillRegist(regist, "1390000000", "张三", "abcdef", "abcdef", "1");
		assertEquals("请输入正确的手机号码", toast());
		fillRegist(regist, "13900000000", "", "abcdef", "abcdef", "1");
		assertEquals("请输入用户名", toast());
		// Lengths 5 and 17 are both rejected, bracketing the allowed 6 to 16.
		fillRegist(regist, "13900000000", "张三", "abcde", "abcde", "1");
		assertEquals("密码长度必须在6~16之间", toast());
		fillRegist(regist, "13900000000", "张三", "abcdefghijklmnopq", "abcdefghijklmnopq", "1");
		assertEquals("密码长度必须在6~16之间", toast());
		fillRegist(regist, "13900000000", "张三", "abcdef", "abcdeg", "1");
		assertEquals("两次密码不一致", toast());
		fillRegist(regist, "13900000000", "张三", "abcdef", "abcdef", "");
		assertEquals("请输入验证码", toast());
		String phone = registeredPhone();
		// A real code is requested straight from the API so the form reaches the shop, which then
		// refuses the already registered phone.
		api("user_getCode", "user.phone", phone);
		fillRegist(regist, phone, "张三", "abcdef", "abcdef", smsCode(phone));
		waitForToast("该手机号已注册");
	}

	private void fillFindPwd(ActFindPwd find, String phone, String code) {
		type(find, R.id.hmj_findpwd_phone, phone);
		type(find, R.id.hmj_findpwd_code, code);
		click(find, R.id.hmj_findpwd_btn);
	}

	private void newPassword(ActFindPwd find, String pwd, String pwd2) {
		type(find, R.id.hmj_update_pwd, pwd);
		type(find, R.id.hmj_update_pwd2, pwd2);
		click(find, R.id.hmj_update_btn);
	}

	@Test
	public void findPasswordChecksPhoneAndCodeThenSetsTheNewPassword() throws Exception {
		String phone = registeredPhone();
		ActFindPwd find = launch(ActFindPwd.class);
		// A remembered password is saved first so the end of the test can show that a reset clears
		// it.
		new TempLogin(find).setPhoneAndPassWord(phone, "123456");
		fillFindPwd(find, "", "1");
		assertEquals("请输入您的手机号码", toast());
		fillFindPwd(find, "1234", "1");
		assertEquals("请输入正确的手机号码", toast());
		fillFindPwd(find, phone, "");
		assertEquals("请输入验证码", toast());
		click(find, R.id.hmj_findpwd_getsms);
		waitFor(() -> smsCode(phone) != null);
		// A wrong code still opens the new-password step, so the code is only checked when the new
		// password is sent.
		fillFindPwd(find, phone, "000000".equals(smsCode(phone)) ? "111111" : "000000");
		assertTrue(find.findViewById(R.id.hmj_updatepwd_layout).isShown());
		newPassword(find, "new-password", "new-passwort");
		assertEquals("两次密码不一致", toast());
		newPassword(find, "new-password", "new-password");
		// The shop rejects the wrong code and the screen returns to the code step.
		waitForToast("验证码错误");
		assertTrue(find.findViewById(R.id.hmj_findpwd_code_layout).isShown());
		fillFindPwd(find, phone, smsCode(phone));
		// With the right code, a five-character password is answered at once with the code error
		// toast rather than a length message.
		newPassword(find, "12345", "12345");
		assertEquals("验证码错误", toast());
		newPassword(find, "new-password", "new-password");
		waitForToast("密码重置成功");
		assertTrue(find.isFinishing());
		// The reset clears the remembered password, and logging in with the new one returns code
		// "1".
		assertEquals("", new TempLogin(find).getPassWord());
		assertEquals("1", api("user_login", "user.phone", phone, "user.pwd", "new-password").getString("code"));
	}
}
