/*
 * Stand-in for the football video service's HTTP backend, which can't be had here. It is not the
 * real server: it is written from the app's own calls, answers the form POSTs the app sends with
 * the JSON fields the app reads, and keeps its accounts, sessions and fixtures in memory, loaded
 * from backend-data.json (stubs/data). Fixture times are laid around the hour it starts. Its
 * videos and thumbnails are small placeholders it makes itself. Accounts start without a
 * subscription; only a test's own call to grantSubscription gives one.
 */
package com.zalritro.afltv.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStandIn {
	private static final String[] QUALITIES = {"Low (360) quality", "Medium (720) quality", "High (1080) quality"};

	private final HttpServer server;
	private final long playingMillis;
	private final JSONObject teams;
	/** email to account */
	private final Map<String, JSONObject> accounts = new HashMap<>();
	/** sessionId to email, for the current session of each account */
	private final Map<String, String> sessions = new HashMap<>();
	/** sessionIds that a later login replaced, to their email */
	private final Map<String, String> replaced = new HashMap<>();
	/** live-call token from the schedule to email */
	private final Map<String, String> authTokens = new HashMap<>();
	private final List<JSONObject> rounds = new ArrayList<>();
	/** fixture id to fixture, in start order */
	private final Map<Integer, JSONObject> fixtures = new HashMap<>();
	private final List<JSONObject> fixtureList = new ArrayList<>();
	/** fixture id to round id */
	private final Map<Integer, String> fixtureRounds = new HashMap<>();

	public static void main(String[] args) throws Exception {
		BackendStandIn backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Backend stand-in at " + backend.baseURL());
	}

	/** Starts on localhost at port, or any free port for 0. */
	public static BackendStandIn start(int port) throws IOException, JSONException {
		return new BackendStandIn(port);
	}

	private BackendStandIn(int port) throws IOException, JSONException {
		System.setProperty("java.awt.headless", "true");
		JSONObject data;
		try (InputStream in = BackendStandIn.class.getResourceAsStream("/backend-data.json")) {
			data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		playingMillis = data.getLong("playingHours") * 3600000L;
		teams = data.getJSONObject("teams");
		JSONArray list = data.getJSONArray("accounts");
		for (int i = 0; i < list.length(); i++) {
			JSONObject account = list.getJSONObject(i);
			account.put("subscriptionName", "").put("subscriptionExp", "");
			accounts.put(account.getString("email"), account);
		}
		long hour = System.currentTimeMillis() / 3600000L * 3600000L;
		JSONArray roundList = data.getJSONArray("rounds");
		for (int r = 0; r < roundList.length(); r++) {
			JSONObject round = roundList.getJSONObject(r);
			rounds.add(round);
			JSONArray rows = round.getJSONArray("fixtures");
			for (int f = 0; f < rows.length(); f++) {
				JSONArray row = rows.getJSONArray(f);
				JSONObject fixture = new JSONObject().put("id", row.getInt(0))
						.put("UTCStartTime", (hour + row.getLong(3) * 3600000L) / 1000)
						.put("auth", UUID.randomUUID().toString());
				for (int t = 1; t <= 2; t++) {
					JSONArray team = teams.getJSONArray(String.valueOf(row.getInt(t)));
					fixture.put("team" + t + "ID", row.getInt(t)).put("team" + t + "Handle", team.getString(0))
							.put("team" + t + "Name", team.getString(1));
				}
				fixtures.put(row.getInt(0), fixture);
				fixtureRounds.put(row.getInt(0), round.getString("id"));
				fixtureList.add(fixture);
			}
		}
		fixtureList.sort((a, b) -> Long.compare(a.optLong("UTCStartTime"), b.optLong("UTCStartTime")));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	public String baseURL() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** A test's own call: gives the account a subscription until expSeconds (epoch seconds). */
	public synchronized void grantSubscription(String email, String name, long expSeconds) throws JSONException {
		accounts.get(email).put("subscriptionName", name).put("subscriptionExp", String.valueOf(expSeconds));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			Map<String, String> form = parseForm(exchange);
			Object answer;
			synchronized (this) {
				answer = route(path, form);
			}
			if (answer == null) {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			} else if (answer instanceof byte[]) {
				send(exchange, 200, path.endsWith(".png") ? "image/png" : "video/mp4", (byte[]) answer);
			} else if (answer instanceof Integer) {
				send(exchange, (Integer) answer, "text/plain", new byte[0]);
			} else {
				String type = answer instanceof String ? "text/html" : "application/json";
				send(exchange, 200, type + "; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private Object route(String path, Map<String, String> form) throws JSONException, IOException {
		switch (path) {
		case "/api_services/login":
			return login(form.get("email"), form.get("password"));
		case "/api_services/login/forgot_password":
			return new JSONObject().put("errorCode", accounts.containsKey(form.get("email")) ? 0 : 200);
		case "/api_services/logout":
			return new JSONObject().put("errorCode", sessions.remove(form.get("sessionId")) != null ? 0 : 1);
		case "/api_services/schedule":
			return schedule(form);
		case "/api_services/schedule/getGroups":
			JSONArray groups = new JSONArray();
			for (JSONObject round : rounds)
				groups.put(new JSONObject().put("label", round.getString("label")).put("id", round.getString("id")));
			return groups;
		case "/api_services/schedule/getGroupMatches":
			JSONArray matches = new JSONArray();
			for (JSONObject fixture : fixtureList)
				if (fixtureRounds.get(fixture.getInt("id")).equals(form.get("groupId")))
					matches.put(entry(fixture));
			return new JSONObject().put("fixtures", matches);
		case "/api_services/schedule/getReplay":
		case "/api_services/schedule/getHighlights":
			return videos(form, path.endsWith("getHighlights") ? "highlights" : form.getOrDefault("index", ""));
		case "/content/liveStatus":
			return liveStatus(form.get("auth"));
		case "/content/getHLSStream":
			return hlsStream(form.get("auth"));
		case "/":
			return page("Watch AFL", "Subscribe to watch every match live and on demand.");
		case "/help/terms":
		case "/help/terms/":
			return page("Terms of Service", "Using the service means you accept these terms.");
		case "/help/privacypolicy":
			return page("Privacy Policy", "We keep your email and your viewing to run the service.");
		default:
			if (path.startsWith("/media/"))
				return media(path.substring("/media/".length()));
			return null;
		}
	}

	private JSONObject login(String email, String password) throws JSONException {
		JSONObject account = accounts.get(email);
		if (account == null || !account.getString("password").equals(password))
			return new JSONObject().put("errorCode", 200);
		for (Map.Entry<String, String> session : new ArrayList<>(sessions.entrySet())) {
			if (session.getValue().equals(email)) {
				sessions.remove(session.getKey());
				replaced.put(session.getKey(), email);
			}
		}
		String sessionId = UUID.randomUUID().toString();
		sessions.put(sessionId, email);
		return user(account, sessionId, 0);
	}

	private JSONObject user(JSONObject account, String sessionId, int errorCode) throws JSONException {
		JSONObject user = new JSONObject().put("errorCode", errorCode).put("sessionId", sessionId);
		for (String key : new String[] {"email", "firstName", "lastName", "teamId", "teamName", "timezone",
				"subscriptionName", "subscriptionExp"})
			user.put(key, account.get(key));
		return user;
	}

	/** The user block of schedule and video answers: 300 for a replaced session, "null" names for an unknown one. */
	private JSONObject sessionUser(String sessionId) throws JSONException {
		String email = sessions.get(sessionId);
		if (email != null)
			return user(accounts.get(email), sessionId, 0);
		if (replaced.containsKey(sessionId))
			return user(accounts.get(replaced.get(sessionId)), "", 300);
		return new JSONObject().put("errorCode", 0).put("sessionId", "")
				.put("firstName", "null").put("lastName", "null").put("email", "").put("teamId", -1)
				.put("teamName", "null").put("timezone", "Local").put("subscriptionName", "").put("subscriptionExp", "");
	}

	private JSONObject schedule(Map<String, String> form) throws JSONException {
		JSONObject user = sessionUser(form.get("sessionId"));
		JSONObject answer = new JSONObject().put("user", user);
		String email = sessions.get(form.get("sessionId"));
		if (email == null)
			return answer.put("auth", "").put("fixtures", new JSONArray()).put("latestHighlight", new JSONArray());
		String auth = UUID.randomUUID().toString();
		authTokens.put(auth, email);
		ZoneId zone = zone(accounts.get(email).getString("timezone"));
		long from = LocalDate.of(Integer.parseInt(form.get("year")), Integer.parseInt(form.get("month")),
				Integer.parseInt(form.get("day"))).atStartOfDay(zone).toEpochSecond() * 1000;
		long to = from + Integer.parseInt(form.getOrDefault("dayShown", "7")) * 86400000L;
		JSONArray shown = new JSONArray();
		JSONObject latest = null;
		for (JSONObject fixture : fixtureList) {
			long start = fixture.getLong("UTCStartTime") * 1000;
			if (start >= from && start < to)
				shown.put(entry(fixture));
			if (ended(fixture))
				latest = fixture;
		}
		JSONArray highlight = new JSONArray();
		if (latest != null)
			highlight.put(details(latest));
		return answer.put("auth", auth).put("fixtures", shown).put("latestHighlight", highlight);
	}

	private static ZoneId zone(String id) {
		try {
			return ZoneId.of(id);
		} catch (RuntimeException e) {
			return ZoneId.of("UTC");
		}
	}

	private Object videos(Map<String, String> form, String part) throws JSONException {
		JSONObject user = sessionUser(form.get("sessionId"));
		JSONArray videos = new JSONArray();
		JSONObject fixture = fixtures.get(Integer.valueOf(form.getOrDefault("matchId", "0")));
		boolean subscribed = user.getString("subscriptionExp").length() > 0;
		boolean known = part.equals("highlights") || part.matches("[1-4]");
		if (fixture != null && subscribed && known && ended(fixture)) {
			for (String quality : QUALITIES)
				videos.put(new JSONObject().put("qualityLabel", quality).put("uri",
						baseURL() + "media/" + fixture.getInt("id") + "_" + part + "_" + quality.replaceAll("\\D", "") + ".mp4"));
		}
		return new JSONObject().put("user", user).put("videos", videos);
	}

	private Object liveStatus(String auth) throws JSONException {
		if (!authTokens.containsKey(auth))
			return 403;
		// Every match in start order, so ended ones stand before the live one.
		JSONArray matches = new JSONArray();
		for (JSONObject fixture : fixtureList)
			matches.put(new JSONObject().put("id", String.valueOf(fixture.getInt("id"))).put("live", String.valueOf(live(fixture))));
		return new JSONObject().put("matches", matches);
	}

	private Object hlsStream(String auth) throws JSONException {
		for (JSONObject fixture : fixtureList) {
			if (fixture.getString("auth").equals(auth) && live(fixture)) {
				String url = baseURL() + "media/" + fixture.getInt("id") + "_live.m3u8";
				return new JSONObject().put("error", false)
						.put("stream", new JSONObject().put("stream", new JSONObject().put("url", url)));
			}
		}
		return new JSONObject().put("error", true);
	}

	private boolean live(JSONObject fixture) {
		long start = fixture.optLong("UTCStartTime") * 1000, now = System.currentTimeMillis();
		return start <= now && now < start + playingMillis;
	}

	private boolean ended(JSONObject fixture) {
		return fixture.optLong("UTCStartTime") * 1000 + playingMillis <= System.currentTimeMillis();
	}

	private JSONObject entry(JSONObject fixture) throws JSONException {
		return new JSONObject().put("fixtureDetails", details(fixture));
	}

	/** The fixture as the app reads it; an ended one carries its highlights and four quarter replays. */
	private JSONObject details(JSONObject fixture) throws JSONException {
		JSONObject details = new JSONObject(fixture.toString());
		JSONObject quaters = new JSONObject();
		if (ended(fixture)) {
			quaters.put("highlights", new JSONArray().put(thumbnail(fixture, "highlights")));
			JSONObject replays = new JSONObject();
			for (int q = 1; q <= 4; q++)
				replays.put(String.valueOf(q), thumbnail(fixture, String.valueOf(q)));
			quaters.put("replays", replays);
		}
		return details.put("quaters", quaters);
	}

	private JSONObject thumbnail(JSONObject fixture, String part) throws JSONException {
		String url = baseURL() + "media/" + fixture.getInt("id") + "_" + part + ".png";
		return new JSONObject().put("video_thumbnail_url", url).put("thumbnail_url", url);
	}

	/** A thumbnail in the home team's colour, or a small placeholder video. */
	private byte[] media(String name) throws IOException {
		String[] parts = name.replaceAll("\\..*", "").split("_");
		JSONObject fixture = fixtures.get(Integer.valueOf(parts[0]));
		if (fixture == null)
			return null;
		if (name.endsWith(".png")) {
			BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB(fixture.optInt("team1ID") / 18f, 0.8f, 0.8f);
			for (int x = 0; x < 64; x++)
				for (int y = 0; y < 36; y++)
					image.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		}
		return ("placeholder video " + name + "\n").repeat(64).getBytes(StandardCharsets.UTF_8);
	}

	private static String page(String title, String text) {
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text
				+ "</p></body></html>";
	}

	private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
