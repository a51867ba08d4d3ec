/*
 * Stand-in for the app's backend (every R.string.url_* endpoint: API, data files and web pages) and
 * for the Google Places nearby search. A small HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) that answers from the files in its data directory:
 *   getdata.json  the master data of url_getdata_json; its news also feed url_getdnews_json
 *   machines.json the machine list of the machine and new-machine pages
 *   places.json   the places of the Places stand-in
 *   version.json  the lowest appVersionCode that url_check_version accepts
 *   image/, sound/ the files named as "data/..." in the master data
 * A date written "@-2 10:00:00" in getdata.json is served as that time two days before the serving
 * day, so news stay recent.
 * Start it with main (port 18080) or, from a test, with start(port) and stop().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandIn {
	private static final String TEXT = "text/plain; charset=UTF-8";
	private static final String JSON = "application/json; charset=UTF-8";
	private static final String HTML = "text/html; charset=UTF-8";
	// The POST receivers besides check_version. Each keeps what it is sent and answers OK.
	private static final List<String> RECEIVERS = Arrays.asList("send_enquete", "send_favorite", "send_log",
			"send_push_log", "send_news_log", "send_branch_log", "registration");
	private static final Pattern DAY_TOKEN = Pattern.compile("@(-?\\d+) (\\d\\d:\\d\\d:\\d\\d)");

	private final HttpServer server;
	private final ExecutorService executor;
	private final File dataDir;
	// endpoint -> terminal -> the parameters of each request, oldest first
	private final Map<String, Map<String, List<Map<String, String>>>> received = new HashMap<>();
	private volatile int failStatus = 0;
	private volatile String failBody = "";

	private BackendStandIn(HttpServer server, ExecutorService executor, File dataDir) {
		this.server = server;
		this.executor = executor;
		this.dataDir = dataDir;
	}

	/**
	 * Starts the server on 127.0.0.1:port. The data directory is the system property stub.data,
	 * or stubs/server/data relative to the working directory.
	 */
	public static BackendStandIn start(int port) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			ExecutorService executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "BackendStandIn");
				t.setDaemon(true);
				return t;
			});
			BackendStandIn standIn = new BackendStandIn(server, executor,
					new File(System.getProperty("stub.data", "stubs/server/data")));
			server.createContext("/", standIn::handle);
			server.setExecutor(executor);
			server.start();
			return standIn;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) {
		BackendStandIn standIn = start(18080);
		System.out.println("BackendStandIn: http://127.0.0.1:18080/ data=" + standIn.dataDir.getAbsolutePath());
	}

	/**
	 * What a POST endpoint (the last path segment, e.g. "send_log" or "check_version") kept for a
	 * terminal, oldest first: all query and body parameters of each accepted request. The terminal
	 * is the request's "terminal" value, or its "id" value when it has no "terminal" (send_enquete,
	 * send_favorite and registration send the ANDROID_ID as "id").
	 */
	public synchronized List<Map<String, String>> received(String endpoint, String terminal) {
		Map<String, List<Map<String, String>>> byTerminal = received.get(endpoint);
		List<Map<String, String>> list = byTerminal == null ? null : byTerminal.get(terminal);
		return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
	}

	/**
	 * Makes every POST endpoint (check_version included) answer this status and body, keeping
	 * nothing, e.g. failPosts(500, "") or failPosts(200, "ERR"). failPosts(0, null) restores the
	 * normal answers.
	 */
	public void failPosts(int status, String body) {
		failBody = body == null ? "" : body;
		failStatus = status;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> p = params(ex);
			if (path.startsWith("/data/")) {
				file(ex, path.substring("/data/".length()));
			} else if (path.startsWith("/api/")) {
				api(ex, name, p);
			} else if (path.startsWith("/page/") || path.equals("/places/detail")) {
				String html = pages().page(name, p);
				reply(ex, html == null ? 404 : 200, HTML, html == null ? "<!DOCTYPE html>\n<p>ページが見つかりません。</p>\n" : html);
			} else if (path.equals("/places/nearbysearch/json")) {
				reply(ex, 200, JSON, pages().nearby(p));
			} else {
				reply(ex, 404, TEXT, "Not Found");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, TEXT, "ERR");
		} finally {
			ex.close();
		}
	}

	private void api(HttpExchange ex, String name, Map<String, String> p) throws IOException {
		if (name.equals("check_version") || RECEIVERS.contains(name)) {
			if (failStatus != 0) {
				reply(ex, failStatus, TEXT, failBody);
				return;
			}
			String answer = "OK";
			if (isEmpty(p.get("db"))) {
				answer = "ERR";
			} else if (name.equals("check_version")) {
				try {
					int min = ((Number) ((Map<?, ?>) Json.parse(text("version.json"))).get("min_version_code")).intValue();
					answer = Integer.parseInt(p.get("appVersionCode")) >= min ? "OK" : "NG";
				} catch (NumberFormatException e) {
					// appVersionCode is missing or not a number
					answer = "ERR";
				}
			}
			if (!answer.equals("ERR")) {
				keep(name, p);
			}
			reply(ex, 200, TEXT, answer);
		} else if (name.equals("checkdata")) {
			// The time the master data last changed
			long modified = new File(dataDir, "getdata.json").lastModified();
			reply(ex, 200, TEXT, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(modified)));
		} else if (name.equals("getdata_json")) {
			reply(ex, 200, JSON, masterText());
		} else if (name.equals("getnews_json")) {
			reply(ex, 200, JSON, news(p));
		} else {
			reply(ex, 404, TEXT, "Not Found");
		}
	}

	/**
	 * mode=1&dt=YYYY-MM-DD: the news starting that day. mode=2&ym=YYYYMM: the day numbers of that
	 * month on which news start. Otherwise dt=YYYY-MM-DD HH:MM:SS: the news modified after dt.
	 */
	private String news(Map<String, String> p) {
		List<?> news = (List<?>) master().get("news");
		String mode = p.get("mode");
		String dt = p.get("dt") == null ? "" : p.get("dt");
		List<Object> out = new ArrayList<Object>();
		if ("2".equals(mode)) {
			String month = p.get("ym").substring(0, 4) + "-" + p.get("ym").substring(4, 6) + "-";
			TreeSet<Integer> days = new TreeSet<Integer>();
			for (Object o : news) {
				String start = (String) ((Map<?, ?>) o).get("startdate");
				if (start.startsWith(month)) {
					days.add(Integer.valueOf(start.substring(8, 10)));
				}
			}
			out.addAll(days);
		} else {
			for (Object o : news) {
				Map<?, ?> n = (Map<?, ?>) o;
				if ("1".equals(mode) ? ((String) n.get("startdate")).startsWith(dt) : ((String) n.get("modified")).compareTo(dt) > 0) {
					out.add(n);
				}
			}
		}
		return Json.write(out);
	}

	private synchronized void keep(String endpoint, Map<String, String> p) {
		String terminal = p.containsKey("terminal") ? p.get("terminal") : p.get("id");
		Map<String, List<Map<String, String>>> byTerminal = received.get(endpoint);
		if (byTerminal == null) {
			byTerminal = new HashMap<String, List<Map<String, String>>>();
			received.put(endpoint, byTerminal);
		}
		List<Map<String, String>> list = byTerminal.get(terminal);
		if (list == null) {
			list = new ArrayList<Map<String, String>>();
			byTerminal.put(terminal, list);
		}
		list.add(p);
	}

	private void file(HttpExchange ex, String relPath) throws IOException {
		File f = new File(dataDir, relPath);
		// Only files inside the data directory are served.
		if (!f.isFile() || !f.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
			reply(ex, 404, TEXT, "Not Found");
			return;
		}
		String type = relPath.endsWith(".png") ? "image/png"
				: relPath.endsWith(".wav") ? "audio/wav"
				: relPath.endsWith(".mp3") ? "audio/mpeg"
				: relPath.endsWith(".mp4") ? "video/mp4"
				: relPath.endsWith(".json") ? JSON
				: "application/octet-stream";
		reply(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	private Pages pages() {
		return new Pages(master(), (Map<?, ?>) Json.parse(text("machines.json")), (Map<?, ?>) Json.parse(text("places.json")));
	}

	private Map<?, ?> master() {
		return (Map<?, ?>) Json.parse(masterText());
	}

	/** getdata.json with each "@N HH:MM:SS" replaced by the date N days from today at that time. */
	private String masterText() {
		Matcher m = DAY_TOKEN.matcher(text("getdata.json"));
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, LocalDate.now().plusDays(Integer.parseInt(m.group(1))) + " " + m.group(2));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private String text(String name) {
		try {
			return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Query parameters, then for a POST the form body's. Values are URL-decoded as UTF-8; keys are
	 * taken as sent, since the app does not encode them.
	 */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		form(p, ex.getRequestURI().getRawQuery());
		if (ex.getRequestMethod().equals("POST")) {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			form(p, new String(out.toByteArray(), StandardCharsets.UTF_8));
		}
		return p;
	}

	private static void form(Map<String, String> p, String s) throws IOException {
		if (s == null) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			p.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
