// Stand-in for the Baidu navigation SDK (not served by any registry here; a device-side engine that is not
// rebuilt). initEngine starts the engine and reports success, while the key, which nothing here can
// verify, is refused; launchNavigator hands the route to the listener in a Bundle.
package com.baidu.navisdk;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.navisdk.util.verify.BNKeyVerifyListener;

public class BaiduNaviManager {
	public static final String START_LATITUDE = "startLatitude";
	public static final String START_LONGITUDE = "startLongitude";
	public static final String START_NAME = "startName";
	public static final String END_LATITUDE = "endLatitude";
	public static final String END_LONGITUDE = "endLongitude";
	public static final String END_NAME = "endName";
	public static final String MODE = "mode";
	public static final String GPS = "gps";
	public static final String STRATEGY = "strategy";

	private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();

	public interface OnStartNavigationListener {
		void onJumpToNavigator(Bundle configParams);

		void onJumpToDownloader();
	}

	public static BaiduNaviManager getInstance() {
		return INSTANCE;
	}

	public void initEngine(Activity activity, String sdcardDir, BNaviEngineManager.NaviEngineInitListener listener,
			String key, BNKeyVerifyListener verifyListener) {
		listener.engineInitStart();
		listener.engineInitSuccess();
		verifyListener.onVerifyFailed(-1, "key not verified");
	}

	public void launchNavigator(Activity activity, double startLatitude, double startLongitude, String startName,
			double endLatitude, double endLongitude, String endName, int mode, boolean gps, int strategy,
			OnStartNavigationListener listener) {
		Bundle bundle = new Bundle();
		bundle.putDouble(START_LATITUDE, startLatitude);
		bundle.putDouble(START_LONGITUDE, startLongitude);
		bundle.putString(START_NAME, startName);
		bundle.putDouble(END_LATITUDE, endLatitude);
		bundle.putDouble(END_LONGITUDE, endLongitude);
		bundle.putString(END_NAME, endName);
		bundle.putInt(MODE, mode);
		bundle.putBoolean(GPS, gps);
		bundle.putInt(STRATEGY, strategy);
		listener.onJumpToNavigator(bundle);
	}
}
