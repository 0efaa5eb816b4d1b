/*
 * Replacement servers for the tests and the example: one JDK HttpServer on 127.0.0.1 with a free
 * port. It replaces
 * - the backend at https://www.backend.example/app/ (ServerApi, CallLogPostTask), under /app/:
 *   accounts, devices, session cookies, configs, call logs, contacts and the community list, kept in
 *   memory; an error reply is {"result":"error","code":N,"details":...}, code 10 meaning no valid
 *   session and code 20 wrong credentials;
 * - the licence service at https://services.example/v1/services/ (LicenseApi), under /v1/services/:
 *   a stand-in that always refuses (Ping answers true, GetPriciestActiveLicense finds no licence).
 * Replies are gzip-encoded when the request accepts gzip. start() points ServerApi.backendUrl and
 * ServiceClient.servicesUrl at it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import talberia.ServiceClient;
import talberia.cBlocker.account.ServerApi;

public class ReplacementServer {
	public static class Account {
		public String password;
		public JSONObject config;
		public final Map<String, Device> devices = new HashMap<>();
	}

	public static class Device {
		public final JSONArray callLogs = new JSONArray();
		public JSONObject contacts;
	}

	private final HttpServer server;
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>(); // cookie value -> email
	private long lastChange;

	private ReplacementServer() throws IOException {
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", this::handle);
	}

	public static ReplacementServer start() throws IOException {
		ReplacementServer replacement = new ReplacementServer();
		replacement.server.start();
		String base = "http://127.0.0.1:" + replacement.server.getAddress().getPort();
		ServerApi.backendUrl = base + "/app/";
		ServiceClient.servicesUrl = base + "/v1/services/";
		return replacement;
	}

	public void stop() {
		this.server.stop(0);
	}

	public synchronized Account account(String email) {
		return this.accounts.get(email);
	}

	// Drops every session, as a server restart or an expired login does.
	public synchronized void endSessions() {
		this.sessions.clear();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String reply;
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject data = body.isEmpty() ? new JSONObject() : new JSONObject(body);

			if (path.startsWith("/v1/services/")) {
				reply = licence(path.substring("/v1/services/".length()));
			} else if (path.startsWith("/app/")) {
				reply = backend(exchange, path.substring("/app/".length()), query, data);
			} else {
				reply = null;
			}
			if (reply == null) {
				status = 404;
				reply = error(404, "Not found");
			}
		} catch (JSONException e) {
			status = 400;
			reply = error(400, e.getMessage());
		}
		send(exchange, status, reply);
	}

	private static String licence(String name) {
		if (name.equals("Ping")) {
			return "true";
		} else if (name.equals("GetPriciestActiveLicense")) {
			return "[]";
		}
		return null;
	}

	private String backend(HttpExchange exchange, String name, Map<String, String> query, JSONObject data)
			throws JSONException {
		if (name.equals("Account/Register")) {
			String email = data.optString("email");
			Account account = this.accounts.get(email);
			if (data.optBoolean("isNewAccount")) {
				if (account != null) {
					return error(30, "The email is already registered");
				}
				account = new Account();
				account.password = data.optString("password");
				account.config = new JSONObject().put("block", new JSONObject().put("entries", new JSONArray()))
						.put("allow", new JSONObject().put("entries", new JSONArray()));
				this.accounts.put(email, account);
			} else if (account == null || !account.password.equals(data.optString("password"))) {
				return error(20, "Wrong email or password");
			}
			device(account, data.optString("deviceKey"));
			return startSession(exchange, email);
		} else if (name.equals("Account/LogOn")) {
			String email = data.optString("email");
			Account account = this.accounts.get(email);
			if (account == null || !account.password.equals(data.optString("password"))) {
				return error(20, "Wrong email or password");
			}
			return startSession(exchange, email);
		} else if (name.equals("Services/CommunityBlocked")) {
			return String.valueOf(communityBlocked(query.getOrDefault("phoneNumber", "")));
		} else if (!name.startsWith("Services/")) {
			return null;
		}

		Account account = this.accounts.get(this.sessions.get(sessionCookie(exchange)));
		if (account == null) {
			return error(10, "User is not valid");
		}
		JSONObject ok = new JSONObject().put("result", "ok");

		if (name.equals("Services/ChangePassword")) {
			if (!account.password.equals(data.optString("oldPassword"))) {
				return error(20, "Wrong password");
			}
			account.password = data.optString("newPassword");
		} else if (name.equals("Services/GetConfig")) {
			device(account, query.get("deviceKey"));
			return account.config.toString();
		} else if (name.equals("Services/GetConfigLastChange")) {
			return ok.put("lastAccess", account.config.optLong("lastChange")).toString();
		} else if (name.equals("Services/SaveConfig")) {
			this.lastChange = Math.max(System.currentTimeMillis(), this.lastChange + 1);
			JSONObject config = data.optJSONObject("config");
			account.config = new JSONObject((config == null) ? "{}" : config.toString()).put("lastChange", this.lastChange);
			device(account, data.optString("deviceKey"));
			ok.put("lastChange", this.lastChange);
		} else if (name.equals("Services/PostCallLogs")) {
			device(account, data.optString("deviceKey")).callLogs.put(data.optJSONObject("callLogs"));
		} else if (name.equals("Services/UpdateContacts")) {
			device(account, data.optString("deviceKey")).contacts = data.optJSONObject("contacts");
		} else if (name.equals("Services/ClearContacts")) {
			device(account, data.optString("deviceKey")).contacts = null;
		} else {
			return null;
		}
		return ok.toString();
	}

	private String startSession(HttpExchange exchange, String email) throws JSONException {
		String session = UUID.randomUUID().toString();
		this.sessions.put(session, email);
		exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
		return new JSONObject().put("result", "ok").toString();
	}

	private static Device device(Account account, String deviceKey) {
		return account.devices.computeIfAbsent(deviceKey, key -> new Device());
	}

	// True when the block entries of any account's saved config name the number. Plain entries
	// compare their last seven digits, as the phone does; '#' stands for one digit, '*' for any.
	private boolean communityBlocked(String number) {
		String digits = number.replaceAll("[^0-9]", "");
		if (digits.isEmpty()) {
			return false;
		}
		for (Account account : this.accounts.values()) {
			JSONObject block = account.config.optJSONObject("block");
			JSONArray entries = (block == null || !block.optBoolean("enabled", true)) ? null : block.optJSONArray("entries");
			for (int i = 0; entries != null && i < entries.length(); i++) {
				JSONObject entry = entries.optJSONObject(i);
				String pattern = (entry == null) ? "" : entry.optString("pattern").replaceAll("[^0-9*#]", "");
				if (pattern.contains("*") || pattern.contains("#")) {
					if (digits.matches(pattern.replace("#", "[0-9]").replace("*", "[0-9]*"))) {
						return true;
					}
				} else if (!pattern.isEmpty() && lastDigits(pattern).equals(lastDigits(digits))) {
					return true;
				}
			}
		}
		return false;
	}

	private static String lastDigits(String digits) {
		return digits.substring(Math.max(0, digits.length() - 7));
	}

	private static String sessionCookie(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		for (String cookie : (header == null) ? new String[0] : header.split(";")) {
			String[] pair = cookie.trim().split("=", 2);
			if (pair.length == 2 && pair[0].equals("session")) {
				return pair[1];
			}
		}
		return "";
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> result = new HashMap<>();
		for (String pair : (rawQuery == null) ? new String[0] : rawQuery.split("&")) {
			String[] parts = pair.split("=", 2);
			result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
					(parts.length < 2) ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
		}
		return result;
	}

	private static String error(int code, String details) {
		try {
			return new JSONObject().put("result", "error").put("code", code).put("details", details).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, String reply) throws IOException {
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (accepted != null && accepted.contains("gzip")) {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
				gzip.write(bytes);
			}
			bytes = packed.toByteArray();
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
		}
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
