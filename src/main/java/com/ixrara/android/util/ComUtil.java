/*
 * Reads one meta-data entry from the app's own manifest entry, returning its value as text, or
 * null when the package lookup fails, no meta-data exists, or the name is absent.
 */
package com.ixrara.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ComUtil {

	/**
	 * 读取应用清单中的meta-data值, 没有时返回null
	 */
	public static String getMetaValue(Context context, String name) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data, so that case and an absent
			// name both give null.
			Object value = ai.metaData == null ? null : ai.metaData.get(name);
			// Meta-data can hold numbers or booleans, so toString turns an integer 5 into "5".
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
