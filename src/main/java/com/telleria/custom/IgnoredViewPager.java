/*
 * A ViewPager that declines to intercept touches landing on any registered view, so swipes
 * starting there reach that view instead of turning pages.
 */
package com.telleria.custom;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class IgnoredViewPager extends ViewPager {
	private List<View> mIgnoredViews;

	public IgnoredViewPager(Context context) {
		super(context);
		init();
	}

	public IgnoredViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mIgnoredViews = new ArrayList<View>();
	}

	public void addmIgnoredViews(View v) {
		// Recreates the list if it is missing, then appends; a view added twice is stored twice
		// and needs two removals.
		if (mIgnoredViews == null) {
			mIgnoredViews = new ArrayList<View>();
		}
		mIgnoredViews.add(v);
	}

	public void removemIgnoredViews(View v) {
		mIgnoredViews.remove(v);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		Rect rect = new Rect();
		for (View v : mIgnoredViews) {
			v.getHitRect(rect);
			// A hit returns false at once and leaves the gesture to the children; otherwise
			// ViewPager decides as usual.
			if (rect.contains((int) event.getX(), (int) event.getY())) {
				return false;
			}
		}

		return super.onInterceptTouchEvent(event);
	}
}
