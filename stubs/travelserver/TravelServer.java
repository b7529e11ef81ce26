// Stand-in for the travel server that the app's strings point at (http://localhost:8080/travel/), a small
// working replacement on the JDK's com.sun.net.httpserver. It serves the URLs that AgentsPlugin.initURL
// builds from the data files in its folder (version.txt in GBK, places.tsv, citys.tsv, ads.tsv, tickets.tsv,
// weather.tsv, and any other file, such as an apk or images/..., as it is) and keeps users, sessions,
// installs and feedback in memory.
// Start: java -cp target/classes travelserver.TravelServer [port] [data folder]
package travelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TravelServer implements HttpHandler {
	private static final String BASE = "/travel/";
	private static final int PAGE_SIZE = 10;

	private final File dataDir;
	private HttpServer server;
	private final Map<String, Map<String, String>> users = new LinkedHashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final List<Map<String, String>> installs = new ArrayList<>();
	private final List<Map<String, String>> feedback = new ArrayList<>();

	public TravelServer(File dataDir) {
		this.dataDir = dataDir;
	}

	public static TravelServer start(int port, File dataDir) throws IOException {
		TravelServer travel = new TravelServer(dataDir);
		travel.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		travel.server.createContext(BASE, travel);
		travel.server.start();
		return travel;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dir = new File(args.length > 1 ? args[1] : "stubs/travelserver");
		start(port, dir);
		System.out.println("travel server on http://localhost:" + port + BASE + " serving " + dir);
	}

	public synchronized List<Map<String, String>> getInstalls() {
		return new ArrayList<>(installs);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(BASE.length());
			Map<String, String> p = params(ex);
			switch (path) {
			case "version.do":
				file(ex, "version.txt");
				break;
			case "login.do":
				login(ex, p);
				break;
			case "register.do":
				register(ex, p);
				break;
			case "user/password.do":
				password(ex, p);
				break;
			case "user/info.do":
				info(ex, p);
				break;
			case "feedback.do":
				feedback.add(p);
				send(ex, 200, "{\"success\":true,\"id\":" + feedback.size() + "}");
				break;
			case "install.do":
				installs.add(p);
				send(ex, 200, "{\"success\":true,\"id\":" + installs.size() + "}");
				break;
			case "search.do":
				search(ex, p);
				break;
			case "citys.do":
				send(ex, 200, array(table("citys.tsv", "id", "name")));
				break;
			case "ads.do":
				ads(ex, p);
				break;
			case "tickets.do":
				tickets(ex, p);
				break;
			case "weather.do":
				weather(ex, p);
				break;
			default:
				file(ex, path);
			}
		} catch (RuntimeException e) {
			send(ex, 400, "{\"success\":false,\"msg\":" + quote(String.valueOf(e.getMessage())) + "}");
		}
	}

	private void login(HttpExchange ex, Map<String, String> p) throws IOException {
		for (Map.Entry<String, Map<String, String>> user : users.entrySet()) {
			Map<String, String> u = user.getValue();
			if (u.get("username").equals(p.get("username")) && u.get("password").equals(p.get("password"))) {
				String session = UUID.randomUUID().toString();
				sessions.put(session, user.getKey());
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
				send(ex, 200, "{\"success\":true,\"id\":" + user.getKey() + ",\"username\":" + quote(u.get("username"))
						+ ",\"email\":" + quote(u.get("email")) + "}");
				return;
			}
		}
		send(ex, 200, "{\"success\":false,\"msg\":\"用户名或密码错误\"}");
	}

	private void register(HttpExchange ex, Map<String, String> p) throws IOException {
		String name = p.getOrDefault("username", "");
		String password = p.getOrDefault("password", "");
		String msg = null;
		if (name.isEmpty() || password.isEmpty()) {
			msg = "用户名和密码不能为空";
		} else if (!password.equals(p.get("pwd"))) {
			msg = "两次密码不一致";
		} else {
			for (Map<String, String> u : users.values()) {
				if (u.get("username").equals(name)) {
					msg = "用户名已存在";
				}
			}
		}
		if (msg != null) {
			send(ex, 200, "{\"success\":false,\"msg\":" + quote(msg) + "}");
			return;
		}
		String id = String.valueOf(users.size() + 1);
		Map<String, String> u = new HashMap<>(p);
		u.remove("pwd");
		users.put(id, u);
		send(ex, 200, "{\"success\":true,\"id\":" + id + "}");
	}

	private void password(HttpExchange ex, Map<String, String> p) throws IOException {
		Map<String, String> u = users.get(p.get("id"));
		boolean ok = u != null && u.get("password").equals(p.get("old")) && !p.getOrDefault("password", "").isEmpty();
		if (ok) {
			u.put("password", p.get("password"));
		}
		send(ex, 200, "{\"success\":" + ok + "}");
	}

	private void info(HttpExchange ex, Map<String, String> p) throws IOException {
		Map<String, String> u = users.get(p.get("id"));
		if (u != null) {
			for (String key : new String[] { "mobile", "email" }) {
				if (p.containsKey(key)) {
					u.put(key, p.get(key));
				}
			}
		}
		send(ex, 200, "{\"success\":" + (u != null) + "}");
	}

	private void search(HttpExchange ex, Map<String, String> p) throws IOException {
		final double lat = Double.parseDouble(p.get("latitude"));
		final double lon = Double.parseDouble(p.get("longitude"));
		List<Map<String, String>> places = table("places.tsv", "name", "address", "latitude", "longitude", "phoneNum");
		places.sort(Comparator.comparingDouble((Map<String, String> place) -> {
			double dLat = Double.parseDouble(place.get("latitude")) - lat;
			double dLon = (Double.parseDouble(place.get("longitude")) - lon) * Math.cos(Math.toRadians(lat));
			return dLat * dLat + dLon * dLon;
		}));
		send(ex, 200, array(places, "latitude", "longitude"));
	}

	private void ads(HttpExchange ex, Map<String, String> p) throws IOException {
		List<Map<String, String>> ads = new ArrayList<>();
		for (Map<String, String> ad : table("ads.tsv", "id", "type", "size", "title", "image", "url")) {
			if (ad.get("type").equals(p.get("type")) && ad.get("size").equals(p.get("size"))) {
				ads.add(ad);
			}
		}
		send(ex, 200, array(ads));
	}

	/** sort 1: price low to high, 2: high to low, else by name; page from 1 */
	private void tickets(HttpExchange ex, Map<String, String> p) throws IOException {
		List<Map<String, String>> tickets = new ArrayList<>();
		for (Map<String, String> t : table("tickets.tsv", "id", "cityId", "name", "price")) {
			if (t.get("cityId").equals(p.get("cityId"))) {
				tickets.add(t);
			}
		}
		Comparator<Map<String, String>> byPrice = Comparator.comparingDouble(t -> Double.parseDouble(t.get("price")));
		String sort = p.getOrDefault("sort", "0");
		tickets.sort("1".equals(sort) ? byPrice : "2".equals(sort) ? byPrice.reversed()
				: Comparator.comparing((Map<String, String> t) -> t.get("name")));
		int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
		int from = Math.min(tickets.size(), (page - 1) * PAGE_SIZE);
		send(ex, 200, array(tickets.subList(from, Math.min(tickets.size(), from + PAGE_SIZE)), "price"));
	}

	/** the weather of the city asked for, else of the first city listed */
	private void weather(HttpExchange ex, Map<String, String> p) throws IOException {
		List<Map<String, String>> rows = table("weather.tsv", "city", "temp", "weather");
		Map<String, String> found = rows.isEmpty() ? null : rows.get(0);
		for (Map<String, String> row : rows) {
			if (row.get("city").equals(p.get("city"))) {
				found = row;
			}
		}
		if (found == null) {
			send(ex, 404, "{}");
		} else {
			send(ex, 200, object(found));
		}
	}

	private void file(HttpExchange ex, String name) throws IOException {
		File f = new File(dataDir, name).getCanonicalFile();
		if (!f.getPath().startsWith(dataDir.getCanonicalPath() + File.separator) || !f.isFile()) {
			send(ex, 404, "not found");
			return;
		}
		byte[] body = Files.readAllBytes(f.toPath());
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private List<Map<String, String>> table(String name, String... columns) {
		List<Map<String, String>> rows = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
				String[] cells = line.split("\t", -1);
				if (line.isEmpty() || line.startsWith("#") || cells.length < columns.length) {
					continue;
				}
				Map<String, String> row = new LinkedHashMap<>();
				for (int i = 0; i < columns.length; i++) {
					row.put(columns[i], cells[i]);
				}
				rows.add(row);
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + name, e);
		}
		return rows;
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String charset = "UTF-8";
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.contains("charset=")) {
			charset = type.substring(type.indexOf("charset=") + 8).trim();
		}
		Map<String, String> p = new HashMap<>();
		for (String pairs : new String[] { query, body }) {
			if (pairs == null || pairs.isEmpty()) {
				continue;
			}
			for (String pair : pairs.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				p.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
			}
		}
		return p;
	}

	private static String object(Map<String, String> row, String... numbers) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : row.entrySet()) {
			boolean number = false;
			for (String n : numbers) {
				number |= n.equals(e.getKey());
			}
			sb.append(sb.length() > 1 ? "," : "").append(quote(e.getKey())).append(':')
					.append(number ? e.getValue() : quote(e.getValue()));
		}
		return sb.append('}').toString();
	}

	private static String array(List<Map<String, String>> rows, String... numbers) {
		StringBuilder sb = new StringBuilder("[");
		for (Map<String, String> row : rows) {
			sb.append(sb.length() > 1 ? "," : "").append(object(row, numbers));
		}
		return sb.append(']').toString();
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
