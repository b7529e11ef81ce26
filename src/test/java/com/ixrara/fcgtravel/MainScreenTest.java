/*
 * Robolectric tests of MainActivity and the home fragment: tab switching, back-key handling,
 * sub-screens, web view page events and script dialogs, the bridge's screen controls, service
 * binding, and passing activity results to Cordova plugins. Most tests start the screen through
 * TestSupport.startMain with the server rule active, trigger an action, run pending main-thread
 * work with idle or waitFor, and then read the resulting state from views, shadows or the last URL
 * loaded into the web view.
 */
package com.ixrara.fcgtravel;

import static com.ixrara.fcgtravel.TestSupport.BASE;
import static com.ixrara.fcgtravel.TestSupport.current;
import static com.ixrara.fcgtravel.TestSupport.idle;
import static com.ixrara.fcgtravel.TestSupport.lastUrl;
import static com.ixrara.fcgtravel.TestSupport.startMain;
import static com.ixrara.fcgtravel.TestSupport.waitFor;
import static com.ixrara.fcgtravel.TestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixrara.fcgtravel.bean.LoginUser;
import com.ixrara.fcgtravel.util.AgentsApplication;
import com.ixrara.fcgtravel.util.AgentsService;
import com.ixrara.xytravel.R;

import java.lang.reflect.Proxy;
import java.util.List;

