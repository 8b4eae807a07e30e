/*
 * Stand-in for Baidu's location SDK (its native code can't be loaded here): the listener that
 * LocationClient hands each location to.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
