/*
 * Holds app-wide state: a static list of registered activities, the chosen city, the signed-in
 * user, and the Universal Image Loader setup. onCreate stores this instance in the static
 * application field and then configures the image loader. Both getInstance and
 * ImageLoader.getInstance() are therefore meant to be used after the application has started. exit
 * finishes every activity passed to addAct and then ends the process.
 */
package com.telleria.app;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import cn.welletix.android.R;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.telleria.util.Const;
import com.telleria.vo.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WJYApplication extends Application {
	/**
	 * Shared through the class: addAct appends to it, and exit walks it to finish each entry.
	 */
	public static List<Activity> activitys = new ArrayList<Activity>();
	public String cityId = "";
	public String city = "";
	public User user;
	private DisplayImageOptions options;

	// 添加活动，退出的时候，关闭活动
	public void addAct(Activity act) {
		activitys.add(act);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		initImageLoader();
	}

	public void initImageLoader() {
		// One placeholder drawable covers empty URIs, loading and failures, and RGB_565 uses two
		// bytes per pixel instead of the four of ARGB_8888.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.imgdefault).showImageOnLoading(R.mipmap.imgdefault)
				.showImageOnFail(R.mipmap.imgdefault).imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		File cacheDir = StorageUtils.getOwnCacheDirectory(this, Const.SHOUGOU_DIRECTORY_CACHE);
		// Three download threads run at slightly lowered priority in first-in first-out order,
		// with a 5 s connect timeout and a 30 s read timeout. Cached files are named by an MD5
		// hash of the image URI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().diskCacheSize(50 * 1024 * 1024).diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.FIFO).diskCacheFileCount(100).diskCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(options).imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000)).build();

		ImageLoader.getInstance().init(config);
	}

	public static WJYApplication application;

	/**
	 * 采用单例模式 不需要多次创建实例
	 */
	public static WJYApplication getInstance() {
		if (null == application) {
			application = new WJYApplication();
		}
		return application;
	}

	public void exit() {
		for (Activity activity : activitys) {
			activity.finish();
		}
		// Ends the whole process once the tracked activities have been asked to finish.
		System.exit(0);
	}

}
