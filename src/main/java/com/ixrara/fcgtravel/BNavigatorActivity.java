/*
 * Shows the turn-by-turn navigation view that the BNavigator singleton builds from this activity's
 * intent extras, which carry the route start and end. Each lifecycle, configuration and back event
 * is passed to the singleton, and the singleton is torn down after the activity is destroyed.
 */
package com.ixrara.fcgtravel;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.baidu.navisdk.ui.routeguide.BNavigator;

/**
 * 导航页: 显示BaseFragment.startNavi传来的路线
 */
public class BNavigatorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras are the route values put in the launching intent, such as start and end
		// latitude and the end name.
		setContentView(BNavigator.getInstance().init(this, getIntent().getExtras()));
	}

	@Override
	protected void onPause() {
		BNavigator.getInstance().pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		BNavigator.getInstance().resume();
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		BNavigator.getInstance().onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		BNavigator.getInstance().onBackPressed();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This runs after super.onDestroy, so the navigator is released only once the activity has
		// finished its own teardown.
		BNavigator.destory();
	}
}
