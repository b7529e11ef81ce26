/*
 * Runs one blocking HTTP exchange per call against a fixed URL. Parameters collected with addParam
 * are form-encoded in the chosen charset, appended to the query string by get or sent as the body
 * by post. Both go through request, which resets and then fills the response code, body text and
 * Set-Cookie values that the getters read afterwards. getFileAndSave instead streams the URL into
 * a file, resuming at a byte offset and reporting progress and outcome through the optional
 * DownListener. Calls run on the caller's thread and share the instance's fields, so read the
 * results before issuing the next request.
 */
package com.ixrara.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一次HTTP请求: GET带查询串, POST表单提交, 文件下载
 */
public class HttpBase {

	/**
	 * Callbacks run on the thread that called getFileAndSave; progress receives the expected total
	 * and the bytes written so far.
	 */
	public interface DownListener {
		void progress(long total, long down);

		void onError(int errCode);

		void onComplete();

		void onCancel();
	}

	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 15000;

	private final String url;
	private String charset = "UTF-8";
	private final List<String[]> params = new ArrayList<String[]>();
	/**
	 * -1 means no request has finished yet or the last one failed with an IOException.
	 */
	private int responseCode = -1;
	private String responseText;
	private Map<String, List<String>> cookies;
	private DownListener listen;

	public HttpBase(String url) {
		this.url = url;
	}

	/**
	 * A null charset is ignored, so the previous one (UTF-8 at first) stays in use.
	 */
	public void setCharset(String charset) {
		if (charset != null) {
			this.charset = charset;
		}
	}

	public void addParam(String name, String value) {
		// A null value is stored as "", so addParam("a", null) encodes as "a=".
		params.add(new String[] { name, value == null ? "" : value });
	}

	public void setListen(DownListener listen) {
		this.listen = listen;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseText() {
		return responseText;
	}

	public Map<String, List<String>> getCookies() {
		return cookies;
	}

	public void get() {
		String query = query();
		String target = query.length() == 0 ? url : url + (url.indexOf('?') == -1 ? "?" : "&") + query;
		request(target, null);
	}

	public void post() {
		// The query text becomes the POST body; an empty parameter list still sends an empty form,
		// since form is "" and not null.
		request(url, query());
	}

	private String query() {
		StringBuilder sb = new StringBuilder();
		try {
			for (String[] param : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(param[0], charset)).append('=')
						.append(URLEncoder.encode(param[1], charset));
			}
		} catch (IOException e) {
			// URLEncoder throws UnsupportedEncodingException, an IOException, for an unknown
			// charset, and that surfaces here as an unchecked error.
			throw new IllegalArgumentException("charset " + charset, e);
		}
		return sb.toString();
	}

	private HttpURLConnection open(String target) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setInstanceFollowRedirects(true);
		return conn;
	}

	private void request(String target, String form) {
		// Results from any earlier call are cleared first, so a failed call never leaves stale
		// text or cookies behind.
		responseCode = -1;
		responseText = null;
		cookies = null;
		HttpURLConnection conn = null;
		try {
			conn = open(target);
			if (form != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes(charset));
				out.close();
			}
			int code = conn.getResponseCode();
			// Status 400 and above carry their body on the error stream, which may be null,
			// leaving responseText as "".
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;) {
					body.write(buf, 0, n);
				}
				in.close();
			}
			// The response is decoded with the same charset that was used to encode the
			// parameters.
			responseText = new String(body.toByteArray(), charset);
			cookies = readCookies(conn);
			// The code is stored last, so it stays -1 whenever reading the body or headers throws.
			responseCode = code;
		} catch (IOException e) {
			responseCode = -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Keeps only the first name=value pair of each Set-Cookie header: "sid=abc; Path=/" maps "sid"
	 * to ["abc"]. Repeated names collect every value in arrival order.
	 */
	private static Map<String, List<String>> readCookies(HttpURLConnection conn) {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie")) {
				continue;
			}
			for (String cookie : header.getValue()) {
				int eq = cookie.indexOf('=');
				// Skips headers with no '=' or with nothing before it, since they have no cookie
				// name.
				if (eq <= 0) {
					continue;
				}
				int end = cookie.indexOf(';');
				String name = cookie.substring(0, eq).trim();
				String value = cookie.substring(eq + 1, end == -1 ? cookie.length() : end).trim();
				List<String> values = map.get(name);
				if (values == null) {
					values = new ArrayList<String>();
					map.put(name, values);
				}
				values.add(value);
			}
		}
		return map;
	}

	/**
	 * 下载到文件, 从start字节起续传
	 */
	public void getFileAndSave(String path, long start) {
		HttpURLConnection conn = null;
		RandomAccessFile file = null;
		try {
			conn = open(url);
			// A Range header is sent only for a positive start, so 0 or a negative value downloads
			// the whole file.
			if (start > 0) {
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			}
			responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
				if (listen != null) {
					listen.onError(responseCode);
				}
				return;
			}
			// A 200 answer to a Range request means the whole file is coming, so the count
			// restarts at 0 and the file is truncated.
			long down = responseCode == HttpURLConnection.HTTP_PARTIAL ? start : 0;
			// With start 1000, a 206 reply and a Content-Length of 500, total is 1500 and writing
			// begins at byte 1000.
			long total = down + conn.getContentLength();
			file = new RandomAccessFile(path, "rw");
			// Truncating to the resume offset drops any bytes past it left by an earlier partial
			// download.
			file.setLength(down);
			file.seek(down);
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				file.write(buf, 0, n);
				down += n;
				if (listen != null) {
					listen.progress(total, down);
				}
			}
			in.close();
			file.close();
			// Clearing the reference keeps the finally block from closing the file a second time.
			file = null;
			if (listen != null) {
				listen.onComplete();
			}
		} catch (IOException e) {
			responseCode = -1;
			if (listen != null) {
				listen.onError(-1);
			}
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					// already failed
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
