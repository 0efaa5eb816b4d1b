/*
 * Checks the licence client against ReplacementServer, whose licence endpoint reports no licence,
 * so a license that is fetched or loaded is inactive. It also checks that starting a purchase
 * opens the store page with a VIEW intent.
 */
package talberia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
	private ReplacementServer server;
	private Application context;

	@Before
	public void setUp() throws Exception {
		// A new server for each test points ServiceClient.servicesUrl at it before any License
		// call is made.
		this.server = ReplacementServer.start();
		this.context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		this.server.stop();
	}

	@Test
	public void licenceFetchedFromTheServiceStaysInactiveAndIsCached() throws Exception {
		assertFalse(License.getLicense(this.context, "YOUR_APP_ID", "ann@example.org").isActive);
		// Loads the licence that getLicense fetched in the line above; it must come back inactive
		// as well.
		assertFalse(License.loadLicense(this.context, "YOUR_APP_ID", 24).isActive);
	}

	@Test
	public void purchaseOpensTheStorePage() {
		assertTrue(LicenseApi.startPurchase(this.context, "YOUR_APP_ID", "ann@example.org", "ann@example.org"));
		Intent intent = shadowOf(this.context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The client id is URL-encoded in the query, so the e-mail's @ appears as %40.
		assertTrue(intent.getDataString(), intent.getDataString().startsWith("https://www.storefront.example/Purchase?appKey=YOUR_APP_ID&clientId=ann%40example.org"));
	}
}
