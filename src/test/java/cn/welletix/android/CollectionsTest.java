/*
 * Covers collected goods, collected stores and the user's own published goods. Each test logs in,
 * seeds data through direct API calls, and then checks both the RecyclerView and the shop's
 * record, so a change that never reached the server still fails. A long press opens a confirmation
 * dialog: the negative button must leave the data alone, and the positive one must remove it. The
 * my-goods tests rely on page 1 holding 15 rows, with the 16th arriving on page 2.
 */
package cn.welletix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.view.View;

import cn.welletix.android.act.ActConllectionCommodity;
import cn.welletix.android.act.ActConllectionSeller;
import cn.welletix.android.act.ActDetails;
import cn.welletix.android.act.ActMyCommodity;
import cn.welletix.android.act.ActPub;
import cn.welletix.android.act.ActSeller;

import com.telleria.vo.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CollectionsTest extends ShopHarness {

	/**
	 * Counts the rows the shop returns for the user, independent of what the screen shows.
	 */
	private int count(String action, String param, User user) throws Exception {
		return api(action, param, user.getId()).getJSONArray("result").length();
	}

	@Test
	public void collectedGoodsOpenDetailsAndLongPressCancelsAfterConfirmation() throws Exception {
		User user = loggedIn();
		api("collection_addGoods", "collectionGoods.goodsId", "1", "collectionGoods.userId", user.getId());
		ActConllectionCommodity list = launch(ActConllectionCommodity.class);
		assertEquals("收藏商品", text(list, R.id.temp_title));
		waitFor(() -> itemCount(list, R.id.recyclerView) == 1);
		View goods = item(list, R.id.recyclerView, 0).findViewById(R.id.item_mycom_click);
		assertEquals("紫檀圈椅", text((View) goods, R.id.item_mycom_title));
		goods.performClick();
		// The detail screen receives the goods id as the "id" extra.
		assertEquals("1", follow(list, ActDetails.class).getIntent().getStringExtra("id"));
		goods.performLongClick();
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForToast("取消收藏成功");
		waitFor(() -> itemCount(list, R.id.recyclerView) == 0);
		assertEquals(0, count("collection_findAllCollectionGoodsByUserId", "collectionGoods.userId", user));
	}

	@Test
	public void collectedStoresOpenTheSellerAndLongPressCancelsAfterConfirmation() throws Exception {
		User user = loggedIn();
		api("collection_addStore", "collectionStore.storeId", "2", "collectionStore.userId", user.getId());
		ActConllectionSeller list = launch(ActConllectionSeller.class);
		waitFor(() -> itemCount(list, R.id.recyclerView) == 1);
		View store = item(list, R.id.recyclerView, 0).findViewById(R.id.item_mycom_click);
		assertEquals("檀香阁", text(store, R.id.item_mycom_store_name));
		assertEquals("地址：北京市东城区檀香路8号", text(store, R.id.item_mycom_store_addr));
		store.performClick();
		assertEquals("2", follow(list, ActSeller.class).getIntent().getStringExtra("id"));
		store.performLongClick();
		// Declining must keep the store collected, which is checked on the server before
		// confirming.
		dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, count("collection_findAllCollectionStoreByUserId", "collectionStore.userId", user));
		store.performLongClick();
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> itemCount(list, R.id.recyclerView) == 0);
		assertEquals(0, count("collection_findAllCollectionStoreByUserId", "collectionStore.userId", user));
	}

	private void publish(User user, String name) throws Exception {
		// Publishes one goods item straight through the API for this user, with fixed price, type
		// and store fields.
		api("goods_appInsert", "goods.name", name, "goods.originalPrice", "100", "goods.discount", "10", "goods.description", "",
				"goods.materialsTypeId", "81", "store.userId", user.getId(), "store.phone", "13900000000", "store.addr", "北京", "store.lat", "39.9", "store.lon", "116.4");
	}

	/** Opens my goods with 16 goods published, once page 1 shows 15 of them. */
	private ActivityController<ActMyCommodity> myGoods(User user) throws Exception {
		for (int i = 1; i <= 16; i++) {
			publish(user, "商品" + i);
		}
		// Returned as a controller so a test can later pause and resume the activity.
		ActivityController<ActMyCommodity> controller = Robolectric.buildActivity(ActMyCommodity.class).setup();
		waitFor(() -> itemCount(controller.get(), R.id.recyclerView) == 15);
		return controller;
	}

	@Test
	public void myGoodsArePagedDeletedAfterConfirmationAndReloadedAfterAPublish() throws Exception {
		User user = loggedIn();
		ActivityController<ActMyCommodity> controller = myGoods(user);
		ActMyCommodity mine = controller.get();
		scrollToEnd(mine, R.id.recyclerView);
		waitFor(() -> itemCount(mine, R.id.recyclerView) == 16);
		View goods = item(mine, R.id.recyclerView, 0).findViewById(R.id.item_mycom_click);
		// The first row is 商品1, so the list is ordered oldest first.
		assertEquals("商品1", text(goods, R.id.item_mycom_title));
		goods.performLongClick();
		dialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForToast("删除成功");
		waitFor(() -> itemCount(mine, R.id.recyclerView) == 15);
		// pageSize 100 fetches every remaining item at once, confirming the delete on the server.
		assertEquals(15, api("goods_pageByUserId", "store.userId", user.getId(), "pageNum", "1", "pageSize", "100").getJSONArray("result").length());

		click(mine, R.id.temp_add);
		follow(mine, ActPub.class);
		// Deletes the oldest remaining goods, 商品2, and publishes a new one behind the screen, so
		// only a reload can show the change.
		api("goods_appDelete", "ids", api("goods_pageByUserId", "store.userId", user.getId(), "pageNum", "1", "pageSize", "1")
				.getJSONArray("result").getJSONObject(0).getString("id"));
		publish(user, "新商品");
		// Setting isPub mimics returning from publishing; on resume the screen reloads and resets
		// the flag to false.
		ActPub.isPub = true;
		controller.pause().resume();
		assertFalse(ActPub.isPub);
		// After the reload, 商品3 to 商品16 plus 新商品 make 15 rows, with 商品3 first.
		waitFor(() -> itemCount(mine, R.id.recyclerView) == 15 && "商品3".equals(text(item(mine, R.id.recyclerView, 0), R.id.item_mycom_title)));
	}

	@Test
	public void myGoodsLoadAFailedPageAgainAndPageOnAfterAReloadFromTheEnd() throws Exception {
		ActivityController<ActMyCommodity> controller = myGoods(loggedIn());
		ActMyCommodity mine = controller.get();
		// While page loading fails, scrolling to the end gives the failure toast instead of page
		// 2.
		down("goods_pageByUserId");
		scrollToEnd(mine, R.id.recyclerView);
		waitForToast("未连接服务");
		up();
		// After recovery, the same scroll retries page 2.
		scrollToEnd(mine, R.id.recyclerView);
		waitFor(() -> itemCount(mine, R.id.recyclerView) == 16);
		scrollToEnd(mine, R.id.recyclerView);
		// A third scroll finds no more data, and the footer ends hidden.
		waitFor(() -> mine.findViewById(R.id.loading_more).getVisibility() == View.GONE);

		ActPub.isPub = true;
		controller.pause().resume();
		// the list is short: page 1 fills it and page 2 follows by itself
		waitFor(() -> itemCount(mine, R.id.recyclerView) == 16);
	}
}
