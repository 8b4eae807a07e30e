/*
 * Lets a user publish a goods listing with a type, location and images. On start it loads type
 * options from the server into a spinner; the user then fills the fields, fetches a location, and
 * picks cropped images through ActChoiceImage. checkInfo validates the fields in a fixed order and
 * only then calls submit, which posts the fields, the coordinates, the selected type id and every
 * image file. imagesPath and the children of imagesLayout are kept in step by index, so the i-th
 * thumbnail belongs to the i-th path. currImg tells onActivityResult whether a returned crop adds
 * a new image or replaces a tapped one.
 */
package cn.welletix.android.act;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.welletix.android.R;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.telleria.template.TempBaseActivity;
import com.telleria.util.Const;
import com.telleria.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布商品界面
 * 
 */
public class ActPub extends TempBaseActivity implements View.OnClickListener {
	/**
	 * Static flag, reset to false in init and set to true only after a submit succeeds, so it can
	 * be read once this activity has finished.
	 */
	public static boolean isPub = false;

	private AppCompatSpinner mSpinner;
	private SimpleAdapter adapter;
	private Dialog mProgDialog;
	private List<Map<String, String>> mSpinnerData;

	/**
	 * Parallel to the children of imagesLayout: index i here is the file shown by child i.
	 */
	private List<String> imagesPath;
	private LinearLayout imagesLayout;
	private HorizontalScrollView mHScrollView;
	/**
	 * Null means the next crop result is appended; otherwise it is the thumbnail whose image and
	 * path get replaced.
	 */
	private ImageView currImg;

	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	/**
	 * Stays null until a location callback delivers a fix, and checkInfo refuses to submit while
	 * it is null.
	 */
	private BDLocation mLocation = null;

	/**
	 * Index into mSpinnerData, updated by the spinner; submit reads the type id at this index.
	 */
	private int typePosition = 0;

