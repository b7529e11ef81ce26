// Stand-in for the Baidu navigation SDK's route guide (not served by any registry here; the renderer is not
// rebuilt): init gives a plain view of the route handed over in the Bundle, the rest is plain.
package com.baidu.navisdk.ui.routeguide;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.navisdk.BaiduNaviManager;

public class BNavigator {
	private static BNavigator instance;

	public static synchronized BNavigator getInstance() {
		if (instance == null) {
			instance = new BNavigator();
		}
		return instance;
	}

	public static synchronized void destory() {
		instance = null;
	}

	public View init(Activity activity, Bundle route) {
		TextView view = new TextView(activity);
		if (route != null) {
			view.setText(route.getString(BaiduNaviManager.START_NAME) + " ("
					+ route.getDouble(BaiduNaviManager.START_LATITUDE) + ","
					+ route.getDouble(BaiduNaviManager.START_LONGITUDE) + ") -> "
					+ route.getString(BaiduNaviManager.END_NAME) + " ("
					+ route.getDouble(BaiduNaviManager.END_LATITUDE) + ","
					+ route.getDouble(BaiduNaviManager.END_LONGITUDE) + ")");
		}
		return view;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onBackPressed() {
	}
}
