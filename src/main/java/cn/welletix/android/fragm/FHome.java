/*
 * Shows a home screen with a status-bar spacer, eight menu buttons, an ad pager, a city label, a
 * search box and a pull-to-refresh list of recommended goods, built row by row into a LinearLayout
 * inside a scroll view. The hosting ActHome supplies the first page and the city through
 * initThisData. Later pages come from loadData when the scroll view reaches the bottom.
 * Pull-to-refresh asks the activity to reload its data and refetches page 1. pageNum and the
 * shared data list drive addView, which inflates rows only from index (pageNum - 1) * pageSize
 * onward, so data must hold every loaded page in order.
 */
package cn.welletix.android.fragm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.welletix.android.R;
import cn.welletix.android.act.ActAllSeller;
import cn.welletix.android.act.ActCity;
import cn.welletix.android.act.ActDetails;
import cn.welletix.android.act.ActHome;
import cn.welletix.android.act.ActSearch;
import cn.welletix.android.act.ActTypeDetails;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.telleria.custom.CScrollView;
import com.telleria.template.TempFragment;
import com.telleria.util.AdvertisementUtil;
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
 * 首页
 */
public class FHome extends TempFragment implements View.OnClickListener {

    /**
     * Its isShowing and isEnable states gate both paging and refresh; an enable value of true is
     * set when the server returns an empty page and marks the end of the list.
     */
    private LoadingUtil mLoadingUtil;
    private CScrollView mScrollView;
    private LinearLayout contView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * pageNum is the page last requested: 1 for the first page, incremented before each scroll
     * load and decremented when that load fails. It is set to -1 after initThisData, which blocks
     * scroll paging until a refresh resets it to 1.
     */
    private int pageNum = 1;
    private int pageSize = 15;

    /**
     * Holds every loaded item map in display order; addView indexes into it by page, so it is
     * cleared only together with resetting pageNum to 1.
     */
    private List<Map<String, Object>> data;

