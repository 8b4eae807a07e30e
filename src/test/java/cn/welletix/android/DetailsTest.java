/*
 * Opens the goods detail screen for seeded goods 1 to 3 and checks what it shows and where its
 * buttons lead. The details helper waits until the title text has loaded, so every assertion runs
 * on filled views. Goods 1 has a discount, description, store, two images and coordinates. Goods 2
 * has no discount, no description and no map support, so it tests the hidden and refused paths.
 */
package cn.welletix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import cn.welletix.android.act.ActDetails;
import cn.welletix.android.act.ActLogin;
import cn.welletix.android.act.ActMap;
import cn.welletix.android.act.ActSeller;

import com.telleria.vo.User;

import org.junit.Test;

public class DetailsTest extends ShopHarness {

	private ActDetails details(String id) {
		ActDetails details = launch(ActDetails.class, "id", id);
		waitFor(() -> text(details, R.id.item_details_cont).length() > 0);
		return details;
	}

	/**
	 * Counts the user's collected goods on the server, not on the screen.
	 */
	private int collected(User user) throws Exception {
		return api("collection_findAllCollectionGoodsByUserId", "collectionGoods.userId", user.getId()).getJSONArray("result").length();
	}

	@Test
	public void detailsShowTheGoodsItsPricesItsStoreAndItsImages() {
		ActDetails details = details("1");
		assertEquals("商品详情", text(details, R.id.temp_title));
		assertEquals("紫檀圈椅", text(details, R.id.item_details_cont));
		assertEquals("小叶紫檀圈椅一对", text(details, R.id.item_details_description));
		assertEquals("16000", text(details, R.id.item_details_price));
		assertEquals(View.VISIBLE, details.findViewById(R.id.item_details_original_layout).getVisibility());
		assertEquals("20000", text(details, R.id.item_details_original_price));
		// Price 16000 against original 20000 is shown as 8折, the ratio in tenths: 16000/20000 =
		// 0.8.
		assertEquals("8折", text(details, R.id.item_details_discount));
		assertEquals("京城红木馆", text(details, R.id.item_details_store_name));
		assertEquals("联系电话：13800000001", text(details, R.id.item_details_phone));
		assertEquals(2, ((LinearLayout) view(details, R.id.item_details_imgs)).getChildCount());

		click(details, R.id.item_details_phone_btn);
		// The phone button starts a dial intent with the store's number; the test only reads the
		// recorded intent.
		Intent dial = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000001", dial.getDataString());
		click(details, R.id.item_details_seller_btn);
		ActSeller seller = follow(details, ActSeller.class);
		assertEquals("京城红木馆", text(seller, R.id.temp_title));
	}

	@Test
	public void goodsWithoutDiscountOrDescriptionHideThem() {
		ActDetails details = details("2");
		assertEquals(View.GONE, details.findViewById(R.id.item_details_original_layout).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.item_details_description).getVisibility());
	}

	@Test
	public void collectingNeedsLoginAndCancellingAsksFirst() throws Exception {
		// While logged out, the collect button leads to login instead of collecting.
		ActDetails loggedOut = details("3");
		click(loggedOut, R.id.item_details_collection_btn);
		follow(loggedOut, ActLogin.class);

		User user = loggedIn();
		ActDetails details = details("3");
		click(details, R.id.item_details_collection_btn);
		waitForToast("收藏成功");
		assertEquals(1, collected(user));
		// A freshly opened screen sees the goods as collected, so the button now asks before
		// cancelling.
		ActDetails again = details("3");
		click(again, R.id.item_details_collection_btn);
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, collected(user));
		click(again, R.id.item_details_collection_btn);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForToast("取消收藏成功");
		assertEquals(0, collected(user));
	}

	@Test
	public void theMapGetsTheStoresCoordinatesOrDetailsSayItHasNone() {
		ActDetails details = details("1");
		click(details, R.id.item_details_loc_btn);
		ActMap map = follow(details, ActMap.class);
		Intent route = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// The coordinates reach ActMap, which passes them on as both point and query and closes.
		assertEquals("geo:39.9,116.4?q=39.9,116.4", route.getDataString());
		assertTrue(map.isFinishing());

		ActDetails noMap = details("2");
		click(noMap, R.id.item_details_loc_btn);
		// For goods 2 the button opens no map and only shows this toast.
		assertEquals("该商家不支持地图路线导航", toast());
	}
}
