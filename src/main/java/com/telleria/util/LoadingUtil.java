/*
 * Shows, hides and queries the "load more" footer, found by R.id.loading_more in the activity or
 * in a given container. It also stores an enable flag that the caller sets and reads, and that
 * flag never touches the view.
 */
package com.telleria.util;

import android.app.Activity;
import android.view.View;

import cn.welletix.android.R;

/**
 * 列表底部“加载更多”
 */
public class LoadingUtil {
	private View loadingView;
	/** 没有更多数据 */
	private boolean enable = false;

	public LoadingUtil(Activity act) {
		loadingView = act.findViewById(R.id.loading_more);
	}

	public LoadingUtil(Activity act, View containerView) {
		loadingView = containerView.findViewById(R.id.loading_more);
	}

	public void show() {
		loadingView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		loadingView.setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return loadingView.getVisibility() == View.VISIBLE;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public boolean isEnable() {
		return enable;
	}
}
