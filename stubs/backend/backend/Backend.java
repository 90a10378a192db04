// Stands in for the app's PHP backend (the scripts under /festival_app/FestivalApp/,
// /public_html/festival_app/FestivalApp/ and /planner_app/FestivalApp/ on the hosts that stubs/hosts
// points at this machine): an HTTP server on port 80 that answers by script name, keeps its state in
// memory, seeded from stubs/backend/seed.json (or -Dbackend.seed), and keeps uploads and serves them back.
// Tests: Backend.reset() (starts it once per JVM and reloads the seed), Backend.setOffline(true) (every
// script answers HTTP 503, which the app's HttpClient calls see as an IOException), Backend.state().
// The control calls go over HTTP (/__backend/...), so they reach the one server from any class loader.
// It listens where stubs/hosts puts festival-api.example (127.0.0.1).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

	static final String BASE = "http://festival-api.example/festival_app/FestivalApp/";
	static final String[] PREFIXES = {"/festival_app/FestivalApp/", "/public_html/festival_app/FestivalApp/", "/planner_app/FestivalApp/"};
	static final String[] USER_FIELDS = {"id", "username", "password", "email", "firstname", "lastname", "gender", "avatar_url", "credits", "email_update"};
	static final int PAGE = 10;

	private static boolean started;
	private static volatile boolean offline;
	private static JSONObject seed;
	private static final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private static final Map<String, byte[]> images = new HashMap<String, byte[]>();

	/** Starts the server once per JVM; a copy of this class in another class loader finds the port taken and uses that server. */
	public static synchronized void start() {
		if (started) return;
		try {
			final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("festival-api.example"), 80), 50);
			server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
			server.createContext("/", Backend::handle);
			load();
			Thread t = new Thread(server::start); // the dispatcher thread inherits daemon from its starter
			t.setDaemon(true);
			t.start();
			t.join();
		} catch (BindException e) {
			if (!"pong".equals(call("ping"))) throw new IllegalStateException("port 80 is taken by something else, or not ours to bind", e);
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
		started = true;
	}

	/** Reloads the seed and forgets uploads and the offline flag. */
	public static void reset() { start(); call("reset"); }

	/** true: every script answers 503 with an empty body, as an unreachable server does for the app. */
	public static void setOffline(boolean on) { start(); call("offline?on=" + on); }

	/** The whole state: {"users":[...with genres, favorites, facebook_id...],"uploads":[file names]}. */
	public static String state() { start(); return call("state"); }

	private static String call(String command) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://festival-api.example/__backend/" + command).openConnection();
			c.setConnectTimeout(3000);
			c.setReadTimeout(10000);
			try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
		} catch (IOException e) {
			return null;
		}
	}

	private static synchronized void load() throws IOException {
		String path = System.getProperty("backend.seed", "stubs/backend/seed.json");
		try {
			seed = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(path, e);
		}
		uploads.clear();
		offline = false;
	}

	private static void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "text/html; charset=UTF-8";
		byte[] body;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), p);
			byte[] in = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) parse(new String(in, StandardCharsets.ISO_8859_1), p);
			String rest = null;
			for (String prefix : PREFIXES) if (path.startsWith(prefix)) rest = path.substring(prefix.length());
			if (path.startsWith("/__backend/")) {
				body = control(path.substring(11), p).getBytes(StandardCharsets.UTF_8);
			} else if (offline) {
				status = 503;
				body = new byte[0];
			} else if (ct != null && ct.startsWith("multipart/form-data")) {
				body = upload(ct, in, p).getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith("/picture") || rest != null && rest.startsWith("images/")) {
				String name = path.substring(path.lastIndexOf('/') + 1);
				type = name.endsWith(".png") ? "image/png" : "image/jpeg";
				body = image(path, name.endsWith(".png") ? "png" : "jpg");
			} else if (rest != null && rest.startsWith("uploads/")) {
				String name = rest.substring(8);
				synchronized (Backend.class) { body = uploads.get(name); }
				type = name.endsWith(".png") ? "image/png" : "image/jpeg";
				if (body == null) { status = 404; body = new byte[0]; }
			} else if (rest != null) {
				String answer = script(rest.substring(rest.lastIndexOf('/') + 1), p);
				if (answer == null) { status = 404; answer = "Not found"; }
				body = answer.getBytes(StandardCharsets.UTF_8);
			} else {
				status = 404;
				body = "Not found".getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(body); }
	}

	private static void parse(String query, Map<String, String> p) throws IOException {
		if (query == null || query.isEmpty()) return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) p.put(URLDecoder.decode(pair, "UTF-8"), "");
			else p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static synchronized String control(String command, Map<String, String> p) throws IOException, JSONException {
		if (command.equals("ping")) return "pong";
		if (command.equals("reset")) { load(); return "ok"; }
		if (command.equals("offline")) { offline = "true".equals(p.get("on")); return "ok"; }
		if (command.equals("state")) return new JSONObject().put("users", seed.getJSONArray("users")).put("uploads", new JSONArray(uploads.keySet())).toString();
		return "unknown";
	}

	/** multipart/form-data with a field "username" and a file part "uploadedfile": kept under its file name. */
	private static synchronized String upload(String ct, byte[] data, Map<String, String> p) {
		byte[] delim = ("--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		String stored = null;
		int pos = indexOf(data, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;
			int next = indexOf(data, delim, start);
			int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headersEnd < 0 || headersEnd > next) break;
			String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next - 2);
			String file = attribute(headers, "filename");
			if (file != null) {
				stored = file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1);
				uploads.put(stored, content);
			} else if (attribute(headers, "name") != null) {
				p.put(attribute(headers, "name"), new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
		return stored == null ? "There was an error uploading the file" : BASE + "uploads/" + stored;
	}

	private static String attribute(String headers, String name) {
		Matcher m = Pattern.compile("(?i)(?<![a-z])" + name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** A solid-colour picture for the seed's image URLs, its colour taken from the path. */
	private static synchronized byte[] image(String path, String format) throws IOException {
		byte[] bytes = images.get(path);
		if (bytes == null) {
			BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
			for (int x = 0; x < 240; x++) for (int y = 0; y < 240; y++) img.setRGB(x, y, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, format, out);
			images.put(path, bytes = out.toByteArray());
		}
		return bytes;
	}

	private static synchronized String script(String script, Map<String, String> p) throws JSONException {
		JSONObject u;
		switch (script) {
		case "checkLogin.php":
		case "checkOldPassword.php":
			u = user("username", p.get("username"));
			if (u == null || !u.getString("password").equalsIgnoreCase(String.valueOf(p.get("password")))) return refusal("wrong credentials");
			if (p.containsKey("uuid")) u.put("uuid", p.get("uuid"));
			return record(u);
		case "checkLoginFb.php":
			u = p.get("facebook_id") == null || p.get("facebook_id").isEmpty() ? null : user("facebook_id", p.get("facebook_id"));
			if (u == null) return refusal("unknown facebook id");
			if (p.containsKey("uuid")) u.put("uuid", p.get("uuid"));
			return record(u);
		case "checkUserName.php":
			return user("username", p.get("username")) != null ? "true" : "false";
		case "registerUser.php":
			if (user("username", p.get("username")) != null) return refusal("username taken");
			u = newUser(p);
			u.put("password", p.get("password")).put("firstname", "").put("lastname", "")
					.put("avatar_url", BASE + "uploads/" + p.get("image_name") + "." + p.get("image_extension"));
			return record(u);
		case "registerUserFb.php":
			u = user("facebook_id", p.get("fb_id"));
			if (u == null) {
				u = newUser(p);
				u.put("password", "").put("facebook_id", p.get("fb_id")).put("firstname", p.get("firstname")).put("lastname", p.get("lastname"))
						.put("date_of_birth", p.get("date_of_birth")).put("avatar_url", p.get("avatar_url"));
			}
			return record(u);
		case "getGenres.php":
			return seed.getJSONArray("genres").toString();
		case "getLocationTypes.php":
			return seed.getJSONArray("locationTypes").toString();
		case "getGenresPerUser.php":
			u = user("id", p.get("userId"));
			JSONArray genres = new JSONArray();
			for (JSONObject g : each(seed.getJSONArray("genres"))) if (u != null && contains(u.getJSONArray("genres"), g.getString("id"))) genres.put(g);
			return genres.toString();
		case "getEventsLimit2.php":
		case "getEventsSearch.php":
		case "getEventsFilterGenre.php":
			String s = String.valueOf(p.get("search_string")).toLowerCase();
			JSONArray found = new JSONArray();
			int offset = p.get("offset") == null ? 0 : Integer.parseInt(p.get("offset").trim()), i = 0;
			for (JSONObject f : each(seed.getJSONArray("festivals"))) {
				boolean match = script.equals("getEventsLimit2.php") || script.equals("getEventsSearch.php") && f.getString("title").toLowerCase().contains(s)
						|| script.equals("getEventsFilterGenre.php") && contains(f.getJSONArray("genres"), s);
				if (match && i++ >= offset && found.length() < PAGE) found.put(event(f));
			}
			return found.toString();
		case "getEventDetails.php":
			JSONObject f = festival(p.get("eventId"));
			return f == null ? "[]" : new JSONArray().put(event(f)).toString();
		case "getLineupOnEventId.php":
			return lineup(p.get("eventId"));
		case "getMultipleDays.php":
			f = festival(p.get("eventId"));
			return new JSONArray().put(new JSONObject().put("multipleDays", f == null ? "0" : f.getString("multipleDays"))).toString();
		case "addUserFavoriteFestival.php":
		case "removeUserFavoriteFestival.php":
			return member(user("id", p.get("userId")), "favorites", p.get("festivalId"), script.startsWith("add"));
		case "addCredits.php":
		case "removeCredits.php":
			u = user("id", p.get("userId"));
			if (u == null || !u.getString("password").equalsIgnoreCase(String.valueOf(p.get("password")))) return "wrong password";
			int credits = Integer.parseInt(u.getString("credits")), n = Integer.parseInt(p.get("credits").trim());
			if (script.startsWith("remove") && n > credits) return "not enough credits";
			u.put("credits", String.valueOf(script.startsWith("add") ? credits + n : credits - n));
			return u.getString("credits");
		case "saveUserGenre.php":
		case "removeGenreFromUser.php":
			return member(user("id", p.get("userId")), "genres", p.get("genreId"), script.startsWith("save"));
		case "changePassword.php":
			u = user("username", p.get("username"));
			if (u == null || p.get("password") == null || p.get("password").isEmpty()) return "password not changed";
			u.put("password", p.get("password"));
			return "password changed";
		case "changeProfileImage.php":
			u = user("username", p.get("username"));
			if (u == null) return refusal("unknown user");
			u.put("avatar_url", BASE + "uploads/" + p.get("image_name") + ".jpg");
			return JSONObject.quote(u.getString("avatar_url"));
		case "changeEmailupdate.php":
			u = user("username", p.get("username"));
			if (u == null) return "email_update not changed";
			u.put("email_update", p.get("email_update"));
			return "email_update changed";
		case "uploadImage.php":
			return "There was an error uploading the file";
		default:
			return null;
		}
	}

	private static JSONObject newUser(Map<String, String> p) throws JSONException {
		JSONArray users = seed.getJSONArray("users");
		int id = 0;
		for (JSONObject u : each(users)) id = Math.max(id, Integer.parseInt(u.getString("id")));
		JSONArray genres = new JSONArray();
		for (int i = 0; i < 3; i++) if (p.get("genre" + i) != null && !contains(genres, p.get("genre" + i))) genres.put(p.get("genre" + i));
		JSONObject u = new JSONObject().put("id", String.valueOf(id + 1)).put("username", p.get("username")).put("email", p.get("email"))
				.put("gender", p.get("gender")).put("credits", "1").put("email_update", "0").put("facebook_id", "")
				.put("amount_attend", p.get("amount_attend")).put("location_type", p.get("location_type")).put("uuid", p.get("uuid"))
				.put("genres", genres).put("favorites", new JSONArray());
		users.put(u);
		return u;
	}

	private static String record(JSONObject u) throws JSONException {
		JSONObject r = new JSONObject();
		for (String field : USER_FIELDS) r.put(field, u.optString(field, ""));
		return new JSONArray().put(r).toString();
	}

	private static String refusal(String message) throws JSONException {
		return new JSONArray().put(new JSONObject().put("error", message)).toString();
	}

	/** Puts value into (or takes it out of) the user's list, once. */
	private static String member(JSONObject u, String list, String value, boolean in) throws JSONException {
		if (u == null) return "0";
		remove(u.getJSONArray(list), value);
		if (in) u.getJSONArray(list).put(value);
		return "1";
	}

	private static JSONObject user(String field, String value) throws JSONException {
		for (JSONObject u : each(seed.getJSONArray("users"))) if (value != null && u.optString(field).equalsIgnoreCase(value)) return u;
		return null;
	}

	private static JSONObject festival(String id) throws JSONException {
		for (JSONObject f : each(seed.getJSONArray("festivals"))) if (f.getString("id").equals(id)) return f;
		return null;
	}

	private static JSONObject event(JSONObject f) throws JSONException {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, f.getInt("day"));
		return new JSONObject().put("id", f.getString("id")).put("title", f.getString("title"))
				.put("begin_date", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime())).put("city", f.getString("city"))
				.put("image_url", f.getString("image_url")).put("description", f.getString("description"));
	}

	/** The stages with their performances by begin time, the times worked out from now. */
	private static String lineup(String eventId) throws JSONException {
		JSONObject all = seed.getJSONObject("lineups");
		if (eventId == null || !all.has(eventId)) return "No result";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		JSONArray stages = new JSONArray();
		for (JSONObject stage : each(all.getJSONArray(eventId))) {
			JSONArray lineup = new JSONArray();
			for (JSONObject perf : each(stage.getJSONArray("lineup"))) {
				Calendar begin = time(perf, "from", "begin", null), end = time(perf, "to", "end", begin);
				JSONObject o = new JSONObject().put("id", perf.getString("id")).put("artistId", perf.getString("artistId")).put("name", perf.getString("name"))
						.put("imagePath", BASE + "images/artist" + perf.getString("artistId") + ".jpg")
						.put("beginTime", format.format(begin.getTime())).put("endTime", format.format(end.getTime()));
				int at = lineup.length();
				while (at > 0 && lineup.getJSONObject(at - 1).getString("beginTime").compareTo(o.getString("beginTime")) > 0) at--;
				for (int i = lineup.length(); i > at; i--) lineup.put(i, lineup.get(i - 1));
				lineup.put(at, o);
			}
			stages.put(new JSONObject().put("stage", stage.getString("stage")).put("lineup", lineup));
		}
		return stages.toString();
	}

	private static Calendar time(JSONObject perf, String minutes, String clock, Calendar after) throws JSONException {
		Calendar c = Calendar.getInstance();
		if (perf.has(minutes)) {
			c.add(Calendar.MINUTE, perf.getInt(minutes));
			c.set(Calendar.SECOND, 0);
			return c;
		}
		String[] hm = perf.getString(clock).split(":");
		c.add(Calendar.DAY_OF_MONTH, perf.getInt("day"));
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
		c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
		c.set(Calendar.SECOND, 0);
		if (after != null && !c.after(after)) c.add(Calendar.DAY_OF_MONTH, 1);
		return c;
	}

	private static boolean contains(JSONArray a, String value) throws JSONException {
		for (int i = 0; i < a.length(); i++) if (a.getString(i).equals(value)) return true;
		return false;
	}

	private static void remove(JSONArray a, String value) throws JSONException {
		for (int i = a.length() - 1; i >= 0; i--) if (a.getString(i).equals(value)) a.remove(i);
	}

	private static Iterable<JSONObject> each(JSONArray a) throws JSONException {
		java.util.List<JSONObject> list = new java.util.ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
		return list;
	}
}
