/*
 * Tests ActHome's type tab and the ActTypeDetails goods list that it opens. typeTab() launches
 * home and waits for the type grid to fill before a test switches tabs. A tapped type puts title,
 * channelTypeval, typeId and materialsTypeId on the intent. Together with app().cityId, these
 * extras decide which goods ActTypeDetails gets from the server.
 */
package cn.welletix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import cn.welletix.android.act.ActDetails;
import cn.welletix.android.act.ActHome;
import cn.welletix.android.act.ActTypeDetails;

import org.junit.Test;

public class TypeTest extends ShopHarness {

	/**
	 * Waiting for a non-empty grid means the tab has loaded before a test switches the channel and
	 * waits on the new counts.
	 */
	private ActHome typeTab() {
		ActHome home = launch(ActHome.class);
		waitFor(() -> itemCount(home, R.id.gridRecyclerView) > 0);
		return home;
	}

	@Test
	public void theTypeTabListsTheTypesOfTheTypevalAndOpensTheirGoods() {
		ActHome home = typeTab();
		click(home, R.id.hmj_home_footer_menu2);
		// Footer menu 2 shows three types and hides the left column. Tapping the first type sends
		// channelTypeval "8", typeId "81" and an empty materialsTypeId.
		waitFor(() -> itemCount(home, R.id.gridRecyclerView) == 3);
		assertEquals(View.GONE, home.findViewById(R.id.hmj_f_type_left_layout).getVisibility());
		View type = item(home, R.id.gridRecyclerView, 0);
		assertEquals("紫檀", text(type, R.id.item_type_right_name));
		type.findViewById(R.id.item_type_right_click).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ActTypeDetails.class.getName(), intent.getComponent().getClassName());
		assertEquals("紫檀", intent.getStringExtra("title"));
		assertEquals("8", intent.getStringExtra("channelTypeval"));
		assertEquals("81", intent.getStringExtra("typeId"));
		assertEquals("", intent.getStringExtra("materialsTypeId"));
	}

	@Test
	public void typeval4ShowsTheFirstLevelBesideTheSecond() {
		ActHome home = typeTab();
		// menu5 shows a left list of two first-level entries beside a two-item grid. Picking the
		// second entry and its second grid item gives the title "卧室 -> 床" with typeId "46" and
		// materialsTypeId "42".
		click(home, R.id.menu5);
		waitFor(() -> itemCount(home, R.id.listRecyclerView) == 2);
		assertEquals(View.VISIBLE, home.findViewById(R.id.hmj_f_type_left_layout).getVisibility());
		assertEquals(2, itemCount(home, R.id.gridRecyclerView));
		item(home, R.id.listRecyclerView, 1).performClick();
		item(home, R.id.gridRecyclerView, 1).findViewById(R.id.item_type_right_click).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals("卧室 -> 床", intent.getStringExtra("title"));
		assertEquals("4", intent.getStringExtra("channelTypeval"));
		assertEquals("46", intent.getStringExtra("typeId"));
		assertEquals("42", intent.getStringExtra("materialsTypeId"));
	}

	@Test
	public void goodsByTypeArePagedRefreshedAndOpened() {
		app().cityId = "1";
		ActTypeDetails details = launch(ActTypeDetails.class, "title", "原材料", "channelTypeval", "6", "typeId", "", "materialsTypeId", "");
		assertEquals("原材料", text(details, R.id.temp_title));
		// City "1" with channelTypeval "6" and empty type ids gives 15 goods on the first page,
		// then 2 more after scrolling to the end. A pull resets the list to 15.
		waitFor(() -> itemCount(details, R.id.recyclerView) == 15);
		scrollToEnd(details, R.id.recyclerView);
		waitFor(() -> itemCount(details, R.id.recyclerView) == 17);
		pull(view(details, R.id.swipeRefreshLayout));
		waitFor(() -> itemCount(details, R.id.recyclerView) == 15);
		View goods = item(details, R.id.recyclerView, 0);
		assertEquals("缅甸花梨原木", text(goods, R.id.item_mycom_title));
		goods.findViewById(R.id.item_mycom_click).performClick();
		assertEquals("6", follow(details, ActDetails.class).getIntent().getStringExtra("id"));
	}

	@Test
	public void goodsByTypeAreFilteredByCityAndBothTypeIds() {
		app().cityId = "2";
		// The same type ids find one goods in city "2" and none in city "1". An empty list gives
		// no count change to wait on, so the test waits for refreshing to stop before checking for
		// 0.
		ActTypeDetails shanghai = launch(ActTypeDetails.class, "title", "卧室 -> 床", "channelTypeval", "4", "typeId", "46", "materialsTypeId", "42");
		waitFor(() -> itemCount(shanghai, R.id.recyclerView) == 1);
		assertEquals("紫檀大床", text(item(shanghai, R.id.recyclerView, 0), R.id.item_mycom_title));
		app().cityId = "1";
		ActTypeDetails beijing = launch(ActTypeDetails.class, "title", "卧室 -> 床", "channelTypeval", "4", "typeId", "46", "materialsTypeId", "42");
		waitFor(() -> !((android.support.v4.widget.SwipeRefreshLayout) view(beijing, R.id.swipeRefreshLayout)).isRefreshing());
		assertEquals(0, itemCount(beijing, R.id.recyclerView));
	}
}
