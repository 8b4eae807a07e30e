/*
 * Runs a keyword search and shows the matched stores and goods in a two-column staggered grid.
 * init fills the search box from the keyword intent extra and triggers the first search. Later
 * searches come from pull-to-refresh or the keyboard's search action, and all of them go through
 * goSearch. goSearch empties the shared data list and requests results; on success, createData
 * flattens both JSON arrays into string maps with the same keys, so one adapter can bind either
 * kind. Tapping a store opens ActSeller with its name and id, and tapping a good opens ActDetails
 * with its id.
 */
package cn.welletix.android.act;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welletix.android.R;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telleria.template.TempBaseActivity;
import com.telleria.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActSearch extends TempBaseActivity {

	private RecyclerView mRecyclerView;
	/**
	 * Shared by the request callbacks and the adapter; each map has type, id, title, price,
	 * storeName, storeAddr and imgUrl, and fields that the item's type does not use hold an empty
	 * string.
	 */
	private List<Map<String, String>> data;
	private SearchAdapter adapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	protected void init(Bundle savedInstanceState) {
		loadMainUI(R.layout.hmj_act_search);

		aq.id(R.id.temp_title_layout).gone();
		aq.id(R.id.temp_search_layout).visible();

		mRecyclerView = (RecyclerView) fv(R.id.recyclerView);
		StaggeredGridLayoutManager mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(mStaggeredGridLayoutManager);

		aq.id(R.id.temp_search).text(getIntent().getStringExtra("keyword"));
		aq.id(R.id.temp_search).getEditText().setOnEditorActionListener(onEditorActionListener);
		// Moving the cursor to the end of the passed keyword lets the user keep typing after it.
		aq.id(R.id.temp_search).getEditText().setSelection(aq.id(R.id.temp_search).getText().toString().length());

		mSwipeRefreshLayout = (SwipeRefreshLayout) fv(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.head_color), Color.parseColor("#57CA4B"), Color.parseColor("#3794E1"));
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				goSearch();
			}
		});

		data = new ArrayList<Map<String, String>>();
		adapter = new SearchAdapter();
		mRecyclerView.setAdapter(adapter);

		// Posting defers the spinner and the first search until the layout is attached, so
		// setRefreshing(true) takes effect, and by then data and adapter exist for goSearch to
		// clear.
		mSwipeRefreshLayout.post(new Runnable() {

			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
				goSearch();
			}
		});
	}

	private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
			boolean flag = false;
			// Only the keyboard's search action is handled and consumed by returning true;
			// returning false for any other action leaves it to the default handling.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager imm = (InputMethodManager) textView.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					// Hides the keyboard before the new results load.
					imm.hideSoftInputFromWindow(textView.getApplicationWindowToken(), 0);
				}
				mSwipeRefreshLayout.post(new Runnable() {

					@Override
					public void run() {
						mSwipeRefreshLayout.setRefreshing(true);
						goSearch();
					}
				});
				flag = true;
			}
			return flag;
		}
	};

	private void goSearch() {
		String keyword = aq.id(R.id.temp_search).getText().toString();
		// Old results are removed before the request is sent, so a failed or empty search leaves
		// the grid empty instead of showing stale items.
		data.clear();
		adapter.notifyDataSetChanged();
		// The keyword is percent-encoded; for example "red tea" is sent as "red%20tea".
		String url = "http://www.shop.example/api/find_findByKeyword?keyword="
				+ Uri.encode(keyword);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// The spinner is stopped before anything else, so it ends on every outcome,
				// including network errors and parse failures.
				mSwipeRefreshLayout.setRefreshing(false);
				if (object == null) {
					toast_net_error();
				} else {
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						if ("1".equals(code)) {
							JSONObject _result = object
									.getJSONObject("result");
							JSONArray goodsArray = _result
									.getJSONArray("goods");
							// Both the goods and store arrays must be present; if either is
							// missing, getJSONArray throws and the grid stays empty with no
							// message shown.
							JSONArray storesArray = _result
									.getJSONArray("store");
							if (goodsArray.length() == 0
									&& storesArray.length() == 0) {
								toast("没有搜索到数据");
							} else {
								createData(goodsArray, storesArray);
							}
						} else {
							toast(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void createData(JSONArray goodsArray, JSONArray storesArray)
			throws JSONException {
		List<Map<String, String>> goods = new ArrayList<Map<String, String>>();
		List<Map<String, String>> stores = new ArrayList<Map<String, String>>();
		for (int i = 0; i < goodsArray.length(); i++) {
			JSONObject goodObj = goodsArray.getJSONObject(i);
			Map<String, String> good = new HashMap<String, String>();
			good.put("type", "good");
			good.put("id", goodObj.getString("id"));
			good.put("title", goodObj.getString("name"));
			good.put("price", goodObj.getString("price"));
			good.put("storeName", "");
			good.put("storeAddr", "");
			// Only the first image path is used. The loop breaks at index 0, so with three images
			// only the first gets the base URL prefix, and an empty array leaves imgUrl as an
			// empty string.
			JSONArray imgs = goodObj.getJSONArray("imgs");
			String imgUrl = "";
			for (int j = 0; j < imgs.length(); j++) {
				if (j == 0) {
					imgUrl = "http://www.shop.example/api/" + imgs.getString(j);
					break;
				}
			}
			good.put("imgUrl", imgUrl);
			goods.add(good);
		}
		for (int i = 0; i < storesArray.length(); i++) {
			JSONObject storeObj = storesArray.getJSONObject(i);
			Map<String, String> store = new HashMap<String, String>();
			store.put("type", "store");
			store.put("id", storeObj.getString("id"));
			store.put("storeName", storeObj.getString("name"));
			store.put("storeAddr", storeObj.getString("addr"));
			// Unlike a good, a store has a single required img path; a missing id, name, addr or
			// img throws, which aborts the whole list in the callback's catch.
			store.put("imgUrl", "http://www.shop.example/api/" + storeObj.getString("img"));
			store.put("title", "");
			store.put("price", "");
			stores.add(store);
		}
		
		// Clearing here means that if two searches overlap, the last response to arrive replaces
		// the list instead of being appended to it. Stores come first, so 2 stores and 5 goods
		// fill positions 0–1 with stores and 2–6 with goods.
		data.clear();
		data.addAll(stores);
		data.addAll(goods);
		adapter.notifyDataSetChanged();
	}

	private class SearchAdapter extends
			RecyclerView.Adapter<SearchAdapter.ViewHolder> {

		@Override
		public int getItemCount() {
			return data.size();
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, final int i) {
			// only the first row gets the top spacing
			if (i <= 1) {
				viewHolder.top.setVisibility(View.VISIBLE);
			} else {
				viewHolder.top.setVisibility(View.GONE);
			}
			// Stores show name and address, while goods show title, price and price unit. Both
			// sets of text are still set below, but the hidden ones hold empty strings.
			if("store".equals(data.get(i).get("type"))){
				viewHolder.titleView.setVisibility(View.GONE);
				viewHolder.priceView.setVisibility(View.GONE);
				viewHolder.priceUnitView.setVisibility(View.GONE);
				viewHolder.storeNameView.setVisibility(View.VISIBLE);
				viewHolder.storeAddrView.setVisibility(View.VISIBLE);
			}else{
				viewHolder.titleView.setVisibility(View.VISIBLE);
				viewHolder.priceView.setVisibility(View.VISIBLE);
				viewHolder.priceUnitView.setVisibility(View.VISIBLE);
				viewHolder.storeNameView.setVisibility(View.GONE);
				viewHolder.storeAddrView.setVisibility(View.GONE);
			}
			viewHolder.titleView.setText(data.get(i).get("title"));
			viewHolder.storeNameView.setText(data.get(i).get("storeName"));
			// The address label is added for goods too, whose storeAddr is empty, but that view is
			// hidden for them.
			viewHolder.storeAddrView.setText("地址：" + data.get(i).get("storeAddr"));
			viewHolder.priceView.setText(data.get(i).get("price"));
			final String imgUrl = data.get(i).get("imgUrl");
			viewHolder.logoView.setTag(imgUrl);
			if (viewHolder.logoView.getTag() != null
					&& viewHolder.logoView.getTag().equals(imgUrl)) {
				ImageLoader.getInstance().displayImage(imgUrl, viewHolder.logoView,
						new SimpleImageLoadingListener() {

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								ImageView imageView = (ImageView) view;
								Utils.setImageWHWithBitmap(imageView,
										loadedImage, imageView.getWidth());
							}
						});
			}
			viewHolder.clickView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Store taps pass title and id extras, which ActSeller reads to set its title
					// and load that store's goods; good taps pass only id to ActDetails. The
					// position used is the one captured when the row was bound.
					if("store".equals(data.get(i).get("type"))){
						skipPage(ActSeller.class, new String[]{"title", "id"}, 
								new String[]{data.get(i).get("storeName"), data.get(i).get("id")});
					}else{
						skipPage(ActDetails.class, "id", data.get(i).get("id"));
					}
				}
			});
		}

		@Override
		public SearchAdapter.ViewHolder onCreateViewHolder(
				ViewGroup viewGroup, int viewType) {
			// Each cell inflates the same item layout; with a null parent, the root layout
			// parameters from the XML are not applied.
			View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hmj_item_my_commodity, null);
			return new ViewHolder(convertView);
		}

		public class ViewHolder extends RecyclerView.ViewHolder {

			ImageView logoView;
			TextView titleView;
			TextView storeNameView;
			TextView storeAddrView;
			TextView priceView;
			View priceUnitView;
			View clickView;
			
			View left;
			View top;
			View right;
			View bottom;

			public ViewHolder(View convertView) {
				super(convertView);
				logoView = (ImageView) fv(convertView, R.id.item_mycom_logo);
				titleView = (TextView) fv(convertView, R.id.item_mycom_title);
				storeNameView = (TextView) fv(convertView, R.id.item_mycom_store_name);
				storeAddrView = (TextView) fv(convertView, R.id.item_mycom_store_addr);
				priceView = (TextView) fv(convertView, R.id.item_mycom_price);
				priceUnitView = fv(convertView, R.id.item_mycom_price_unit);
				clickView = fv(convertView, R.id.item_mycom_click);
				left = fv(convertView, R.id.item_mycom_left);
				top = fv(convertView, R.id.item_mycom_top);
				right = fv(convertView, R.id.item_mycom_right);
				bottom = fv(convertView, R.id.item_mycom_bottom);
			}
		}
	}
}
