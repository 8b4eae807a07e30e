/*
 * Tests a city's store list, a store's goods page and collecting a store, against the shop server
 * started by ShopHarness. app().cityId picks the city whose stores ActAllSeller lists. app().user,
 * set by loggedIn(), decides whether the collect button opens login or saves the store.
 */
package cn.welletix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.welletix.android.act.ActAllSeller;
import cn.welletix.android.act.ActDetails;
import cn.welletix.android.act.ActLogin;
import cn.welletix.android.act.ActSeller;

import com.telleria.vo.User;

import org.json.JSONArray;
import org.junit.Test;

public class SellerTest extends ShopHarness {

	@Test
	public void allSellersListsTheStoresOfTheCityAndOpensOne() {
		// City "2" has one store. Its row shows the address with a prefix, and tapping the row
		// opens ActSeller with the store's title and id "3".
		app().cityId = "2";
		ActAllSeller sellers = launch(ActAllSeller.class);
		waitFor(() -> itemCount(sellers, R.id.recyclerView) == 1);
		View store = item(sellers, R.id.recyclerView, 0);
		assertEquals("海派红木", text(store, R.id.item_allseller_title));
		assertEquals("地址：上海市徐汇区木材路3号", text(store, R.id.item_allseller_addr));
		store.performClick();
		ActSeller seller = follow(sellers, ActSeller.class);
		assertEquals("海派红木", text(seller, R.id.temp_title));
		assertEquals("3", seller.getIntent().getStringExtra("id"));
	}

	@Test
	public void aSellerListsItsGoodsAndOpensThem() throws Exception {
		ActSeller seller = launch(ActSeller.class, "title", "海派红木", "id", "3");
		waitFor(() -> itemCount(seller, R.id.recyclerView) == 1);
		View goods = item(seller, R.id.recyclerView, 0);
		assertEquals("紫檀大床", text(goods, R.id.item_mycom_title));
		assertEquals("40000", text(goods, R.id.item_mycom_price));
		goods.findViewById(R.id.item_mycom_click).performClick();
		assertEquals("4", follow(seller, ActDetails.class).getIntent().getStringExtra("id"));
	}

	@Test
	public void collectingAStoreNeedsLoginFirst() throws Exception {
		// Before loggedIn() the collect button is still visible, but tapping it opens ActLogin
		// instead of saving.
		ActSeller loggedOut = launch(ActSeller.class, "title", "京城红木馆", "id", "1");
		assertEquals(View.VISIBLE, loggedOut.findViewById(R.id.temp_collection).getVisibility());
		click(loggedOut, R.id.temp_collection);
		follow(loggedOut, ActLogin.class);

		User user = loggedIn();
		ActSeller seller = launch(ActSeller.class, "title", "京城红木馆", "id", "1");
		click(seller, R.id.temp_collection);
		waitForToast("收藏成功");
		// After collecting, the server's collection list for the new user holds exactly this
		// store, with id "1".
		JSONArray stores = api("collection_findAllCollectionStoreByUserId", "collectionStore.userId", user.getId()).getJSONArray("result");
		assertEquals(1, stores.length());
		assertEquals("1", stores.getJSONObject(0).getString("storeId"));
		assertTrue(stores.getJSONObject(0).getJSONObject("store").getString("name").equals("京城红木馆"));
	}
}
