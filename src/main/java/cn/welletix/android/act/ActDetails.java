/*
 * Shows one product fetched by the "id" intent extra, and lets the user phone the store, open a
 * map route, view the seller page or the images, and add the product to or remove it from their
 * collection. init wires every button to onClick and starts the first load through the refresh
 * spinner; pulling to refresh repeats loadData. loadData hands a successful result to
 * initThisData, which fills the views and stores the phone, the store id and the coordinates as
 * view tags that onClick reads later. isCollection is shared by onClick, initThisData and the two
 * collection callbacks, and picks whether the collection button adds or asks to cancel.
 */
package cn.welletix.android.act;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.welletix.android.R;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.telleria.template.TempBaseActivity;
import com.telleria.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActDetails extends TempBaseActivity implements View.OnClickListener {
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Mirrors the server's collection state for this product: set by initThisData and by both
	 * collection callbacks, read by onClick.
	 */
	private boolean isCollection = false;

	@Override
	protected void init(Bundle savedInstanceState) {
		loadMainUI(R.layout.hmj_act_details);
		title("商品详情");

		// All five buttons share onClick, which switches on the view id.
		aq.id(R.id.item_details_img_btn).clicked(this);
		aq.id(R.id.item_details_phone_btn).clicked(this);
		aq.id(R.id.item_details_collection_btn).clicked(this);
		aq.id(R.id.item_details_seller_btn).clicked(this);
		aq.id(R.id.item_details_loc_btn).clicked(this);

		mSwipeRefreshLayout = (SwipeRefreshLayout) fv(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.head_color), Color.parseColor("#57CA4B"), Color.parseColor("#3794E1"));
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData();
			}
		});
		// Posting runs this on the UI thread after init returns, so the first load shows the same
		// spinner as a manual pull.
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
		switch (v.getId()) {
		case R.id.item_details_collection_btn:
			// Adding and cancelling both send app.user.getId(), so a user who is not logged in is
			// sent to ActLogin instead.
			if (app.user == null) {
				skipPage(ActLogin.class);
			} else {
				if (isCollection) {
					cancelCollectionAlert();
				} else {
					collection();
				}
			}
			break;
		case R.id.item_details_phone_btn:
			// The tag holds the raw store phone set by initThisData; before the first successful
			// load it is null and the press does nothing.
			if (aq.id(R.id.item_details_phone).getTag() != null) {
				Utils.call(this, aq.id(R.id.item_details_phone).getTag().toString());
			}
			break;
		case R.id.item_details_loc_btn:
			// A null tag means the store had no latitude or longitude; otherwise it holds
			// "lat,lng" for ActMap.
			if (v.getTag() == null) {
				toast("该商家不支持地图路线导航");
			} else {
				String latlng = v.getTag().toString();
				skipPage(ActMap.class, "latlng", latlng);
			}
			break;
		case R.id.item_details_img_btn:
			skipPage(ActImages.class);
			break;
		case R.id.item_details_seller_btn:
			// The tag is the store id; the store name shown on screen goes along as the seller
			// page title.
			if (aq.id(R.id.item_details_seller_btn).getTag() != null) {
				skipPage(ActSeller.class, new String[] { "title", "id" }, new String[] { aq.id(R.id.item_details_store_name).getText().toString(), aq.id(R.id.item_details_seller_btn).getTag().toString() });
			}
		}
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		String url = "http://www.shop.example/app/goods_findById";
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", getIntent().getStringExtra("id"));
		// Sent only when logged in, with the product id, and the server's "collection" field is
		// read from the result.
		if (app.user != null) {
			params.put("userId", app.user.getId());
		}
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// Stops the spinner on every outcome, for the first load and for pull refreshes
				// alike.
				mSwipeRefreshLayout.setRefreshing(false);
				if (object == null) {
					toast_net_error();
				} else {
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						// Only code "1" counts as success; any other code shows the server's msg.
						// A JSONException thrown here or inside initThisData is only printed.
						if (!"1".equals(code)) {
							toast(msg);
						} else {
							JSONObject result = object.getJSONObject("result");
							initThisData(result);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void initThisData(JSONObject result) throws JSONException {
		aq.id(R.id.item_details_cont).text(result.getString("name"));
		aq.id(R.id.item_details_description).text(result.getString("description"));
		// An empty description hides its view; a later load with text makes it visible again.
		if (TextUtils.isEmpty(result.getString("description"))) {
			aq.id(R.id.item_details_description).gone();
		} else {
			aq.id(R.id.item_details_description).visible();
		}
		// Any value other than "0" counts as collected, and the icon switches between gx2
		// (collected) and gx.
		isCollection = !"0".equals(result.getString("collection"));
		if (isCollection) {
			aq.id(R.id.item_details_collection_img).image(R.mipmap.gx2);
		} else {
			aq.id(R.id.item_details_collection_img).image(R.mipmap.gx);
		}
		String price = result.getString("price");
		String originalPrice = result.getString("originalPrice");
		// An empty original price becomes "0", so the comparison below fails and no original price
		// is shown.
		if ("".equals(originalPrice)) {
			originalPrice = "0";
		}
		aq.id(R.id.item_details_price).text(price);
		// Example: price "80" and originalPrice "100" give 80 < 100, so the original price, the
		// discount with "折" and the strike-through layout are shown; "100" and "100" show none of
		// them.
		if (Float.parseFloat(price) < Float.parseFloat(originalPrice)) {
			aq.id(R.id.item_details_original_price).text(originalPrice);
			aq.id(R.id.item_details_discount).text(result.getString("discount") + "折");
			aq.id(R.id.item_details_original_layout).visible();
			// The measured text width feeds onMeasurementCompleted, which sizes the strike-through
			// line to match.
			measurement(aq.id(R.id.item_details_original_price).getView());
		}

		JSONObject store = result.getJSONObject("store");
		aq.id(R.id.item_details_phone).text("联系电话：" + store.getString("phone"));
		// The raw phone goes into a tag because the visible text carries a label prefix, and
		// onClick dials the tag.
		aq.id(R.id.item_details_phone).tag(store.getString("phone"));
		aq.id(R.id.item_details_addr).text("商家地址：" + store.getString("addr"));
		aq.id(R.id.item_details_store_name).text(store.getString("name"));
		aq.id(R.id.item_details_seller_btn).tag(store.getString("id"));

		String lat = store.getString("lat");
		String lng = store.getString("lon");
		// Both coordinates must be non-empty; otherwise the tag is cleared so onClick shows the
		// no-navigation toast.
		if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
			aq.id(R.id.item_details_loc_btn).tag(lat + "," + lng);
		} else {
			aq.id(R.id.item_details_loc_btn).tag(null);
		}

		JSONArray imgs = result.getJSONArray("imgs");
		String imgUrl = "";
		// Only index 0 is used, as the header image; with an empty array imgUrl stays "".
		for (int j = 0; j < imgs.length(); j++) {
			if (j == 0) {
				imgUrl = "http://www.shop.example/app/" + imgs.getString(j);
				break;
			}
		}

		ImageLoader.getInstance().displayImage(imgUrl, aq.id(R.id.hmj_details_img).getImageView());
		// All images, including the first, are also listed below in full.
		addImgs(imgs);
	}

	@Override
	protected void onMeasurementCompleted(int width, int height, View v) {
		// Widens the line by Utils.getDip(this, 3) beyond the measured text and gives it a height
		// of Utils.getDip(this, 1), centred vertically over the original price.
		width = width + (int) Utils.getDip(this, 3);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, (int) Utils.getDip(this, 1));
		lp.gravity = Gravity.CENTER_VERTICAL;
		aq.id(R.id.item_details_original_line).getView().setLayoutParams(lp);
	}

	private void addImgs(JSONArray imgs) throws JSONException {
		LinearLayout ll = (LinearLayout) fv(R.id.item_details_imgs);
		// Clearing first keeps a refresh from appending a second copy of every image.
		ll.removeAllViews();
		for (int i = 0; i < imgs.length(); i++) {
			ImageView img = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			img.setLayoutParams(params);
			img.setAdjustViewBounds(true);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			ll.addView(img);

			String imgUrl = "http://www.shop.example/app/" + imgs.getString(i).trim();
			// Once a bitmap arrives, its view is sized through Utils.setImageWHWithBitmap using
			// the screen width.
			ImageLoader.getInstance().displayImage(imgUrl, img, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					ImageView imageView = (ImageView) view;
					Utils.setImageWHWithBitmap(imageView, loadedImage, getScreenWidth());
				}
			});
		}
	}

	private void collection() {
		String url = "http://www.shop.example/app/collection_addGoods";
		Map<String, String> params = new HashMap<String, String>();
		params.put("collectionGoods.goodsId", getIntent().getStringExtra("id"));
		// Needs a logged-in user; onClick only calls this when app.user is set.
		params.put("collectionGoods.userId", app.user.getId());

		aq.progress(Utils.createLoadingDialog(this)).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object == null) {
					toast_net_error();
				} else {
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						toast(msg);
						// The server's msg is always shown; code "1" marks the product collected,
						// and any other code sets it back to not collected.
						if ("1".equals(code)) {
							isCollection = true;
							aq.id(R.id.item_details_collection_img).image(R.mipmap.gx2);
						} else {
							isCollection = false;
							aq.id(R.id.item_details_collection_img).image(R.mipmap.gx);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void cancelCollectionAlert() {
		// The negative button has no listener and only closes the dialog; only the positive button
		// cancels the collection.
		AlertDialog alert = new AlertDialog.Builder(this).setTitle("提示").setMessage("您确定要取消收藏吗？").setNegativeButton("不取消", null).setPositiveButton("取消收藏", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancelCollection();
			}
		}).create();
		alert.show();
	}

	private void cancelCollection() {
		String url = "http://www.shop.example/app/collection_cancelGoods";
		Map<String, String> params = new HashMap<String, String>();
		params.put("collectionGoods.goodsId", getIntent().getStringExtra("id"));
		params.put("collectionGoods.userId", app.user.getId());

		aq.progress(Utils.createLoadingDialog(this)).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object == null) {
					toast_net_error();
				} else {
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						toast(msg);
						// Code "1" clears the collected state; any other code leaves the product
						// marked collected.
						if ("1".equals(code)) {
							isCollection = false;
							aq.id(R.id.item_details_collection_img).image(R.mipmap.gx);
						} else {
							isCollection = true;
							aq.id(R.id.item_details_collection_img).image(R.mipmap.gx2);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

}
