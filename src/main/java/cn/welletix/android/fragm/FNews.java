/*
 * Shows a paged news list in a RecyclerView under a title bar whose back button is hidden.
 * initThisData supplies the first page. loadData appends further pages when the last item becomes
 * fully visible, and pull-to-refresh clears the list and reloads page 1. The adapter reads the
 * shared data list directly, so each change to it is followed by notifyDataSetChanged. Paging
 * follows the same rules as the home list: a flag on mLoadingUtil marks the end of data, and
 * failed loads roll pageNum back.
 */
package cn.welletix.android.fragm;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welletix.android.R;
import cn.welletix.android.act.ActWebView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.telleria.template.TempFragment;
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
 * 资讯
 */
public class FNews extends TempFragment {

	private LoadingUtil mLoadingUtil;
	private RecyclerView mRecyclerView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private NewsAdapter adapter;

	/**
	 * pageNum is the page last requested. initThisData resets it to 1, so scrolling can continue
	 * from page 2.
	 */
	private int pageNum = 1;
	private int pageSize = 15;

	/**
	 * Each map comes from one news JSON object and is read by the keys title, cont, date, img and
	 * url.
	 */
	private List<Map<String, String>> data;

	private DisplayImageOptions options;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.delayBeforeLoading(200)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		containerView = inflater.inflate(R.layout.hmj_f_news, null);
		return containerView;
	}

	@Override
	protected void init() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getAct().getStatusHeight());
			View v = fv(containerView, R.id.status_bar);
			v.setVisibility(View.VISIBLE);
			v.setLayoutParams(params);
		}

		aq.id(R.id.temp_back).invisible();
		aq.id(R.id.temp_title).text("资讯");
		mRecyclerView = (RecyclerView) fv(containerView, R.id.recyclerView);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getAct());
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setOnScrollListener(new ScrollListenerImpl());

		mLoadingUtil = new LoadingUtil(getAct(), containerView);
		mSwipeRefreshLayout = (SwipeRefreshLayout) fv(containerView, R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.head_color), Color.parseColor("#57CA4B"), Color.parseColor("#3794E1"));
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A bottom load in flight blocks the refresh, and the spinner is stopped
				// immediately.
				if (mLoadingUtil.isShowing()) {
					mSwipeRefreshLayout.setRefreshing(false);
					return;
				}
				mLoadingUtil.setEnable(false);
				data.clear();
				pageNum = 1;
				// Notifying right after clearing makes the list show empty while page 1 loads.
				adapter.notifyDataSetChanged();
				loadData();
			}
		});

		// The adapter is created after data exists, because getItemCount reads data.size().
		data = new ArrayList<>();

		adapter = new NewsAdapter();
		mRecyclerView.setAdapter(adapter);
	}

	/**
	 * Replaces the whole list with the caller's first page. Unlike the home list, it does not
	 * check whether a refresh is running.
	 */
	public void initThisData(JSONArray information) throws JSONException {
		pageNum = 1;
		data.clear();
		for (int i = 0; i < information.length(); i++) {
			Map<String, String> map = Utils.createMapFromJsonObject(information.getJSONObject(i));
			data.add(map);
		}
		adapter.notifyDataSetChanged();
	}

	private class ScrollListenerImpl extends RecyclerView.OnScrollListener {

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// onScrolled fires on every scroll step; the isShowing check keeps one request in
			// flight at a time. Example: with 15 items, once position 14 is fully visible, pageNum
			// becomes 2 and page 2 is requested. A first page shorter than 15 items never triggers
			// paging.
			int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
			if (lastVisibleItemPosition == (recyclerView.getAdapter().getItemCount() - 1)) {
				if (!mLoadingUtil.isShowing()
						&& !mSwipeRefreshLayout.isRefreshing()
						&& !mLoadingUtil.isEnable()
						&& data.size() >= pageSize) {
					mLoadingUtil.show();
					pageNum++;
					loadData();
				}
			}
		}

	}

	/**
	 * Same request and rollback rules as the home list, but new items appear through
	 * notifyDataSetChanged instead of inflated rows.
	 */
	private void loadData() {
		final String url = "http://www.shop-server.example/app/information_page";
		Map<String, Object> params = new HashMap<>();
		params.put("pageNum", pageNum);
		params.put("pageSize", pageSize);
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				mLoadingUtil.hide();
				mSwipeRefreshLayout.setRefreshing(false);
				if (object == null) {
					pageNum--;
					toast_net_error();
				} else {
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						if ("1".equals(code)) {
							JSONArray _result = object.getJSONArray("result");
							if (_result.length() == 0) {
								mLoadingUtil.setEnable(true);
								toast("暂无更多数据");
							}
							for (int i = 0; i < _result.length(); i++) {
								Map<String, String> map = Utils.createMapFromJsonObject(_result.getJSONObject(i));
								data.add(map);
							}
							Log.e("hmj", _result.toString());
							adapter.notifyDataSetChanged();
						} else {
							pageNum--;
							toast(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Binds items straight from the outer data list by position. The click listener is replaced on
	 * every bind, so a recycled holder opens the url of the item it currently shows.
	 */
	private class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {


		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hmj_item_news, null);
			return new ViewHolder(convertView);
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int i) {
			viewHolder.titleView.setText(data.get(i).get("title"));
			viewHolder.contView.setText(data.get(i).get("cont"));
			viewHolder.dateView.setText(data.get(i).get("date"));
			// The image path from "img" is appended to the server base address.
			String imgUrl = "http://www.shop-server.example/app/" + data.get(i).get("img");
			ImageLoader.getInstance().displayImage(imgUrl, viewHolder.logoView, options);

			viewHolder.clickView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = data.get(i).get("url");
					Bundle ex = new Bundle();
					ex.putString("title", "资讯");
					ex.putString("url", url);
					skipPage(ActWebView.class, ex);
				}
			});
		}

		@Override
		public int getItemCount() {
			return data.size();
		}


		/**
		 * Looks up the five views once per inflated row, so binding does not search the view tree
		 * again.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {

			ImageView logoView;
			TextView titleView;
			TextView contView;
			TextView dateView;
			View clickView;

			public ViewHolder(View convertView) {
				super(convertView);
				logoView = (ImageView) fv(convertView, R.id.item_news_logo);
				titleView = (TextView) fv(convertView, R.id.item_news_title);
				contView = (TextView) fv(convertView, R.id.item_news_cont);
				dateView = (TextView) fv(convertView, R.id.item_news_date);
				clickView = fv(convertView, R.id.item_news_click);
			}

		}

	}

}
