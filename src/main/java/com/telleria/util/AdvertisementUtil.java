/*
 * Runs a home-screen banner carousel. A ViewPager built in code is attached to the given container
 * and filled with one centre-cropped ImageView per ad map. A Handler advances it every three
 * seconds. Call loadAdData before initAdExistData, since the latter notifies the adapter that
 * loadAdData sets. The turning flag keeps a single auto-advance task queued, and pause and destroy
 * remove it.
 */
package com.telleria.util;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 首页广告轮播
 */
public class AdvertisementUtil {
	private static final long TURN_DELAY = 3000;

	private Activity act;
	private ViewGroup containerView;
	private ViewPager mViewPager;
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private List<ImageView> pages = new ArrayList<ImageView>();
	private Handler mHandler = new Handler();
	private boolean turning = false;

	private Runnable turnTask = new Runnable() {
		@Override
		public void run() {
			if (pages.size() > 0) {
				// Wraps from the last page to the first, e.g. with 3 pages item 2 goes to 0.
				mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % pages.size());
			}
			// Reschedules itself even when there are no pages, so the loop keeps running until
			// pause removes it.
			mHandler.postDelayed(this, TURN_DELAY);
		}
	};

	public AdvertisementUtil(Activity act, View containerView) {
		this.act = act;
		this.containerView = (ViewGroup) containerView;
		mViewPager = new ViewPager(act);
	}

	public ViewPager getViewPager() {
		return mViewPager;
	}

	public void loadAdData() {
		containerView.addView(mViewPager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mViewPager.setAdapter(new AdAdapter());
	}

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}

	public List<Map<String, Object>> getData() {
		return data;
	}

	public void initAdExistData() {
		pages.clear();
		for (Map<String, Object> ad : data) {
			ImageView img = new ImageView(act);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The map's "img" value is appended to a fixed server prefix, and the image loads into
			// each view asynchronously.
			ImageLoader.getInstance().displayImage("http://www.shop.example/app/" + ad.get("img"), img);
			pages.add(img);
		}
		mViewPager.getAdapter().notifyDataSetChanged();
		resume();
	}

	public void resume() {
		// Keeps a second task from being queued, which would make the pages advance twice as
		// often.
		if (!turning) {
			turning = true;
			mHandler.postDelayed(turnTask, TURN_DELAY);
		}
	}

	public void pause() {
		turning = false;
		mHandler.removeCallbacks(turnTask);
	}

	public void destroy() {
		pause();
		pages.clear();
	}

	private class AdAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page after initAdExistData
			// replaces the image views.
			return POSITION_NONE;
		}
	}
}
