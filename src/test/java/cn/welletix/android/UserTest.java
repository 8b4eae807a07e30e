/*
 * Robolectric tests of the home screen's user tab and of the about screen. Each test launches a
 * screen through the ShopHarness helpers, clicks views by id, and checks either the text shown or
 * the activity the click started. The logged-in test calls loggedIn() before launching the screen.
 */
package cn.welletix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import cn.welletix.android.act.ActAbout;
import cn.welletix.android.act.ActConllectionCommodity;
import cn.welletix.android.act.ActConllectionSeller;
import cn.welletix.android.act.ActFeedback;
import cn.welletix.android.act.ActHome;
import cn.welletix.android.act.ActLogin;
import cn.welletix.android.act.ActMyCommodity;
import cn.welletix.android.act.ActRegistSeller;

import org.junit.Test;

public class UserTest extends ShopHarness {

	/**
	 * Starts each tab test on a freshly launched ActHome by clicking the fourth footer item, so no
	 * state carries over between tests.
	 */
	private ActHome userTab() {
		ActHome home = launch(ActHome.class);
		click(home, R.id.hmj_home_footer_menu4);
		return home;
	}

	/**
	 * getNextStartedActivity takes the intent off Robolectric's queue. Successive calls on one
	 * home therefore each see the intent from their own click. A click that started nothing gives
	 * null, and getComponent then throws.
	 */
	private void opens(ActHome home, int button, Class<? extends Activity> cls) {
		click(home, button);
		assertEquals(cls.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loggedOutTheUserTabWelcomesAndSendsTheUserButtonsToLogin() {
		ActHome home = userTab();
		assertEquals("欢迎来到红木集", text(home, R.id.hmj_user_text));
		assertEquals("登录", text(home, R.id.hmj_user_loginbtn_text));
		// While logged out, the logo view is GONE, not merely invisible.
		assertEquals(View.GONE, home.findViewById(R.id.hmj_user_logo).getVisibility());
		assertEquals("v1.0.0", text(home, R.id.hmj_user_version));
		// Logged out, buttons 0 to 3 all lead to login, while buttons 4, 5 and 7 open their own
		// screens. Button 6 is the update check, tested separately.
		opens(home, R.id.hmj_user_btn0, ActLogin.class);
		opens(home, R.id.hmj_user_btn1, ActLogin.class);
		opens(home, R.id.hmj_user_btn2, ActLogin.class);
		opens(home, R.id.hmj_user_btn3, ActLogin.class);
		opens(home, R.id.hmj_user_btn4, ActRegistSeller.class);
		opens(home, R.id.hmj_user_btn5, ActFeedback.class);
		opens(home, R.id.hmj_user_btn7, ActAbout.class);
	}

	@Test
	public void loggedInTheUserTabShowsTheUserOpensItsListsAndLogsOutAfterConfirmation() throws Exception {
		loggedIn();
		ActHome home = userTab();
		assertEquals("测试用户", text(home, R.id.hmj_user_text));
		assertEquals("注销", text(home, R.id.hmj_user_loginbtn_text));
		// Once logged in, buttons 1 to 3 open the user's lists instead of login.
		opens(home, R.id.hmj_user_btn1, ActConllectionCommodity.class);
		opens(home, R.id.hmj_user_btn2, ActConllectionSeller.class);
		opens(home, R.id.hmj_user_btn3, ActMyCommodity.class);
		// Button 0 asks for confirmation first. The negative answer must leave the user logged in
		// and the name shown.
		click(home, R.id.hmj_user_btn0);
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("测试用户", text(home, R.id.hmj_user_text));
		// The positive answer clears app().user, and the tab returns to its logged-out texts
		// without being relaunched.
		click(home, R.id.hmj_user_btn0);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertNull(app().user);
		assertEquals("欢迎来到红木集", text(home, R.id.hmj_user_text));
		assertEquals("登录", text(home, R.id.hmj_user_loginbtn_text));
	}

	@Test
	public void theUpdateButtonSaysWhatTheUpdateServiceAnswered() {
		ActHome home = userTab();
		// The update answer arrives later on the main looper. waitForToast waits for the no-update
		// message, and by then the last dialog shown must be closed.
		click(home, R.id.hmj_user_btn6);
		waitForToast("当前是最新版本！");
		assertFalse(lastDialog().isShowing());
	}

	@Test
	public void aboutShowsTheVersionAndCallsTheServicePhone() {
		ActAbout about = launch(ActAbout.class);
		assertEquals("关于我们", text(about, R.id.temp_title));
		assertEquals("当前版本 v1.0.0", text(about, R.id.hmj_about_appvers));
		assertEquals("客服热线：400-800-1234", text(about, R.id.hmj_about_phone));
		click(about, R.id.hmj_about_btn1);
		// ACTION_DIAL opens the dialer with the number filled in but places no call. Its data is
		// the tel: URI of the number the screen shows.
		Intent dial = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-800-1234", dial.getDataString());
	}
}
