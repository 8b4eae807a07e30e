/*
 * Shows a splash screen for about two seconds, then opens the home page and closes itself;
 * pressing back exits the whole app instead.
 */
package com.telleria.template;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import cn.welletix.android.R;
import cn.welletix.android.act.ActHome;
import cn.jpush.android.api.JPushInterface;

import com.telleria.app.WJYApplication;
import com.telleria.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class TempWelcom extends TemplateActivity {
	private SharedPreferences sp;
	private LinearLayout layout;
	private Timer mTimer;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				sp.getInt("versionCode", 0);
				// the home page is only opened when the version code can be read
				Utils.getVersonCode(getAct());
				skipPage(ActHome.class);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}finally {
				// The finally block closes the splash whether or not the home page was opened.
				finish();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//极光推送初始化
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		// slideFinishLayout already exists because TempSlideFinishActivity.onCreate built it in
		// the super chain.
		slideFinishLayout.setBackgroundColor(Color.WHITE);
		setContentView(R.layout.temp_welcom);
		// TemplateActivity never calls init, so this subclass does it after setting its layout.
		init(savedInstanceState);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		sp = getSharedPreferences("wjy_guide", Activity.MODE_PRIVATE);
		layout = fv(R.id.welcome_layout);
		mTimer = new Timer();
		mTimer.schedule(new WelTimerTask(), 0, 1000);
	}
	@Override
	public boolean getSupportSlide(){
		return false;
	}

	@Override
	public void onBackPressed() {
		WJYApplication.getInstance().exit();
	}

	private class WelTimerTask extends TimerTask {
		private int curTarget = 0;
		private final static int TARGET = 2;

		@Override
		public void run() {
			// The task runs at about 0 s, 1 s and 2 s: the first two runs raise curTarget to 1 and
			// 2, and the third sees TARGET, posts message 1 once and stops the timer.
			if (curTarget == TARGET) {
				mHandler.sendEmptyMessage(1);
				mTimer.cancel();
				mTimer=null;
			} else {
				curTarget++;
			}

		}
	};

}
