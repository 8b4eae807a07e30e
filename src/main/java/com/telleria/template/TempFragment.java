/*
 * Base for fragments hosted by a TemplateActivity: once the host exists it picks an AQuery, then
 * offers the same view lookup, navigation and toast helpers the activity has, routing navigation
 * through the host. Subclasses implement init. They may set containerView beforehand to scope
 * AQuery to their own view, override onMeasurement to react to a view's first layout, and fire a
 * registered OnFragmEventListener.
 */
package com.telleria.template;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import com.androidquery.AQuery;
import com.telleria.app.WJYApplication;
import com.telleria.custom.CToast;

public abstract class TempFragment extends Fragment {
	
	public WJYApplication app;
	public AQuery aq;
	public View containerView=null;

	public boolean isInit=false;

	protected OnFragmEventListener fragmEventListener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		app = (WJYApplication) getActivity().getApplication();
		// containerView must be set before this callback. Left null, the fragment shares the
		// host's AQuery, which queries the whole activity; otherwise a new AQuery searches only
		// inside containerView.
		if(containerView==null){
			aq = getAct().aq;
		}else{
			aq = new AQuery(containerView);
		}
	}
	
	protected abstract void init();
	

	
	protected <T extends View> T fv(int resId) {
		return (T)getActivity().findViewById(resId);
	}
	
	protected <T extends View> T fv(View v,int resId) {
		// A null v falls back to the fragment's root view, which is null before onCreateView
		// returns.
		return (T) (v==null?getView().findViewById(resId):v.findViewById(resId));
	}
	
	protected LayoutInflater getLayoutInflater() {
		return getActivity().getLayoutInflater();
	}
	
	protected TemplateActivity getAct() {
		return (TemplateActivity) getActivity();
	}

	public AQuery getAq() {
		return getAct().aq;
	}

	public void measurement(final View v){
		if(v!=null){
			ViewTreeObserver vto2 = v.getViewTreeObserver();
			vto2.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself on the first layout pass, so each measurement
					// call yields exactly one onMeasurement; a null view is ignored.
					v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					onMeasurement(v);
				}
			});
		}
	}

	public void onMeasurement(View vt){

	}

	protected int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	public void skipPage(Class<? extends Activity> clz) {
		Intent intent = new Intent(getAct(), clz);
		// Starting through the host runs TempSlideFinishActivity's startActivity, which adds the
		// slide-in animation.
		getAct().startActivity(intent);
	}
	
	public void skipPage(Class<? extends Activity> clz, String value) {
		Intent intent = new Intent(getAct(), clz);
		if (value != null) {
			intent.putExtra("value", value);
		}
		getAct().startActivity(intent);
	}
	
	public void skipPage(Class<? extends Activity> clz, String key,String value) {
		Intent intent = new Intent(getAct(), clz);
		if (value != null && key != null) {
			intent.putExtra(key, value);
		}
		getAct().startActivity(intent);
	}
	
	public void skipPage(Class<? extends Activity> clz, String[] keys,String[] values) {
		Intent intent = new Intent(getAct(), clz);
		if (keys != null && values != null) {
			// values must be at least as long as keys; extra values are ignored.
			for(int i=0;i<keys.length;i++){
				intent.putExtra(keys[i], values[i]);
			}
		}
		getAct().startActivity(intent);
	}
	
	
	
	public void skipPage(Class<? extends Activity> clz, Bundle bundle){
		Intent intent = new Intent(getAct(), clz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		getAct().startActivity(intent);
	}
	
	public void toast(Object msg) {
		new CToast(getActivity()).setMsg(String.valueOf(msg)).show(500);
	}

	public void toast(Object msg, int duration) {
		new CToast(getActivity()).setMsg(String.valueOf(msg)).show(duration);
	}
	
	public void toast(Object msg,int msgColor,int duration){
		new CToast(getActivity()).setMsg(String.valueOf(msg)).setMsgColor(msgColor).show(duration);
	}
	
	public void toast_red(Object msg,int duration){
		new CToast(getActivity()).setMsg(String.valueOf(msg)).setMsgColor(Color.RED).show(duration);
	}
	
	public void toast_red(Object msg) {
		new CToast(getActivity()).setMsg(String.valueOf(msg)).setMsgColor(Color.RED).show(500);
	}
	public void toast_net_error() {
		// This uses CToast's no-argument show, so CToast's own default duration applies rather
		// than 500.
		new CToast(getActivity()).setMsg("未连接服务").setMsgColor(Color.RED).show();
	}

	public void setOnFragmEventListener(OnFragmEventListener fragmEventListener) {
		// The listener is only stored here and this class never calls it, so callers must
		// null-check it.
		this.fragmEventListener = fragmEventListener;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Lets a fragment notify its owner, passing itself as the source.
	 */
	public interface OnFragmEventListener{
		public void onFragmEvent(TempFragment from);
	}
}
