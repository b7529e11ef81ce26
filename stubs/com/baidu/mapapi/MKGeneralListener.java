// Stand-in for the Baidu map SDK's general listener (not served by any registry here).
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetPermissionState(int iError);

	void onGetNetworkState(int iError);
}
