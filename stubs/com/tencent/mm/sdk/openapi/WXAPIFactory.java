// Stand-in for the WeChat SDK's factory (com.tencent.mm.sdk, not served by any registry here). WeChat is
// another app: installed means PackageManager knows its package, its supported API is that package's
// version code, and a request is handed to it with an intent (false when it is absent).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
	public static final String WX_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registeredAppId = appId;

			@Override
			public boolean registerApp(String id) {
				registeredAppId = id;
				return isWXAppInstalled();
			}

			@Override
			public boolean isWXAppInstalled() {
				return getWXAppSupportAPI() >= 0;
			}

			@Override
			public int getWXAppSupportAPI() {
				try {
					return context.getPackageManager().getPackageInfo(WX_PACKAGE, 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					return -1;
				}
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				if (!isWXAppInstalled() || req == null || req.message == null) {
					return false;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setPackage(WX_PACKAGE);
				intent.setType("text/plain");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("appId", registeredAppId);
				intent.putExtra("transaction", req.transaction);
				intent.putExtra("scene", req.scene);
				intent.putExtra(Intent.EXTRA_SUBJECT, req.message.title);
				intent.putExtra(Intent.EXTRA_TEXT, req.message.description + " " + req.message.mediaObject.content());
				intent.putExtra("thumbData", req.message.thumbData);
				context.startActivity(intent);
				return true;
			}
		};
	}
}
