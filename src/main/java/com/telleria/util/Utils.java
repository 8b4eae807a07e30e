/*
 * Stateless static helpers for screens. They read the installed package's version, start the
 * dialer, build the loading dialog, convert units, and adapt JSON and bitmap data for views.
 */
package com.telleria.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.welletix.android.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

	public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	public static int getVersonCode(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	/**
	 * 拨打电话
	 */
	public static void call(Activity act, String phone) {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		act.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	public static float getDip(Context context, int dip) {
		// Returns pixels as a float, e.g. 10dip on a density 2.0 screen gives 20.0.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	/**
	 * JSONObject 转 Map：JSONObject、JSONArray 原样保留，其余值转为字符串
	 */
	@SuppressWarnings("unchecked")
	public static <T> Map<String, T> createMapFromJsonObject(JSONObject json) {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.opt(key);
			// Nested objects and arrays stay as they are. Any other value, including
			// JSONObject.NULL, becomes its string form, so a JSON null turns into "null".
			map.put(key, value instanceof JSONObject || value instanceof JSONArray ? value : String.valueOf(value));
		}
		// The unchecked cast relies on the caller's T; the values really are String, JSONObject or
		// JSONArray.
		return (Map<String, T>) map;
	}

	/**
	 * 宽度固定，按图片比例设置高度（没有图片地址时图片为空，保持原样）
	 */
	public static void setImageWHWithBitmap(ImageView imageView, Bitmap bitmap, int width) {
		if (bitmap == null) {
			return;
		}
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = width;
		// Multiplying before dividing keeps the ratio in integer math, e.g. width 300 with an
		// 800x600 bitmap gives height 300*600/800 = 225.
		params.height = width * bitmap.getHeight() / bitmap.getWidth();
		imageView.setLayoutParams(params);
	}

	/**
	 * 加载中对话框
	 */
	public static Dialog createLoadingDialog(Context context) {
		Dialog dialog = new Dialog(context, R.style.LoadingAlertStyle);
		dialog.setContentView(R.layout.temp_loading_dialog);
		return dialog;
	}
}
