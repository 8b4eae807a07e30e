/*
 * Shows the signed-in user's own goods in a two-column staggered grid. It fetches them page by
 * page from a JSON endpoint and appends each page to one shared list of maps that the adapter
 * reads. Pull-to-refresh, a return with ActPub.isPub set, and a successful delete all reset the
 * list and the page counter to page 1 before calling loadData again, while scrolling to the last
 * item asks for the next page. pageNum is advanced before a scroll request and rolled back when a
 * request fails; the enabled flag of mLoadingUtil is set once an empty page comes back, which
 * stops further paging until a reset clears it. Tapping an item opens its details, and a long
 * press offers to delete it.
 */
package cn.welletix.android.act;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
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

/**
 * Acts as its own click listener for the add button in the template header, which init makes
 * visible and wires to onClick.
 */
public class ActMyCommodity extends TempBaseActivity implements View.OnClickListener {

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LoadingUtil mLoadingUtil;

    private MyComAdapter adapter;

    /**
     * 1-based page index sent to the server; it is bumped before a scroll-triggered request and
     * decremented when a request fails, so the next attempt asks for the same page again.
     */
    private int pageNum = 1;
    private int pageSize = 15;
    /**
     * Rows of the grid, one map per goods JSON object, built by Utils.createMapFromJsonObject; the
     * adapter and the click handlers index into it by position, and every clear or append here is
     * followed by notifyDataSetChanged.
     */
    private List<Map<String, Object>> data;

    @Override
    protected void init(Bundle savedInstanceState) {
        loadMainUI(R.layout.hmj_act_my_commodity);
        title("我的商品");
        aq.id(R.id.temp_add).visible();

        mRecyclerView = (RecyclerView) fv(R.id.recyclerView);
        StaggeredGridLayoutManager mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mStaggeredGridLayoutManager);
        mRecyclerView.offsetChildrenHorizontal((int) Utils.getDip(this, 16));
        mRecyclerView.setOnScrollListener(new ScrollListenerImpl());

