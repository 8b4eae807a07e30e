/*
 * A ScrollView that tells one listener when its vertical offset is zero or when its bottom edge
 * reaches the end of its first child.
 */
package com.telleria.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可监听滚动到顶部、底部的ScrollView
 */
public class CScrollView extends ScrollView {
	private OnScrollListener onScrollListener;

	public CScrollView(Context context) {
		super(context);
	}

	public CScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener == null) {
			return;
		}
		// Top is checked first and wins when both hold, so content shorter than the view reports
		// only top; bottom fires again on each scroll change while at the end.
		if (t == 0) {
			onScrollListener.onSrollToTop(this);
		} else if (t + getHeight() >= getChildAt(0).getMeasuredHeight()) {
			onScrollListener.onScrollToBottom(this);
		}
	}

	public interface OnScrollListener {
		void onSrollToTop(ScrollView scrollView);

		void onScrollToBottom(ScrollView scrollView);
	}
}
