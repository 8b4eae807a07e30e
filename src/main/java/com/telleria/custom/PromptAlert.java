/*
 * Builds a themed prompt dialog with a title, a message, two buttons and an optional checkbox, all
 * inflated from one layout in the constructor. The window content, gravity and entry animation are
 * applied in onCreate, which runs on the first show, so setGravity and runAnim must be set before
 * that. Both buttons start with this dialog as their listener, which only dismisses it. The
 * setOnBtn setters replace that behavior for one button. createSimpleAlert shows a single-button
 * notice at once.
 */
package com.telleria.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welletix.android.R;

public class PromptAlert extends Dialog implements android.view.View.OnClickListener{
	private Activity act;
	private LayoutInflater layoutInflater;
	private TextView titleView,contView;
	private Button btnLeft, btnRight;
	private LinearLayout contLayout;
	private int gravity = Gravity.CENTER;
	public boolean runAnim = true;
	/**
	 * Free slot for caller data; the dialog itself never reads it.
	 */
	private Object tag;
	private CheckBox mCheckBox;
	
	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public PromptAlert(Context context) {
		super(context, R.style.LoadingAlertStyle);
		// The context is cast to Activity, so passing any other kind of Context throws
		// ClassCastException here.
		act = (Activity) context;
		layoutInflater = LayoutInflater.from(context);
		contLayout = (LinearLayout) layoutInflater.inflate(R.layout.temp_dialog_prompt, null);
		titleView = (TextView) contLayout.findViewById(R.id.title_view);
		contView = (TextView) contLayout.findViewById(R.id.cont_view);
		btnLeft = (Button) contLayout.findViewById(R.id.prompt_btn2);
		btnRight = (Button) contLayout.findViewById(R.id.prompt_btn1);
		mCheckBox = (CheckBox) contLayout.findViewById(R.id.prompt_checkbox);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		// Lets the back key cancel the dialog.
		setCancelable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.setContentView(contLayout);
		window.setGravity(gravity);
		if (runAnim) {
			window.setWindowAnimations(R.style.PromptAlertShowStyle);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (isShowing()) {
			dismiss();
		}
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}
	
	public void setTitle(String title){
		titleView.setText(title);
	}
	
	public void setContent(String cont){
		contView.setText(cont);
	}
	
	/**
	 * 设置描述文字的左边图标
	 * @param resId
	 */
	public void setContDrawableLeft(int resId){
		Drawable drawable = act.getResources().getDrawable(resId);
		// setCompoundDrawables draws nothing visible unless bounds are set, so the drawable is
		// first sized to its minimum width and height.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		contView.setCompoundDrawables(drawable, null, null, null);
	}
	
	public void setBtnLeftText(String str){
		btnLeft.setText(str);
	}
	
	public void setBtnRightText(String str){
		btnRight.setText(str);
	}
	
	public void setOnBtnLeftClickListener(android.view.View.OnClickListener listener){
		btnLeft.setOnClickListener(listener);
	}
	
	public void setOnBtnRightClickListener(android.view.View.OnClickListener listener){
		btnRight.setOnClickListener(listener);
	}

	public LinearLayout getContLayout() {
		return contLayout;
	}

	public TextView getTitleView() {
		return titleView;
	}

	public TextView getContView() {
		return contView;
	}

	public Button getBtnLeft() {
		return btnLeft;
	}

	public Button getBtnRight() {
		return btnRight;
	}
	
	public CheckBox getCheckBox(){
		return mCheckBox;
	}
	
	public void setCheckBoxVisible(int flag){
		// The flag is a View visibility constant such as View.VISIBLE or View.GONE. It is applied
		// to the row that holds the checkbox, not to the checkbox itself.
		contLayout.findViewById(R.id.prompt_checkbox_layout).setVisibility(flag);
	}
	
	public void setCheckBoxChecked(boolean isChecked){
		mCheckBox.setChecked(isChecked);
	}
	/**
	 * 快速创建一个弹出框并显示
	 * @return 返回一个Alert对象
	 */
	public static PromptAlert createSimpleAlert(Context context,String title,String msg,String btnText){
		PromptAlert alert = new PromptAlert(context);
		alert.setTitle(title);
		alert.setContent(msg);
		alert.setBtnLeftText(btnText);
		// Hiding the right button leaves the left one as the only action, and it keeps its default
		// dismiss listener.
		alert.getBtnRight().setVisibility(View.GONE);
		alert.show();
		
		return alert;
	}

}
