package com.ixrara.fcgtravel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.ixrara.fcgtravel.util.AgentsService;
import com.ixrara.xytravel.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaWebView;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import travelserver.TravelServer;

/** Starts the app's parts as Android would join them, and waits for their background work. */
final class TestSupport {
	static final String BASE = "http://localhost:8080/travel/";

	private TestSupport() {
	}

	/** The travel server stand-in on localhost:8080 for one test, serving a copy of its data files. */
	static class Server extends ExternalResource {
		final TemporaryFolder data = new TemporaryFolder();
		TravelServer travel;

		@Override
		protected void before() throws IOException {
			data.create();
			start();
		}

		void start() throws IOException {
			for (File f : new File("stubs/travelserver").listFiles()) {
				if (!f.getName().endsWith(".java")) {
					Files.copy(f.toPath(), file(f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			travel = TravelServer.start(8080, data.getRoot());
		}

		File file(String name) {
			return new File(data.getRoot(), name);
		}

		@Override
		protected void after() {
			travel.stop();
			data.delete();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, for at most 10 s. */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Creates AgentsService and hands its binder to bindService, as Android does. */
	static ServiceController<AgentsService> createService() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<AgentsService> service = Robolectric.buildService(AgentsService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AgentsService.class),
				service.get().onBind(null));
		return service;
	}

	/** MainActivity from onCreate to onResume, bound to a created AgentsService. */
	static MainActivity startMain() {
		createService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	static Fragment current(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	static CordovaWebView webView(Fragment fragment) {
		return (CordovaWebView) fragment.getView().findViewById(R.id.tutorialView);
	}

	static String lastUrl(Fragment fragment) {
		return shadowOf(webView(fragment)).getLastLoadedUrl();
	}
}