	@Override
	protected void init(Bundle savedInstanceState) {
		loadMainUI(R.layout.hmj_act_pub);
		title("发布商品");

		isPub = false;

		aq.id(R.id.hmj_pub_add_btn).clicked(this);
		aq.id(R.id.hmj_pub_locbtn).clicked(this);
		aq.id(R.id.hmj_pub_btn).clicked(this);

		imagesPath = new ArrayList<String>();
		imagesLayout = (LinearLayout) fv(R.id.hmj_pub_img_layout);
		mHScrollView = (HorizontalScrollView) fv(R.id.hmj_pub_img_scroll);

		getSlideFinishLayout().addmIgnoredViews(mHScrollView);

		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(myListener);

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		// The listener stops the client after its first callback, so each button press yields one
		// fix despite the 5000 ms interval.
		option.setScanSpan(5 * 1000);// 设置发起定位请求的间隔时间为5000ms
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		option.setNeedDeviceDirect(true);// 返回的定位结果包含手机机头的方向
		option.setOpenGps(true);

		mLocationClient.setLocOption(option);

		mSpinner = (AppCompatSpinner) fv(R.id.hmj_pub_type);

		// One dialog is shared by type loading, locating and submitting; making it non-cancelable
		// keeps the user from dismissing it while a request runs.
		mProgDialog = Utils.createLoadingDialog(this);
		mProgDialog.setCanceledOnTouchOutside(false);
		mProgDialog.setCancelable(false);

		mSpinnerData = new ArrayList<Map<String, String>>();
		// Shows the "name" value of each map in the row text view; the maps are filled later by
		// loadType.
		adapter = new SimpleAdapter(this, mSpinnerData, R.layout.hmj_spinner_dropdown_item, new String[] { "name" },
				new int[] { R.id.hmj_spinner_text });
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				typePosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		mSpinner.setAdapter(adapter);

		loadType();
	}

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (mProgDialog.isShowing())
				mProgDialog.dismiss();
			// Stops after the first result, whether or not it is null.
			mLocationClient.stop();
			if (location == null) {
				toast("定位失败");
			} else {
				mLocation = location;
				toast("定位成功");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hmj_pub_locbtn:
			mProgDialog.show();
			mLocationClient.start();
			break;

		case R.id.hmj_pub_add_btn:
			// Clearing currImg makes the returned crop be appended rather than replace a
			// thumbnail.
			currImg = null;
			choiceImages(null);
			break;

		case R.id.hmj_pub_btn:
			checkInfo();
			break;

		default:
			break;
		}
	}

	private void loadType() {
		String url = "http://www.shop.example/api/type_findTypeListByTypeval?typeval=8";
		// A null response or a code other than "1" finishes the activity, because submit needs an
		// entry in mSpinnerData to read a type id from.
		aq.progress(mProgDialog).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object == null) {
					toast_net_error();
					ActPub.this.finish();
				} else {
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						if (!"1".equals(code)) {
							toast(msg);
							ActPub.this.finish();
						} else {
							JSONArray _result = object.getJSONArray("result");
							// Each result object becomes a string map that needs "name" for
							// display and "id" for submit.
							for (int i = 0; i < _result.length(); i++) {
								Map<String, String> map = Utils.createMapFromJsonObject(_result.getJSONObject(i));
								mSpinnerData.add(map);
							}
							adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void checkInfo() {
		String name = aq.id(R.id.hmj_pub_name).getText().toString();
		String price = aq.id(R.id.hmj_pub_price).getText().toString();
		String discount = aq.id(R.id.hmj_pub_ori_price).getText().toString();
		String phone = aq.id(R.id.hmj_pub_phone).getText().toString();
		String addr = aq.id(R.id.hmj_pub_addr).getText().toString();
		String ind = aq.id(R.id.hmj_pub_ind).getText().toString();
		// The checks run in order, and only the first failure is shown; for example, with both
		// name and price empty, only the name prompt appears.
		if (TextUtils.isEmpty(name)) {
			toast("请输入商品名称");
		} else if (TextUtils.isEmpty(price)) {
			toast("请输入商品价格");
		} else if (TextUtils.isEmpty(discount)) {
			toast("请输入商品折扣");
		} else if (TextUtils.isEmpty(phone)) {
			toast("请输入联系电话");
		} else if (TextUtils.isEmpty(addr)) {
			toast("请输入店铺地址");
		} else if (mLocation == null) {
			toast("请点击“开始定位”按钮获取经纬度", Toast.LENGTH_LONG);
		} else if (imagesPath.size() == 0) {
			toast("至少选择一张图片");
		} else if (TextUtils.isEmpty(ind)) {
			toast("请输入商品介绍");
		} else {
			// submit reads the fields again rather than receiving them from here.
			submit();
		}
	}

	private void submit() {
		String name = aq.id(R.id.hmj_pub_name).getText().toString();
		String price = aq.id(R.id.hmj_pub_price).getText().toString();
		String discount = aq.id(R.id.hmj_pub_ori_price).getText().toString();
		String phone = aq.id(R.id.hmj_pub_phone).getText().toString();
		String addr = aq.id(R.id.hmj_pub_addr).getText().toString();
		String ind = aq.id(R.id.hmj_pub_ind).getText().toString();

		String url = "http://www.shop.example/api/goods_appInsert";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("goods.name", name);
		// The price field goes to goods.originalPrice, and the hmj_pub_ori_price field goes to
		// goods.discount.
		params.put("goods.originalPrice", price);
		params.put("goods.discount", discount);
		params.put("store.phone", phone);
		params.put("store.addr", addr);
		params.put("store.userId", app.user.getId());
		params.put("store.lat", mLocation.getLatitude());
		params.put("store.lon", mLocation.getLongitude());
		params.put("goods.description", ind);
		params.put("goods.materialsTypeId", mSpinnerData.get(typePosition).get("id"));

		// Images are sent in strip order as files[0], files[1] and so on; three thumbnails give
		// keys files[0] to files[2].
		for (int i = 0; i < imagesPath.size(); i++) {
			String imgPath = imagesPath.get(i);
			File imgFile = new File(imgPath);
			params.put("files[" + i + "]", imgFile);
		}

		aq.progress(mProgDialog).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object == null) {
					toast_net_error();
				} else {
					try {
						String code = object.getString("code");
						String msg = object.getString("msg");
						if (!"1".equals(code)) {
							toast(msg);
						} else {
							// The flag is set before the dialog, and the activity closes only when
							// the user confirms.
							isPub = true;
							new AlertDialog.Builder(ActPub.this).setTitle("提示").setMessage("提交成功！")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											ActPub.this.finish();
										}
									}).create().show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void choiceImages(Bitmap defaultBitmap) {
		// Options reach ActChoiceImage through its static fields, so they must be set before the
		// activity starts; the previous default bitmap is recycled first. defaultBitmap is null
		// for a new image and a copy when replacing one.
		ActChoiceImage.shouldResultActivity = getClass();
		ActChoiceImage.recycleDefaultBitmap();
		ActChoiceImage.defaultBitmap = defaultBitmap;
		Intent it = new Intent(getAct(), ActChoiceImage.class);
		Bundle b = new Bundle();
		ActChoiceImage.CUSTOM_WIDTH_SIDE_LENGTH = 100;
		ActChoiceImage.CUSTOM_HEIGHT_SIDE_LENGTH = 100;
		b.putInt("shape", ActChoiceImage.SHAPE_RECT_2);
		b.putString("shouldSaveImagePath", Const.SHOUGOU_DIRECTORY_CROP);
		// The current time in milliseconds gives each crop a distinct file name.
		b.putString("crop_image_name", "hmj_" + System.currentTimeMillis() + ".jpg");
		b.putBoolean("crop_image_fixed_aspect_ratio", false);
		it.putExtras(b);
		// onActivityResult checks only the result code, not this request code.
		startActivityForResult(it, 10);
	}

	private void addImageToLayout(String imagePath) {
		ImageView imageView = new ImageView(this);
		// Each thumbnail is a 64dp square with an 8dp left margin, cropped to fill.
		int imageWH = (int) Utils.getDip(this, 64);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWH, imageWH);
		params.leftMargin = (int) Utils.getDip(this, 8);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		final Bitmap bm = BitmapFactory.decodeFile(imagePath);
		imageView.setImageBitmap(bm);
		imagesLayout.addView(imageView);
		// The path is appended at the same index the view was just added at.
		imagesPath.add(imagePath);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currImg = (ImageView) v;
				// 选图界面会回收传入的默认图片，传副本，列表里的缩略图保留
				choiceImages(bm.copy(bm.getConfig(), false));
			}
		});
		imageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				delImageAlert((ImageView) v);
				return true;
			}
		});
		// Posting defers the scroll until the new child has been laid out and measured.
		new Handler().post(mScrollToBottom);
	}

	private Runnable mScrollToBottom = new Runnable() {
		public void run() {
			// The offset is the strip width plus the add button width minus the visible width; for
			// example 400 + 80 - 300 scrolls to x = 180.
			int off = imagesLayout.getMeasuredWidth() + aq.id(R.id.hmj_pub_add_btn).getView().getWidth()
					- mHScrollView.getWidth();
			mHScrollView.scrollTo(off, 0);
		}
	};

	private void delImageAlert(final ImageView imageView) {
		new AlertDialog.Builder(this).setTitle("提示").setMessage("您确定要删除这张图片吗？").setNegativeButton("取消", null)
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The index of the tapped view locates its path; the file is deleted from
						// disk before both the path and the view are removed at that index.
						for (int i = 0; i < imagesLayout.getChildCount(); i++) {
							ImageView _imageView = (ImageView) imagesLayout.getChildAt(i);
							if (_imageView == imageView) {
								File imageFile = new File(imagesPath.get(i));
								if (imageFile.exists() && imageFile.isFile()) {
									imageFile.delete();
								}
								imagesPath.remove(i);
								imagesLayout.removeViewAt(i);
							}
						}
					}
				}).create().show();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than OK, such as a cancel, leave the images unchanged.
		if (resultCode == ActChoiceImage.OK) {
			String imgPath = data.getStringExtra("crop_path");
			if (currImg == null) {
				addImageToLayout(imgPath);
			} else {
				// Replacement keeps the position: the bitmap and the path are swapped in place at
				// currImg's index.
				for (int i = 0; i < imagesLayout.getChildCount(); i++) {
					ImageView _imageView = (ImageView) imagesLayout.getChildAt(i);
					if (_imageView == currImg) {
						_imageView.setImageBitmap(BitmapFactory.decodeFile(imgPath));
						imagesPath.remove(i);
						imagesPath.add(i, imgPath);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The location client is stopped, then the crop files still listed are removed from disk.
		mLocationClient.stop();
		for (String path : imagesPath) {
			File imageFile = new File(path);
			if (imageFile.exists() && imageFile.isFile()) {
				imageFile.delete();
			}
		}
	}
}
