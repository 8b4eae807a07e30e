/*
 * Exercises the home screen: start data, paging, refresh, failure reporting, menus, footer tabs
 * and city choice. The home helper waits until the city label is filled, the sign that start data
 * is applied. Goods rows are children of home_cont. Page 1 holds 15 of the 16 seeded goods, so one
 * scroll to the bottom adds one more, and a further scroll reports that there is no more data.
 */
package cn.welletix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.welletix.android.act.ActAllSeller;
import cn.welletix.android.act.ActCity;
import cn.welletix.android.act.ActHome;
import cn.welletix.android.act.ActTypeDetails;
import cn.welletix.android.fragm.FHome;

import com.telleria.template.TempLogin;

import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends ShopHarness {

	private ActHome home() {
		ActHome home = launch(ActHome.class);
		waitFor(() -> text(home, R.id.city).length() > 0);
		return home;
	}

	private LinearLayout goods(ActHome home) {
		return view(home, R.id.home_cont);
	}

	@Test
	public void homeShowsTheInitialDataAndLogsInWithTheSavedAccount() throws Exception {
		String phone = registeredPhone();
		// The account is saved through an activity that is built but never created, so the home
		// screen finds it and logs in by itself.
		new TempLogin(Robolectric.buildActivity(ActHome.class).get()).setPhoneAndPassWord(phone, "123456");
		ActHome home = home();
		assertEquals("北京", text(home, R.id.city));
		assertEquals("北京", app().city);
		// The banner pager is the first child of the ad container, as the carousel adds it; two
		// ads are seeded.
		ViewPager ads = (ViewPager) ((ViewGroup) home.findViewById(R.id.ad)).getChildAt(0);
		assertEquals(2, ads.getAdapter().getCount());
		assertEquals(15, goods(home).getChildCount());
		assertEquals("紫檀圈椅", ((TextView) goods(home).getChildAt(0).findViewById(R.id.item_home_title)).getText().toString());
		RecyclerView news = view(home, R.id.recyclerView);
		assertEquals(15, news.getAdapter().getItemCount());
		RecyclerView types = view(home, R.id.gridRecyclerView);
		assertEquals(3, types.getAdapter().getItemCount());
		waitFor(() -> app().user != null);
		assertEquals("测试用户", app().user.getName());
	}

	@Test
	public void refreshReloadsThePageAndScrollingToTheBottomLoadsTheNext() {
		ActHome home = home();
		// Clearing the rows first proves that the refresh rebuilt page 1.
		goods(home).removeAllViews();
		pull(view(home, R.id.swipeRefreshLayout));
		waitFor(() -> goods(home).getChildCount() == 15);
		ScrollView scroll = view(home, R.id.scrollView);
		scroll.scrollTo(0, 100000);
		waitFor(() -> goods(home).getChildCount() == 16);
		// Scrolling back to the top first makes the next jump to the bottom a real scroll change;
		// scrolling to the same offset would report nothing.
		scroll.scrollTo(0, 0);
		scroll.scrollTo(0, 100000);
		waitForToast("暂无更多数据");
		assertEquals(16, goods(home).getChildCount());
	}

	@Test
	public void aFailingShopIsReportedAtStartAndOnRefresh() {
		// Even with both the start and refresh calls failing, 15 rows still arrive, so the goods
		// rows do not depend on those two calls.
		down("app_initApp");
		ActHome home = launch(ActHome.class);
		waitForToast("未连接服务");
		down("app_refreshMain");
		// Resets the recorded toasts so the second wait can match only a new one.
		ShadowToast.reset();
		pull(view(home, R.id.swipeRefreshLayout));
		waitForToast("未连接服务");
		waitFor(() -> goods(home).getChildCount() == 15);
	}

	@Test
	public void startDataArrivingDuringARefreshLeavesPageOneToItAndPagesOn() throws Exception {
		ActHome home = home();
		pull(view(home, R.id.swipeRefreshLayout));
		// the start data comes back while the refresh is loading, as ActHome hands it on
		JSONObject start = api("app_initApp").getJSONObject("result");
		((FHome) home.getSupportFragmentManager().getFragments().get(0)).initThisData(start.getJSONArray("recommend"), start.getJSONObject("city"));
		// Once refreshing stops, page 1 must hold exactly 15 rows, not rows doubled by the start
		// data, and paging must still reach 16.
		waitFor(() -> !((SwipeRefreshLayout) view(home, R.id.swipeRefreshLayout)).isRefreshing());
		assertEquals(15, goods(home).getChildCount());
		((ScrollView) view(home, R.id.scrollView)).scrollTo(0, 100000);
		waitFor(() -> goods(home).getChildCount() == 16);
	}

	@Test
	public void menusOpenSellersRawMaterialsOrTheTypeTabAndTheFooterSwitchesTabs() {
		ActHome home = home();
		click(home, R.id.menu1);
		follow(home, ActAllSeller.class);
		click(home, R.id.menu7);
		Intent intent = shadowOf(home).getNextStartedActivity();
		// Menu 7 starts the type list for raw materials with channel value 6 rather than switching
		// tabs.
		assertEquals(ActTypeDetails.class.getName(), intent.getComponent().getClassName());
		assertEquals("原材料", intent.getStringExtra("title"));
		assertEquals("6", intent.getStringExtra("channelTypeval"));
		click(home, R.id.menu5);
		ViewPager pager = view(home, R.id.hmj_home_vp);
		// Menu 5 switches the pager to tab 1 instead of starting an activity.
		assertEquals(1, pager.getCurrentItem());
		waitFor(() -> home.findViewById(R.id.hmj_f_type_left_layout).getVisibility() == View.VISIBLE);
		click(home, R.id.hmj_home_footer_menu3);
		assertEquals(2, pager.getCurrentItem());
		// The selected footer label takes head_color, while the others turn grey #A7A7A7.
		assertEquals(home.getResources().getColor(R.color.head_color), ((TextView) view(home, R.id.hmj_home_footer_menu_tv3)).getCurrentTextColor());
		assertEquals(Color.parseColor("#A7A7A7"), ((TextView) view(home, R.id.hmj_home_footer_menu_tv1)).getCurrentTextColor());
	}

	@Test
	public void aTappedCityBecomesTheHomeCity() {
		ActivityController<ActHome> controller = Robolectric.buildActivity(ActHome.class).setup();
		ActHome home = controller.get();
		waitFor(() -> text(home, R.id.city).length() > 0);
		click(home, R.id.city_btn);
		ActCity city = follow(home, ActCity.class);
		LinearLayout cities = view(city, R.id.hmj_city_cont);
		// Seven rows mix letter headings with cities: B, 北京, S, 上海, 深圳, G, 广州, so index 3 is 上海.
		waitFor(() -> cities.getChildCount() == 7);
		assertEquals(Arrays.asList("B", "北京", "S", "上海", "深圳", "G", "广州"), texts(cities));
		cities.getChildAt(3).performClick();
		assertTrue(city.isFinishing());
		// Pausing and resuming makes the home screen pick up the chosen city.
		controller.pause().resume();
		assertEquals("上海", text(home, R.id.city));
	}
}
