/*
 * Resets a password in two steps on one screen. checkSendInfo checks the phone and requests an SMS
 * code, after which a Timer counts down 60 one-second ticks while the send button stays disabled.
 * mSwitch checks the phone and code and swaps to the new-password layout. checkPwd then leads to
 * updatePwd, which sends phone, code and new password together. The timer thread and the UI thread
 * share seconds and stopTimer, and timerHanlder carries each tick back to the UI thread.
 */
package cn.welletix.android.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.welletix.android.R;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.telleria.template.TempBaseActivity;
import com.telleria.template.TempLogin;
import com.telleria.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ActFindPwd extends TempBaseActivity implements View.OnClickListener {
	private String code = "";
	/**
	 * Set by onDestroy; the timer task checks it after each tick and cancels itself.
	 */
	private boolean stopTimer = false;
	private Timer t = null;
	/**
	 * Counts down from MAX_SECONDS on the timer thread; mSwitch also writes it.
	 */
	private int seconds;
	private final static int MIN_SECONDS = 0;
	private final static int MAX_SECONDS = 60;
	/**
	 * A zero delay makes the first tick run as soon as the task is scheduled.
	 */
	private final static long DELAY = MIN_SECONDS;
	private final static long PERIOD = 1000;

	@Override
	protected void init(Bundle savedInstanceState) {
		loadMainUI(R.layout.hmj_act_findpwd);
		title("忘记密码");

		aq.id(R.id.hmj_findpwd_getsms).clicked(this);
		aq.id(R.id.hmj_findpwd_btn).clicked(this);
		aq.id(R.id.hmj_update_btn).clicked(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hmj_findpwd_getsms:
			checkSendInfo();
			break;
		case R.id.hmj_findpwd_btn:
			mSwitch();
			break;
		case R.id.hmj_update_btn:
			checkPwd();
			break;
		}
	}

	private void mSwitch() {
		String phone = aq.id(R.id.hmj_findpwd_phone).getText().toString();
		String code = aq.id(R.id.hmj_findpwd_code).getText().toString();
		if ("".equals(phone)) {
			toast("请输入您的手机号码");
		} else {
			// Accepts 11 digits starting with 13, 15 or 18: "13812345678" matches, while
			// "17012345678" or a 10-digit number does not.
			String regex = "^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";
			Pattern p = Pattern.compile(regex);
			// 利用匹配器类判断字符串是否满足正则
			Matcher matcher = p.matcher(phone);
			if (!matcher.matches()) {
				toast("请输入正确的手机号码");
			} else {

				if (TextUtils.isEmpty(code)) {
					toast("请输入验证码");
				} else {
					// Zeroing the counter ends a running countdown at its next tick, because
					// seconds-- then falls to -1, which is at most MIN_SECONDS.
					seconds = MIN_SECONDS;
					aq.id(R.id.hmj_findpwd_code_layout).gone();
					aq.id(R.id.hmj_updatepwd_layout).visible();
				}
			}
		}
	}

	private void checkSendInfo() {
		String phone = aq.id(R.id.hmj_findpwd_phone).getText().toString();
		if ("".equals(phone)) {
			toast("请输入您的手机号码");
		} else {
			String regex = "^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";
			Pattern p = Pattern.compile(regex);
			// 利用匹配器类判断字符串是否满足正则
			Matcher matcher = p.matcher(phone);
			if (!matcher.matches()) {
				toast("请输入正确的手机号码");
			} else {
				code = "";
				getSms(phone);
			}
		}
	}

	private void checkPwd() {
		String pwd = aq.id(R.id.hmj_update_pwd).getText().toString();
		String pwd2 = aq.id(R.id.hmj_update_pwd2).getText().toString();
		// Lengths 6 through 16 pass, so "123456" continues and a 5- or 17-character password stops
		// here.
		if (pwd.length() < 6 || pwd.length() > 16) {
			// 密码长度不在6到16位之间时不做处理
		} else if (!pwd.equals(pwd2)) {
			toast("两次密码不一致");
		} else {
			updatePwd();
		}
	}

	private void updatePwd() {
		String url = "http://www.shop.example/app/user_recoveryPwd";
		Map<String, String> params = new HashMap<String, String>();
		// Phone and code are read from the first step's fields, which keep their text while that
		// layout is hidden.
		params.put("user.phone", aq.id(R.id.hmj_findpwd_phone).getText().toString());
		params.put("code", aq.id(R.id.hmj_findpwd_code).getText().toString());
		params.put("user.pwd", aq.id(R.id.hmj_update_pwd).getText().toString());
		aq.progress(Utils.createLoadingDialog(this)).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object == null) {
					toast_net_error();
				} else {
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						if (!"1".equals(code)) {
							toast(msg);
							// On failure the first step is shown again so the phone or code can be
							// corrected.
							aq.id(R.id.hmj_findpwd_code_layout).visible();
							aq.id(R.id.hmj_updatepwd_layout).gone();
						} else {
							toast("密码重置成功", Toast.LENGTH_LONG);
							new TempLogin(ActFindPwd.this).setPassWord("");
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 请求验证码
	 */
	private void getSms(String phone) {
		// The phone goes straight into the query string; checkSendInfo only calls this after the
		// regex has passed.
		String url = "http://www.shop.example/app/user_getCode?user.phone=" + phone;
		aq.progress(Utils.createLoadingDialog(this)).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject jsonObj, AjaxStatus status) {
				if (jsonObj == null) {
					toast("未连接服务");
				} else {
					code = "";
					try {
						String resultCode = jsonObj.getString("code");
						String msg = jsonObj.getString("msg");
						// Code "0" means failure and shows msg; any other code disables the send
						// button and starts the countdown.
						if ("0".equals(resultCode)) {
							toast(msg);
						} else {
							aq.id(R.id.hmj_findpwd_getsms).enabled(false);
							aq.id(R.id.hmj_findpwd_getsms).background(R.drawable.hmj_not_can_click);
							timer();
						}
					} catch (JSONException e) {
					}
				}
			}
		});
	}

	/**
	 * Created during construction on the main thread, so messages sent from the timer thread are
	 * handled there. arg1 0 shows the remaining seconds, and 1 restores the send button.
	 */
	private Handler timerHanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 0:
				aq.id(R.id.hmj_findpwd_getsms_text).text(seconds + "s");
				aq.id(R.id.hmj_findpwd_getsms).enabled(false);
				aq.id(R.id.hmj_findpwd_getsms).background(R.drawable.hmj_not_can_click);
				break;
			case 1:
				aq.id(R.id.hmj_findpwd_getsms_text).text("发送验证码");
				aq.id(R.id.hmj_findpwd_getsms).enabled(true);
				aq.id(R.id.hmj_findpwd_getsms).background(R.drawable.hmj_base_btn_bg);
				break;
			}
		}
	};

	private void timer() {
		t = null;
		// A daemon Timer, so its thread does not keep the process alive.
		t = new Timer(true);
		stopTimer = false;
		seconds = MAX_SECONDS;
		
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				// Trace: the first tick takes 60 to 59 and shows "59s"; the sixtieth tick reaches
				// 0, sends arg1 1 and cancels both the task and the timer.
				seconds--;
				msg.arg1 = 0;
				if (seconds <= MIN_SECONDS) {
					msg.arg1 = 1;
					timerHanlder.sendMessage(msg);
					this.cancel();
					t.cancel();
				} else {
					timerHanlder.sendMessage(msg);
					// When stopTimer is set, the current count is still sent once before the task
					// and timer are cancelled.
					if (stopTimer) {
						this.cancel();
						t.cancel();
					}
				}
			}
		};
		t.schedule(task, DELAY, PERIOD);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only raises the flag; the timer stops at its next tick.
		stopTimer = true;
	}
}
