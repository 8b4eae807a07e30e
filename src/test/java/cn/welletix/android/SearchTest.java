/*
 * Tests ActSearch as opened from the home search box and from the type tab's search box; each
 * sends IME_ACTION_SEARCH to start the search. Results come from the shop server: the first query
 * lists a store row before goods rows. The second query repeats the search from ActSearch with a
 * term that matches nothing, which gives a toast and an empty list.
 */
package cn.welletix.android;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import cn.welletix.android.act.ActDetails;
import cn.welletix.android.act.ActHome;
import cn.welletix.android.act.ActSearch;
import cn.welletix.android.act.ActSeller;

import org.junit.Test;

public class SearchTest extends ShopHarness {

	@Test
	public void theHomeSearchBoxListsStoresThenGoodsAndOpensThem() {
		ActHome home = launch(ActHome.class);
		type(home, R.id.hmj_home_search, "檀");
		editorAction(home, R.id.hmj_home_search, EditorInfo.IME_ACTION_SEARCH);
		ActSearch search = follow(home, ActSearch.class);
		assertEquals("檀", text(search, R.id.temp_search));
		// For this term the list holds 11 rows. The store row hides the goods title, and tapping
		// it opens ActSeller titled with the store's name. A goods row opens ActDetails with the
		// goods id.
		waitFor(() -> itemCount(search, R.id.recyclerView) == 11);
		View store = item(search, R.id.recyclerView, 0);
		assertEquals("檀香阁", text(store, R.id.item_mycom_store_name));
		assertEquals(View.GONE, store.findViewById(R.id.item_mycom_title).getVisibility());
		store.findViewById(R.id.item_mycom_click).performClick();
		assertEquals("檀香阁", follow(search, ActSeller.class).getIntent().getStringExtra("title"));
		View goods = item(search, R.id.recyclerView, 1);
		assertEquals("紫檀圈椅", text(goods, R.id.item_mycom_title));
		goods.findViewById(R.id.item_mycom_click).performClick();
		assertEquals("1", follow(search, ActDetails.class).getIntent().getStringExtra("id"));
	}

	@Test
	public void theTypeSearchBoxSearchesAgainAndSaysWhenNothingIsFound() {
		ActHome home = launch(ActHome.class);
		type(home, R.id.hmj_f_type_search, "紫檀");
		editorAction(home, R.id.hmj_f_type_search, EditorInfo.IME_ACTION_SEARCH);
		ActSearch search = follow(home, ActSearch.class);
		waitFor(() -> itemCount(search, R.id.recyclerView) == 6);
		type(search, R.id.temp_search, "没有这种木头");
		editorAction(search, R.id.temp_search, EditorInfo.IME_ACTION_SEARCH);
		waitForToast("没有搜索到数据");
		assertEquals(0, itemCount(search, R.id.recyclerView));
	}
}
