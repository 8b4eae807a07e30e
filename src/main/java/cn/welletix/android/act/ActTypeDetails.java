/*
 * Shows a two-column staggered grid of goods for one type, fetched page by page from a remote JSON
 * endpoint using filters taken from the launching intent's extras. init builds the grid, the
 * pull-to-refresh control and the adapter, then posts the first loadData call. loadData appends
 * each returned item map to the shared data list that MyComAdapter renders. ScrollListenerImpl
 * asks for the next page when the last item comes into view, and a refresh resets pageNum to 1 and
 * clears data before reloading. The enabled flag of mLoadingUtil serves as the "no more pages"
 * marker for refresh, loading and scrolling.
 */
package cn.welletix.android.act;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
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

public class ActTypeDetails extends TempBaseActivity {

    @Override
    protected void init(Bundle savedInstanceState) {
        loadMainUI(R.layout.hmj_act_type_details);
        // extras is kept in a field because loadData reads channelTypeval, typeId and
        // materialsTypeId from it on every page request, so the intent must carry an extras
        // bundle.
        extras = getIntent().getExtras();
        title(extras.getString("title"));
        mRecyclerView = fv(R.id.recyclerView);
        StaggeredGridLayoutManager mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mStaggeredGridLayoutManager);
        mRecyclerView.offsetChildrenHorizontal((int) Utils.getDip(this, 16));
        // Scrolling drives the paging; see ScrollListenerImpl.
        mRecyclerView.setOnScrollListener(new ScrollListenerImpl());
        mLoadingUtil = new LoadingUtil(this);

