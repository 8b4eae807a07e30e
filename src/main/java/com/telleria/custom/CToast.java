/*
 * Shows a toast whose view comes from the c_toast layout. Its text and color are set through
 * setters that return the same toast, so calls can be chained.
 */
package com.telleria.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.welletix.android.R;

public class CToast extends Toast{
	private Context mContext;
	private LinearLayout contlayout;
	private TextView contTv;
	
	public CToast (Context context){
		super(context);
		mContext = context;
		init();
	}
	
	public CToast (Context context, String msg){
		super(context);
		mContext = context;
		init();
		contTv.setText(msg);
	}
	private CToast self(){
		return this;
	}
	/**
	 * Both constructors call this before anything touches contTv, because the text view exists
	 * only after the layout is inflated.
	 */
	private void init(){
		contlayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.c_toast, null);
		contTv = (TextView) contlayout.findViewById(R.id.toast);
		setView(contlayout);
	}
	
	/**
	 * Sets the duration, such as Toast.LENGTH_SHORT or LENGTH_LONG, before showing.
	 */
	public void show(int duration) {
		setDuration(duration);
		show();
	}
	
	public void show(){
		super.show();
	}
	
	public CToast setMsg(String msg){
		contTv.setText(msg);
		return self();
	}
	
	public CToast setMsg(String msg, int msgColor){
		contTv.setText(msg);
		contTv.setTextColor(msgColor);
		return self();
	}
	
	public CToast setMsgColor(int msgColor){
		contTv.setTextColor(msgColor);
		return self();
	}
	
}
