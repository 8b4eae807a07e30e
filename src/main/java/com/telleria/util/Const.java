/*
 * Relative directory names under external storage for cached and cropped images, joined with the
 * platform separator.
 */
package com.telleria.util;

import java.io.File;

public class Const {
	/** 图片缓存目录（外部存储下） */
	public static final String SHOUGOU_DIRECTORY_CACHE = "hmj" + File.separator + "cache";
	/** 剪切图片保存目录（外部存储下） */
	public static final String SHOUGOU_DIRECTORY_CROP = "hmj" + File.separator + "crop";
}