        mLoadingUtil = new LoadingUtil(this);
        mSwipeRefreshLayout = (SwipeRefreshLayout) fv(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.head_color),
                Color.parseColor("#57CA4B"), Color.parseColor("#3794E1"));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // If a next-page load is already in progress, the pull is cancelled at once and no
                // second request starts; otherwise the list restarts from page 1, and
                // setEnable(false) clears the end-of-list mark so scrolling can page again.
                if (mLoadingUtil.isShowing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    mLoadingUtil.setEnable(false);
                    pageNum = 1;
                    data.clear();
                    adapter.notifyDataSetChanged();
                    loadData();
                }
            }
        });

        data = new ArrayList<Map<String, Object>>();
        adapter = new MyComAdapter();
        mRecyclerView.setAdapter(adapter);

        aq.id(R.id.temp_add).clicked(this);

        // Posting to the view's queue defers the first load until after layout, so the spinner set
        // by setRefreshing(true) shows while page 1 loads.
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
        skipPage(ActPub.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ActPub.isPub is a static flag that is read and cleared here, so the full reload from
        // page 1 runs once each time it has been set.
        if(ActPub.isPub){
            ActPub.isPub = false;
            data.clear();
            adapter.notifyDataSetChanged();
            pageNum = 1;
            mLoadingUtil.setEnable(false);
            loadData();
        }
    }

    /**
     * Requests page pageNum of size pageSize for the current user's id and appends the results to
     * data; callers set pageNum first and, for a full reload, clear data themselves, because this
     * method never clears the list.
     */
    private void loadData() {
        String url = "http://www.market.example/shop/goods_pageByUserId";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("store.userId", app.user.getId());
        params.put("pageNum", pageNum);
        params.put("pageSize", pageSize);

        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // Both progress indicators are hidden before the response is examined, so a failed
                // or malformed response still ends the spinner.
                mLoadingUtil.hide();
                mSwipeRefreshLayout.setRefreshing(false);

                // A null object means the request or its parsing failed, and pageNum is
                // decremented to undo the increment made before a scroll load. Example: scrolling
                // moves pageNum from 2 to 3, the request fails, pageNum returns to 2, and the next
                // scroll to the bottom asks for page 3 again.
                if(object == null){
                    pageNum --;
                    toast_net_error();
                }else {
                    try {
                        String code = object.getString("code");
                        String msg = object.getString("msg");
                        // Only code "1" counts as success; any other code shows msg as a toast and
                        // rolls pageNum back the same way as a network failure.
                        if("1".equals(code)){
                            JSONArray _result = object.getJSONArray("result");
                            if(_result.length() == 0){
                                // empty page: no more data to load
                                mLoadingUtil.setEnable(true);
                            }
                            else {
                                // Each result object becomes a map appended after the rows already
                                // held, so the items of page 2 follow the 15 of page 1.
                                for(int i = 0;i < _result.length();i ++){
                                    JSONObject _this = _result.getJSONObject(i);
                                    Map<String, Object> map = Utils.createMapFromJsonObject(_this);
                                    data.add(map);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }else {
                            pageNum --;
                            toast(msg);
                        }
                    } catch (JSONException e) {
                        // A missing code, msg or result key lands here: pageNum is not rolled back
                        // and nothing is appended.
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Asks for confirmation before deleting; the cancel button has no listener and only dismisses
     * the dialog, so del runs only from the positive button.
     */
    private void delAlert(final String id){
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("您确定要删除该商品吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        del(id);
                    }
                })
                .create();
        alert.show();
    }

    /**
     * Sends the single id as the ids parameter with a loading dialog shown during the call. The
     * server message is toasted whatever the code, and on code "1" the whole list is reloaded from
     * page 1 instead of one row being removed locally.
     */
    private void del(final String id) {
        String url = "http://www.market.example/shop/goods_appDelete";
        Map<String, String> params = new HashMap<String, String>();
        params.put("ids", id);
        aq.progress(Utils.createLoadingDialog(this)).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                if(object == null){
                    toast_net_error();
                }else {
                    try {
                        String code = object.getString("code");
                        String msg = object.getString("msg");
                        toast(msg);
                        if("1".equals(code)){
                            data.clear();
                            adapter.notifyDataSetChanged();
                            pageNum = 1;
                            mLoadingUtil.setEnable(false);
                            loadData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    private class MyComAdapter extends RecyclerView.Adapter<MyComAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hmj_item_my_commodity, null);
            return new ViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int i) {

            // Only a JSONException from reading imgs is caught; if it is thrown, the rest of this
            // block is skipped for this position, but the click listeners below are still
            // attached.
            try {
                // top spacer only for the first row of both columns
                if(i<=1){
                    viewHolder.top.setVisibility(View.VISIBLE);
                }else {
                    viewHolder.top.setVisibility(View.GONE);
                }
                // Only the first entry of imgs is used, prefixed with the shop base path; with an
                // empty array the loop body never runs and no image path is built.
                JSONArray imgs = (JSONArray) data.get(i).get("imgs");
                String imgUrl = "";
                for(int j = 0;j < imgs.length();j ++){
                    if(j == 0){
                        imgUrl = "http://www.market.example/shop/" + imgs.getString(j);
                        break;
                    }
                }
                String name = data.get(i).get("name").toString();
                String price = data.get(i).get("price").toString();

                viewHolder.titleView.setText(name);
                viewHolder.priceView.setText(price);

                viewHolder.logoView.setTag(imgUrl);
                if (viewHolder.logoView.getTag() != null && viewHolder.logoView.getTag().equals(imgUrl)) {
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

            // Both listeners capture the bound position i and read the id from data when the event
            // fires, so they use whatever row sits at that index at that moment.
            viewHolder.clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = data.get(i).get("id").toString();
                    skipPage(ActDetails.class,"id",id);
                }
            });

            viewHolder.clickView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String id = data.get(i).get("id").toString();
                    delAlert(id);
                    // Returning true consumes the long press, so the ordinary click listener does
                    // not also fire.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows data directly, so any change to data needs a notify call before
            // the next layout.
            return data.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView logoView;
            TextView titleView;
            TextView priceView;
            View clickView;

            View left, top, right, bottom;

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

    private class ScrollListenerImpl extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            // findLastVisibleItemPositions fills one slot per span, so the array size of 2 matches
            // the two columns set in init, and the larger value is the furthest item shown.
            // Example: with 15 rows, columns ending at 13 and 14 give position 14, which equals
            // getItemCount() - 1 and triggers page 2.
            int[] into = new int[2];
            layoutManager.findLastVisibleItemPositions(into);
            int position = into[0] > into[1] ? into[0] : into[1];
            // load the next page once the last item becomes visible
            if (position == recyclerView.getAdapter().getItemCount() - 1
                    && !mLoadingUtil.isShowing() && !mSwipeRefreshLayout.isRefreshing()
                    && !mLoadingUtil.isEnable()) {
                // The loader is shown before pageNum is incremented, so later onScrolled calls
                // fail the isShowing check until the callback hides it, and one scroll gesture
                // fetches one page. The enabled flag, set once an empty page returns, stops
                // further scrolling from requesting pages past the end.
                mLoadingUtil.show();
                pageNum ++;
                loadData();
            }
        }

        /**
         * Nothing happens on scroll state changes; paging is driven from onScrolled alone.
         */
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    }
}
