/*
 * Shows a page in an inherited Cordova web view while the main footer bar is hidden. Each time its
 * activity is created, it registers itself as the script object "ucapp", works out the full
 * address and loads it. onStart hides the footer and onStop shows it again.
 */
package com.ixrara.fcgtravel;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.ixrara.xytravel.R;

import org.apache.cordova.CordovaWebView;

@SuppressLint("JavascriptInterface")
public class AccessoryListFragment extends WebViewBaseFragment {
	private boolean isShow = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!isInit) {
			isInit = true;
			plugin = super.getPlugin();
		}
		this.hideBottom();
		isShow = false;
		webview = (CordovaWebView) mView.findViewById(R.id.tutorialView);
		webview.addJavascriptInterface(this,"ucapp");
		if (this.url != null) {
			if (this.url.startsWith("http://") || this.url.startsWith("https://")) {
				webview.loadUrl(this.url);
			} else {
				webview.loadUrl(plugin.getBaseUrl() + this.url);
			}
		}
		this.setWebViewSetting(webview);
	}

	@Override
	public void onStart() {
		this.hideBottom();
		isShow = false;
		super.onStart();
	}

	@Override
	public void onStop() {
		// isShow is only ever set to false here, so the footer is always restored on stop.
		if(!isShow) this.showBottom();
		super.onStop();
	}
}
