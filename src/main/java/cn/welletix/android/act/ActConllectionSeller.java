/*
 * Shows the current user's favorited stores in a two-column staggered grid, reusing the goods item
 * layout with its goods fields hidden and its store fields shown. init sets up pull-to-refresh and
 * posts the first loadData, which replaces the shared data list that the adapter reads by
 * position. A tap opens the store page. A long press asks for confirmation and then calls
 * cancelCollection, which reloads the whole list when the server answers with code "1". Both data
 * and the adapter are created in init before the posted load or any refresh can touch them.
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

/**
 * 收藏的商家
 *
 */
public class ActConllectionSeller extends TempBaseActivity {
    private RecyclerView mRecyclerView;
    private LoadingUtil mLoadingUtil;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    @Override
    protected void init(Bundle savedInstanceState) {
        loadMainUI(R.layout.hmj_act_conllection_seller);
        title("收藏商家");
        mRecyclerView = (RecyclerView) fv(R.id.recyclerView);
        // Two vertical spans let cards differ in height after their images resize the logo view.
        StaggeredGridLayoutManager mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mStaggeredGridLayoutManager);
        mLoadingUtil = new LoadingUtil(this);
        mSwipeRefreshLayout = (SwipeRefreshLayout)fv(R.id.swipeRefreshLayout);
        // The refresh spinner cycles through these three colors.
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.head_color),
                Color.parseColor("#57CA4B"), Color.parseColor("#3794E1"));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The grid is emptied at once, and loadData refills it. The fields are assigned
                // later in init, but the listener only fires after init has returned.
                data.clear();
                adapter.notifyDataSetChanged();
                loadData();
            }
        });
        
        // These must exist before the posted Runnable's loadData callback clears data and notifies
        // the adapter.
        data = new ArrayList<Map<String, Object>>();
        adapter = new CSellerAdapter();
        mRecyclerView.setAdapter(adapter);
        // Posting queues the call on the view's message queue, so the spinner appears once the
        // layout is ready and the first load looks like a refresh.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                loadData();
            }
        });
    }
    
    /**
     * Holds one map per favorite entry, taken from the result array. The adapter reads only its
     * "store" value.
     */
    private List<Map<String, Object>> data;
    private CSellerAdapter adapter;
    /**
     * Sends a GET with the user id in the query string and expects code, msg and result in the
     * reply.
     */
    private void loadData(){
        String url = "http://www.shop.example/api/collection_findAllCollectionStoreByUserId?collectionStore.userId="+app.user.getId();
        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                // The spinner stops before any check, including on a network failure.
                mSwipeRefreshLayout.setRefreshing(false);
                // A null object means the request or the parse failed.
                if(object == null){
                    toast_net_error();
                }else{
                    try {
                        String code = object.getString("code");
                        String msg = object.getString("msg");
                        // Only code "1" replaces the list. Other codes show msg and keep the
                        // current cards. A missing key throws JSONException, which is logged while
                        // the list stays unchanged.
                        if("1".equals(code)){
                            JSONArray _result = object.getJSONArray("result");
                            // Clearing here prevents duplicates on the first load, which was not
                            // preceded by a clear.
                            data.clear();
                            for(int i=0;i<_result.length();i++){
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
    
    /**
     * The store id comes from the bound item. The negative button only dismisses the dialog.
     */
    private void cancelCollectionAlert(final String id){
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("您确定要取消收藏该商家？")
                .setNegativeButton("不取消", null)
                .setPositiveButton("取消收藏", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelCollection(id);
                    }
                })
                .create();
        
        alert.show();
    }
    
    /**
     * Sends the store id and user id as request parameters while a loading dialog is shown.
     */
    private void cancelCollection(final String id){
        String url = "http://www.shop.example/api/collection_cancelStore";
        Map<String, String> params = new HashMap<String, String>();
        params.put("collectionStore.storeId", id);
        params.put("collectionStore.userId", app.user.getId());

        aq.progress(Utils.createLoadingDialog(this)).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                if(object == null){
                    toast_net_error();
                }else{
                    try {
                        String code = object.getString("code");
                        String msg = object.getString("msg");
                        // The server's message is shown on both success and failure.
                        toast(msg);
                        if("1".equals(code)){
                            // A successful cancel triggers a full reload, so the grid mirrors the
                            // server instead of dropping one card locally.
                            data.clear();
                            adapter.notifyDataSetChanged();
                            loadData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    private class CSellerAdapter extends RecyclerView.Adapter<CSellerAdapter.ViewHolder>{
        public CSellerAdapter(){
        }
        
        @Override
        public CSellerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // This is the same item layout as the goods list, so onBindViewHolder switches which
            // fields are visible.
            View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.hmj_item_my_commodity, null);
            return new CSellerAdapter.ViewHolder(convertView);
        }

        @Override
        public void onBindViewHolder(CSellerAdapter.ViewHolder viewHolder, final int i) {
            try {
                // Positions 0 and 1 head the two columns and get the top spacer. From i=2 on it is
                // hidden.
                if(i<=1){
                    viewHolder.top.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.top.setVisibility(View.GONE);
                }
                // Every visibility is set explicitly because holders are recycled and the shared
                // layout carries both goods and store fields.
                viewHolder.titleView.setVisibility(View.GONE);
                viewHolder.priceView.setVisibility(View.GONE);
                viewHolder.priceUnitView.setVisibility(View.GONE);
                viewHolder.storeNameView.setVisibility(View.VISIBLE);
                viewHolder.storeAddrView.setVisibility(View.VISIBLE);
                
                // The store value is turned into text and parsed again, so it works whether the
                // map holds a JSONObject or its string form.
                JSONObject store =new JSONObject(data.get(i).get("store").toString());
                final String id = store.getString("id");
                final String name = store.getString("name");
                String addr = store.getString("addr");
                
                String imgUrl = store.getString("img");
                // An empty or null img becomes the empty string. Otherwise the relative path gets
                // the server prefix, so "a.jpg" becomes the prefix followed by a.jpg.
                if(TextUtils.isEmpty(imgUrl)){
                    imgUrl = "";
                }else{
                    imgUrl = "http://www.shop.example/api/"+imgUrl;
                }
                
                viewHolder.storeNameView.setText(name);
                viewHolder.storeAddrView.setText("地址："+addr);
                
                // The tag records which URL this recycled holder was last bound to.
                viewHolder.logoView.setTag(imgUrl);
                if (viewHolder.logoView.getTag() != null && viewHolder.logoView.getTag().equals(imgUrl)){
                    ImageLoader.getInstance ().displayImage(imgUrl, viewHolder.logoView, new SimpleImageLoadingListener () {
                        @Override
                        public void onLoadingComplete (String imageUri , View view , Bitmap loadedImage){
                            // After loading, the view's size is set from the bitmap at its current
                            // width.
                            ImageView imageView = (ImageView )view;
                            // 固定宽低计算高，一个固定，另外一个也会固定
                            Utils.setImageWHWithBitmap(imageView, loadedImage, imageView.getWidth());
                        };
                    });
                }
                // The listeners are set inside the try, after id and name parse; if parsing
                // throws, this bind leaves the holder's earlier listeners in place.
                viewHolder.clickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The store page receives the name as "title" and the id as "id", in
                        // matching array order.
                        skipPage(ActSeller.class, new String[]{"title","id"},new String[]{name,id});
                    }
                });
                viewHolder.clickView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        cancelCollectionAlert(id);
                        // Returning true consumes the long press, so a click does not also fire.
                        return true;
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Follows data, so clearing the list and notifying empties the grid.
            return data.size();
        }
        
        
        public class ViewHolder extends RecyclerView.ViewHolder{
            ImageView logoView;
            TextView titleView,storeNameView,storeAddrView,priceView;
            View priceUnitView;
            View clickView;
            /**
             * Of the four spacers, only top is changed by this adapter.
             */
            View left,top,right,bottom;
            public ViewHolder(View convertView){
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
