/*
 * Loads the home web page into the Cordova web view and exposes this fragment to page scripts
 * under the name "ucapp".
 */
package com.ixrara.fcgtravel;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.ixrara.xytravel.R;

import org.apache.cordova.CordovaWebView;

/**
 * 首页: 底部栏各页面都在这里加载
 */
@SuppressLint("JavascriptInterface")
public class HomeFragment extends WebViewBaseFragment {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The plugin is fetched only once per fragment instance, even when the activity is created
		// again.
		if (!isInit) {
			isInit = true;
			plugin = super.getPlugin();
		}
		webview = (CordovaWebView) mView.findViewById(R.id.tutorialView);
		webview.addJavascriptInterface(this, "ucapp");
		// A URL already set on the fragment wins; otherwise the plugin's base URL plus the index
		// page is loaded.
		loadUrl(this.url != null ? this.url : plugin.getBaseUrl() + "webAllApp/index.do");
		this.setWebViewSetting(webview);
	}
}
