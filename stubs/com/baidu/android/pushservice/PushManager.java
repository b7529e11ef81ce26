// Stand-in for the Baidu push SDK (not served by any registry here; a push service is not rebuilt): plain.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	public static void startWork(Context context, int loginType, String apiKey) {
	}

	public static void stopWork(Context context) {
	}
}
