/*
 * Stand-in for Umeng's update service (not served): the listener the app hands to UmengUpdateAgent.
 */
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
