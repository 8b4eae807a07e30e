/*
 * Lists the stores for the app's current city. init sets up the list, adapter and pull-to-refresh,
 * then posts a first refresh that calls loadData. loadData adds each result to the shared data
 * list, which the adapter reads. A pull-to-refresh clears the list and loads again from page 1.
 * The scroll listener asks for the next page when the list end is reached. Tapping a row opens
 * ActSeller with that row's name and id.
 */
package cn.welletix.android.act;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.welletix.android.R;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.ImageLoader;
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

/**
 全部商家
 */
public class ActAllSeller extends TempBaseActivity {

	/**
	 * While showing, it blocks pull refreshes and further page loads. Its enable flag is set once
	 * a page comes back empty, and this stops paging.
	 */
	private LoadingUtil mLoadingUtil;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	private RecyclerView mRecyclerView;
	private AllSellerAdapter adapter;
	private List<Map<String, Object>> data;
	/**
	 * The page number starts at 1 and goes back to 1 on refresh. It is incremented before each
	 * next-page load.
	 */
	private int pageNum = 1;
	/**
	 * The scroll listener pages on only once data holds at least this many rows, so page 2 is
	 * requested only after 100000 rows.
	 */
	private int pageSize = 100000;

	@Override
	protected void init(Bundle state) {
		loadMainUI(R.layout.hmj_act_all_seller);
		title("商家");

		mRecyclerView = (RecyclerView) fv(R.id.recyclerView);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mRecyclerView.offsetChildrenHorizontal((int) Utils.getDip(this, 16));
		mRecyclerView.setOnScrollListener(new ScrollListenerImpl());

		mLoadingUtil = new LoadingUtil(this);
		mSwipeRefreshLayout = (SwipeRefreshLayout) fv(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(
				R.color.head_color), Color.parseColor("#57CA4B"), Color
				.parseColor("#3794E1"));
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A next-page load is already running, so this pull is dropped rather than
						// starting a second request.
						if(mLoadingUtil.isShowing()){
							mSwipeRefreshLayout.setRefreshing(false);
							return ;
						}
						// Clearing the enable flag allows paging again after an empty page.
						// Emptying the list keeps the refreshed page 1 from being added after the
						// old rows.
						mLoadingUtil.setEnable(false);
						pageNum = 1;
						data.clear();
						adapter.notifyDataSetChanged();
						loadData();
					}
				});


		data = new ArrayList<Map<String, Object>>();
		adapter = new AllSellerAdapter();
		mRecyclerView.setAdapter(adapter);

		//启动后开始刷新
		mSwipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				// This runs after init has finished, with data and the adapter already set up for
				// loadData's callback.
				mSwipeRefreshLayout.setRefreshing(true);
				loadData();
			}
		});

	}

	/**
	 * Whatever the response, the callback hides both loading indicators before handling it. A code
	 * of "1" adds rows to data; any other code shows msg as a toast.
	 */
	private void loadData(){
		// 全部参数
		String url = "http://shop.example/api/store_findByPage";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("map['cityId']", app.cityId);
		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);


		// 返回值
		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						mLoadingUtil.hide();
						mSwipeRefreshLayout.setRefreshing(false);

						// A null object means the request failed, and the list keeps its current
						// rows.
						if (object == null) {
							toast_net_error();
							return;
						}

						try {
							String code = object.getString("code");
							String msg = object.getString("msg");
							if ("1".equals(code)) { // 成功
								JSONArray _result = object
										.getJSONArray("result");
								// An empty page means there are no more stores. Paging stays off
								// until the next pull refresh.
								if (_result.length() == 0) {
									mLoadingUtil.setEnable(true);
								} else {
									for (int i = 0; i < _result.length(); i++) {
										Map<String, Object> map = Utils
												.createMapFromJsonObject(_result
														.getJSONObject(i));
										data.add(map);
									}
									adapter.notifyDataSetChanged();
								}

							} else {
								toast(msg);
							}
						} catch (JSONException e) {
							// A missing key only logs. Rows parsed before a bad element stay in
							// data, but the adapter is not notified of them.
							e.printStackTrace();
						}

					}
				});
	}

	private class AllSellerAdapter extends RecyclerView.Adapter<AllSellerAdapter.ViewHolder>{
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hmj_item_all_seller,null);
			return new ViewHolder(convertView);
		}

		@Override
		public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
			// name, addr and img must all be present, because toString on a missing value throws.
			viewHolder.titleView.setText(data.get(i).get("name").toString());
			viewHolder.addrView.setText("地址："+data.get(i).get("addr").toString());
			String imgUrl = "http://shop.example/api/"+data.get(i).get("img").toString();
			ImageLoader.getInstance().displayImage(imgUrl,viewHolder.logoView);

			viewHolder.clickView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The position i is captured when the row is bound, so the click uses the name
					// and id that were bound.
					skipPage(ActSeller.class,
							new String[] { "title", "id" },
							new String[] {
									data.get(i).get("name").toString(),
									data.get(i).get("id").toString() });
				}
			});
		}

		@Override
		public int getItemCount() {
			return data.size();
		}

		public class ViewHolder extends RecyclerView.ViewHolder{

			ImageView logoView;
			TextView titleView,addrView;
			View clickView;

			public ViewHolder(View convertView) {
				super(convertView);
				logoView = (ImageView) fv(convertView, R.id.item_allseller_logo);
				titleView = (TextView) fv(convertView, R.id.item_allseller_title);
				addrView = (TextView) fv(convertView, R.id.item_allseller_addr);
				clickView = fv(convertView, R.id.item_allseller_click);
			}
		}
	}
	private class ScrollListenerImpl extends RecyclerView.OnScrollListener{
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			int lastVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
			// Every condition must hold: the last row is fully visible, no load or refresh is
			// running, paging has not been ended, and at least pageSize rows are held.
			if (lastVisibleItem == recyclerView.getAdapter().getItemCount()-1
					&& !mLoadingUtil.isShowing()
					&& !mSwipeRefreshLayout.isRefreshing()
					&& !mLoadingUtil.isEnable()
					&& data.size()>= pageSize) {
				mLoadingUtil.show();
				++pageNum;
				loadData();
			}

		}
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// This uses the same check as above, except that a partly visible last row is enough
			// here.
			int lastVisibleItem = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
			if (lastVisibleItem == recyclerView.getAdapter().getItemCount()-1
					&& !mLoadingUtil.isShowing()
					&& !mSwipeRefreshLayout.isRefreshing()
					&& !mLoadingUtil.isEnable()
					&& data.size()>= pageSize) {
				mLoadingUtil.show();
				++pageNum;
				loadData();
			}
		}
	};
}
