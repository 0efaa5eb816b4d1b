// The example: plays the Cordova host's part for NativeAccessPlugIn, under Robolectric as the Android host.
// Run it with: mvn test -Dtest=PluginHost -Dcalls=example/calls.txt
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PhoneProvider;
import stubs.ReplacementServer;
import talberia.cBlocker.App;
import talberia.cBlocker.NativeAccessPlugIn;

@RunWith(RobolectricTestRunner.class)
public class PluginHost {

	private static synchronized void print(String callbackId, PluginResult result) {
		System.out.println(callbackId + " " + result.getStatus() + " " + result.getMessage()
				+ " keepCallback=" + result.getKeepCallback());
	}

	@Test
	public void run() throws Exception {
		ReplacementServer server = ReplacementServer.start();
		try {
			// A phone has an ANDROID_ID, which DeviceInfo falls back on; Robolectric's has none.
			Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
					Settings.Secure.ANDROID_ID, "5e2f0c61a4b7d938");
			// The phone's contacts and call log, empty at first.
			PhoneProvider.register();
			Robolectric.buildActivity(App.class).create();
			NativeAccessPlugIn plugin = new NativeAccessPlugIn();
			Set<String> open = ConcurrentHashMap.newKeySet();
			plugin.host = (result, callbackId) -> {
				print(callbackId, result);
				if (!result.getKeepCallback()) {
					open.remove(callbackId);
				}
			};

			int n = 0;
			for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				int space = line.indexOf(' ');
				String action = space < 0 ? line : line.substring(0, space);
				JSONArray arguments = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
				String callbackId = action + "-" + (++n);

				// Like the web UI, each call waits for its answer before the next one is made.
				open.add(callbackId);
				PluginResult result = plugin.execute(action, arguments, callbackId);
				print(callbackId, result);
				if (!result.getKeepCallback()) {
					open.remove(callbackId);
				}
				long end = System.currentTimeMillis() + 30000;
				while (open.contains(callbackId) && System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(20);
				}
				if (open.remove(callbackId)) {
					System.out.println(callbackId + " no answer within 30 s");
				}
			}
		} finally {
			server.stop();
		}
	}
}
