/*
 * Registers a user by phone, account name, password and SMS code. One button asks the server to
 * send a code to the phone, and the other validates the form and posts the registration. After a
 * successful code request, a 60-second countdown runs on a Timer thread and posts each tick to
 * timerHanlder on the main thread, which keeps the send button disabled and shows the remaining
 * seconds until zero re-enables it. On success, the phone and password are passed to TempLogin,
 * the static isRegist is set, and the activity finishes.
 */
package cn.welletix.android.act;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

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

public class ActRegist extends TempBaseActivity implements View.OnClickListener {
	public static boolean isRegist = false;

	/**
	 * Cleared before and after each code request; checkRegistInfo compares the typed code with it
	 * only when it is non-empty.
	 */
	private String code = "";
	/**
	 * With no delay, a period of 1000 ms and a count of 60, the countdown ticks once a second from
	 * 59 down to 0.
	 */
	private static final long DELAY = 0;
	private static final long PERIOD = 1000;
	private static final int MIN_SECONDS = 0;
	private static final int MAX_SECONDS = 60;
	private int seconds;
	/**
	 * Set by onDestroy; the running task sees it on its next tick and cancels itself and the
	 * timer.
	 */
	private boolean stopTimer = false;
	private Timer t = null;

	@Override
	protected void init(Bundle savedInstanceState) {
		loadMainUI(R.layout.hmj_act_regist);
		title("注册");

		isRegist = false;

		aq.id(R.id.hmj_regist_getsms).clicked(this);
		aq.id(R.id.hmj_regist_btn).clicked(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hmj_regist_getsms:
			checkSendInfo();
			break;

		case R.id.hmj_regist_btn:
			checkRegistInfo();
			break;

		default:
			break;
		}
	}

	private void checkRegistInfo() {
		final String phone = aq.id(R.id.hmj_regist_phone).getText().toString();
		String account = aq.id(R.id.hmj_regist_account).getText().toString();
		String pwd = aq.id(R.id.hmj_regist_pwd).getText().toString();
		String pwd2 = aq.id(R.id.hmj_regist_pwd2).getText().toString();
		String code = aq.id(R.id.hmj_regist_code).getText().toString();
		// Matches 11 digits starting with 13, 15 or 18 followed by eight digits; "13800000000"
		// passes, while "14800000000" and a 10-digit number fail.
		String regex = "^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";
		Pattern p = Pattern.compile(regex);
		Matcher matcher = p.matcher(phone);
		if (!matcher.matches()) {
			toast("请输入正确的手机号码");
		} else if ("".equals(account)) {
			toast("请输入用户名");
		} else if (!(pwd.length() >= 6 && pwd.length() <= 16)) {
			toast("密码长度必须在6~16之间");
		} else if (!pwd.equals(pwd2)) {
			toast("两次密码不一致");
		} else if (TextUtils.isEmpty(code)) {
			toast("请输入验证码");
		} else if (!code.equals(this.code) && !TextUtils.isEmpty(this.code)) {
			toast("您输入的验证码不正确");
		} else
			goRegist();
	}

	private void goRegist() {
		final String phone = aq.id(R.id.hmj_regist_phone).getText().toString();
		final String account = aq.id(R.id.hmj_regist_account).getText().toString();
		final String pwd = aq.id(R.id.hmj_regist_pwd).getText().toString();
		final String code = aq.id(R.id.hmj_regist_code).getText().toString();

		String url = "http://www.shop.example/api/user_registered";
		Map<String, String> params = new HashMap<String, String>();
		params.put("user.phone", phone);
		params.put("user.name", account);
		params.put("user.pwd", pwd);
		params.put("code", code);

		Dialog dialog = Utils.createLoadingDialog(this);

		aq.progress(dialog).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object == null) {
					toast_net_error();
				} else {
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						if (!"1".equals(code)) {
							toast(msg);
						} else {
							isRegist = true;
							new TempLogin(ActRegist.this).setPhoneAndPassWord(phone, pwd);
							toast("注册成功");
							ActRegist.this.finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void checkSendInfo() {
		String phone = aq.id(R.id.hmj_regist_phone).getText().toString();
		// Empty input and malformed input get different prompts.
		if ("".equals(phone)) {
			toast("请输入您的手机号码");
		} else {
			String regex = "^((13[0-9])|(15[0-9])|(18[0-9]))\\d{8}$";
			Pattern p = Pattern.compile(regex);
			Matcher matcher = p.matcher(phone);
			if (!matcher.matches()) {
				toast("请输入正确的手机号码");
			} else {
				code = "";
				getSms(phone);
			}
		}
	}

	private void getSms(String phone) {
		String url = "http://www.shop.example/api/user_getCode?user.phone=" + phone;

		Dialog dialog = Utils.createLoadingDialog(this);

		aq.progress(dialog).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jsonObj, AjaxStatus status) {
				if (jsonObj == null) {
					toast("未连接服务");
				} else {
					code = "";
					try {
						String _code = jsonObj.getString("code");
						String msg = jsonObj.getString("msg");
						// Only "0" counts as failure here; any other code starts the countdown.
						if ("0".equals(_code)) {
							toast(msg);
						} else {
							// The button is disabled at once, so it cannot be tapped again before
							// the first tick.
							aq.id(R.id.hmj_regist_getsms).enabled(false);
							aq.id(R.id.hmj_regist_getsms).background(R.drawable.hmj_not_can_click);
							timer();
						}
					} catch (JSONException e) {
					}
				}
			}
		});
	}

	private void timer() {
		t = null;
		// A new daemon Timer is created for each countdown.
		t = new Timer(true);
		stopTimer = false;
		seconds = MAX_SECONDS;

		// 新建一个任务
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				// The count is decremented on the timer thread before sending; starting at 60, the
				// first message shows 59s, and the message sent when the count reaches 0 carries
				// arg1 = 1 and ends the schedule.
				seconds--;
				msg.arg1 = 0;
				if (seconds == MIN_SECONDS) {
					msg.arg1 = 1;
					timerHanlder.sendMessage(msg);
					cancel();
					t.cancel();
				} else {
					timerHanlder.sendMessage(msg);
					// The message is sent before the flag is checked, so one more tick can still
					// reach the handler.
					if (stopTimer) {
						cancel();
						t.cancel();
					}
				}
			}
		};
		t.schedule(task, DELAY, PERIOD);
	}

	private Handler timerHanlder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 1:
				aq.id(R.id.hmj_regist_getsms_text).text("发送验证码");
				aq.id(R.id.hmj_regist_getsms).enabled(true);
				aq.id(R.id.hmj_regist_getsms).background(R.drawable.hmj_base_btn_bg);
				break;
			case 0:
				// The count is read when the message is handled, not when it was sent.
				aq.id(R.id.hmj_regist_getsms_text).text(seconds + "s");
				aq.id(R.id.hmj_regist_getsms).enabled(false);
				aq.id(R.id.hmj_regist_getsms).background(R.drawable.hmj_not_can_click);
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the flag is set here; the timer stops on its next tick rather than immediately.
		stopTimer = true;
	}

}
