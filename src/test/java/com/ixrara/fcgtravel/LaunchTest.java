/*
 * Robolectric tests of the startup path and application setup. On first launch the splash screen
 * records the current version code in the guide preferences and opens the guide; on later launches
 * it goes through the loading screen to MainActivity, which loads the home page. The guide's start
 * button leads into MainActivity. Application startup reports the base URL of the plugin, shows a
 * toast when the map key is refused, and shows a network error toast only when no network is
 * active.
 */
package com.ixrara.fcgtravel;

import static com.ixrara.fcgtravel.TestSupport.BASE;
import static com.ixrara.fcgtravel.TestSupport.idle;
import static com.ixrara.fcgtravel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixrara.fcgtravel.util.AgentsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void firstRunShowsGuideOnceThenGoesThroughLoadingToMain() {
		// With empty preferences this counts as a first run, so the splash opens the guide and
		// stores version code 1.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idle();
		assertEquals(GuideActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertEquals(1, app.getSharedPreferences("com.ixrara.fcgtravel.GUIDE", 0).getInt("verCode", -1));

		// The stored version code now matches, so the second splash skips the guide and opens the
		// loading screen.
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idle();
		assertEquals(LoadingActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// The loading screen finishes on its own after work that runs off the main thread, so the
		// test waits for it.
		waitFor(loading::isFinishing);
		Intent toMain = nextActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		// The service is created before MainActivity is built from the loading screen's intent, in
		// the same order the other main-screen tests use.
		TestSupport.createService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		assertEquals(BASE + "webAllApp/index.do", TestSupport.lastUrl(main.getHomeFragment()));
	}

	@Test
	public void guideButtonLeadsIntoTheApp() {
		Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		guide.findViewById(com.ixrara.xytravel.R.id.button_guide_start).performClick();
		assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void applicationStartsPluginAndMapWhoseKeyIsRefused() {
		AgentsApplication application = (AgentsApplication) app;
		// The application built by the test runner already ran onCreate, with a network available.
		assertEquals(BASE, application.getPlugin().getBaseUrl());
		assertTrue(ShadowToast.showedToast("百度地图密钥错误！"));
		assertTrue(!ShadowToast.showedToast("您的网络出错啦！"));

		// With the active network removed, a fresh application is attached to the same base
		// context and created again. attachBaseContext is protected, so it is called through
		// reflection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AgentsApplication offline = new AgentsApplication();
		ReflectionHelpers.callInstanceMethod(offline, "attachBaseContext",
				ClassParameter.from(Context.class, app.getBaseContext()));
		offline.onCreate();
		assertTrue(ShadowToast.showedToast("您的网络出错啦！"));
	}
}
