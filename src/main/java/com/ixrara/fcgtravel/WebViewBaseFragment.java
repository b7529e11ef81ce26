/*
 * Hosts a Cordova WebView inside a fragment and offers methods, marked for the JavaScript bridge,
 * that the page calls for navigation, sharing, device and app info, favorites and location. The
 * clients installed by setWebViewSetting record the current URL, toggle the waiting dialog and
 * bottom bar, and route load errors through mHandler to bundled error pages. Sharing runs from
 * shareWebPage, which rewrites currUrl and may fetch a thumbnail on a worker thread, to
 * shareDialog and then showWX or an intent. Location requests go through getLocation to the Baidu
 * LocationClient. MyLocationListenner reads isNaviLoc and isReqLocation to decide whether a fix
 * starts navigation or is passed back to the page, while lastLocTime and intervalLocTime throttle
 * fresh fixes.
 */
package com.ixrara.fcgtravel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ixrara.android.util.ComUtil;
import com.ixrara.android.util.ImageAdapter;
import com.ixrara.android.util.ImageUtil;
import com.ixrara.fcgtravel.util.AgentsPlugin;
import com.ixrara.xytravel.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewBaseFragment extends BaseFragment {

	private static final String TAG = WebViewBaseFragment.class.getSimpleName();
	protected String url;
	/**
	 * Assigned only by loadUrl's layout lookup; mHandler, canBack and the location callback all
	 * dereference it, so loadUrl must run before them.
	 */
	protected CordovaWebView webview;
	/**
	 * Never assigned in this class, yet loadUrl with a relative path, goToURL, sharing and the
	 * accessory search all dereference it.
	 */
	protected AgentsPlugin plugin;
	private Dialog shareDialog;
	private GridView shareGridView;
	private IWXAPI wxApi;
	private Dialog mPdialog;
	/**
	 * Set on every page start; shareWebPage rewrites it in place, so the rewritten form stays
	 * until the next page starts.
	 */
	private String currUrl;
	// 定位相关
	protected String locCity;
	protected String locAddr;
	/**
	 * Holds "latitude"/"longitude" from the last good fix and "eX"/"eY" for the pending navigation
	 * target; a missing key means no value yet.
	 */
	protected Map<String, Double> locMap = new HashMap<String, Double>();
	protected LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Starts at 0, so the first throttle check always sees an elapsed time above the interval and
	 * asks for a fix.
	 */
	protected long lastLocTime;
	/**
	 * 2 * 60 * 1000 = 120000 ms, so a cached fix is reused for up to two minutes.
	 */
	protected long intervalLocTime = 2 * 60 * 1000;
	/**
	 * Set while a fix is awaited for navigation; the listener clears it after acting.
	 */
	private boolean isNaviLoc = false;
	/**
	 * Set while the page awaits a fix through loc; the listener clears it after calling back.
	 */
	private boolean isReqLocation = false;
	/**
	 * Only replaced by a non-empty name in startNavi2, so an empty name reuses the previous
	 * destination name; when it is empty, "终点" is used.
	 */
	protected String finallyName;
	/**
	 * Created without a Looper argument, so it runs on the looper of the thread that builds the
	 * fragment. what 1 loads the connection error page, 2 the bad-URL page, and any other value
	 * loads nothing.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				webview.loadUrl("file:///android_asset/error_connect.html");
			} else if (msg.what == 2) {
				webview.loadUrl("file:///android_asset/error_bad.html");
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Built before super.onCreate from mainActivity's application, so mainActivity must
		// already be set; one listener instance serves every request.
		mLocClient = new LocationClient(mainActivity.getApplication());
		mLocClient.registerLocationListener(myListener);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates; the WebView inside is looked up later by loadUrl.
		mView = inflater.inflate(R.layout.webview,
				container, false);
		return mView;
	}

	@Override
	public boolean canBack() {
		boolean b = false;
		if (webview != null && webview.canGoBack()) {
			webview.goBack();
			b = true;
		}
		return b;
	}

	/**
	 * Absolute http/https URLs load as given; anything else gets plugin's base prefixed, e.g.
	 * "hotel/list.do" becomes base + "hotel/list.do".
	 */
	public void loadUrl(String url) {
		// Looked up again on each call; if the layout lacks the id the result is null and nothing
		// loads.
		webview = (CordovaWebView) mView.findViewById(R.id.tutorialView);
		if (webview != null) {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				webview.loadUrl(url);
			} else {
				webview.loadUrl(plugin.getBaseUrl() + url);
			}
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@JavascriptInterface
	public void goToSetting() {
		// Bridge calls arrive off the UI thread, so WebView work is posted to handler.
		handler.post(new Runnable() {
			public void run() {
				webview.loadUrl("file:///android_asset/setting.html");
			}
		});
	}
	@JavascriptInterface
	public void goToURL(final String url){
		handler.post(new Runnable() {
			public void run() {
				// The base is added here, and because a base starting with http makes loadUrl
				// treat the result as absolute, it is not added twice.
				loadUrl(plugin.getBaseUrl() + url);
			}
		});
	}
	@JavascriptInterface
	public void openAccessoryList(final String url) {
		handler.post(new Runnable() {
			public void run() {
				AccessoryListFragment fragment = new AccessoryListFragment();
				fragment.setUrl(url);
				startFragment(fragment, false);
			}
		});
	}

	@JavascriptInterface
	public void openAccessoryNativeList(final double latitude, final double longitude) {
		// The search is a blocking call, so it runs on a new thread while the waiting dialog
		// shows.
		showWatting();
		new Thread() {
			public void run() {
				String result = plugin.searchAccessoryData(latitude, longitude);
				// hideWatting only posts to handler, so calling it from this worker thread is
				// fine; it runs before the null check so the dialog also closes when the search
				// returns nothing.
				hideWatting();
				if (result == null) {
					return;
				}
				try {
					final JSONArray places = new JSONArray(result);
					// The parsed array and coordinates are handed to the new fragment on the UI
					// thread; a parse error is logged and no fragment opens.
					handler.post(new Runnable() {
						public void run() {
							AccessoryNativeListFragment fragment = new AccessoryNativeListFragment();
							fragment.setObj(places);
							fragment.latitude = latitude;
							fragment.longitude = longitude;
							startFragment(fragment, false);
						}
					});
				} catch (JSONException e) {
					Log.d(TAG, null, e);
				}
			}
		}.start();
	}

	@JavascriptInterface
	public void checkUpdate() {
		// The no-argument form is the manual check and passes false for autocheck.
		checkUpdate(false);
	}

	@JavascriptInterface
	public void checkUpdate(boolean autocheck) {
		if (plugin != null) {
			plugin.checkUpdate(autocheck, mView.getContext());
		}
	}

	@JavascriptInterface
	public int getVerCode() {
		// Stays 0 when the package lookup throws.
		int verCode = 0;
		try {
			PackageInfo packageInfo = mView.getContext()
					.getPackageManager()
					.getPackageInfo(mView.getContext().getPackageName(), 0);
			verCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verCode;
	}

	@JavascriptInterface
	public String getVerName() {
		// Falls back to "1.0" when the package lookup throws.
		String verName = "1.0";
		try {
			PackageInfo packageInfo = mView.getContext()
					.getPackageManager()
					.getPackageInfo(mView.getContext().getPackageName(), 0);
			verName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;
	}

	@JavascriptInterface
	public void shareWebPage(final String title, final String imgUrl,
			String description, boolean isToFriend, final boolean oAuth) {
		// The URL rewrite runs only when a page has started; otherwise the share uses an empty or
		// null URL.
		if (!TextUtils.isEmpty(currUrl)) {
			// Swaps the base URL for the domain base so the shared link points at the public
			// address.
			currUrl=currUrl.replace(plugin.getBaseUrl(), plugin.getDomainBaseUrl());
			// Adds the oAuth flag unless the page asked to skip it: "a.do?id=3" becomes
			// "a.do?id=3&oAuth=true", "a.do" becomes "a.do?oAuth=true", and a query that already
			// has "oAuth=" is left as is.
			if (!oAuth) {
				if (currUrl.lastIndexOf("?") != -1) {
					if (currUrl.lastIndexOf("oAuth=") == -1) {
						currUrl += "&oAuth=true";
					}
				} else {
					currUrl += "?oAuth=true";
				}
			}
			// Hotel room links drop everything from "&startDate" on, e.g.
			// "room.do?id=5&startDate=x&endDate=y" becomes "room.do?id=5"; idx > 0 also skips a
			// match at position 0.
			if (currUrl.indexOf("webAllApp/hotel/room.do") != -1) {
				int idx = currUrl.indexOf("&startDate");
				if (idx > 0) {
					currUrl = currUrl.substring(0, idx);
				}
			}
		}
		// An empty description is replaced with the app name.
		final String msg = TextUtils.isEmpty(description) ? getString(R.string.app_name) : description;
		if (!TextUtils.isEmpty(imgUrl)) {
			showWatting();
			new Thread() {
				@Override
				public void run() {
					// The image URL is relative to plugin's image base and is fetched on a worker
					// thread; a null bitmap later falls back to the logo in showWX.
					ImageUtil imageUtil = new ImageUtil(mView.getContext());

					final Bitmap bitmap = imageUtil.getBitmapFromUrl(plugin
							.getImageUrl() + imgUrl);

					hideWatting();
					handler.post(new Runnable() {
						public void run() {
							shareDialog(currUrl, title, msg, bitmap);
						}
					});
				}
			}.start();
		} else {
			handler.post(new Runnable() {
				public void run() {
					shareDialog(currUrl, title, msg, null);
				}
			});
		}
	}

	@JavascriptInterface
	public void showWatting() {
		handler.post(new Runnable() {
			public void run() {
				// The dialog is built once and reused, and is shown only when hidden, so repeated
				// calls do not stack dialogs.
				if (mPdialog == null) {
					mPdialog = new Dialog(mView.getContext(),
							R.style.tip_dialog);
					mPdialog.setContentView(R.layout.watting_item);
				}
				if (!mPdialog.isShowing()) {
					mPdialog.show();
				}
			}
		});

	}

	@JavascriptInterface
	public void hideWatting() {
		handler.post(new Runnable() {
			public void run() {
				// Does nothing if showWatting never ran.
				if (mPdialog != null) {
					if (mPdialog.isShowing()) {
						mPdialog.dismiss();
					}
				}
			}
		});

	}

	public void showWX(String url, String title, String msg, Bitmap bitmap,
			boolean isTimeLine) {
		// Applies the same base-to-domain swap as shareWebPage; text already swapped is left
		// unchanged by it.
		url=url.replace(plugin.getBaseUrl(), plugin.getDomainBaseUrl());
		if (wxApi == null) {
			String API_ID = "YOUR_WX_APP_ID";
			wxApi = WXAPIFactory.createWXAPI(mView.getContext(), API_ID, true);
			wxApi.registerApp(API_ID);
		}

		if (wxApi.isWXAppInstalled()) {
			// With both URL and title empty no request is built and nothing is shown.
			if ((title != null && title.length() > 0)
					|| (url != null && url.length() > 0)) {
				WXMediaMessage wxMsg = null;

				// A non-empty URL makes a web-page message; only when there is no URL does a
				// non-empty title become a text message.
				if (url != null && url.length() > 0) {
					// 初始化一个WXWebPageObject对象
					WXWebpageObject webObj = new WXWebpageObject(url);
					// 用WXWebPageObject对象初始化一个WXMediaMessage对象
					wxMsg = new WXMediaMessage(webObj);
				} else if (title != null && title.length() > 0) {
					// 初始化一个WXTextObject对象
					WXTextObject textObj = new WXTextObject(title);
					// 用WXTextObject对象初始化一个WXMediaMessage对象
					wxMsg = new WXMediaMessage(textObj);
				}

				wxMsg.title = title;
				// Without a downloaded image the logo resource is encoded to PNG bytes as the
				// thumbnail; otherwise the SDK scales the given bitmap.
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.logo);
					wxMsg.thumbData = bitmap2Bytes(bitmap);
				} else {
					wxMsg.setThumbImage(bitmap);
				}
				wxMsg.description = msg;
				// 构造一个Req
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The current time in milliseconds serves as the transaction id that ties the
				// request to its reply.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = wxMsg;

				// Timeline sharing needs the installed app to report a support level at or above
				// the fixed threshold; below it only a toast appears and nothing is sent.
				if (isTimeLine) {
					int wxSdkVersion = wxApi.getWXAppSupportAPI();
					if (wxSdkVersion >= 0x21020001) {
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
						if (!wxApi.sendReq(req)) {
							Toast.makeText(mView.getContext(), "启动微信朋友圈不成功.",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(mView.getContext(), "您的微信版本过低,不支持朋友圈功能.",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					req.scene = SendMessageToWX.Req.WXSceneSession;
					if (!wxApi.sendReq(req)) {
						Toast.makeText(mView.getContext(), "启动微信不成功.",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		} else {
			Toast.makeText(mView.getContext(), "您没有安装微信,无法使用微信功能.",
					Toast.LENGTH_SHORT).show();
			return;
		}
	}

	private byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the bytes.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public void shareDialog(final String url, final String title,
			final String msg, final Bitmap bitmap) {
		// The dialog, grid and adapter are built on first use and kept for later shares.
		if (shareDialog == null) {
			shareDialog = new Dialog(mView.getContext(), R.style.share_dialog);
			View shareView = View.inflate(mView.getContext(),
					R.layout.share_dialog, null);
			shareDialog.setContentView(shareView);
			shareGridView = (GridView) shareView
					.findViewById(R.id.gridView_share_dialog);

			List<Map<String, Object>> shareData = new ArrayList<Map<String, Object>>();
			// Icons and names are paired by index, and that order must match the positions handled
			// in the click switch below: 0 chat, 1 timeline, 2 text share to a package, 3 SMS.
			int[] shareIcons = namesToIds(new String[] { "share_wx",
					"share_timeline", "share_sina", "ic_launcher" });
			String[] shareNames = { "微信好友", "微信朋友圈", "新浪微博", "短信" };
			for (int i = 0; i < shareIcons.length; i++) {
				Map<String, Object> obj = new HashMap<String, Object>();
				obj.put("icon", shareIcons[i]);
				obj.put("name", shareNames[i]);
				shareData.add(obj);
			}
			ImageAdapter shareAdapter = new ImageAdapter(mView.getContext(),
					shareData, R.layout.share_dialog_item,
					new String[] { "icon", "name" }, new int[] {
							R.id.imageView_share_dialog_item_icon,
							R.id.textView_share_dialog_item_name }, 0);
			shareGridView.setAdapter(shareAdapter);
		}
		shareDialog.show();
		// The listener is replaced on every call, outside the build-once block, so a click uses
		// this call's url, title, message and bitmap instead of the first share's.
		shareGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> viewGroup, View view,
					int postion, long id) {
				switch (postion) {
				case 0:
					showWX(url, title, msg, bitmap, false);
					break;
				case 1:
					showWX(url, title, msg, bitmap, true);
					break;
				case 2:
					// The first argument is a package-name fragment that initShareIntent matches
					// against installed apps.
					initShareIntent("com.sina.weibo", "新浪微博", title, title + " "
							+ url);
					break;
				case 3:
					// An "smsto:" URI with no recipient opens the composer with only the body
					// filled in.
					Uri smsToUri = Uri.parse("smsto:");
					Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					mIntent.putExtra("sms_body", title + " " + url);
					startActivity(mIntent);
					break;
				default:
					break;
				}
				// The dialog closes after any click, including positions without a case.
				shareDialog.dismiss();
			}
		});
	}

	public void initShareIntent(String type, String appName, String title,
			String content) {
		boolean found = false;
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		PackageManager packageManager = mView.getContext()
				.getPackageManager();
		// Lists every activity that accepts plain-text ACTION_SEND; if the list is empty the
		// method returns silently with no toast.
		List<ResolveInfo> resInfo = packageManager.queryIntentActivities(share,
				0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				// The first activity whose package or class name, lowercased, contains the
				// fragment wins; setPackage then limits the intent to that app.
				if (info.activityInfo.packageName
						.toLowerCase(Locale.CHINESE).contains(type)
						|| info.activityInfo.name.toLowerCase(
								Locale.CHINESE).contains(type)) {
					share.putExtra(android.content.Intent.EXTRA_SUBJECT,
							title);
					share.putExtra(android.content.Intent.EXTRA_TEXT,
							content);
					share.setPackage(info.activityInfo.packageName);
					found = true;
					break;
				}
			}
			if (!found) {
				Toast.makeText(
						mView.getContext(),
						"您没有安装"
								+ appName + ",无法使用" + appName + "分享.",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// The chooser only offers activities in the chosen package because of setPackage.
			startActivity(Intent.createChooser(share, "分享"));
		}
	}

	private static String buildTransaction(final String type) {
		// Returns the type followed by the current milliseconds, or only the milliseconds when
		// type is null.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	@JavascriptInterface
	public String getAppVer() {
		// Falls back to "未知" when the package lookup throws.
		String verName = "未知";
		try {
			PackageInfo packageInfo = mView.getContext()
					.getPackageManager()
					.getPackageInfo(mView.getContext().getPackageName(), 0);
			verName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;
	}

	@JavascriptInterface
	public int getOSVer() {
		return Build.VERSION.SDK_INT;
	}

	@JavascriptInterface
	public void creatShare() {
		handler.post(new Runnable() {
			public void run() {

				// A fixed download link and text with no image, so showWX uses the logo thumbnail.
				shareDialog("http://app.tourapp.example/share/download.do",
						"朋友，我发现了周边游神器，里面有好多我的心仪旅行，赶快下载，一起出发吧！",
						"现在下载我们都能得到代金券，快点下载，一起出发吧！", null);
			}
		});

	}

	@JavascriptInterface
	public String getImsi() {
		TelephonyManager tm = (TelephonyManager) mView.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSubscriberId();
	}

	@JavascriptInterface
	public String getImei() {
		TelephonyManager tm = (TelephonyManager) mView.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	@JavascriptInterface
	public String getUserChannel() {
		return ComUtil.getMetaValue(mainActivity, "UMENG_CHANNEL");
	}

	@JavascriptInterface
	public String getBaiduPushUserId() {
		// Uses the same preferences file and keys as getAppBaseInfo; an unset id returns "".
		SharedPreferences settings = mainActivity.getSharedPreferences(
				"com.ixrara.android.xygtravel.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
		return settings.getString("bdpush_userId", "");
	}

	@JavascriptInterface
	public String getBaiduChancelId() {
		SharedPreferences settings = mainActivity.getSharedPreferences(
				"com.ixrara.android.xygtravel.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
		return settings.getString("bdpush_channelId", "");
	}

	@JavascriptInterface
	public void startNavi(final double sX, final double sY, final double eX,
			final double eY, final String eName) {
		handler.post(new Runnable() {
			public void run() {
				// The page gives the start point, labelled "我的位置".
				startNavi(sX, sY, "我的位置", eX, eY, eName);
			}
		});

	}

	@JavascriptInterface
	public void startNavi2(final double eX, final double eY,
			final String ename) {
		// Stores the target before any lookup so the listener can finish navigation once a new fix
		// arrives.
		isNaviLoc = true;
		isReqLocation = false;
		final Double longitude = locMap.get("longitude");
		final Double latitude = locMap.get("latitude");
		locMap.put("eX", eX);
		locMap.put("eY", eY);
		if (!TextUtils.isEmpty(ename)) {
			finallyName = ename;
		}
		if (longitude != null
				&& latitude != null) {
			if (longitude != null && latitude != null) {
				long nTime = System.currentTimeMillis();
				// A cached fix at least two minutes old triggers a fresh one; e.g. a fix 90000 ms
				// old is below 120000, so navigation starts at once from the cache. This uses >=
				// while loc and getLocationCity use >.
				if (nTime - lastLocTime >= intervalLocTime) {
					lastLocTime = nTime;
					getLocation();
				} else {
					// Cleared here so a later, unrelated fix does not also start navigation.
					isNaviLoc = false;
					handler.post(new Runnable() {
						public void run() {
							if (TextUtils.isEmpty(finallyName)) {
								startNavi(latitude, longitude, "我的位置", eX, eY, "终点");
							} else {
								startNavi(latitude, longitude, "我的位置", eX, eY,
										finallyName);
							}
						}
					});

				}
			}
		} else {
			// With no cached fix, the listener completes navigation when the first fix arrives.
			getLocation();
		}
	}

	@Override
	@JavascriptInterface
	public void hideBottom() {
		super.hideBottom();
	}

	@Override
	@JavascriptInterface
	public void showBottom() {
		super.showBottom();
	}

	@JavascriptInterface
	public boolean favorite(String name, String image, String type, String url) {
		SharedPreferences sharedPreferences = mainActivity
				.getSharedPreferences("favorite", Context.MODE_PRIVATE);
		JSONArray array = getSpValue(sharedPreferences, "favorite");
		boolean flag = true;
		if (array == null) {
			array = new JSONArray();
		} else {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				String oUrl = obj.optString("url", "");
				if (!TextUtils.isEmpty(oUrl) && oUrl.equals(url)) {
					flag = false;
				}
			}
		}
		if (flag) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("name", name);
				obj.put("image", image);
				obj.put("url", url);
				obj.put("type", type);
				array.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			SharedPreferences.Editor editor = sharedPreferences.edit();
			putSpValue(editor, "favorite", array);
			// The count is stored next to the array so getFavoriteCount can read it without
			// parsing.
			editor.putInt("favoriteCount", array.length());
			editor.commit();
		}
		return flag;
	}

	@JavascriptInterface
	public String getLocationCity() {
		// Returns the city from the last fix at once; a refresh started here updates locCity only
		// later through the listener, so before any fix the result is null.
		long nTime = System.currentTimeMillis();
		if (nTime - lastLocTime > intervalLocTime) {
			lastLocTime = nTime;
			getLocation();
		}
		return locCity;
	}

	@JavascriptInterface
	public int getFavoriteCount() {
		SharedPreferences sharedPreferences = mainActivity
				.getSharedPreferences("favorite", Context.MODE_PRIVATE);
		return sharedPreferences.getInt("favoriteCount", 0);
	}

	@JavascriptInterface
	public String getFavoriteArray() {
		SharedPreferences sharedPreferences = mainActivity
				.getSharedPreferences("favorite", Context.MODE_PRIVATE);
		JSONArray array = getSpValue(sharedPreferences, "favorite");
		// Returns "[]" when nothing is stored or the stored text does not parse, because
		// getSpValue does not return null.
		return array.toString();
	}

	@JavascriptInterface
	public void exitApp() {
		// Clears the logged-in user before finishing the activity.
		getApplication().setLoginUser(null);
		mainActivity.finish();
	}

	@JavascriptInterface
	public void loc(boolean reqAddr) {
		isReqLocation = true;
		isNaviLoc = false;
		final Double longitude = locMap.get("longitude");
		final Double latitude = locMap.get("latitude");
		if (longitude != null
				&& latitude != null) {
			if (longitude != null && latitude != null) {
				long nTime = System.currentTimeMillis();
				// A cached fix younger than the interval is sent straight back to the page as
				// ucapp.callLocBack(longitude, latitude, 'address'); an older one starts a new fix
				// and the listener makes the call.
				if (nTime - lastLocTime > intervalLocTime) {
					lastLocTime = nTime;
					getLocation();
				} else {
					isReqLocation = false;
					handler.post(new Runnable() {
						public void run() {
							webview.loadUrl("javascript:ucapp.callLocBack(" + longitude
									+ "," + latitude + ",'" + locAddr + "');");
						}
					});
				}
			}
		} else {
			getLocation();
		}
	}

	@JavascriptInterface
	public String getAppBaseInfo() {
		// Keys and values use single quotes, so the text is a JavaScript object literal rather
		// than strict JSON; verCode is quoted as a string too.
		StringBuffer buf = new StringBuffer("{");
		SharedPreferences settings = mainActivity.getSharedPreferences(
				"com.ixrara.android.xygtravel.SETTING_PREFS_NAME", Context.MODE_PRIVATE);
		String baiduUserId = settings.getString("bdpush_userId", "");
		String baiduChancelId = settings.getString("bdpush_channelId", "");
		String userChannel = ComUtil.getMetaValue(mainActivity, "UMENG_CHANNEL");
		TelephonyManager tm = (TelephonyManager) mView.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		String verName = "1.0";
		int verCode = 0;
		try {
			PackageInfo packageInfo = mView.getContext()
					.getPackageManager()
					.getPackageInfo(mView.getContext().getPackageName(), 0);
			verName = packageInfo.versionName;
			verCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		buf.append("'baiduUserId':'").append(baiduUserId).append("',");
		buf.append("'baiduChancelId':'").append(baiduChancelId).append("',");
		buf.append("'userChannel':'").append(userChannel).append("',");
		buf.append("'deviceId':'").append(imei).append("',");
		buf.append("'verName':'").append(verName).append("',");
		buf.append("'verCode':'").append(verCode).append("'");
		buf.append("}");
		return buf.toString();
	}

	@JavascriptInterface
	public boolean delFavorite(String url) {
		boolean flag = false;
		if (!TextUtils.isEmpty(url)) {
			SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("favorite", Context.MODE_PRIVATE);
			JSONArray array = getSpValue(sharedPreferences, "favorite");
			if (array != null && array.length() > 0) {
				JSONArray newArray = new JSONArray();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.optJSONObject(i);
					if (obj != null) {
						String oUrl = obj.optString("url");
						if (!TextUtils.isEmpty(oUrl)) {
							if (oUrl.equalsIgnoreCase(url)) {
								flag = true;
							} else {
								newArray.put(obj);
							}
						}
					}
				}
				// The filtered array and its count are written back even when nothing matched.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				putSpValue(editor, "favorite", newArray);
				editor.putInt("favoriteCount", newArray.length());
				editor.commit();
			}
		}
		return flag;
	}

	/**
	 * Returns an empty array when the key is missing, empty or holds text that does not parse.
	 */
	public JSONArray getSpValue(SharedPreferences prefs, String key) {
		String str = prefs.getString(key, "");
		JSONArray array = new JSONArray();
		if (!TextUtils.isEmpty(str)) {
			try {
				array = new JSONArray(str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	/**
	 * Commits right away and returns the same editor so the caller can add more values.
	 */
	public SharedPreferences.Editor putSpValue(SharedPreferences.Editor ed, String key, JSONArray array) {
		ed.putString(key, array.toString());
		ed.commit();
		return ed;
	}

	/**
	 * Only the WebView passed in gets these clients; it must be called for page-start, error and
	 * dialog handling to apply.
	 */
	protected void setWebViewSetting(final CordovaWebView webview) {
		webview.setWebViewClient(new CordovaWebViewClient(mainActivity, webview) {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showWatting();
				// Keeps the page URL that shareWebPage later rewrites and shares.
				currUrl = url;
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hideWatting();
				// The bottom bar is shown only on the four top-level pages and hidden on all
				// others.
				if (url.indexOf("webAllApp/index.do") == -1
						&& url.indexOf("webAllApp/destination/index.do") == -1
						&& url.indexOf("webAllApp/personalCentre/list.do") == -1
						&& url.indexOf("webAllApp/findTravel/index.do") == -1) {
					hideBottom();
				} else {
					showBottom();
				}
				super.onPageFinished(view, url);
				Log.e(TAG,"url:"+url);
				// Clearing history on the home page makes canBack return false there, so back
				// leaves the page, unless the URL also contains the excluded marker.
				if(url.indexOf("/webAllApp/index.do")!=-1&&url.indexOf("alipay")==-1){
					webview.clearHistory();
				}
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url,
					boolean isReload) {
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				hideWatting();
				// Negative codes are WebViewClient's ERROR_ constants; connection and host-lookup
				// failures load the connection error page and a bad URL loads the bad-URL page.
				if (errorCode < 0) {
					Message msg = mHandler.obtainMessage();
					switch (errorCode) {
					case ERROR_CONNECT:
						msg.what = 1;
						break;
					case ERROR_BAD_URL:
						msg.what = 2;
						break;
					case ERROR_HOST_LOOKUP:
						msg.what = 1;
						break;
					case ERROR_TIMEOUT:
						msg.what = 3;
						break;
					}
					mHandler.sendMessage(msg);
					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}
			}
		});

		webview.setWebChromeClient(new CordovaChromeClient(mainActivity,
				webview) {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// The alert swallows every key, including back, and cannot be cancelled, so only
				// its button closes it.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						view.getContext());
				builder.setTitle("提示框")
						.setMessage(message)
						.setPositiveButton("确定", null);
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return true;
					}
				});
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();
				// The result is confirmed as soon as the dialog shows, so the page script
				// continues without waiting for the button.
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				// The result is confirmed or cancelled only by the two buttons; keys are swallowed
				// and the dialog cannot be cancelled, so the page waits until one is pressed.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						view.getContext());
				builder.setTitle("确认框")
						.setMessage(message)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}

								}).setNeutralButton("取消", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										result.cancel();
									}

								});
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return true;
					}
				});
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();

				return true;
			}

		});
	}

	/**
	 * Handles each fix from mLocClient and stops the client afterwards, so every getLocation call
	 * yields one fix even though a scan span is set.
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(final BDLocation location) {
			// A null location or a coordinate equal to Double.MIN_VALUE counts as a failed fix.
			if (location == null
					|| location.getLatitude() == Double.MIN_VALUE
					|| location.getLongitude() == Double.MIN_VALUE) {
				mLocClient.stop();
				handler.post(new Runnable() {
					public void run() {
						hideWatting();
						Toast.makeText(mView.getContext(), "定位失败!",
								Toast.LENGTH_LONG).show();
					}
				});
				return;
			} else {
				final double latitude = location.getLatitude();
				final double longitude = location.getLongitude();
				locCity = location.getCity();
				locMap.put("latitude", latitude);
				locMap.put("longitude", longitude);
				locAddr = location.getAddrStr();
				mLocClient.stop();
				Log.e(TAG, "location=" + latitude + "," + longitude);

				// Navigation takes precedence over the page callback; each flag is cleared before
				// acting so one fix is used once.
				if (isNaviLoc) {
					isNaviLoc = false;
					// Navigation starts only if startNavi2 stored both target coordinates.
					if (locMap.get("eX") != null
							&& locMap.get("eY") != null) {
						handler.post(new Runnable() {
							public void run() {
								hideWatting();
								if (TextUtils.isEmpty(finallyName)) {
									startNavi(latitude, longitude, "我的位置",
											locMap.get("eX"),
											locMap.get("eY"), "终点");
								} else {
									startNavi(latitude, longitude, "我的位置",
											locMap.get("eX"),
											locMap.get("eY"), finallyName);
								}
							}
						});

					}
				} else if (isReqLocation) {
					isReqLocation = false;
					webview.loadUrl("javascript:ucapp.callLocBack(" + longitude
							+ "," + latitude + ",'" + locAddr + "');");
				}
			}

		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * Shows the waiting dialog, applies the options on each call, starts the client only if it is
	 * stopped, and then asks for a fix.
	 */
	protected void getLocation() {
		showWatting();
		if (mLocClient != null) {
			setLocationOption();
			if (!mLocClient.isStarted()) {
				mLocClient.start();
			}
			mLocClient.requestLocation();
		}
	}

	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		// bd09ll selects the coordinate type the fix is reported in, address type "all" fills
		// getCity and getAddrStr, the cache is off so each request gives a new fix, and the scan
		// span is 3000 ms.
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll");
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setAddrType("all");
		option.disableCache(true);// 禁用缓存定位
		option.setScanSpan(3000);
		option.setPriority(1);
		mLocClient.setLocOption(option);
	}

	private void regWx() {
		if (wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(mView.getContext(),
					"YOUR_WX_APP_ID", false);
			wxApi.registerApp("YOUR_WX_APP_ID");
		}
	}
}
