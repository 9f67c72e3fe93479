/*
 * Drives the provider through the game's calls and checks the results in the purchase table and in
 * the logs. Each test stocks the store with two products and launches the activity, with the
 * service bound or not. It then polls the logs: events counts the renderer's event lines, logged
 * searches any tag, and lastRow gives the latest printed form of a row. Table reads follow
 * onRenderer, so work already posted to the renderer thread has run first.
 */
package com.welbelia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBillingService;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.IGSIAPProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The game's calls on the provider that GSPlayerActivity builds, answered by the Play billing
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingInAppPurchaseTest {

	private InAppBillingService store;
	private ActivityController<GSPlayerActivity> controller;
	private IGSIAPProvider provider;

	@Before
	public void stockTheStore() throws Exception {
		store = new InAppBillingService();
		// remove_ads, the middle row, is not in this catalogue, so store details never reach it.
		store.addProduct("coins_100", "inapp", "100 Coins", "$0.99");
		store.addProduct("premium_monthly", "subs", "Premium", "$4.99");
	}

	private void launch(boolean storeBound) throws Exception {
		// Binding must come before setup builds the provider; with storeBound false, the provider
		// is left unconnected and the test does not wait.
		if (storeBound) store.bind(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(GSPlayerActivity.class).setup();
		provider = controller.get().getIAPProvider();
		if (storeBound) waitFor(provider::getIsInitialized);
	}

	@Test
	public void requestPurchaseDataFillsKnownRowsWithTheStoresDetails() throws Exception {
		launch(true);
		provider.requestPurchaseData(new String[] { "coins_100", "premium_monthly", "unknown_item" });
		waitFor(() -> events("InAppPurchaseDataReceived") == 2);
		// unknown_item has no row and remove_ads was not requested, so only rows 0 and 2 gain a
		// name and price; row 1 prints its empty fields as two spaces between bars.
		assertEquals("coins_100 | 100 Coins | $0.99 | unpurchased | consumable", lastRow(0));
		assertEquals("remove_ads |  |  | unpurchased", lastRow(1));
		assertEquals("premium_monthly | Premium | $4.99 | unpurchased", lastRow(2));
	}

	@Test
	public void buyItemAnsweredUnpaidGoesPendingThenResetsEveryPendingRow() throws Exception {
		launch(true);
		provider.requestPurchaseData(new String[] { "coins_100" });
		waitFor(() -> events("InAppPurchaseDataReceived") == 2);
		// Row 1 is made pending so the test can check that a cancelled buy resets pending rows
		// other than the one bought.
		onRenderer(() -> GSPurchaseTable.SetItemState(1, "pending"));
		provider.buyItem("coins_100");
		// The store answers every buy unpaid, and the provider logs this as 'User Cancelled'.
		waitFor(() -> logged("GSIAP", "'User Cancelled'"));
		// An empty job: the renderer runs posts in order, so everything posted before it has run
		// once it returns.
		onRenderer(() -> { });
		// Row 0 must have been logged as pending first, yet both rows end unpurchased.
		assertTrue(logged("GSPurchaseTable", "row 0: coins_100 | 100 Coins | $0.99 | pending"));
		assertEquals("unpurchased", GSPurchaseTable.GetItemState(0));
		assertEquals("unpurchased", GSPurchaseTable.GetItemState(1));
	}

	@Test
	public void buyItemWithoutStoreDetailsDoesNothing() throws Exception {
		launch(true);
		// No details were requested for premium_monthly, so the test expects no buy to start: the
		// row stays unpurchased and no pending row is ever logged.
		provider.buyItem("premium_monthly");
		onRenderer(() -> { });
		assertEquals("unpurchased", GSPurchaseTable.GetItemState(2));
		assertFalse(logged("GSPurchaseTable", "pending"));
	}

	@Test
	public void restorePurchasesRaisesTheDataEventAndRepeatsOnResume() throws Exception {
		launch(true);
		provider.restorePurchases();
		waitFor(() -> events("InAppPurchaseDataReceived") == 1);
		// The test expects the pause and resume to make the provider fetch again, which raises a
		// second data event.
		controller.pause().resume();
		waitFor(() -> events("InAppPurchaseDataReceived") == 2);
		assertEquals("unpurchased", GSPurchaseTable.GetItemState(1));
	}

	@Test
	public void restoredPurchaseFailingTheSignatureCheckLeavesItsRow() throws Exception {
		launch(true);
		// The test expects this owned purchase to fail the provider's signature check: the INAPP
		// list is found, but row 1 stays unpurchased and no acknowledge is logged.
		store.addPurchase("inapp", "{\"productId\":\"remove_ads\",\"purchaseState\":0,\"purchaseToken\":\"token-1\",\"acknowledged\":false}", "c2lnbmF0dXJl");
		provider.restorePurchases();
		waitFor(() -> events("InAppPurchaseDataReceived") == 1);
		assertTrue(logged("GSIAP", "INAPP list found."));
		assertEquals("unpurchased", GSPurchaseTable.GetItemState(1));
		assertFalse(logged("GSIAP", "onAcknowledgePurchaseResponse"));
	}

	@Test
	public void consumeItemWithNothingParkedLogsAnError() throws Exception {
		launch(true);
		// Nothing was bought, so the provider has no unconsumed purchase and only logs the error.
		provider.consumeItem("coins_100");
		assertTrue(logged("GSIAP", "Could not find unconsumed purchase for coins_100"));
		assertEquals("unpurchased", GSPurchaseTable.GetItemState(0));
	}

	@Test
	public void requestBeforeSetupIsKeptUntilResumeReconnects() throws Exception {
		launch(false);
		// Made while the provider has no service; the test expects the request to be kept and sent
		// once resume reconnects after the bind.
		provider.requestPurchaseData(new String[] { "premium_monthly" });
		store.bind(RuntimeEnvironment.getApplication());
		controller.pause().resume();
		waitFor(() -> events("InAppPurchaseDataReceived") == 2);
		assertEquals("premium_monthly | Premium | $4.99 | unpurchased", lastRow(2));
		// The test expects the provider to claim this result, even with null data, so
		// GSPlayerActivity would not pass it to the base class.
		assertTrue(provider.onActivityResult(0, 0, null));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 250 rounds of 20 ms, about five seconds, each running the main looper's due work
		// first; the final assert fails the test if the condition still does not hold.
		for (int n = 0; n < 250 && !done.getAsBoolean(); n++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Runs work on the game's thread and waits until it and all that was raised before it ran.
	 */
	private static void onRenderer(Runnable work) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent(() -> { work.run(); done.countDown(); });
		// Fails if the renderer has not reached this job within five seconds.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	private static long events(String name) {
		// The trailing space stops a name from also counting longer event names that begin with
		// it.
		return ShadowLog.getLogsForTag("GameRenderer").stream().filter(log -> log.msg.contains("event: " + name + " ")).count();
	}

	private static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
	}

	private static String lastRow(int row) {
		String found = null;
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("GSPurchaseTable")) {
			// Later lines overwrite earlier ones, so the newest form of the row wins; the result
			// is null if the row was never logged.
			if (log.msg.startsWith("row " + row + ": ")) found = log.msg.substring(("row " + row + ": ").length());
		}
		return found;
	}
}
