/*
 * Robolectric tests of the custom widgets, run inside ShopHarness activities. Each test builds or
 * finds a widget, feeds it synthetic touch events through event and drag or directly, lets the
 * main looper run with idle(), steps computeScroll by hand for scrolling widgets, then checks
 * visibility, scroll, scale, page or finishing state. A view built in code must go through layout
 * before a drag so that it has a size.
 */
package com.telleria.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.welletix.android.R;
import cn.welletix.android.ShopHarness;
import cn.welletix.android.act.ActAbout;
import cn.welletix.android.act.ActHome;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The template widgets, as the app's screens and layouts use them. */
public class WidgetsTest extends ShopHarness {

	/**
	 * Builds a one-pointer event with down time and event time both set to now and no meta state,
	 * so only the action and the coordinates vary.
	 */
	private static MotionEvent event(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/** Drags on the view from one point to another in small steps, as a finger does. */
	private static void drag(View view, float fromX, float fromY, float toX, float toY, boolean release) {
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, fromX, fromY));
		// Sends ten equal steps, each i/10 of the way. Dragging x from 10 to 310 sends moves at
		// 40, 70, up to 310, so the last move already sits on the target.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10));
		}
		// Without the up event the gesture stays open, so a test can check the stretched state and
		// release it itself.
		if (release) {
			view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, toX, toY));
		}
	}

	/**
	 * EXACTLY specs force the size even for a view with no parent. Calling it again after a change
	 * re-lays the view out at the same size.
	 */
	private static void layout(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	@Test
	public void promptAlertAndCToastShowWhatTheyAreGiven() {
		ActAbout about = launch(ActAbout.class);
		// Builds a one-button alert: the right button is hidden, and the left one dismisses the
		// alert.
		PromptAlert alert = PromptAlert.createSimpleAlert(about, "提示", "确定删除？", "知道了");
		assertTrue(alert.isShowing());
		assertEquals("确定删除？", alert.getContView().getText().toString());
		assertEquals(View.GONE, alert.getBtnRight().getVisibility());
		alert.getBtnLeft().performClick();
		assertFalse(alert.isShowing());
		// The colour argument is not checked; only the message must reach the latest toast.
		new CToast(about).setMsg("已保存", 0xFFFF0000).show(500);
		assertEquals("已保存", toast());
	}

	@Test
	public void swipingAScreenRightClosesItButNotHome() {
		ActAbout about = launch(ActAbout.class);
		SlideFinishLayout slide = about.getSlideFinishLayout();
		// Swipes 300 px rightward from near the left edge and releases.
		drag(slide, 10, 200, 310, 200, true);
		// Closing animates, so this runs the looper and steps the scroller up to 50 times,
		// stopping once the activity is finishing.
		for (int i = 0; i < 50 && !about.isFinishing(); i++) {
			idle();
			slide.computeScroll();
		}
		assertTrue(about.isFinishing());

		// The same swipe on the home screen must neither finish it nor leave it scrolled.
		ActHome home = launch(ActHome.class);
		drag(home.getSlideFinishLayout(), 10, 200, 310, 200, true);
		idle();
		home.getSlideFinishLayout().computeScroll();
		assertFalse(home.isFinishing());
		assertEquals(0, home.getSlideFinishLayout().getScrollX());
	}

	@Test
	public void ignoredPagersAndListsLeaveTouchesOnIgnoredViewsAlone() {
		ActHome home = launch(ActHome.class);
		IgnoredViewPager tabs = (IgnoredViewPager) home.findViewById(R.id.hmj_home_vp);
		View ad = ((ViewGroup) home.findViewById(R.id.ad)).getChildAt(0);
		tabs.addmIgnoredViews(ad);
		// A down event 5 px inside the registered ad child must not be intercepted, so the touch
		// stays with the ad.
		assertFalse(tabs.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, ad.getLeft() + 5, ad.getTop() + 5)));

		IgnoredListView list = new IgnoredListView(home);
		View header = new View(home);
		// The header is laid out by hand to 100x50 so that its bounds contain (50, 25), and it is
		// never added to the list.
		header.layout(0, 0, 100, 50);
		list.addmIgnoredViews(header);
		assertFalse(list.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 25)));
	}

	@Test
	public void tensileViewsStretchWhileDraggedAndSpringBack() {
		ActAbout about = launch(ActAbout.class);
		TensileScrollView scroll = new TensileScrollView(about);
		View content = new View(about);
		scroll.addView(content, new FrameLayout.LayoutParams(300, 200));
		// No inflater calls onFinishInflate for a view built in code, so the test calls it before
		// layout.
		scroll.onFinishInflate();
		layout(scroll, 300, 400);
		// Drags 300 px downward and holds, so the content should stretch vertically.
		drag(scroll, 100, 50, 100, 350, false);
		assertTrue(ViewHelper.getScaleY(content) > 1);
		// Releasing and running the looper 20 times lets the spring-back end at a scale of 1,
		// within 0.001.
		scroll.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 350));
		for (int i = 0; i < 20; i++) {
			idle();
		}
		assertEquals(1f, ViewHelper.getScaleY(content), 0.001f);

		TensileListView list = new TensileListView(about);
		layout(list, 300, 400);
		drag(list, 100, 350, 100, 50, false);
		// An empty list dragged upward stretches about its bottom edge: pivotY equals the 400 px
		// height.
		assertTrue(ViewHelper.getScaleY(list) > 1);
		assertEquals(400f, ViewHelper.getPivotY(list), 0.001f);

		TensileListView longList = new TensileListView(about);
		String[] rows = new String[100];
		Arrays.fill(rows, "行");
		longList.setAdapter(new ArrayAdapter<>(about, android.R.layout.simple_list_item_1, rows));
		layout(longList, 300, 400);
		// setSelection(50) lands mid-way through 100 rows, and the second layout applies it. There
		// the upward drag only scrolls, so the scale stays 1.
		longList.setSelection(50);
		layout(longList, 300, 400);
		drag(longList, 100, 350, 100, 50, false);
		assertEquals(1f, ViewHelper.getScaleY(longList), 0.001f);
	}

	@Test
	public void scrollPagingViewTurnsToTheNextPageOnALongUpwardDrag() {
		ActAbout about = launch(ActAbout.class);
		ScrollPagingView pages = new ScrollPagingView(about);
		for (int i = 0; i < 3; i++) {
			FrameLayout page = new FrameLayout(about);
			page.addView(new TextView(about));
			pages.addView(page);
		}
		final List<Integer> finished = new ArrayList<>();
		pages.setOnScrollDonwOrUpListener(new ScrollPagingView.OnScrollDonwOrUpListener() {
			public void onInitFinished() {
			}

			public void onScrollChanged(float scrollSize) {
			}

			public void onScrollFinished(int index) {
				finished.add(index);
			}
		});
		layout(pages, 320, 480);
		for (int i = 0; i < 3; i++) {
			// Pages stack vertically and each fills the 480 px height, so page i starts at 480*i
			// (0, 480, 960).
			assertEquals(480 * i, pages.getChildAt(i).getTop());
			assertEquals(480, pages.getChildAt(i).getHeight());
		}
		// A 300 px upward swipe with release is expected to turn to page 1.
		drag(pages, 100, 400, 100, 100, true);
		// Steps the scroll until the listener reports a finished page, for at most 50 rounds.
		for (int i = 0; i < 50 && finished.isEmpty(); i++) {
			idle();
			pages.computeScroll();
		}
		assertEquals(1, pages.getCurrentPage());
		assertEquals(1, (int) finished.get(0));
		// a tap after the swipe stays on the page
		pages.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 200));
		pages.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 100, 200));
		assertEquals(1, pages.getCurrentPage());
	}

	@Test
	public void viewHolderKeepsTheViewsItFoundOnTheRow() {
		FrameLayout row = new FrameLayout(launch(ActAbout.class));
		TextView title = new TextView(row.getContext());
		title.setId(R.id.item_home_title);
		row.addView(title);
		// get finds the child by its id on the row.
		assertSame(title, ViewHolder.get(row, R.id.item_home_title));
		row.removeView(title);
		// The lookup still returns the removed view, so the result of the first call is kept on
		// the row rather than searched again.
		assertSame(title, ViewHolder.get(row, R.id.item_home_title));
	}
}
