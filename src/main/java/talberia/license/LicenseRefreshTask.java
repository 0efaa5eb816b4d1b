/*
 * Runnable that refetches and recaches one license off the calling thread;
 * License.getOrFetchLicense starts it when it returns a stale cached copy, and JSON errors are
 * logged here.
 */
package talberia.license;

import android.content.Context;

import talberia.crash.CrashHandler;

import org.json.JSONException;

class LicenseRefreshTask implements Runnable {
	private final Context context;
	private final String proKey;
	private final String client;

	LicenseRefreshTask(Context _context, String _proKey, String _client) {
		context = _context;
		proKey = _proKey;
		client = _client;
	}

	@Override
	public void run() {
		try{
			License.fetchLicense(context, proKey, client);
		}catch(JSONException e){
			CrashHandler.logException(Thread.currentThread(), e);
		}
	}
}
