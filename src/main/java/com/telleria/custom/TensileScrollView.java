/*
 * Produces the same elastic stretch as the list variant, but scales the ScrollView's first child
 * rather than the ScrollView itself. At the top or bottom, each move past the slop grows the
 * child's vertical scale by DELTA_SCALE up to MAX_SCALE, and release or cancel animates it back to
 * 1. mContent is set only in onFinishInflate, when at least one child exists, and both the touch
 * path and isCanTensile read it. There is no switch to disable scaling and no ignored-view list.
 */
package com.telleria.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

/**
 * 实现方式:1、布局一个ScrollView对象
 *          2、需要拉伸的View放在ScrollView中的第一个子控件下即可
 * 用于实现上拉、下拉拉伸View布局       
 */
public class TensileScrollView extends ScrollView {

	/** 拉伸最大倍数 */
	public static final float MAX_SCALE = 1.05f;

	/** 每次拉伸增量 */
	public static final float DELTA_SCALE = 0.004f;

	private View mContent;
	private int mStartY;
	private int mSlop;
	private float mScaleY;

	public TensileScrollView(Context context) {
		super(context);
		init();
	}

	public TensileScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TensileScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		if (getChildCount() > 0) {
			mContent = getChildAt(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = (int) ev.getY();
			mScaleY = 1;
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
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
					// About 13 qualifying moves reach the cap: 1 + 13 × 0.004 = 1.052, which is
					// clamped to 1.05.
					mScaleY = Math.min(mScaleY + DELTA_SCALE, MAX_SCALE);
					if (offsetY > 0) {
						// Pulling down pins the child's top edge; pulling up pins its bottom edge,
						// so the stretch grows away from the end being pulled.
						ViewHelper.setPivotY(mContent, 0);
					} else {
						ViewHelper.setPivotY(mContent, mContent.getHeight());
					}
					ViewHelper.setScaleY(mContent, mScaleY);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (mScaleY > 1) {
				scaleOrigin();
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}

	private void scaleOrigin() {
		ObjectAnimator objAnim = ObjectAnimator.ofFloat(mContent, "scaleY",
				mScaleY, 1);
		objAnim.setDuration(200);
		objAnim.start();
	}

	/**
	 * 判断条件是否可以拉伸布局
	 * @return 
	 */
	public boolean isCanTensile() {
		// Largest reachable scrollY: a 2000-pixel child in an 800-pixel view gives 1200. If the
		// child is shorter than the view the value is negative, and only scrollY 0 matches.
		int offset = mContent.getMeasuredHeight() - getHeight();
		int scrollY = getScrollY();
		return scrollY == 0||scrollY==offset;
	}
}
