/*
 * Stand-in for Baidu's location SDK (its native code can't be loaded here): the options ActPub
 * sets. Only whether GPS is opened changes what the stand-in LocationClient does.
 */
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	boolean openGps = false;

	/**
	 * This setter and the next four are ignored here.
	 */
	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setIsNeedAddress(boolean needAddress) {
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}
}
