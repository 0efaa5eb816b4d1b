/*
 * Runs ServerApi, ConfigManager and ServiceClient against a ReplacementServer that is started for
 * each test and stopped after it. setUp zeroes ConfigManager's static last sync time, stores the
 * device uuid and registers an account, which leaves a session cookie that later calls reuse. The
 * tests cover a password change, pushing and reading the config, refreshing a stale cache, logging
 * on again after the server ends sessions, refusing a wrong password, gzip replies, uploads, and
 * community blocking across two accounts. Work that finishes in the background is polled for up to
 * 100 × 50 ms, about 5 s.
 */
package talberia.cBlocker.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ReplacementServer;
import talberia.ServiceClient;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
	private static final String EMAIL = "ann@example.org";
	private static final String DEVICE = "device-1";
	private ReplacementServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		this.server = ReplacementServer.start();
		this.context = RuntimeEnvironment.getApplication();
		// the last sync time outlives a test: reset it, so pushConfig pushes at once
		Field lastSyncTime = ConfigManager.class.getDeclaredField("lastSyncTime");
		lastSyncTime.setAccessible(true);
		lastSyncTime.set(null, 0L);
		PrefsStore.putString(this.context, "CONFIG_STORE", "uuid", DEVICE);
		// Registration also logs on, storing the session cookie that the first test checks.
		assertEquals("ok", ServerApi.register(this.context, EMAIL, "pw1", DEVICE, "Phone", true).getString("result"));
	}

	@After
	public void tearDown() {
		this.server.stop();
	}

	@Test
	public void changesPasswordInTheRegisteredSessionAndLogsOnWithIt() throws Exception {
		assertNotNull(this.context.getSharedPreferences("COOKIES", 0).getString("session", null));
		// A new client, as after a restart, takes the session from the stored cookies
		Field httpClient = ServerApi.class.getDeclaredField("httpClient");
		httpClient.setAccessible(true);
		httpClient.set(null, null);
		assertEquals("ok", ServerApi.changePassword(this.context, "pw1", "pw2").getString("result"));
		// The old password is now refused with code 20, the same code the gzip test expects for a
		// wrong password.
		assertEquals(20, ServerApi.logOn(this.context, EMAIL, "pw1", true).getInt("code"));
		assertEquals("ok", ServerApi.logOn(this.context, EMAIL, "pw2", true).getString("result"));
	}

	@Test
	public void pushedConfigIsReadBackFromTheServer() throws Exception {
		ConfigManager.pushConfig(this.context, blocking("5550100"));
		// The server's copy of the account config shows the push arrived at once.
		assertEquals("5550100", firstPattern(this.server.account(EMAIL).config));

		// With the cached config dropped, getConfig must fetch it from the server.
		PrefsStore.putString(this.context, "CONFIG_STORE", "config", null);
		assertEquals("5550100", firstPattern(ConfigManager.getConfig(this.context)));
	}

	@Test
	public void staleCacheIsRefreshedWithTheServersNewerConfig() throws Exception {
		// lastSync 0 makes the cache stale, while the server holds a different pattern.
		PrefsStore.putJson(this.context, "CONFIG_STORE", "config", blocking("5550100").put("lastSync", 0));
		ServerApi.saveConfig(this.context, DEVICE, blocking("5550199"));

		// getConfig answers at once from the stale cache; the server's newer config reaches the
		// preferences later, so the loop below polls for it.
		assertEquals("5550100", firstPattern(ConfigManager.getConfig(this.context)));
		for (int i = 0; i < 100 && !"5550199".equals(firstPattern(storedConfig())); i++) {
			Thread.sleep(50);
		}
		assertEquals("5550199", firstPattern(storedConfig()));
	}

	@Test
	public void lostSessionLogsOnAgain() throws Exception {
		ServerApi.saveConfig(this.context, DEVICE, blocking("5550100"));
		ConfigManager.setUsername(this.context, EMAIL);
		ConfigManager.setPassword(this.context, "pw1");
		this.server.endSessions();
		// With sessions ended, getConfig has to log on again with the stored username and password
		// and still returns the server's config.
		assertEquals("5550100", firstPattern(ConfigManager.getConfig(this.context)));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		ConfigManager.setUsername(this.context, EMAIL);
		ConfigManager.setPassword(this.context, "wrong");
		this.server.endSessions();
		try {
			// The server refuses the stored password, and getConfig ends in
			// InvalidCredentialsException instead of returning a config.
			ConfigManager.getConfig(this.context);
			fail("a refused log-on must end in InvalidCredentialsException");
		} catch (InvalidCredentialsException expected) {
		}
	}

	@Test
	public void gzipReplyIsUnpackedByTheInterceptors() throws Exception {
		DefaultHttpClient client = ServiceClient.createHttpClient(0);
		final String[] encoding = new String[1];
		// Added at index 0 so it runs first among the response interceptors and records
		// Content-Encoding as the server sent it.
		client.addResponseInterceptor((response, httpContext) -> {
			Header header = response.getFirstHeader("Content-Encoding");
			encoding[0] = (header == null) ? null : header.getValue();
		}, 0);
		JSONObject login = new JSONObject().put("email", EMAIL).put("password", "wrong");

		JSONArray reply = ServiceClient.postRequest(client, ServerApi.backendUrl, "Account/LogOn", login);
		assertEquals("gzip", encoding[0]);
		// The body parsed as JSON, so it was inflated; code 20 is the refused log-on.
		assertEquals(20, reply.getJSONObject(0).getInt("code"));
	}

	@Test
	public void uploadsReachTheServer() throws Exception {
		ServerApi.updateContacts(this.context, DEVICE, new JSONObject().put("7", "Bob"));
		assertEquals("Bob", this.server.account(EMAIL).devices.get(DEVICE).contacts.getString("7"));
		ServerApi.clearContacts(this.context, DEVICE);
		// After clearing, the server keeps the device's contacts as null, not an empty object.
		assertNull(this.server.account(EMAIL).devices.get(DEVICE).contacts);

		ServerApi.postCallLogs(this.context, DEVICE, new JSONObject().put("number", "5550100"));
		// Call logs reach the server in the background, so the count is polled before the check.
		for (int i = 0; i < 100 && this.server.account(EMAIL).devices.get(DEVICE).callLogs.length() == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals("5550100", this.server.account(EMAIL).devices.get(DEVICE).callLogs.getJSONObject(0).getString("number"));
	}

	@Test
	public void communityCallerTypeBlocksWhatAnotherAccountBlocks() throws Exception {
		ServerApi.register(this.context, "bob@example.org", "pw", "device-2", "Phone", true);
		// The second account stores the number with "+1", a space and a dash, yet it must match
		// the bare 5550100 below.
		ServerApi.saveConfig(this.context, "device-2", blocking("+1 555-0100"));
		JSONObject community = new JSONObject().put("id", "P-COMMUNITY");
		// This config blocks only through the P-COMMUNITY group, with no entries of its own.
		ConfigManager.saveConfig(this.context, new JSONObject().put("groups", new JSONArray())
				.put("block", new JSONObject().put("groups", new JSONArray().put(community))));

		// findDecisions returns a raw ArrayList, so each item is cast to BlockDecision.
		ArrayList decisions = BlockDatabase.findDecisions(this.context, "5550100", CallDirection.INCOMING);
		assertEquals(1, decisions.size());
		assertEquals(BlockAction.HUNG_UP.value, ((BlockDecision) decisions.get(0)).getAction());
		// A number that no account blocks gets no decision.
		assertTrue(BlockDatabase.findDecisions(this.context, "5550111", CallDirection.INCOMING).isEmpty());
	}

	private static JSONObject blocking(String number) throws Exception {
		JSONObject entry = new JSONObject().put("pattern", number);
		return new JSONObject().put("block", new JSONObject().put("entries", new JSONArray().put(entry)));
	}

	private static String firstPattern(JSONObject config) {
		// Each opt call gives null when a part is missing, so this only works on a config with at
		// least one block entry.
		return config.optJSONObject("block").optJSONArray("entries").optJSONObject(0).optString("pattern");
	}

	private JSONObject storedConfig() throws Exception {
		// Reads the cached config straight from the preferences, without getConfig's refresh.
		return PrefsStore.getJsonValue(this.context, "CONFIG_STORE", "config");
	}
}
