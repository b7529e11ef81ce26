// Stand-in for the Baidu map SDK's manager (not served by any registry here). No key can be verified
// here, so init refuses it as a licence server would (permission state 300), and it reports a network
// error (2) when Android has no connected network.
package com.baidu.mapapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BMapManager {
	public static final int PERMISSION_REFUSED = 300;
	public static final int NETWORK_ERROR = 2;

	private final Context context;

	public BMapManager(Context context) {
		this.context = context;
	}

	public boolean init(String key, MKGeneralListener listener) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			listener.onGetNetworkState(NETWORK_ERROR);
		}
		listener.onGetPermissionState(PERMISSION_REFUSED);
		return false;
	}
}
