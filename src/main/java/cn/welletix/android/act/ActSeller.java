/*
 * Lists the goods of one store in a two-column staggered grid and lets a logged-in user add that
 * store to their collection. The store comes from the id intent extra and the page title from the
 * title extra, as ActSearch passes them. loadData appends each result to the shared data list, so
 * the refresh listener clears the list first, while the first load relies on the list starting
 * empty. The collection button sends users without a session to ActLogin and otherwise calls
 * collection.
 */
package cn.welletix.android.act;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welletix.android.R;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telleria.template.TempBaseActivity;
import com.telleria.util.LoadingUtil;
import com.telleria.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActSeller extends TempBaseActivity implements View.OnClickListener{

	private RecyclerView mRecyclerView;
	/**
	 * Each map is built from one goods JSON object by Utils.createMapFromJsonObject; the adapter
	 * reads id, name, price and imgs from it.
	 */
	private List<Map<String, Object>> data;
	private SellerAdapter adapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private LoadingUtil mLoadingUtil;
	
	@Override
	protected void init(Bundle savedInstanceState) {
		loadMainUI(R.layout.hmj_act_seller);
		aq.id(R.id.temp_collection).visible();
		title(getIntent().getStringExtra("title"));
		aq.id(R.id.temp_collection).clicked(this);
		
		mRecyclerView = (RecyclerView) fv(R.id.recyclerView);
		StaggeredGridLayoutManager mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(mStaggeredGridLayoutManager);
		
		mLoadingUtil = new LoadingUtil(this);
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) fv(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.head_color), Color.parseColor("#57CA4B"), Color.parseColor("#3794E1"));
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Clearing before loading is needed because loadData only appends; without it,
				// each pull would duplicate the list.
				data.clear();
				adapter.notifyDataSetChanged();
				loadData();
			}
		});
		
		data = new ArrayList<Map<String, Object>>();
		adapter = new SellerAdapter();
		mRecyclerView.setAdapter(adapter);
		// Posting defers the spinner and the first load until after layout, by which point data
		// and adapter exist.
		mSwipeRefreshLayout.post(new Runnable() {
			
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
				loadData();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// collection reads app.user.getId(), so it must run only when a user is set.
		if(app.user == null) skipPage(ActLogin.class);
		else collection();
	}
	
	private void loadData(){
		// If the id extra is absent, string concatenation puts the text "null" into the query.
		String url = "http://www.shop.example/api/goods_findByStoreId?goods.storeId=" + getIntent().getStringExtra("id");
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// The spinner stops on every outcome, before the response is checked.
				mSwipeRefreshLayout.setRefreshing(false);
				if(object == null){
					toast_net_error();
				}else{
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						if("1".equals(code)){
							JSONArray _result = object.getJSONArray("result");
							// Rows are appended in response order, and a single
							// notifyDataSetChanged after the loop redraws them all. A parse error
							// midway leaves the earlier rows in data but not shown until the next
							// change is notified.
							for(int i=0; i<_result.length(); i++){
								Map<String, Object> map = Utils.createMapFromJsonObject(_result.getJSONObject(i));
								data.add(map);
							}
							adapter.notifyDataSetChanged();
						}else{
							toast(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private void collection(){
		String url = "http://www.shop.example/api/collection_addStore";
		Map<String, String> params = new HashMap<String, String>();
		params.put("collectionStore.storeId", getIntent().getStringExtra("id"));
		params.put("collectionStore.userId", app.user.getId());
		aq.progress(Utils.createLoadingDialog(this)).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if(object == null){
					toast_net_error();
				}else{
					try {
						// Only msg is shown, whatever the code, so success and failure both appear
						// as the server's text.
						String msg = object.getString("msg");
						toast(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private class SellerAdapter extends RecyclerView.Adapter<SellerAdapter.ViewHolder>{

		@Override
		public int getItemCount() {
			return data.size();
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, final int i) {
			try {
				// only the first row gets the top spacing
				if(i <= 1){
					viewHolder.top.setVisibility(View.VISIBLE);
				}else{
					viewHolder.top.setVisibility(View.GONE);
				}
				// The cast requires imgs to be held as a JSONArray. Only its first path is used,
				// prefixed with the base URL, and an empty array leaves imgUrl empty.
				JSONArray imgs = (JSONArray) data.get(i).get("imgs");
				String imgUrl = "";
				for(int j=0; j<imgs.length(); j++){
					if(j==0){
						imgUrl = "http://www.shop.example/api/" + imgs.getString(j);
						break;
					}
				}
				// name and price must be present; calling toString on a missing key throws a
				// NullPointerException, which the catch below does not handle.
				String name = data.get(i).get("name").toString();
				String price = data.get(i).get("price").toString();
				viewHolder.titleView.setText(name);
				viewHolder.priceView.setText(price);
				viewHolder.logoView.setTag(imgUrl);
				if(viewHolder.logoView.getTag() != null && viewHolder.logoView.getTag().equals(imgUrl)){
					ImageLoader.getInstance().displayImage(imgUrl, viewHolder.logoView, new SimpleImageLoadingListener(){
						
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							ImageView imageView = (ImageView) view;
							Utils.setImageWHWithBitmap(imageView, loadedImage, imageView.getWidth());
						}
					});
				}
			} catch (JSONException e) {
				// A JSON error leaves the row partly bound, but the click listener below is still
				// attached.
				e.printStackTrace();
			}
			
			viewHolder.clickView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The position captured at bind time picks the item whose id is passed to
					// ActDetails.
					String id = data.get(i).get("id").toString();
					skipPage(ActDetails.class, "id", id);
				}
			});
		}

		@Override
		public SellerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			// Uses the same item layout as the search page; the store name, address and price unit
			// views that only search results need are not looked up here.
			View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hmj_item_my_commodity, null);
			return new ViewHolder(convertView);
		}

		public class ViewHolder extends RecyclerView.ViewHolder{
			
			ImageView logoView;
			TextView titleView;
			TextView priceView;
			View clickView;
			
			View left;
			View top;
			View right;
			View bottom;
			
			public ViewHolder(View convertView) {
				super(convertView);
				logoView = (ImageView) fv(convertView, R.id.item_mycom_logo);
				titleView = (TextView) fv(convertView, R.id.item_mycom_title);
				priceView = (TextView) fv(convertView, R.id.item_mycom_price);
				clickView = fv(convertView, R.id.item_mycom_click);
				
				left = fv(convertView, R.id.item_mycom_left);
				top = fv(convertView, R.id.item_mycom_top);
				right = fv(convertView, R.id.item_mycom_right);
				bottom = fv(convertView, R.id.item_mycom_bottom);
			}
		}
	}

}
