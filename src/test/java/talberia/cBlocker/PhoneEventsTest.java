/*
 * Drives the phone service and its receivers under Robolectric: starting the service, blocking
 * incoming SMS and MMS, stopping at boot or on request, and crash reporting. setUp sets a fixed
 * Android ID and clears the shutdown flag and the CallTerminator singleton, static state that
 * would otherwise pass from one test to the next in the same process. The message test stores a
 * block rule through PhoneTestSupport, sends ordered broadcasts built from hand-made PDUs, runs
 * the main looper, then polls the call-log database until the background logging shows up. The
 * shutdown test depends on timing, sleeping so that earlier services make their checks before it
 * issues its request.
 */
package talberia.cBlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talberia.cBlocker.PhoneTestSupport.idle;
import static talberia.cBlocker.PhoneTestSupport.logged;
import static talberia.cBlocker.PhoneTestSupport.rule;
import static talberia.cBlocker.PhoneTestSupport.storeConfig;
import static talberia.cBlocker.PhoneTestSupport.waitFor;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import talberia.cBlocker.account.BlockAction;
import talberia.cBlocker.account.CallDirection;
import talberia.cBlocker.account.CallType;
import talberia.cBlocker.callcontrol.CallTerminator;
import talberia.cBlocker.res.StringRes;
import talberia.crash.CrashHandler;

