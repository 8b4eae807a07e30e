/*
 * Frames subclasses in a shared layout with a back button that finishes the activity, a title and
 * a main container, then calls the subclass's init. Content goes into the container through
 * loadMainUI.
 */
package com.telleria.template;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.welletix.android.R;

import com.androidquery.AQuery;

public abstract class TempBaseActivity extends TemplateActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must come first, because super.onCreate creates aq and the next lines use it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.temp_content);

		aq.id(R.id.temp_back).clicked(new OnBackListenerImpl());
		aq.id(R.id.temp_title).text(getTempTitle());
		init(savedInstanceState);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// From KitKat the window may draw under the status bar, so a status_bar spacer is shown at
		// the status bar's height; every layout set here must contain that view.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getStatusHeight());
			View v = fv(R.id.status_bar);
			v.setVisibility(View.VISIBLE);
			v.setLayoutParams(layoutParams);
		}
	}

	protected void title(String title) {
		aq.id(R.id.temp_title).text(title);
	}

	protected void title(int titleRes) {
		aq.id(R.id.temp_title).text(titleRes);
	}

	protected String getTempTitle() {
		return getString(R.string.app_name);
	}

	private class OnBackListenerImpl implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	/**
	 * Both heights read 0 until the first layout pass; use measurement to read them after layout.
	 */
	public int getTemplateHeaderHeight(){
		return aq.id(R.id.header).getView().getHeight();
	}

	public int getTemplateContentViewHeight(){
		return aq.id(R.id.main_cont).getView().getHeight();
	}

	public void loadMainUI(int layout) {
		ViewGroup vgMainCont = (ViewGroup) aq.id(R.id.main_cont).getView();
		// Inflating with no parent drops the root's XML layout params, so full-size params are set
		// by hand; each call appends another child and keeps the earlier ones.
		View vMainCont = getLayoutInflater().inflate(layout, null);
		vMainCont.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		vgMainCont.addView(vMainCont);
	}

	
}
