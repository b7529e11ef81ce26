/*
 * Fetches an image over HTTP and decodes it into a Bitmap, returning null when the request fails,
 * the status is not 200, or the bytes cannot be decoded.
 */
package com.ixrara.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络图片
 */
public class ImageUtil {
	private static final int TIMEOUT = 15000;

	public ImageUtil(Context context) {
	}

	/**
	 * 下载并解码图片, 取不到时返回null
	 */
	public Bitmap getBitmapFromUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Redirect and error statuses are not decoded; anything other than 200 gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				// decodeStream itself returns null for data it cannot decode, and the finally
				// block still closes the stream.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
