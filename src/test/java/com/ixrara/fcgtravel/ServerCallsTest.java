/*
 * Tests the app plugin's server calls, its phone intents and the HttpBase client that they share,
 * all against local HTTP servers. The rule's travel server on port 8080 answers the plugin and the
 * downloads. startEcho adds a second server on a free port that reports back exactly what HttpBase
 * sent. One test stops the travel server to check the failure path, so it must start it again
 * before the rule's after() stops it.
 */
package com.ixrara.fcgtravel;

import static com.ixrara.fcgtravel.TestSupport.BASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;

import com.ixrara.android.util.HttpBase;
import com.ixrara.fcgtravel.util.AgentsApplication;
import com.ixrara.fcgtravel.util.AgentsPlugin;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Application, so the plugin and the intents it starts run without a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
	/**
	 * Each test gets fresh copies of the server's data files, so a registration made in one test
	 * is gone in the next.
	 */
	@Rule
	public TestSupport.Server server = new TestSupport.Server();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The cast holds only while the Application under test is an AgentsApplication.
	 */
	private final AgentsPlugin plugin = ((AgentsApplication) app).getPlugin();
	/**
	 * Null unless startEcho ran, which is why stopEcho checks it before stopping.
	 */
	private HttpServer echo;

	@After
	public void stopEcho() {
		if (echo != null) {
			// A delay of 0 closes the port at once instead of waiting for open exchanges.
			echo.stop(0);
		}
	}

	@Test
	public void loginKeepsTheSessionCookie() throws Exception {
		// The confirm field differs from the password, so the server refuses the registration.
		assertTrue(plugin.register("lihua", "secret", "other", "li@example.com", "8600").contains("\"success\":false"));
		assertTrue(plugin.register("lihua", "secret", "secret", "li@example.com", "8600").contains("\"success\":true"));
		Map<String, List<String>> cookies = new HashMap<String, List<String>>();
		assertTrue(plugin.login("lihua", "wrong", cookies, "8600").contains("\"success\":false"));
		// A refused login must leave the caller's cookie map untouched.
		assertTrue(cookies.isEmpty());
		assertTrue(plugin.login("lihua", "secret", cookies, "8600").contains("\"success\":true"));
		// The session id is read from the map that login filled, under the cookie's name.
		assertEquals(36, cookies.get("JSESSIONID").get(0).length());
	}

	@Test
	public void eachCallAnswersOn200AndNullWhenTheServerIsDown() throws Exception {
		// The later calls that pass user id 1 change this account, as the login check below shows.
		plugin.register("lihua", "secret", "secret", "li@example.com", "8600");
		// Suppliers let the same calls run twice: once against the running server and once after
		// it is stopped.
		List<Supplier<String>> calls = new ArrayList<Supplier<String>>();
		calls.add(() -> plugin.postFeedBack("很好用", "li@example.com", "UTF-8"));
		calls.add(() -> plugin.getWeather("UTF-8"));
		calls.add(() -> plugin.getGuangXiCitys("UTF-8"));
		calls.add(() -> plugin.updatePwd("secret", "newsecret", 1, "UTF-8"));
		calls.add(() -> plugin.setMobile("13800000000", 1, "UTF-8"));
		calls.add(() -> plugin.setEmail("new@example.com", 1, "UTF-8"));
		calls.add(() -> plugin.getAdListByTypeAndSize(1, 2, "UTF-8"));
		calls.add(() -> plugin.searchAccessoryData(25.27, 110.29));
		calls.add(() -> plugin.findTicketList("UTF-8", 1, 2, 1));
		calls.add(() -> plugin.getLastVersion("GBK"));
		calls.add(() -> plugin.updateInstall("8600", "4600", "8986", "Pixel", "google", 35, "15", 1, "1.0", 0, "", 0L,
				"u1", "c1", "travel"));
		String[] answers = new String[calls.size()];
		for (int i = 0; i < answers.length; i++) {
			answers[i] = calls.get(i).get();
		}
		// answers keeps the order of calls, so index 0 is the feedback post and index 9 is the
		// version check.
		assertTrue(answers[0].contains("\"success\":true"));
		assertEquals("晴", new JSONObject(answers[1]).getString("weather"));
		assertEquals(4, new JSONArray(answers[2]).length());
		assertTrue(answers[3].contains("true") && answers[4].contains("true") && answers[5].contains("true"));
		// A null cookie map is accepted; the new password and email prove that updatePwd and
		// setEmail took effect.
		assertTrue(plugin.login("lihua", "newsecret", null, "8600").contains("new@example.com"));
		assertEquals("2", new JSONArray(answers[6]).getJSONObject(0).getString("id"));
		assertEquals("象鼻山", new JSONArray(answers[7]).getJSONObject(0).getString("name"));
		JSONArray tickets = new JSONArray(answers[8]);
		assertEquals(3, tickets.length());
		assertEquals("大明山", tickets.getJSONObject(0).getString("name"));
		// The version answer is the raw text line, pipe-separated and still ending in its newline.
		assertEquals("1|1.0|fcgtravel.apk|首个版本\n", answers[9]);
		// The install report is checked on the server side, through the install list it recorded.
		assertEquals("Pixel", server.travel.getInstalls().get(0).get("phoneModel"));

		// With the server stopped, every call must turn the failed connection into null rather
		// than throw.
		server.travel.stop();
		for (Supplier<String> call : calls) {
			assertNull(call.get());
		}
		// Started again so that the rule's after() has a running server to stop.
		server.start();
	}

	@Test
	public void phoneActionsStartTheirIntents() {
		plugin.call("0771-5560000");
		// getNextStartedActivity removes intents from the queue in order, so each check sees only
		// the latest action.
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0771-5560000", dial.getDataString());
		plugin.sendsms("13800000000");
		assertEquals("smsto:13800000000", shadowOf(app).getNextStartedActivity().getDataString());
		// The two-argument form also puts the text in the sms_body extra.
		plugin.sendsms("13800000000", "到了");
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("到了", sms.getStringExtra("sms_body"));
		plugin.sendmms("13800000000");
		assertEquals("mmsto:13800000000", shadowOf(app).getNextStartedActivity().getDataString());
		plugin.addContact("李华", "13800000000");
		Intent contact = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, contact.getAction());
		assertEquals("李华", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("13800000000", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	/** A server that answers, in GBK, the method, query, body and content type it got, and sets two cookies. */
	private String startEcho() throws Exception {
		// Port 0 lets the system pick a free port; the URL returned below uses the port it picked.
		echo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		echo.createContext("/", ex -> {
			String got = ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery() + "|"
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1) + "|"
					+ ex.getRequestHeaders().getFirst("Content-Type") + "|中";
			byte[] body = got.getBytes("GBK");
			ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
			ex.getResponseHeaders().add("Set-Cookie", "lang=zh");
			// The response length is given up front, so the exchange answers with a fixed-length
			// body.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		echo.start();
		return "http://localhost:" + echo.getAddress().getPort() + "/";
	}

	@Test
	public void httpBaseEncodesParametersInItsCharsetAndReadsCookies() throws Exception {
		String url = startEcho();
		HttpBase get = new HttpBase(url + "q");
		get.setCharset("GBK");
		get.addParam("city", "南宁");
		// A null value is still sent, as an empty parameter: imei= in the query.
		get.addParam("imei", null);
		get.get();
		assertEquals(200, get.getResponseCode());
		// A GET has no body or Content-Type, hence the empty and null fields; the final 中 shows
		// the answer was decoded in the charset that was set.
		assertEquals("GET|city=%C4%CF%C4%FE&imei=||null|中", get.getResponseText());
		// Both Set-Cookie headers are split into name to values lists.
		assertEquals("abc", get.getCookies().get("sid").get(0));
		assertEquals("zh", get.getCookies().get("lang").get(0));

		HttpBase post = new HttpBase(url + "p");
		post.setCharset("UTF-8");
		post.addParam("name", "青秀山");
		post.post();
		// A POST sends its parameters in the body, so the query is null, and the Content-Type
		// names the charset.
		assertTrue(post.getResponseText().startsWith(
				"POST|null|name=%E9%9D%92%E7%A7%80%E5%B1%B1|application/x-www-form-urlencoded; charset=UTF-8|"));

		// Nothing listens on port 1, so the refused connection gives code -1 and null text.
		HttpBase refused = new HttpBase("http://localhost:1/");
		refused.get();
		assertEquals(-1, refused.getResponseCode());
		assertNull(refused.getResponseText());
	}

	@Test
	public void downloadReportsProgressThenCompletesOrErrors() throws Exception {
		byte[] apk = new byte[50000];
		// A non-zero last byte lets the check below show that the file was saved to its very end.
		apk[49999] = 9;
		Files.write(server.file("big.apk").toPath(), apk);
		File target = server.data.newFile("saved.apk");
		List<String> events = new ArrayList<String>();
		HttpBase.DownListener listener = new HttpBase.DownListener() {
			public void progress(long total, long down) {
				events.add("progress " + down + "/" + total);
			}

			public void onError(int errCode) {
				events.add("error " + errCode);
			}

			public void onComplete() {
				events.add("complete");
			}

			public void onCancel() {
				events.add("cancel");
			}
		};
		HttpBase download = new HttpBase(BASE + "big.apk");
		download.setListen(listener);
		download.getFileAndSave(target.getPath(), 0L);
		// The last progress report has down equal to total, and complete follows it as the very
		// last event.
		assertEquals("progress 50000/50000", events.get(events.size() - 2));
		assertEquals("complete", events.get(events.size() - 1));
		assertEquals(9, Files.readAllBytes(target.toPath())[49999]);

		events.clear();
		HttpBase missing = new HttpBase(BASE + "missing.apk");
		missing.setListen(listener);
		missing.getFileAndSave(target.getPath(), 0L);
		// A missing file gives only the error with its HTTP code: no progress and no complete.
		assertEquals(List.of("error 404"), events);
	}
}
