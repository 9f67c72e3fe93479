/*
 * Checks that launching with the billing service bound gives the Google provider and that it
 * connects, and that the table holds the three rows in the resources.
 */
package com.welbelia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.android.vending.billing.InAppBillingService;
import com.welbelia.player.GoogleBillingInAppPurchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GSPlayerActivityTest {

	@Test
	public void startBuildsTheFlavoursProviderAndConnects() throws Exception {
		ShadowLog.setLoggable("GSIAP", Log.DEBUG);
		// Bound before setup runs onCreate, so the service is in place when the provider is made.
		new InAppBillingService().bind(RuntimeEnvironment.getApplication());
		GSPlayerActivity activity = Robolectric.buildActivity(GSPlayerActivity.class).setup().get();
		// Connecting is asynchronous: each round runs the main looper's queued work and then
		// sleeps, for at most 100 rounds of 20 ms, about two seconds.
		for (int n = 0; n < 100 && !activity.getIAPProvider().getIsInitialized(); n++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(activity.getIAPProvider() instanceof GoogleBillingInAppPurchase);
		assertTrue(activity.getIAPProvider().getIsInitialized());
		assertEquals(3, GSPurchaseTable.NumberOfRows());
		// Rows follow the order of IAPItemIds, so premium_monthly is the third row and coins_100,
		// row 0, is consumable.
		assertEquals(2, GSPurchaseTable.GetRowForItemId("premium_monthly"));
		assertTrue(GSPurchaseTable.IsConsumable(0));
	}
}