    private DisplayImageOptions options;
    public AdvertisementUtil advertisementUtil;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Images are decoded subsampled and in RGB_565, which uses 2 bytes per pixel instead of 4.
        // They are cached on disk and faded in over 300 ms after a 200 ms delay.
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .delayBeforeLoading(200)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        // init runs here because it looks up views in containerView, which onCreateView has
        // already set, and it needs the hosting activity.
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containerView = inflater.inflate(R.layout.hmj_f_home, null);
        return containerView;
    }

    @Override
    protected void init() {
        // From KitKat on, the status_bar view is shown and given the status bar height that getAct
        // reports, so the content starts below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getAct().getStatusHeight());
            View v = fv(containerView, R.id.status_bar);
            v.setVisibility(View.VISIBLE);
            v.setLayoutParams(params);
        }

        // These String tags are overwritten by the Integer tags set in the loop further down,
        // which the click handler casts with (int).
        for (int i = 0; i < 8; i++) {
            int resId = getResources().getIdentifier("menu" + (i + 1), "id", getAct().getPackageName());
            aq.id(resId).tag(String.valueOf(i));
        }

        // loadAdData starts fetching ads; resume, pause and destroy below forward the fragment
        // lifecycle to the same instance.
        advertisementUtil = new AdvertisementUtil(getAct(), fv(containerView, R.id.ad));
        advertisementUtil.loadAdData();
        ((ActHome) getActivity()).getmViewPager().addmIgnoredViews(advertisementUtil.getViewPager());

        contView = (LinearLayout) fv(containerView, R.id.home_cont);
        mScrollView = (CScrollView) fv(containerView, R.id.scrollView);
        // Reaching the bottom of the scroll view is what triggers loading the next page.
        mScrollView.setOnScrollListener(new ScrollListenerImpl());
        mLoadingUtil = new LoadingUtil(getAct(), containerView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) fv(containerView, R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.head_color), Color.parseColor("#57CA4B"), Color.parseColor("#3794E1"));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A bottom load already in flight wins; the spinner is stopped at once so it does
                // not stay stuck.
                if (mLoadingUtil.isShowing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
                // Clearing the end-of-data flag lets paging resume. Resetting pageNum to 1 makes
                // addView remove all rows and rebuild from index 0.
                mLoadingUtil.setEnable(false);
                data.clear();
                pageNum = 1;
                ((ActHome) getActivity()).refreshMainData();
                loadData();
            }
        });
        data = new ArrayList<>();

        aq.id(R.id.city_btn).clicked(this);
        aq.id(R.id.hmj_home_search).getEditText().setOnEditorActionListener(onEditorActionListener);
        // Index 0 opens ActAllSeller. Index 6 opens ActTypeDetails with channelTypeval "6" and
        // empty type ids. Every other index is passed to the activity's onFTypeCallback.
        for (int i = 0; i < 8; i++) {
            int menuResId = getResources().getIdentifier("menu" + (i + 1), "id", getAct().getPackageName());
            aq.id(menuResId).tag(i);
            aq.id(menuResId).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int type = (int) v.getTag();
                    if (type == 0) {
                        skipPage(ActAllSeller.class);
                    } else if (type == 6) {
                        Bundle extras = new Bundle();
                        extras.putString("title", "原材料");
                        extras.putString("channelTypeval", type + "");
                        extras.putString("typeId", "");
                        extras.putString("materialsTypeId", "");
                        skipPage(ActTypeDetails.class, extras);
                    } else {
                        ActHome home = (ActHome) getActivity();
                        home.onFTypeCallback(type);
                    }
                }
            });
        }
    }

    /**
     * Stores the city in the app object and shows its name, then rebuilds the list from recommend.
     * addView runs with the current pageNum; when that is 1 it clears the rows and starts at index
     * 0. pageNum then becomes -1, so scrolling down never requests page 2 on top of this data.
     * Example: 15 recommended items give 15 rows, and no more load until the user pulls to
     * refresh.
     */
    public void initThisData(JSONArray recommend, JSONObject city) throws JSONException {
        app.city = city.getString("name");
        app.cityId = city.getString("id");
        aq.id(R.id.city).text(city.getString("name"));
        if (mSwipeRefreshLayout.isRefreshing()) {
            return; // 下拉刷新正在加载第一页，列表由它填充
        }
        data.clear();
        for (int i = 0; i < recommend.length(); i++) {
            Map<String, Object> map = Utils.createMapFromJsonObject(recommend.getJSONObject(i));
            data.add(map);
        }
        addView();
        pageNum = -1;
    }

    /**
     * Only city_btn is registered with this listener, so every click it receives opens the city
     * picker.
     */
    @Override
    public void onClick(View v) {
        skipPage(ActCity.class);
    }

    /**
     * On the keyboard's search action, hides the keyboard and opens ActSearch with the typed text
     * as "keyword". Any other action returns false, so the default handling still runs.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView tv, int actionId, KeyEvent ke) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager) tv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm.isActive())
                    imm.hideSoftInputFromWindow(tv.getApplicationWindowToken(), 0);

                String keyword = aq.id(R.id.hmj_home_search).getText().toString();
                skipPage(ActSearch.class, "keyword", keyword);

                return true;
            }

            return false;
        }
    };

    private class ScrollListenerImpl implements CScrollView.OnScrollListener {

        @Override
        public void onSrollToTop(ScrollView scrollView) {

        }

        @Override
        public void onScrollToBottom(ScrollView scrollView) {
            // Loads the next page only if no bottom load is showing, no refresh is running, the
            // end-of-data flag is unset, data holds at least one full page and pageNum is not -1.
            // Example: with 15 items and pageNum 1, it shows the loader, sets pageNum to 2 and
            // requests page 2.
            if (!(mLoadingUtil.isShowing() || mSwipeRefreshLayout.isRefreshing() || mLoadingUtil.isEnable()) && data.size() >= pageSize && pageNum != -1) {
                mLoadingUtil.show();
                pageNum++;
                loadData();
            }
        }

    }

    /**
     * Sends pageNum and pageSize; the callback always hides the loader and the refresh spinner
     * first. A null response or a code other than "1" rolls pageNum back, so the next attempt asks
     * for the same page. An empty result sets the end-of-data flag, and addView then adds nothing.
     * A JSON error is only printed and leaves pageNum as it is.
     */
    private void loadData() {
        final String url = "http://www.shop-server.example/app/goods_recommendPage";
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
                                Map<String, Object> map = Utils.createMapFromJsonObject(_result.getJSONObject(i));
                                data.add(map);
                            }
                            addView();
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
     * Example: on page 2 with 30 items, rows are inflated for indexes 15 to 29 and appended. On
     * page 1 the old rows are removed first.
     */
    private void addView() {
        if (pageNum == 1) {
            contView.removeAllViews();
        }
        try {
            for (int i = (pageNum - 1) * pageSize; i < data.size(); i++) {
                // position is a final copy of i so that each row's click listener opens the item
                // it was built for.
                final int position = i;
                View convertView = getLayoutInflater().inflate(R.layout.hmj_item_home, null);
                ImageView mLogoView = (ImageView) fv(convertView, R.id.item_home_logo);
                TextView mTitleView = (TextView) fv(convertView, R.id.item_home_title);
                TextView mPriceView = (TextView) fv(convertView, R.id.item_home_price);
                mTitleView.setText(data.get(i).get("name").toString());
                mPriceView.setText(data.get(i).get("price").toString());
                JSONArray imgs = (JSONArray) data.get(i).get("imgs");
                String imgUrl = "";
                // The loop stops at index 0, so only the first image is used; imgUrl stays empty
                // when imgs has no entries.
                for (int j = 0; j < imgs.length(); j++) {
                    if (j == 0) {
                        imgUrl = "http://www.shop-server.example/app/" + imgs.getString(j);
                        break;
                    }
                }
                ImageLoader.getInstance().displayImage(imgUrl, mLogoView, options);
                contView.addView(convertView);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        skipPage(ActDetails.class, "id", data.get(position).get("id").toString());
                    }
                });
            }
        } catch (JSONException e) {
            // A JSONException stops the loop, so rows after the failing item are not added, while
            // rows already added remain.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads app.city on every resume, so the label shows whatever city the app object holds
        // when the fragment comes back.
        aq.id(R.id.city).text(app.city);
        // The null checks cover lifecycle calls that happen before init has created the ad
        // component.
        if (advertisementUtil != null) {
            advertisementUtil.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (advertisementUtil != null) {
            advertisementUtil.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (advertisementUtil != null) {
            advertisementUtil.destroy();
        }
    }

}
