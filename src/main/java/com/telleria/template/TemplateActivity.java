/*
 * Base for the app's activities. On creation it can make the status bar translucent, registers
 * itself with the application and creates the shared AQuery, and it reports page and session
 * events to analytics and push on every resume and pause. It also carries the application's city
 * and user through saved state and offers view lookup, navigation, toast, measurement and logging
 * helpers. Subclasses implement init and must call it themselves, because this class never does.
 */
package com.telleria.template;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.AQuery;
import com.umeng.analytics.MobclickAgent;
import com.telleria.app.WJYApplication;
import com.telleria.custom.CToast;
import com.telleria.vo.User;

public  abstract class TemplateActivity extends TempSlideFinishActivity {

	public WJYApplication app;
	public AQuery aq;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Subclasses return false from getSupporStateBarColor to keep the status bar opaque.
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT && getSupporStateBarColor()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		WJYApplication.getInstance().addAct(this);
		app = (WJYApplication) getApplication();
		// aq is ready only after this line, so subclasses can use it only after super.onCreate.
		aq = new AQuery(this);
		MobclickAgent.updateOnlineConfig(this);


	}

	@Override
	public boolean getSupportLeftSlide(){
		return true;
	}
	public boolean getSupporStateBarColor() {
		return true;
	}

	protected abstract void init(Bundle savedInstanceState);
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that getIntent returns the newest one when the activity is
		// brought back with a fresh intent.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page names are the simple class name, so each subclass is tracked as its own page;
		// onPageStart and onPageEnd pair across resume and pause.
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	public <T extends View> T fv(int resId) {
		return (T)findViewById(resId);
	}
	
	public <T extends View> T fv(View v,int resId) {
		return (T) v.findViewById(resId);
	}
	
	protected Activity getAct() {
		return this;
	}

	public int getStatusHeight() {
		// The value stays -1 if the reflective lookup fails at any step.
		int statusHeight = -1;
		try {
			// Reads the platform's internal status_bar_height dimension id by reflection and
			// converts it to pixels for this device.
			Class<?> clazz = Class.forName("com.android.internal.R$dimen");
			Object object = clazz.newInstance();
			int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
			statusHeight = getResources().getDimensionPixelSize(height);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusHeight;
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These are saved so that a recreated process gets them back in onRestoreInstanceState.
		outState.putString("city", app.city);
		outState.putSerializable("user", app.user);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The platform calls this after onStart, so onCreate and init run before app.city and
		// app.user are put back.
		app.city = savedInstanceState.getString("city");
		app.user = (User) savedInstanceState.getSerializable("user");
		app.initImageLoader();
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	public void skipPage(Class<? extends Activity> clz) {
		Intent intent = new Intent(this, clz);
		startActivity(intent);
	}
	
	public void skipPage(Class<? extends Activity> clz, String value) {
		Intent intent = new Intent(this, clz);
		if (value != null) {
			intent.putExtra("value", value);
		}
		startActivity(intent);
	}
	
	public void skipPage(Class<? extends Activity> clz, String key,String value) {
		Intent intent = new Intent(this, clz);
		if (value != null && key != null) {
			intent.putExtra(key, value);
		}
		startActivity(intent);
	}

	/**
	 * Only the activity has this boolean variant; a null key sends no extra.
	 */
	public void skipPage(Class<? extends Activity> clz, String key, boolean value) {
		Intent intent = new Intent(this, clz);
		if (key != null) {
			intent.putExtra(key, value);
		}
		startActivity(intent);
	}

	public void skipPage(Class<? extends Activity> clz, String[] keys,String[] values) {
		Intent intent = new Intent(this, clz);
		if (keys != null && values != null) {
			// values must be at least as long as keys; extra values are ignored.
			for(int i=0;i<keys.length;i++){
				intent.putExtra(keys[i], values[i]);
			}
		}
		startActivity(intent);
	}

	public void skipPage(Class<? extends Activity> clz, Bundle bundle){
		Intent intent = new Intent(this, clz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
	
	public void toast(Object msg) {
		new CToast(this).setMsg(String.valueOf(msg)).show(500);
	}

	public void toast(Object msg, int duration) {
		new CToast(this).setMsg(String.valueOf(msg)).show(duration);
	}
	
	public void toast(Object msg,int msgColor,int duration){
		new CToast(this).setMsg(String.valueOf(msg)).setMsgColor(msgColor).show(duration);
	}
	
	public void toast_red(Object msg,int duration){
		new CToast(this).setMsg(String.valueOf(msg)).setMsgColor(Color.RED).show(duration);
	}
	
	public void toast_red(Object msg) {
		new CToast(this).setMsg(String.valueOf(msg)).setMsgColor(Color.RED).show(500);
	}
	public void toast_net_error() {
		// This uses CToast's no-argument show, unlike the 500 default of toast and toast_red.
		new CToast(this).setMsg("未连接服务").setMsgColor(Color.RED).show();
	}

	protected void measurement(final View v){
		// Unlike the fragment version, v must not be null; the listener detaches on its first call
		// and reports the laid-out width and height once.
		ViewTreeObserver vto2 = v.getViewTreeObserver();
		vto2.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				onMeasurementCompleted(v.getWidth(),v.getHeight(),v);
			}
		});
	}
	protected void onMeasurementCompleted(int width,int height,View v){

	}


	protected void LOG_I(Object msg){
		// The one-argument forms all log under the fixed tag "tag".
		android.util.Log.i("tag", String.valueOf(msg));
	}
	
	protected void LOG_D(Object msg){
		android.util.Log.d("tag", String.valueOf(msg));
	}
	
	protected void LOG_E(Object msg){
		android.util.Log.e("tag", String.valueOf(msg));
	}
	
	protected void LOG_W(Object msg){
		android.util.Log.w("tag", String.valueOf(msg));
	}
	
	protected void LOG_V(Object msg){
		android.util.Log.v("tag", String.valueOf(msg));
	}
	
	protected void LOG_I(String tag,Object msg){
		android.util.Log.i(tag, String.valueOf(msg));
	}
	
	protected void LOG_D(String tag,Object msg){
		android.util.Log.d(tag, String.valueOf(msg));
	}
	
	protected void LOG_E(String tag,Object msg){
		android.util.Log.e(tag, String.valueOf(msg));
	}
	
	protected void LOG_W(String tag,Object msg){
		android.util.Log.w(tag, String.valueOf(msg));
	}
	
	protected void LOG_V(String tag,Object msg){
		android.util.Log.v(tag, String.valueOf(msg));
	}
	
}
