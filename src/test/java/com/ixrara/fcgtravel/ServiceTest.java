/*
 * Tests AgentsService's update check, APK download and install prompt, install upload, push
 * handling and its restart after a shutdown. Each test runs against the rule's travel server, and
 * createService or startMain creates the service so bindService finds it. Work runs on background
 * threads and posts to the main looper, so the tests poll with waitFor or pause, which run the
 * looper. The results are read from broadcasts of the VERSION action, from notifications, dialogs
 * and started intents, and from the install list the server recorded.
 */
package com.ixrara.fcgtravel;

import static com.ixrara.fcgtravel.TestSupport.BASE;
import static com.ixrara.fcgtravel.TestSupport.createService;
import static com.ixrara.fcgtravel.TestSupport.idle;
import static com.ixrara.fcgtravel.TestSupport.lastUrl;
import static com.ixrara.fcgtravel.TestSupport.startMain;
import static com.ixrara.fcgtravel.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.ixrara.fcgtravel.util.AgentsApplication;
import com.ixrara.fcgtravel.util.AgentsService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test gets a fresh Application, so broadcasts, notifications and preferences never carry
 * over between tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/**
	 * Broadcast action for update events; its type extra tells them apart (0 offers a version, 1
	 * reports a finished download, -1 a failure).
	 */
	private static final String VERSION = "com.ixrara.android.fcgtravel.TRAVLE_VERSION";
	@Rule
	public TestSupport.Server server = new TestSupport.Server();
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * The server reads version.txt as GBK, pipe-separated: code, name, APK file, message and,
	 * optionally, a force flag.
	 */
	private void publish(String versionLine) throws Exception {
		Files.write(server.file("version.txt").toPath(), versionLine.getBytes("GBK"));
	}

	/**
	 * The default of -9 matches none of the types tested, so an intent without the extra is never
	 * counted.
	 */
	private List<Intent> versionBroadcasts(int type) {
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> VERSION.equals(i.getAction()) && i.getIntExtra("type", -9) == type)
				.collect(Collectors.toList());
	}

	/**
	 * The sleep gives background threads real time to work, then idle() runs whatever they posted
	 * to the main looper.
	 */
	private static void pause(long millis) throws InterruptedException {
		Thread.sleep(millis);
		idle();
	}

	@Test
	public void updateCheckAnnouncesANewerVersionOnceIn2HoursAndSaysWhenLatest() throws Exception {
		// The backslash-n in the file must come back as a real newline in the broadcast message,
		// as checked below.
		publish("2|2.0|fcgtravel.apk|修复问题\\n优化体验|false");
		ServiceController<AgentsService> service = createService();
		service.startCommand(0, 1);
		waitFor(() -> versionBroadcasts(0).size() == 1);
		Intent announced = versionBroadcasts(0).get(0);
		// verName is the installed version, while lastName comes from the published line.
		assertEquals("1.0", announced.getStringExtra("verName"));
		assertEquals("2.0", announced.getStringExtra("lastName"));
		assertEquals("fcgtravel.apk", announced.getStringExtra("apkFile"));
		assertEquals("修复问题\n优化体验", announced.getStringExtra("msg"));
		// A second start within the two-hour window announces nothing more, but the server still
		// gets a second install record.
		service.startCommand(0, 2);
		pause(500);
		assertEquals(1, versionBroadcasts(0).size());
		waitFor(() -> server.travel.getInstalls().size() == 2);

		// The published code now matches the installed one, so checkUpdate reports the app as up
		// to date.
		publish("1|1.0|fcgtravel.apk");
		startMain().getHomeFragment().checkUpdate();
		waitFor(() -> ShadowToast.showedToast("当前已经是最新版本"));
	}

	@Test
	public void updateDownloadsWithProgressThenPromptsInstall() throws Exception {
		// The single marker byte makes the byte-for-byte comparison below fail if the copy is
		// truncated or shifted.
		byte[] apk = new byte[200000];
		apk[123] = 7;
		Files.write(server.file("fcgtravel.apk").toPath(), apk);
		MainActivity main = startMain();
		app.sendBroadcast(new Intent(VERSION).putExtra("type", 0).putExtra("verName", "1.0")
				.putExtra("lastName", "2.0").putExtra("apkFile", "fcgtravel.apk").putExtra("force", "true"));
		idle();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// With force set, the negative button reads 退出 rather than offering to wait.
		assertEquals("退出", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button starts the download; the type 1 broadcast carries the saved path
		// once it has finished.
		waitFor(() -> versionBroadcasts(1).size() == 1);
		File saved = new File(Environment.getExternalStorageDirectory(), ".ucdata/xytravel/fcgtravel.apk");
		assertEquals(saved.getPath(), versionBroadcasts(1).get(0).getStringExtra("apkFile"));
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		// The download notification cancels itself when tapped and opens the saved file.
		Notification download = shadowOf(notifications).getNotification(200300);
		assertTrue((download.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(Uri.fromFile(saved), shadowOf(download.contentIntent).getSavedIntent().getData());

		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本下载完成!是否立即更新", shadowOf(install).getMessage());
		// Accepting the install dialog starts ACTION_VIEW on the file with the APK MIME type.
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(saved), view.getData());
		assertEquals("application/vnd.android.package-archive", view.getType());

		((AgentsApplication) app).getPlugin().updateApk("../../evil.apk");
		// A name with parent-directory steps ends in a type -1 broadcast, and no file appears
		// where those steps would lead.
		waitFor(() -> versionBroadcasts(-1).size() == 1);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "evil.apk").exists());

		// Without a window context no dialog can be shown, so the offer becomes a notification
		// whose intent carries type 2.
		main.getAgentsService().setWinContext(null);
		app.sendBroadcast(new Intent(VERSION).putExtra("type", 0).putExtra("verName", "1.0")
				.putExtra("lastName", "2.0").putExtra("apkFile", "fcgtravel.apk"));
		idle();
		Notification offerLater = shadowOf(notifications).getNotification(AgentsService.NOTIFY_ID);
		assertEquals("旅游有新版本", offerLater.extras.getString(Notification.EXTRA_TITLE));
		Intent later = shadowOf(offerLater.contentIntent).getSavedIntent();
		assertEquals(2, later.getIntExtra("type", -9));
	}

	@Test
	public void installIsPostedOnceAndFlagsSavedOnlyOnATrueAnswer() throws Exception {
		SharedPreferences settings = app.getSharedPreferences(AgentsService.SETTING_PREFS_NAME, 0);
		// Push ids stored beforehand are sent with the install record, as the push_userId check
		// shows.
		settings.edit().putString("bdpush_userId", "u1").putString("bdpush_channelId", "c1").commit();
		ServiceController<AgentsService> service = createService();
		app.sendBroadcast(new Intent(AgentsService.PUSH_ONBIND_ACTION));
		// isuploadpush is set only after the upload, so waiting on it means the record has reached
		// the server.
		waitFor(() -> settings.getBoolean("isuploadpush", false));
		assertEquals(1, server.travel.getInstalls().size());
		assertEquals("1", server.travel.getInstalls().get(0).get("vercode"));
		assertEquals("u1", server.travel.getInstalls().get(0).get("push_userId"));
		assertEquals("travel", server.travel.getInstalls().get(0).get("userchannel"));
		assertTrue(settings.getBoolean("isupdate", false));
		service.get().checkUpload("860000000000001", null, null);
		pause(500);
		// With the flags saved, a second checkUpload posts nothing and the count stays at 1.
		assertEquals(1, server.travel.getInstalls().size());

		server.travel.stop();
		settings.edit().clear().commit();
		service.get().checkUpload("860000000000001", null, null);
		pause(500);
		// The server is down, so no true answer arrives and isupdate stays false even after the
		// flags were cleared.
		assertFalse(settings.getBoolean("isupdate", false));
		server.start();
	}

	@Test
	public void pushMessageNotifiesAndMainLoadsItsUrlOnce() {
		createService();
		// The service exists before setup, so the activity can bind to it.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		app.sendBroadcast(new Intent(AgentsService.PUSH_ACTION).putExtra("title", "特惠")
				.putExtra("content", "青秀山门票半价").putExtra("url", BASE + "webAllApp/ticket/1.do"));
		idle();
		Notification push = shadowOf(notifications).getNotification(AgentsService.NOTIFY_ID);
		assertEquals("特惠", push.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("青秀山门票半价", push.extras.getString(Notification.EXTRA_TEXT));

		HomeFragment home = main.get().getHomeFragment();
		// The resume loads the URL of the pushed message.
		main.pause().resume();
		assertEquals(BASE + "webAllApp/ticket/1.do", lastUrl(home));
		home.loadUrl(BASE + "webAllApp/index.do");
		main.pause().resume();
		// A later resume keeps the page the user loaded, so the push URL is loaded only once.
		assertEquals(BASE + "webAllApp/index.do", lastUrl(home));
	}

	@Test
	public void bootStartsTheServiceAndShutdownRestartsItUnlessTheSystemIsGoingDown() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent boot = shadowOf(app).getNextStartedService();
		assertEquals(AgentsService.class.getName(), boot.getComponent().getClassName());
		// The boot extra marks a start that came from the boot broadcast.
		assertTrue(boot.getBooleanExtra("boot", false));

		app.sendBroadcast(new Intent(AgentsService.SHUTDOWN_ACTION));
		idle();
		// The restart after SHUTDOWN_ACTION is delayed: nothing has started yet, but within 10 s
		// of looper time the service starts again.
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(AgentsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// After the system ACTION_SHUTDOWN, the same SHUTDOWN_ACTION no longer starts the service.
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		app.sendBroadcast(new Intent(AgentsService.SHUTDOWN_ACTION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
