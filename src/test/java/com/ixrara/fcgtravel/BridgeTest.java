/*
 * Robolectric tests for the JavaScript bridge methods of HomeFragment, run against a MainActivity
 * started through TestSupport.startMain before each test with the TestSupport.Server rule active.
 * Each test calls a bridge method directly, runs pending main-thread work with idle or waitFor,
 * and then checks what reached the platform shadows: the next started activity, the latest toast
 * or dialog, or the last URL loaded into the fragment's web view. Location and address lookup come
 * from the shadowed LocationManager and Geocoder, fed through fix and setFromLocation.
 */
package com.ixrara.fcgtravel;

import static com.ixrara.fcgtravel.TestSupport.BASE;
import static com.ixrara.fcgtravel.TestSupport.current;
import static com.ixrara.fcgtravel.TestSupport.idle;
import static com.ixrara.fcgtravel.TestSupport.lastUrl;
import static com.ixrara.fcgtravel.TestSupport.startMain;
import static com.ixrara.fcgtravel.TestSupport.waitFor;
import static com.ixrara.fcgtravel.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.navisdk.BaiduNaviManager;
import com.ixrara.xytravel.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	@Rule
	public TestSupport.Server server = new TestSupport.Server();
	/**
	 * The shadow of this application records every activity intent started during a test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity main;
	private HomeFragment home;

	@Before
	public void start() throws Exception {
		main = startMain();
		home = main.getHomeFragment();
	}

	/**
	 * Each call removes and returns the oldest recorded intent, so tests that launch several
	 * screens read them in launch order.
	 */
	private Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * The fix is stamped with the current time and pushed through the shadowed LocationManager, so
	 * code that asks for a location receives these coordinates.
	 */
	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	@Test
	public void deviceAndAppInfo() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Known device and subscriber IDs make getImei, getImsi and the deviceId field of the info
		// string predictable.
		shadowOf(tm).setDeviceId("860000000000001");
		shadowOf(tm).setSubscriberId("460010000000001");
		// The push IDs are written to the preferences file and keys the bridge reads for
		// getBaiduPushUserId and getBaiduChancelId.
		app.getSharedPreferences("com.ixrara.android.xygtravel.SETTING_PREFS_NAME", 0).edit()
				.putString("bdpush_userId", "u1").putString("bdpush_channelId", "c1").commit();
		assertEquals(1, home.getVerCode());
		assertEquals("1.0", home.getVerName());
		assertEquals("1.0", home.getAppVer());
		assertEquals(35, home.getOSVer());
		assertEquals("860000000000001", home.getImei());
		assertEquals("460010000000001", home.getImsi());
		assertEquals("travel", home.getUserChannel());
		assertEquals("u1", home.getBaiduPushUserId());
		assertEquals("c1", home.getBaiduChancelId());
		// The comparison is an exact string match, so key order, single quotes and verCode as the
		// text '1' all count.
		assertEquals("{'baiduUserId':'u1','baiduChancelId':'c1','userChannel':'travel','deviceId':'860000000000001',"
				+ "'verName':'1.0','verCode':'1'}", home.getAppBaseInfo());
	}

	@Test
	public void favouritesStoreEachUrlOnce() throws Exception {
		// A second save of the same URL returns false and stores nothing, so two distinct URLs
		// give a count of 2, not 3.
		assertTrue(home.favorite("青秀山", "a.png", "ticket", BASE + "t/1.do"));
		assertFalse(home.favorite("青秀山", "a.png", "ticket", BASE + "t/1.do"));
		assertTrue(home.favorite("漓江", "b.png", "ticket", BASE + "t/5.do"));
		assertEquals(2, home.getFavoriteCount());
		assertTrue(home.delFavorite(BASE + "t/1.do"));
		// Deleting a URL that was never saved returns false and leaves the count unchanged.
		assertFalse(home.delFavorite(BASE + "t/9.do"));
		assertEquals(1, home.getFavoriteCount());
		// getFavoriteArray returns JSON text, and only the entry that was not deleted should
		// remain.
		JSONArray left = new JSONArray(home.getFavoriteArray());
		assertEquals(1, left.length());
		assertEquals("漓江", left.getJSONObject(0).getString("name"));
	}

	@Test
	public void locationAnswersThePageAndReusesARecentFix() throws Exception {
		Address address = new Address(Locale.CHINA);
		address.setLocality("南宁");
		address.setAddressLine(0, "民族大道100号");
		// The location client's Geocoder is read from its private field, and its shadow returns
		// this single address for any coordinates.
		shadowOf((Geocoder) ReflectionHelpers.getField(home.mLocClient, "geocoder")).setFromLocation(Collections.singletonList(address));
		fix(22.8170, 108.3665);
		home.loc(true);
		idle();
		// The callback passes longitude first, then latitude, then the address line; 22.8170
		// appears as 22.817 through Java's double-to-text conversion.
		assertEquals("javascript:ucapp.callLocBack(108.3665,22.817,'民族大道100号');", lastUrl(home));
		assertEquals("南宁", home.getLocationCity());

		// The second fix is at a different place, and the call comes from a non-main thread the
		// way page script calls arrive.
		fix(25.2687, 110.2960);
		webView(home).loadUrl("about:blank");
		Thread bridge = new Thread(() -> home.loc(true));
		bridge.start();
		bridge.join();
		// Nothing loads until the main looper runs, so the page URL is still about:blank right
		// after the thread ends.
		assertEquals("about:blank", lastUrl(home));
		idle();
		// The callback repeats the first coordinates, not the new fix, so a recent result is
		// reused instead of locating again.
		assertEquals("javascript:ucapp.callLocBack(108.3665,22.817,'民族大道100号');", lastUrl(home));
	}

	@Test
	public void noFixToastsLocationFailed() {
		// With no simulated fix, loc ends with the failure toast, the waiting dialog closed and
		// the location client stopped.
		home.loc(true);
		idle();
		assertEquals("定位失败!", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(home.mLocClient.isStarted());
	}

	@Test
	public void navigationConvertsTheRouteAndOpensTheNavigator() {
		home.startNavi(22.8170, 108.3665, 22.7875, 108.3884, "青秀山");
		idle();
		Intent navi = nextActivity();
		assertEquals(BNavigatorActivity.class.getName(), navi.getComponent().getClassName());
		// The route is converted before launch: an input latitude of 22.8170 arrives as about
		// 22.8110 and longitude 108.3665 as about 108.3600, each checked to within 0.0005.
		assertEquals(22.8110, navi.getDoubleExtra(BaiduNaviManager.START_LATITUDE, 0), 0.0005);
		assertEquals(108.3600, navi.getDoubleExtra(BaiduNaviManager.START_LONGITUDE, 0), 0.0005);
		assertEquals(22.7815, navi.getDoubleExtra(BaiduNaviManager.END_LATITUDE, 0), 0.0005);
		assertEquals("青秀山", navi.getStringExtra(BaiduNaviManager.END_NAME));

		fix(22.8170, 108.3665);
		// startNavi2 takes only the destination; the start comes from the current fix and is
		// labelled 我的位置.
		home.startNavi2(22.7875, 108.3884, "青秀山");
		idle();
		navi = nextActivity();
		assertEquals(22.8110, navi.getDoubleExtra(BaiduNaviManager.START_LATITUDE, 0), 0.0005);
		assertEquals("我的位置", navi.getStringExtra(BaiduNaviManager.START_NAME));
	}

	@Test
	public void navigatorScreenShowsTheRoute() {
		home.startNavi(22.8170, 108.3665, 22.7875, 108.3884, "青秀山");
		idle();
		// The navigator is built from the intent that startNavi launched, and the text of its
		// first content view names both ends with the converted latitudes.
		BNavigatorActivity navigator = Robolectric.buildActivity(BNavigatorActivity.class, nextActivity()).setup().get();
		android.view.ViewGroup content = (android.view.ViewGroup) navigator.findViewById(android.R.id.content);
		String text = ((TextView) content.getChildAt(0)).getText().toString();
		assertTrue(text, text.startsWith("我的位置 (22.81") && text.contains("-> 青秀山 (22.78"));
	}

	/**
	 * In the share dialog grid, item 3 sends by SMS, items 0 and 1 go to a chat app, and item 2
	 * goes to a microblog app.
	 */
	private GridView shareGrid() {
		return (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView_share_dialog);
	}

	@Test
	public void shareRewritesTheUrlAndSendsBySms() {
		// onPageStarted sets the current page URL, which the share then uses.
		shadowOf(webView(home)).getWebViewClient().onPageStarted(webView(home), BASE + "webAllApp/line.do?id=2", null);
		home.shareWebPage("桂林山水", "", "", true, false);
		idle();
		shareGrid().performItemClick(null, 3, 3);
		Intent sms = nextActivity();
		assertEquals("smsto:", sms.getDataString());
		// With flags true and false, the current URL gains &oAuth=true and follows the title after
		// a space.
		assertEquals("桂林山水 http://app.tourapp.example/webAllApp/line.do?id=2&oAuth=true", sms.getStringExtra("sms_body"));

		shadowOf(webView(home)).getWebViewClient().onPageStarted(webView(home),
				BASE + "webAllApp/hotel/room.do?id=3&startDate=2026-12-20&days=2", null);
		home.shareWebPage("酒店", "", "", true, true);
		idle();
		shareGrid().performItemClick(null, 3, 3);
		// With flags true and true, the query is cut down to its id parameter and no oAuth is
		// added.
		assertEquals("酒店 http://app.tourapp.example/webAllApp/hotel/room.do?id=3", nextActivity().getStringExtra("sms_body"));

		home.creatShare();
		idle();
		shareGrid().performItemClick(null, 3, 3);
		// creatShare shares the app's download page instead of the current page.
		assertTrue(nextActivity().getStringExtra("sms_body").endsWith(" http://app.tourapp.example/share/download.do"));
	}

	@Test
	public void shareToWeChatCarriesTheFetchedThumbnail() throws Exception {
		server.file("images").mkdir();
		// A PNG is copied to images/t.png under the server rule's files, the image named in the
		// following share call.
		Files.copy(new File("src/main/res/drawable/share_wx.png").toPath(), server.file("images/t.png").toPath());
		shadowOf(webView(home)).getWebViewClient().onPageStarted(webView(home), BASE + "webAllApp/line.do?id=2", null);
		home.shareWebPage("青秀山", "t.png", "门票特惠", true, false);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && shareGrid() != null);
		shareGrid().performItemClick(null, 0, 0);
		// Item 0 with no chat app installed only shows a toast.
		assertEquals("您没有安装微信,无法使用微信功能.", ShadowToast.getTextOfLatestToast());

		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		wx.versionCode = 0x21020001;
		// After the package is installed in the shadow PackageManager, item 1 sends an intent
		// addressed to it, with scene 1 and the fetched thumbnail bytes.
		shadowOf(app.getPackageManager()).installPackage(wx);
		shareGrid().performItemClick(null, 1, 1);
		Intent sent = nextActivity();
		assertEquals("com.tencent.mm", sent.getPackage());
		assertEquals(1, sent.getIntExtra("scene", -1));
		assertNotNull(sent.getByteArrayExtra("thumbData"));
		// The 32 characters are the four-character description, a space and the 27-character base
		// URL; the rest of the link is not checked.
		assertEquals("门票特惠 http://app.tourapp.example/", sent.getStringExtra(Intent.EXTRA_TEXT).substring(0, 32));
	}

	@Test
	public void shareToWeiboUsesItsSendActivityOrToasts() {
		ResolveInfo other = new ResolveInfo();
		other.activityInfo = new ActivityInfo();
		other.activityInfo.packageName = "com.example.notes";
		other.activityInfo.name = "com.example.notes.Share";
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		// A send handler from an unrelated package does not count, so item 2 still shows the
		// not-installed toast.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, other);
		home.creatShare();
		idle();
		shareGrid().performItemClick(null, 2, 2);
		assertEquals("您没有安装新浪微博,无法使用新浪微博分享.", ShadowToast.getTextOfLatestToast());

		ResolveInfo weibo = new ResolveInfo();
		weibo.activityInfo = new ActivityInfo();
		weibo.activityInfo.packageName = "com.sina.weibo";
		weibo.activityInfo.name = "com.sina.weibo.ComposerDispatchActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, weibo);
		shareGrid().performItemClick(null, 2, 2);
		// Once a handler from the expected package resolves, item 2 opens a chooser wrapping a
		// send intent fixed to that package.
		Intent chooser = nextActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("com.sina.weibo", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
	}

	@Test
	public void nearbyListNavigatesFromTheSearchedPositionAndDials() {
		// The search position given here is the start point used later when navigating from a row.
		home.openAccessoryNativeList(22.8170, 108.3665);
		waitFor(() -> current(main) instanceof AccessoryNativeListFragment);
		ListView list = (ListView) current(main).getView().findViewById(R.id.accessory_list);
		assertEquals(4, list.getAdapter().getCount());
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// Scrolling to the last of 4 rows and then stopping leaves the count at 4, so no further
		// rows are appended.
		scroll.onScroll(list, 0, 4, 4);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(4, list.getAdapter().getCount());
		Fragment nearby = current(main);
		// Detaching and reattaching rebuilds the fragment's view, and the list must come back with
		// the same 4 rows.
		main.getSupportFragmentManager().beginTransaction().detach(nearby).commit();
		idle();
		main.getSupportFragmentManager().beginTransaction().attach(nearby).commit();
		idle();
		list = (ListView) nearby.getView().findViewById(R.id.accessory_list);
		assertEquals(4, list.getAdapter().getCount());

		View nearest = list.getAdapter().getView(0, null, list);
		assertEquals("青秀山风景区", ((TextView) nearest.findViewById(R.id.search_name)).getText().toString());
		nearest.findViewById(R.id.search_comehere).performClick();
		Intent navi = nextActivity();
		// Navigating from a row starts at the converted search position (about 22.8110) and uses
		// the row's address as the destination name.
		assertEquals(22.8110, navi.getDoubleExtra(BaiduNaviManager.START_LATITUDE, 0), 0.0005);
		assertEquals("南宁市青秀区凤岭南路6-6号", navi.getStringExtra(BaiduNaviManager.END_NAME));

		nearest.findViewById(R.id.search_phone).performClick();
		Intent dial = nextActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0771-5560000", dial.getDataString());
		// The second row has no phone number, so its phone button shows a toast instead of
		// dialing.
		list.getAdapter().getView(1, null, list).findViewById(R.id.search_phone).performClick();
		assertEquals("暂无号码", ShadowToast.getTextOfLatestToast());
	}
}
