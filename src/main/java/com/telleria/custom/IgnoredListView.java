/*
 * A ListView that leaves a touch alone when it lands inside any registered view, so that view
 * handles its own gesture instead of the list taking over the scroll.
 */
package com.telleria.custom;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class IgnoredListView extends ListView{
	private List<View> mIgnoredViews;
	public IgnoredListView(Context context) {
		super(context);
		init();
	}
	
	public IgnoredListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	public IgnoredListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}

	private void init(){
		mIgnoredViews = new ArrayList<View>();
	}
	
	public void addmIgnoredViews(View v){
		mIgnoredViews.add(v);
	}
	
	public void removemIgnoredViews(View v){
		mIgnoredViews.remove(v);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Rect rect = new Rect();
		for (View v : mIgnoredViews) {
			// getHitRect reports bounds in the parent's coordinates, while the event is relative
			// to this list, so the check lines up when the registered view is a direct child.
			v.getHitRect(rect);
			if (rect.contains((int) ev.getX(), (int) ev.getY())) {
				return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