@RunWith(RobolectricTestRunner.class)
public class PhoneEventsTest {
	/**
	 * Action strings of the system SMS and WAP-push broadcasts, written out as literals so the
	 * test can both send them and filter on them.
	 */
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	private static final String WAP_PUSH_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The crash test picks out log items by this ID, so the two strings must stay equal.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		// Reset so that a shutdown request left by an earlier test can't stop this test's
		// services.
		Service.shutdownRequested = false;
		// The listener is registered once per process; each test has a new TelephonyManager.
		Field listener = CallTerminator.class.getDeclaredField("_instance");
		listener.setAccessible(true);
		// With the static cleared, the next service creates a new listener and registers it on
		// this test's TelephonyManager.
		listener.set(null, null);
	}

	@Test
	public void serviceStartsListening() {
		// create() runs onCreate, which makes every registration checked below; the service is
		// never started or destroyed here.
		Service service = Robolectric.buildService(Service.class).create().get();

		boolean ticks = false;
		// Scans every dynamically registered receiver for an EventsReceiver whose filter has
		// TIME_TICK; the |= keeps the flag true once any one matches.
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			ticks |= receiver.broadcastReceiver instanceof EventsReceiver
					&& receiver.intentFilter.hasAction(Intent.ACTION_TIME_TICK);
		}
		assertTrue(ticks);
		// The TelephonyManager shadow keeps the registered listener, so this shows onCreate
		// installed the CallTerminator.
		assertTrue(shadowOf(service.getSystemService(TelephonyManager.class)).getListener() instanceof CallTerminator);
		assertNotNull(service.timer);
		assertFalse(GCMRegistrar.getRegistrationId(app).isEmpty());
		// onCreate replaces the process-wide default handler with the CrashHandler.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
	}

	@Test
	public void blockedSmsAndMmsAreAbortedAndLoggedAsMessages() throws Exception {
		// An incoming rule that hangs up on this number; storeConfig also rebuilds the block
		// database the receivers consult.
		storeConfig(app, rule("block", "+12025550606", BlockAction.HUNG_UP, CallDirection.INCOMING));
		// Robolectric registers the manifest's receivers by their actions alone, with no MIME type and
		// priority 0; this receiver comes after them.
		final List<String> later = new ArrayList<String>();
		// At priority -1 this receiver runs after the blocker, so it only sees a broadcast the
		// blocker did not abort.
		BroadcastReceiver laterReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				later.add(intent.getAction());
			}
		};
		IntentFilter messages = new IntentFilter(SMS_RECEIVED);
		messages.addAction(WAP_PUSH_RECEIVED);
		messages.setPriority(-1);
		app.registerReceiver(laterReceiver, messages);

		Intent sms = new Intent(SMS_RECEIVED);
		// Two PDUs from the same sender form one SMS in two parts; the logged message "Buy now"
		// shows they are joined in order.
		sms.putExtra("pdus", new Object[] {smsPdu("12025550606", "Buy "), smsPdu("12025550606", "now")});
		sms.putExtra("format", "3gpp");
		// Sent as an ordered broadcast, since only then can a receiver abort it.
		app.sendOrderedBroadcast(sms, null);
		idle();
		// idle() ran the main looper, where the blocker showed its toast.
		assertEquals(app.getString(StringRes.textBlocked), ShadowToast.getTextOfLatestToast());

		// Sent without its type, application/vnd.wap.mms-message, which Robolectric would not match.
		Intent mms = new Intent(WAP_PUSH_RECEIVED);
		mms.putExtra("data", mmsNotification("+12025550606", "Offer"));
		app.sendOrderedBroadcast(mms, null);
		idle();

		// Neither broadcast reached the later receiver, so the blocker aborted both.
		assertEquals(0, later.size());
		// Logged rows read action/callType/message; the MMS is expected under the incoming-SMS
		// call type as well.
		String blockedMessage = BlockAction.HUNG_UP.value + "/" + CallType.CALL_TYPE_INCOMING_SMS.value + "/";
		// The rows are written in the background, so the test polls; logged() strips non-digits
		// and matches the tail, so "+1" or "1" in front makes no difference.
		waitFor(() -> logged(app, "2025550606").size() == 2);
		List<String> rows = logged(app, "2025550606");
		// The two writes are independent, so their time order isn't fixed; after sorting, "…/Buy
		// now" comes before "…/Offer".
		rows.sort(null);
		assertEquals(Arrays.asList(blockedMessage + "Buy now", blockedMessage + "Offer"), rows);
	}

	@Test
	public void serviceStateFlagStopsTheServiceAtBoot() {
		// Turns the service off in CONFIG_STORE, the preferences the boot handling reads.
		app.getSharedPreferences("CONFIG_STORE", 0).edit().putBoolean("serviceStateActive", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// Robolectric records each stopService call; the one recorded next must name the Service
		// class.
		assertEquals(Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void requestShutdownStopsTheServiceAtTheCheck() throws Exception {
		// The services of earlier tests make their first checks, which would take the request.
		Thread.sleep(2000);
		final Service service = Robolectric.buildService(Service.class).create().get();
		// Issued after create, so the new service's check is the one that takes the request.
		Service.requestShutdown();
		// waitFor gives the service up to 15 s to call stopSelf.
		waitFor(() -> shadowOf(service).isStoppedBySelf());

		// The request is used up: a later start outlives its first check, 1.5 s in.
		Service again = Robolectric.buildService(Service.class).create().get();
		// 2.5 s leaves a margin past the check at 1.5 s.
		Thread.sleep(2500);
		assertFalse(shadowOf(again).isStoppedBySelf());
	}

	@Test
	public void throwablesAreLoggedWithTheDeviceIdAndUncaughtOnesHandedOn() {
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		// Installed before the service is built, so the CrashHandler installed by onCreate has
		// this handler to pass uncaught throwables on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, t) -> handedOn.add(t));
		Robolectric.buildService(Service.class).create();
		Throwable reported = new IllegalStateException("reported");
		Throwable uncaught = new IllegalStateException("uncaught");

		// report() only logs; it must not reach the handler that is passed on to, which the next
		// assertion checks.
		CrashHandler.report(reported);
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), uncaught);

		// Only the uncaught throwable is passed on.
		assertEquals(Arrays.asList(uncaught), handedOn);
		List<Throwable> logged = new ArrayList<Throwable>();
		// Collects the throwables of the crash tag's log items whose message carries the device ID
		// set in setUp; both throwables must be among them.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("talberia.crash")) {
			if (item.msg.contains("device-42")) {
				logged.add(item.throwable);
			}
		}
		assertTrue(logged.contains(reported));
		assertTrue(logged.contains(uncaught));
	}

	/**
	 * An SMS-DELIVER PDU (3GPP TS 23.040) from an international number, with UCS-2 text.
	 */
	private static byte[] smsPdu(String digits, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// no service centre, SMS-DELIVER, address length in digits, international
		write(pdu, 0x00, 0x04, digits.length(), 0x91);
		// Semi-octet address: each byte holds two digits, the second one in the high nibble, and
		// an odd count pads the last high nibble with F; for the 11 digits 12025550606, "1","2"
		// give 0x21 and the final "6" gives 0xF6.
		for (int i = 0; i < digits.length(); i += 2) {
			int high = (i + 1 < digits.length()) ? digits.charAt(i + 1) - '0' : 0xF;
			pdu.write(high << 4 | (digits.charAt(i) - '0'));
		}
		// protocol id, UCS-2, time stamp 25-01-01 12:34:56
		write(pdu, 0x00, 0x08, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00);
		// UTF-16BE gives the byte order of UCS-2, and the length byte counts octets: "Buy "
		// becomes 8; only the low byte of the length is written.
		byte[] data = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(data.length);
		pdu.write(data, 0, data.length);
		return pdu.toByteArray();
	}

	/**
	 * An m-notification-ind (OMA MMS encapsulation) as a WAP push carries it.
	 */
	private static byte[] mmsNotification(String from, String subject) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// Message-Type m-notification-ind, Transaction-Id, MMS-Version 1.2
		write(pdu, 0x8C, 0x82, 0x98, 'T', '1', 0, 0x8D, 0x92);
		// From: length, address-present token, address
		byte[] address = (from + "/TYPE=PLMN\0").getBytes(StandardCharsets.US_ASCII);
		// The value length counts the address-present token plus the address, hence +1; the
		// address keeps its terminating NUL.
		write(pdu, 0x89, address.length + 1, 0x80);
		pdu.write(address, 0, address.length);
		// Subject: length, UTF-8, text
		byte[] text = (subject + "\0").getBytes(StandardCharsets.UTF_8);
		// As for From, the length covers the charset byte plus the NUL-terminated text.
		write(pdu, 0x96, text.length + 1, 0xEA);
		pdu.write(text, 0, text.length);
		// Message-Class personal, Message-Size 3000, Expiry in 86400 s, Content-Location
		write(pdu, 0x8A, 0x80, 0x8E, 0x02, 0x0B, 0xB8, 0x88, 0x05, 0x81, 0x03, 0x01, 0x51, 0x80, 0x83);
		// Like the other text fields, the location ends with NUL.
		byte[] location = "http://mms.example/1\0".getBytes(StandardCharsets.US_ASCII);
		pdu.write(location, 0, location.length);
		return pdu.toByteArray();
	}

	/**
	 * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so tokens above 0x7F can be
	 * passed as plain ints.
	 */
	private static void write(ByteArrayOutputStream out, int... octets) {
		for (int octet : octets) {
			out.write(octet);
		}
	}
}
