// Stand-in for the Baidu push SDK's settings (not served by any registry here): plain.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {
	public static void enableDebugMode(Context context, boolean debug) {
	}
}
