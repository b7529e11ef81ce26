/*
 * Picks the first screen after launch by comparing the installed versionCode with the one stored
 * under verCode in private preferences. A higher installed code, which includes a first run
 * because the stored default is -1, saves the new code and goes to GuideActivity; otherwise it
 * goes to LoadingActivity. Both routes finish the splash so back does not return to it.
 */
package com.ixrara.fcgtravel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixrara.xytravel.R;

public class SplashActivity extends Activity {
	/**
	 * A zero delay still posts through the message queue, so navigation happens after onCreate
	 * returns.
	 */
	private static final long SPLASH_DELAY_MILLIS = 0;
	
	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;
	private final String PRE_NAME = "com.ixrara.fcgtravel.GUIDE";
    
	boolean isFirstIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		init();
	}
	
	private void init() {
		SharedPreferences settings = getSharedPreferences(PRE_NAME,MODE_PRIVATE); 
		int verCode = 0;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			verCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException ex) {
			Log.d(MainActivity.TAG, null, ex);
		}
		int saveVerCode = settings.getInt("verCode", -1);
		// For example, stored -1 with installed 3 shows the guide and stores 3; the next launch
		// compares 3 with 3 and goes to LoadingActivity. If the package info can't be read,
		// verCode stays 0, which still exceeds -1 on a first run.
		if (verCode > saveVerCode) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("verCode", verCode);
			editor.commit();
			// 跳转到导航页
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
		} else {
			// 跳转到首页
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
		}
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME:
				goHome();
	            break;
	        case GO_GUIDE:
	        	goGuide();
	            break;
			}
			super.handleMessage(msg);
		}
	};

	private void goHome() {
		Intent intent = new Intent(SplashActivity.this,LoadingActivity.class);
        startActivity(intent);
        this.finish();
	}
	
	private void goGuide() {
		Intent intent = new Intent(SplashActivity.this, GuideActivity.class);
        startActivity(intent);
        this.finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
