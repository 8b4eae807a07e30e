/*
 * Gives a ListView an elastic stretch at its ends. When the list is at its top or bottom and a
 * drag passes the touch slop, each move event grows the list's vertical scale by DELTA_SCALE up to
 * MAX_SCALE, and release or cancel animates it back to 1. Both touch methods reset mStartY and
 * mScaleY on ACTION_DOWN. All scaling is skipped when supportScale is false, and touches over
 * views in mIgnoredViews are never intercepted.
 */
package com.telleria.custom;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 实现方式:1、布局一个ListView对象
 *          2、将不需要拉伸滑动的View通过addmIgnoredViews(View v)方法加入
 * 用于实现上拉、下拉拉伸ListView布局       
 */
public class TensileListView extends ListView {

	/**
	 * 拉伸最大倍数
	 */
	public static final float MAX_SCALE = 1.06f;

	/**
	 * 每次拉伸增量
	 */
	public static final float DELTA_SCALE = 0.004f;

	/**
	 * Y of the last ACTION_DOWN; offsets are measured from it, so the stretch direction follows
	 * total travel rather than the latest move.
	 */
	private int mStartY;
	private int mSlop;
	/**
	 * Current vertical scale factor, 1 when not stretched.
	 */
	private float mScaleY;

	/**
	 * 拉伸滑动排除View
	 */
	private List<View> mIgnoredViews;

	/**是否支持拉伸ListView*/
	private boolean supportScale;
	
	public TensileListView(Context context) {
		super(context);
		init();
	}

	public TensileListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TensileListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		mIgnoredViews = new ArrayList<View>();
		supportScale = true;
	}

	/**
	 * 添加拉伸滑动时需要排除的控件!
	 * @param v 排除的view对象
	 */
	public void addmIgnoredViews(View v) {
		mIgnoredViews.add(v);
	}

	/**
	 * 移除拉伸滑动时排除的控件!
	 * @param v 排除的view对象
	 */
	public void removemIgnoredViews(View v) {
		mIgnoredViews.remove(v);
	}
	
	/**
	 * 是否支持ListView拉伸效果
	 * @return true-支持;false-不支持
	 */
	public boolean isSupportScale() {
		return supportScale;
	}

	/**
	 * 设置是否支持拉伸ListView
	 * @param supportScale true-支持拉伸;false-不支持拉伸！
	 */
	public void setSupportScale(boolean supportScale) {
		this.supportScale = supportScale;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Rect rect = new Rect();
		boolean result=true;
		for (View v : mIgnoredViews) {
			// getHitRect gives the view's bounds in its parent's coordinates, and these are
			// checked against the touch point's coordinates in this list.
			v.getHitRect(rect);
			if (rect.contains((int) ev.getX(), (int) ev.getY()))
				return false;
		}
		if(!supportScale){
			result = super.onInterceptTouchEvent(ev);
		}else{
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mStartY = (int) ev.getY();
				mScaleY = 1;
				break;
			default:
				break;
			}
			result = super.onInterceptTouchEvent(ev);
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(!supportScale){
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = (int) ev.getY();
			mScaleY = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			int currY = (int) ev.getY();
			int offsetY = currY - mStartY;
			if (isCanTensile()) {
				if (Math.abs(offsetY) > mSlop) {
					// The scale grows by a fixed step per move event, not by distance: after 15
					// qualifying moves it is 1 + 15 × 0.004 = 1.06, and it stays at that cap.
					mScaleY = Math.min(mScaleY + DELTA_SCALE, MAX_SCALE);
					// Pulling down pins the top edge so the list stretches downward; pulling up
					// pins the bottom edge.
					if (offsetY > 0) {
						ViewHelper.setPivotY(this, 0);
					} else {
						ViewHelper.setPivotY(this, getHeight());
					}
					ViewHelper.setScaleY(this, mScaleY);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// The rebound runs only if the list was actually stretched during this gesture.
			if (mScaleY > 1) {
				scaleOrigin();
			}
			break;
		default:
			break;
		}
		// The event still reaches ListView, so normal scrolling and clicks continue alongside the
		// stretch.
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	/**
	 * View回弹到拉伸前的效果
	 */
	private void scaleOrigin() {
		// Animates the scaleY property from the reached factor back to 1 over 200 milliseconds.
		ObjectAnimator objAnim = ObjectAnimator.ofFloat(this, "scaleY", mScaleY,1);
		objAnim.setDuration(200);
		objAnim.start();
	}

	/**
	 * 判断条件是否可以拉伸ListView布局
	 * @return 
	 */
	public boolean isCanTensile() {
		// ListView 滚动的是子项，自身 scrollY 恒为 0：看能否继续向上或向下滚动
		return !canScrollVertically(-1) || !canScrollVertically(1);
	}
}