        mSwipeRefreshLayout = fv(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.head_color), Color.parseColor("#57CA4B"), Color.parseColor("#3794E1"));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // mLoadingUtil is shown only while a next-page request started by the scroll
                // listener is running, so the refresh is cancelled rather than starting a second
                // overlapping request.
                if (mLoadingUtil.isShowing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    // Clearing the enabled flag lets scroll paging resume after an earlier empty
                    // page stopped it; data is cleared and the adapter notified before loading so
                    // stale items are not shown.
                    mLoadingUtil.setEnable(false);
                    pageNum = 1;
                    data.clear();
                    adapter.notifyDataSetChanged();
                    loadData();
                }
            }
        });

        //适配器
        data = new ArrayList<>();
        adapter = new MyComAdapter();
        mRecyclerView.setAdapter(adapter);

        // Deferring to the view's message queue runs the first load after the layout is attached,
        // with the refresh spinner on while page 1 loads.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                loadData();
            }
        });
    }

    /**
     * Builds the request from the app's cityId, the intent filters and the current pageNum and
     * pageSize, then merges a successful result into data.
     */
    private void loadData() {
        String url = "http://www.shop.example/api/goods_findByType";
        Map<String, Object> params = new HashMap<>();
        params.put("map['cityId']", app.cityId);
        params.put("map['channelTypeval']", extras.getString("channelTypeval"));
        // With only typeId present it is sent as typeId; with materialsTypeId also present the two
        // values are sent swapped. Without typeId, materialsTypeId is never sent.
        if (!TextUtils.isEmpty(extras.getString("typeId"))) {
            params.put("map['typeId']", extras.getString("typeId"));
            if (!TextUtils.isEmpty(extras.getString("materialsTypeId"))) {
                params.put("map['typeId']", extras.getString("materialsTypeId"));
                params.put("map['materialsTypeId']", extras.getString("typeId"));
            }
        }

        params.put("pageNum", pageNum);
        params.put("pageSize", pageSize);
        aq.progress(Utils.createLoadingDialog(this)).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // Both indicators are cleared first so they stop whichever branch follows.
                mLoadingUtil.hide();
                mSwipeRefreshLayout.setRefreshing(false);
                // A failed request decrements pageNum to undo the increment made by the scroll
                // listener, so the same page is asked for again on the next scroll.
                if (object == null) {
                    pageNum--;
                    toast_net_error();
                } else {
                    try {
                        String code = object.getString("code");
                        String msg = object.getString("msg");
                        // Any code other than "1" is shown to the user as msg; a response lacking
                        // code or msg throws and is only logged.
                        if (!"1".equals(code)) {
                            pageNum--;
                            toast(msg);
                        } else {
                            JSONArray result = object.getJSONArray("result");
                            // An empty page means the list is exhausted; setting the flag true
                            // stops the scroll listener from requesting more until a refresh
                            // clears it.
                            if (result.length() == 0) {
                                mLoadingUtil.setEnable(true);
                            } else {
                                for (int i = 0; i < result.length(); i++) {
                                    // The adapter later reads the "imgs" (as a JSONArray), "name",
                                    // "price" and "id" keys from each map.
                                    Map<String, Object> map = Utils.createMapFromJsonObject(result.getJSONObject(i));
                                    data.add(map);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Binds each item map in data to an inflated card, using the adapter position as the index
     * into data.
     */
    private class MyComAdapter extends RecyclerView.Adapter<MyComAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hmj_item_my_commodity, null);
            return new ViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
            try {
                // Positions 0 and 1 are the first item in each of the two columns, so only they
                // show the top view.
                if (i <= 1) {
                    viewHolder.top.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.top.setVisibility(View.GONE);
                }
                // Only index 0 of imgs is used, prefixed with the server base path; further images
                // are ignored.
                JSONArray imgs = (JSONArray) data.get(i).get("imgs");
                String imgUrl = "";
                for (int j = 0; j < imgs.length(); j++) {
                    if (j == 0) {
                        imgUrl = "http://www.shop.example/api/" + imgs.getString(j);
                        break;
                    }
                }
                String name = data.get(i).get("name").toString();
                String price = data.get(i).get("price").toString();
                viewHolder.titleView.setText(name);
                viewHolder.priceView.setText(price);
                viewHolder.logoView.setTag(imgUrl);
                if (viewHolder.logoView.getTag() != null && viewHolder.logoView.getTag().equals(imgUrl)) {
                    // The view is sized only once the bitmap has arrived, from the loaded image
                    // and the view's current width.
                    ImageLoader.getInstance().displayImage(imgUrl, viewHolder.logoView, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            ImageView imageView = (ImageView) view;
                            Utils.setImageWHWithBitmap(imageView, loadedImage, imageView.getWidth());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The listener captures position i at bind time and opens ActDetails with that item's
            // "id".
            viewHolder.clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = data.get(i).get("id").toString();
                    skipPage(ActDetails.class, "id", id);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView logoView;
            View clickView;
            TextView priceView, titleView;
            View left, top, right, bottom;

            public ViewHolder(View convertView) {
                super(convertView);
                logoView = fv(convertView, R.id.item_mycom_logo);
                titleView = fv(convertView, R.id.item_mycom_title);
                priceView = fv(convertView, R.id.item_mycom_price);
                clickView = fv(convertView, R.id.item_mycom_click);
                left = fv(convertView, R.id.item_mycom_left);
                top = fv(convertView, R.id.item_mycom_top);
                right = fv(convertView, R.id.item_mycom_right);
                bottom = fv(convertView, R.id.item_mycom_bottom);
            }
        }
    }

    /**
     * Loads the next page when the user scrolls to the last item.
     */
    private class ScrollListenerImpl extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // findLastVisibleItemPositions fills one entry per span, two here, and the larger one
            // is the furthest item shown. Example: {13, 14} with 15 items gives 14, which equals
            // getItemCount() - 1 and can trigger a load.
            int[] positions = new int[2];
            int lastVisibleItemPosition;
            positions = ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPositions(positions);
            if (positions[0] > positions[1]) {
                lastVisibleItemPosition = positions[0];
            } else {
                lastVisibleItemPosition = positions[1];
            }
            // A load starts only when no page request or refresh is running and an empty page has
            // not set the enabled flag.
            if (lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1 && !mLoadingUtil.isShowing() && !mSwipeRefreshLayout.isRefreshing() && !mLoadingUtil.isEnable()) {
                // data grows a page at a time, so fewer than pageSize items means the first page
                // was already short and there is nothing more to fetch.
                if (data.size() >= pageSize) {
                    mLoadingUtil.show();
                    // pageNum is advanced before loadData reads it, and loadData's failure paths
                    // step it back.
                    pageNum++;
                    loadData();
                }
            }

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    }

    private MyComAdapter adapter;
    private List<Map<String, Object>> data;
    private LoadingUtil mLoadingUtil;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Bundle extras;
    /**
     * Pages are numbered from 1, and a refresh resets pageNum to 1.
     */
    private int pageNum = 1;
    private int pageSize = 15;
}