import org.apache.cordova.CordovaPlugin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Rule
	public TestSupport.Server server = new TestSupport.Server();

	@Test
	public void homePageAndTabs() {
		MainActivity main = startMain();
		HomeFragment home = main.getHomeFragment();
		assertEquals(BASE + "webAllApp/index.do", lastUrl(home));

		RadioButton nearby = (RadioButton) main.findViewById(R.id.radioButton_main_nearby);
		nearby.performClick();
		idle();
		// The nearby tab loads the destination index into the home web view.
		assertEquals(BASE + "webAllApp/destination/index.do", lastUrl(home));
		// After the page moves elsewhere, clicking the same tab again still reloads the
		// destination index.
		home.loadUrl(BASE + "webAllApp/other.do");
		nearby.performClick();
		idle();
		assertEquals(BASE + "webAllApp/destination/index.do", lastUrl(home));

		home.openAccessoryList("webAllApp/hotel/list.do");
		idle();
		assertTrue(current(main) instanceof AccessoryListFragment);
		// From a sub-screen, the My tab returns to the HomeFragment and loads the personal centre
		// page.
		main.findViewById(R.id.radioButton_main_my).performClick();
		idle();
		assertTrue(current(main) instanceof HomeFragment);
		assertEquals(BASE + "webAllApp/personalCentre/list.do", lastUrl(home));
	}

	@Test
	public void recreatedScreenStartsAgainFromOneHomeFragment() {
		TestSupport.createService();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.recreate();
		idle();
		MainActivity main = controller.get();
		// mAdded is the fragment manager's private list; one entry after recreate means the home
		// fragment was not added twice.
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(main.getSupportFragmentManager(), "mAdded")).size());
		assertSame(main.getHomeFragment(), current(main));
	}

	@Test
	public void weatherIsShown() {
		MainActivity main = startMain();
		TextView temp = (TextView) main.findViewById(R.id.textView_main_temp);
		// The weather text is filled in later, so the test waits until the view shows any text.
		waitFor(() -> temp.getText().length() > 0);
		assertEquals("26℃", temp.getText().toString());
		assertEquals("晴", ((TextView) main.findViewById(R.id.textView_main_weather)).getText().toString());
	}

	@Test
	public void backKeyGoesBackInHistoryThenExitsOnSecondPress() {
		MainActivity main = startMain();
		HomeFragment home = main.getHomeFragment();
		// While the web view can go back, Back moves one step back in its history and the key
		// counts as handled.
		shadowOf(webView(home)).setCanGoBack(true);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView(home)).getGoBackInvocations());

		shadowOf(webView(home)).setCanGoBack(false);
		// With no history left, the first Back press only shows the exit toast, and the second
		// press finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次后退键退出应用程序", ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void webSubScreenHidesTabBarAndBackReturnsHome() {
		MainActivity main = startMain();
		main.getHomeFragment().openAccessoryList("webAllApp/hotel/list.do");
		idle();
		AccessoryListFragment sub = (AccessoryListFragment) current(main);
		assertEquals(BASE + "webAllApp/hotel/list.do", lastUrl(sub));
		// While a web sub-screen is shown, the tab bar is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.radioGroup_main_footer).getVisibility());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(current(main) instanceof HomeFragment);
	}
	@Test
	public void pageEventsDriveWaitDialogTabBarErrorPagesAndJsDialogs() throws Exception {
		MainActivity main = startMain();
		HomeFragment home = main.getHomeFragment();
		WebView web = webView(home);
		WebViewClient client = shadowOf(web).getWebViewClient();
		View tabs = main.findViewById(R.id.radioGroup_main_footer);

		// Starting a page load shows the waiting dialog, and finishing it hides the dialog again.
		client.onPageStarted(web, BASE + "webAllApp/hotel/room.do", null);
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		client.onPageFinished(web, BASE + "webAllApp/hotel/room.do");
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The hotel room page hides the tab bar, while the trip index page shows it again.
		assertEquals(View.GONE, tabs.getVisibility());
		client.onPageFinished(web, BASE + "webAllApp/findTravel/index.do");
		idle();
		assertEquals(View.VISIBLE, tabs.getVisibility());
		assertFalse(shadowOf(web).wasClearHistoryCalled());
		client.onPageFinished(web, BASE + "webAllApp/index.do");
		// History is cleared only when the home index page finishes loading, so Back cannot return
		// past it.
		assertTrue(shadowOf(web).wasClearHistoryCalled());

		// Each error code loads its own asset page: a connection error loads error_connect.html
		// and a bad URL loads error_bad.html.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", BASE);
		idle();
		assertEquals("file:///android_asset/error_connect.html", lastUrl(home));
		client.onReceivedError(web, WebViewClient.ERROR_BAD_URL, "bad", BASE);
		idle();
		assertEquals("file:///android_asset/error_bad.html", lastUrl(home));

		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		boolean[] answer = new boolean[2];
		// The alert shows a dialog with the page's message and confirms the result straight away.
		assertTrue(chrome.onJsAlert(web, BASE, "已收藏", jsResult(answer)));
		assertEquals("已收藏", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(answer[0] && answer[1]);
		JsResult confirm = jsResult(new boolean[2]);
		chrome.onJsConfirm(web, BASE, "确定删除?", confirm);
		// The confirm result stays open until the dialog's neutral button is clicked, which
		// cancels it.
		assertFalse(shadowOf(confirm).wasCancelled());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(shadowOf(confirm).wasCancelled());
	}

	/** A JsResult whose answer lands in answer: [0] answered, [1] confirmed. */
	private static JsResult jsResult(boolean[] answer) throws Exception {
		// The receiver interface is a hidden nested type, so it is loaded by name and implemented
		// with a dynamic proxy. The JsResult constructor is not public, so it is called through
		// reflection.
		Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
		Object proxy = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] { receiver }, (p, m, args) -> {
			answer[0] = true;
			// The receiver is handed the JsResult, whose getResult tells a confirm from a cancel.
			answer[1] = ((JsResult) args[0]).getResult();
			return null;
		});
		return ReflectionHelpers.callConstructor(JsResult.class, ClassParameter.from(receiver, proxy));
	}

	@Test
	public void bridgeScreens() {
		MainActivity main = startMain();
		HomeFragment home = main.getHomeFragment();
		home.showWatting();
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		home.hideWatting();
		idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		home.hideBottom();
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.radioGroup_main_footer).getVisibility());
		home.showBottom();
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.radioGroup_main_footer).getVisibility());
		// goToSetting loads the bundled setting.html, while goToURL puts BASE in front of a
		// relative path.
		home.goToSetting();
		idle();
		assertEquals("file:///android_asset/setting.html", lastUrl(home));
		home.goToURL("webAllApp/ticket/list.do");
		idle();
		assertEquals(BASE + "webAllApp/ticket/list.do", lastUrl(home));
		((AgentsApplication) main.getApplication()).setLoginUser(new LoginUser());
		// exitApp finishes the activity and clears the login user set just before.
		home.exitApp();
		assertTrue(main.isFinishing());
		assertNull(((AgentsApplication) main.getApplication()).getLoginUser());
	}

	@Test
	public void serviceIsStartedBoundGivenTheWindowAndUnbound() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<AgentsService> service = TestSupport.createService();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Setting up MainActivity both starts the service and binds one connection to it.
		assertEquals(AgentsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

		// A version broadcast with type 0 and a newer lastName makes the screen show the update
		// dialog.
		Intent version = new Intent("com.ixrara.android.fcgtravel.TRAVLE_VERSION").putExtra("type", 0)
				.putExtra("verName", "1.0").putExtra("lastName", "2.0").putExtra("apkFile", "fcgtravel.apk");
		app.sendBroadcast(version);
		idle();
		assertEquals("软件更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// Stopping the screen unbinds its connection, and destroying the service sends
		// SHUTDOWN_ACTION.
		main.pause().stop();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		service.destroy();
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> AgentsService.SHUTDOWN_ACTION.equals(i.getAction())));
	}

	@Test
	public void cordovaPluginGetsItsActivityResult() {
		MainActivity main = startMain();
		int[] got = new int[2];
		CordovaPlugin plugin = new CordovaPlugin() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent intent) {
				got[0] = requestCode;
				got[1] = resultCode;
			}
		};
		Intent pick = new Intent(Intent.ACTION_PICK);
		// A result for request code 7 is passed to the plugin that started the activity, not
		// handled by the activity itself.
		main.startActivityForResult(plugin, pick, 7);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(7, started.requestCode);
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		assertArrayEquals(new int[] { 7, Activity.RESULT_OK }, got);
	}
}
