// Stand-in for the phone's telephony service (com.remote.control.service.IServiceControl), which
// only a device has: it records each hang-up and each dialled code. ShadowTelephony hands it to the
// app through TelephonyManager's hidden getITelephony().
package stubs;

import com.remote.control.service.IServiceControl;

import java.util.ArrayList;
import java.util.List;

public class TelephonyStandIn implements IServiceControl {

	private static int hangUps;
	private static final List<String> dialled = new ArrayList<String>();

	public static synchronized int hangUps() {
		return hangUps;
	}

	public static synchronized List<String> dialled() {
		return new ArrayList<String>(dialled);
	}

	public static synchronized void reset() {
		hangUps = 0;
		dialled.clear();
	}

	@Override
	public boolean endCall() {
		synchronized (TelephonyStandIn.class) {
			hangUps++;
		}
		return true;
	}

	@Override
	public void dial(String code) {
		synchronized (TelephonyStandIn.class) {
			dialled.add(code);
		}
	}
}
