/*
 * Connects the app's purchase table to the Android Play Billing client, implementing the
 * IGSIAPProvider calls the player makes and the billing callbacks that answer them. The
 * constructor starts a connection; once onBillingSetupFinished reports OK, requestPurchaseData
 * queries product details, which onSkuDetailsResponse caches and writes into GSPurchaseTable.
 * buyItem launches the purchase flow for a cached product, and onPurchasesUpdated or
 * restorePurchases pass the results to handlePurchases, which checks each signature and sets row
 * states. Consumable purchases wait in a map until consumeItem and onConsumeResponse reset them.
 * Table changes are handed to the renderer's threadSafeRaiseEvent rather than made on the billing
 * callback thread.
 */
package com.welbelia.player;

import android.content.Intent;
import android.content.res.Resources;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;
import com.welbelia.common.IGSIAPProvider;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves as its own listener for purchase updates, connection state, product details,
 * acknowledgements and consumption, so every asynchronous reply from _billingClient comes back to
 * a method of this class.
 */
public class GoogleBillingInAppPurchase implements IGSIAPProvider, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, AcknowledgePurchaseResponseListener, ConsumeResponseListener {

	private static final String LOG_TAG = "GSIAP";
	/**
	 * Built once in the constructor with this object as the purchase listener; it is never
	 * replaced, and only reconnected when onResume finds it not ready.
	 */
	private BillingClient _billingClient;

	private BillingClientStateListener _connectListener;
	private PurchasesUpdatedListener _purchaseUpdateListener;

	/**
	 * Set true only by a successful onBillingSetupFinished and never cleared; getIsInitialized
	 * also checks isReady, so a dropped connection still reads as not initialized.
	 */
	private boolean _isInitialized = false;
	private int _connectLimit = 5;
	/**
	 * Read from the IAPHasSubscriptions bool resource; when false, no SUBS queries are made even
	 * if the device supports them.
	 */
	private boolean _hasSubscriptions = true;
	/**
	 * Recorded during billing setup; together with _hasSubscriptions it gates both the SUBS price
	 * query and the SUBS purchase restore.
	 */
	private boolean _subsSupported = false;
	/**
	 * Base64 text of an X.509-encoded RSA public key read from the IAPKey string resource;
	 * verifyPurchase decodes it on every call.
	 */
	private String _googleLicenseKey = null;

	/**
	 * Once set, it stays true, so every later onResume with a ready client re-runs
	 * restorePurchases.
	 */
	private boolean _restoreCalled = false;											// used to help restore purchases

	/**
	 * Only the latest request is kept; a second call before setup finishes overwrites the first.
	 */
	private String[] _pendingPurchaseDataRequest = null;							// request that came in while we were initializing

	/**
	 * Keyed by product id and filled inside the renderer runnable of onSkuDetailsResponse; buyItem
	 * refuses any id with no entry, so details must be fetched before buying.
	 */
	private Map<String, SkuDetails> _skuDetailMap = new ConcurrentHashMap<String, SkuDetails>();
	/**
	 * Holds only verified, purchased, unacknowledged consumable purchases, keyed by product id,
	 * until consumeItem finds them and onConsumeResponse removes them.
	 */
	private Map<String, Purchase> _purchaseMap = new ConcurrentHashMap<String, Purchase>();

	/**
	 * GSPlayerActivity.Instance must already be set; if either resource name is missing,
	 * getIdentifier returns 0 and the lookup throws Resources.NotFoundException.
	 */
	public GoogleBillingInAppPurchase() {
		
		//
		// Init values
		//
		Resources res = GSPlayerActivity.Instance.getResources();
		String pn = GSPlayerActivity.Instance.getPackageName();
		_googleLicenseKey = res.getString(res.getIdentifier("IAPKey", "string", pn));
		_hasSubscriptions = res.getBoolean(res.getIdentifier("IAPHasSubscriptions", "bool", pn));

	    //
	    // Get the Billing Client
	    //
	    _billingClient = BillingClient.newBuilder(GSPlayerActivity.Instance).setListener(this).enablePendingPurchases().build();

	    //
        // Connect to the service
        //
        _billingClient.startConnection(this);
	}

    @Override
	public void onResume() {
		
		//
		// If we resume, setup the billing client again, if necessary
		//
		if (!_billingClient.isReady()) {
			// Reconnecting only replays a saved requestPurchaseData call when setup finishes;
			// restorePurchases is not run in this branch even if it was called before.
			_billingClient.startConnection(this);
		}
		//
		// Otherwise, restore purchases if necessary
		//
		else if (_restoreCalled) {
			restorePurchases();
		}
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onStop() {
		
	}

	@Override
	public void onDestroy() {

	}

    /**
     * An OK result with purchases goes to handlePurchases; a cancel resets pending rows; every
     * other case, including OK with a null list, falls into the last branch.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onPurchaseUpdated: " + Integer.toString(responseCode) + ":" + billingResult.getDebugMessage() );

        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(LOG_TAG, "onPurchasesUpdated: 'User Cancelled'");
            GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "onPurchasesUpdated: Processing Cancellations");
                    // The whole table is scanned and every row in the "pending" state is reset,
                    // not only the row that started this purchase flow.
                    int max = GSPurchaseTable.NumberOfRows();
                    for (int n = 0; n < max; n++) {
                        if (GSPurchaseTable.GetItemState(n).equals("pending")) {
                            GSPurchaseTable.SetItemState(n, "unpurchased");
                        }
                    }
                    GSPurchaseTable.UpdatePurchaseTable();
                }
            });
        } else {
            Log.e(LOG_TAG, "onPurchasesUpdated Other:" + Integer.toString(billingResult.getResponseCode()));
            // Handle any other error codes.
            GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent(new Runnable() {
                @Override
                public void run() {
                    // Example: an OK code with a null list skips the loop and only refreshes the
                    // table; an error code with two purchases resets each row that has a matching
                    // product id.
                    if (purchases != null) {
                        Log.d(LOG_TAG, "onPurchasesUpdated: Processing Purchases: " + Integer.toString(purchases.size()));
                        for (Purchase item : purchases) {
                            for (String sku: item.getSkus()) {
                                int n = GSPurchaseTable.GetRowForItemId(sku);
                                if (n >= 0) GSPurchaseTable.SetItemState(n,"unpurchased");
                            }
                        }
                    }
                    GSPurchaseTable.UpdatePurchaseTable();
                }
            });
        }
    }

    /**
     * A failed setup only logs; _isInitialized stays false and any saved data request waits until
     * a later connection, such as one started by onResume, succeeds.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onBillingSetupFinished: " + Integer.toString(billingResult.getResponseCode()));

        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
        	if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onBillingSetupFinished: OK");

        	BillingResult subsSupportedResult = _billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "subsSupportedResult: " + Integer.toString(subsSupportedResult.getResponseCode()) + ":" + billingResult.getDebugMessage());

            // A device without subscription support keeps SUBS products out of the price query and
            // the restore, even when the resource asks for them.
            _subsSupported = (subsSupportedResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
            _isInitialized = true;

	        // The request is replayed after _isInitialized is set, so getIsInitialized passes and
	        // the query runs; the saved request is then cleared.
	        if (_pendingPurchaseDataRequest != null) {
	            requestPurchaseData(_pendingPurchaseDataRequest);
	            _pendingPurchaseDataRequest = null;
            }
        }
    }

    /**
     * Only logs; because isReady then reports false, getIsInitialized returns false until onResume
     * reconnects.
     */
    @Override
    public void onBillingServiceDisconnected() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onBillingServiceDisconnected");
    }

    /**
     * Called once for the INAPP query and, with subscriptions enabled and supported, once more for
     * the SUBS query, so each data request can raise two events.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onSkuDetailsResponse: " + Integer.toString(billingResult.getResponseCode()) + ":" + billingResult.getDebugMessage());
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Items Found: " + (skuDetailsList != null ? String.valueOf(skuDetailsList.size()) : "null"));
        GameRenderer renderer = GSPlayerActivity.Instance.getRenderer();
        int resultCode = billingResult.getResponseCode();
        if (resultCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            renderer.threadSafeRaiseEvent(new Runnable() {
                public void run() {
                    // Populate the Purchase Table as we detect Skus
                    for (SkuDetails item : skuDetailsList) {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Updating Sku Details For: " + item.getSku());
                        // The cache is filled inside the runnable, so buyItem on a product finds
                        // it only after the renderer has run this update.
                        _skuDetailMap.put(item.getSku(), item);

                        // Products not listed in the purchase table are still cached for buying
                        // but give no title or price to show.
                        int index = GSPurchaseTable.GetRowForItemId(item.getSku());
                        if (index >= 0) {
                            String title = item.getTitle();
                            String price = item.getPrice();
                            GSPurchaseTable.SetItemName(index, title);
                            GSPurchaseTable.SetItemPrice(index, price);
                        }
                    }
                    GSPurchaseTable.UpdatePurchaseTable();
                }
            });
            renderer.threadSafeRaiseEvent("InAppPurchaseDataReceived", null, 0);
        }
        else {
            // A non-OK code or a null list gives this event, even when the other query of the same
            // request succeeds.
            Log.e(LOG_TAG, "requestPurchaseData: DATA NOT AVAILABLE");
            renderer.threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);
        }
    }

    /**
     * Only logs; the result code is not checked and no table state changes.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        Log.i(LOG_TAG, "onAcknowledgePurchaseResponse");
    }

    /**
     * The callback carries only the token, so the product ids are found by matching that token
     * against the stored purchases.
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, final String purchaseToken) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onConsumeResponse: " + Integer.toString(billingResult.getResponseCode()) + ":" + billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            ArrayList<String> expiredSkus = new ArrayList<String>();

            for (Purchase purchase : _purchaseMap.values()) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    for (String sku : purchase.getSkus()) {
                        expiredSkus.add(sku);
                    }
                }
            }

            GameRenderer renderer = GSPlayerActivity.Instance.getRenderer();
            if (expiredSkus.size() > 0) {
                final ArrayList<String> consumeThem = new ArrayList<String>();

                for (String sku : expiredSkus) {
                    // Entries are removed by product id, which is the map's key, so each matched
                    // product leaves the consumable store.
                    _purchaseMap.remove(sku);
                    consumeThem.add(sku);
                }

                renderer.threadSafeRaiseEvent(new Runnable() {
                    public void run() {
                        for (String sku : consumeThem) {
                            int index = GSPurchaseTable.GetRowForItemId(sku);
                            if (index >= 0) {
                                GSPurchaseTable.SetItemState(index, "unpurchased");
                                // The table is refreshed once for each product that has a row.
                                GSPurchaseTable.UpdatePurchaseTable();
                            }
                        }
                    }
                });
            }
        } else {
            Log.e(LOG_TAG, "Consume failed: " + billingResult.getDebugMessage());
        }
    }

    /**
     * Always returns true; purchase results now come through onPurchasesUpdated.
     */
    @Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "onActivityResult called. no longer in use.");
		return true;
	}

	@Override
	public boolean getIsInitialized() {
		// Requires a successful setup and a currently ready connection.
		return (_isInitialized && _billingClient != null && _billingClient.isReady());
	}


   	/**
   	 * An id with no cached details is ignored without any event or state change.
   	 */
   	@Override
	public void buyItem(final String itemId) {
   		
	    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "buyItem:" + itemId);

   		final SkuDetails itemSkuDetails = _skuDetailMap.get(itemId);
		if (itemSkuDetails != null) {

		    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Sku Item Found for " + itemId);

		    //
		    // Run this on the Gl thread... keeps thread updates safe.
		    //
            GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent(new Runnable() {

                public void run() {

                    //
                    // Set the purchase state as "pending"
                    //
                    int index = GSPurchaseTable.GetRowForItemId(itemId);
                    if (index >= 0) {
                        // Marking the row pending first lets the cancel branch of
                        // onPurchasesUpdated find and reset it.
                        GSPurchaseTable.SetItemState(index, "pending");
                        GSPurchaseTable.UpdatePurchaseTable();
                    }

                    //
                    // Process the purchase
                    //
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(itemSkuDetails).build();
                    // Runs inside the renderer runnable, so the flow is launched on that thread
                    // with the activity.
                    BillingResult result = _billingClient.launchBillingFlow(GSPlayerActivity.Instance, flowParams);
                    int responseCode = result.getResponseCode();
                    //
                    // Handle error case - we don't get callback in this case.
                    //
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        Log.e(LOG_TAG, "Error in launchBillingFlow:" + Integer.toString(responseCode));

                        //
                        // Mark the purchase state as "Unpurchased"
                        //
                        if (index >= 0) {
                            GSPurchaseTable.SetItemState(index, "unpurchased");
                            GSPurchaseTable.UpdatePurchaseTable();
                        }
                    }
                }
            });
        }
	}

    /**
     * Works only for purchases stored in _purchaseMap by handlePurchases; the table update happens
     * later, in onConsumeResponse.
     */
    @Override
    public void consumeItem(String itemId) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "consumeItem:" + itemId);
        //
        // Check we're a consumable item
        //
        final Purchase purchase = _purchaseMap.get(itemId);

        if (purchase != null) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "asyncConsume:" + itemId);
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            _billingClient.consumeAsync(consumeParams, this);
        } else {
            Log.e(LOG_TAG, "Could not find unconsumed purchase for " + itemId);
        }
    }

	/**
	 * itemIds must not be null, since its length is read first; the ids go to the INAPP query and,
	 * when allowed, to the SUBS query.
	 */
	@Override
	public void requestPurchaseData(String[] itemIds) {

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "requestPurchaseData: " + Integer.toString(itemIds.length));

		if (getIsInitialized()) {

            List<String> skuList = new ArrayList<String> ();
            for (String sku : itemIds)
                skuList.add(sku);

            //
		    // Get prices for IAP
		    //
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "requestPurchaseData: IAP");
		    // Every id is sent as an INAPP product; ids that do not match a product of this type
		    // are simply absent from the reply.
		    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            _billingClient.querySkuDetailsAsync(params.build(), this);

   			//
   			// Get prices for SUBS, if we want and if they're supported
   			//
		    if (_hasSubscriptions && _subsSupported) {
	            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "requestPurchaseData: SUBS");
                params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                _billingClient.querySkuDetailsAsync(params.build(), this);
		    }
		}
		else {
			//
			// We're not ready yet... save this off so that it is requested
			// once billing setup finishes
			//
			_pendingPurchaseDataRequest = itemIds;
		}
	}

	/**
	 * Uses the synchronous queryPurchases, so results go straight to handlePurchases, which queues
	 * the table updates on the renderer.
	 */
	@Override
	public void restorePurchases() {
        _restoreCalled = true;
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "restorePurchases");

        boolean bHandledInapp = false;
        Purchase.PurchasesResult result = _billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result == null) {
            Log.i(LOG_TAG, "restorePurchases: null purchase result");
        } else {
            Log.i(LOG_TAG, "INAPP list found.");
            handlePurchases(result.getPurchasesList());
            bHandledInapp = true;
        }

        if (_hasSubscriptions && _subsSupported) {
            result = _billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (result == null) {
                Log.i(LOG_TAG, "restorePurchases: null purchase result");
            } else {
                Log.i(LOG_TAG, "SUBS list found.");
                handlePurchases(result.getPurchasesList());
            }
        }

        final GameRenderer renderer = GSPlayerActivity.Instance.getRenderer();

        // Only the INAPP result decides the event; a null SUBS result does not change it, and an
        // empty INAPP list still counts as received.
        if (bHandledInapp)
            renderer.threadSafeRaiseEvent("InAppPurchaseDataReceived", null, 0);
        else
            renderer.threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);
    }

    /**
     * purchases must not be null; an empty list returns without refreshing the table.
     */
    private void handlePurchases(final List<Purchase> purchases) {
	    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "handlePurchases: " + Integer.toString(purchases.size()));
	    if (purchases.size() < 1) return;

        GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent(new Runnable() {
            public void run() {
                for (Purchase purchase : purchases) {
                    for (String sku : purchase.getSkus()) {
                        int index = GSPurchaseTable.GetRowForItemId(sku);
                        // One state covers every product id of the purchase, so all its rows end
                        // in the same state.
                        int state = purchase.getPurchaseState();
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "handling SKU:" + sku + " / row:" + Integer.toString(index) + " / state: " + Integer.toString(state));
                        if (index >= 0) {
                            // Purchases whose signature fails the check leave their rows
                            // unchanged.
                            if (verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                                switch (state) {
                                    case Purchase.PurchaseState.PURCHASED:
                                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "marking purchased...");
                                        // Already acknowledged purchases skip this, so an
                                        // acknowledged consumable never enters _purchaseMap and
                                        // cannot be consumed through consumeItem.
                                        if (!purchase.isAcknowledged()) {
                                            if (GSPurchaseTable.IsConsumable(index)) {
                                                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "setting up for future consumption...");
                                                _purchaseMap.put(sku, purchase);
                                            }
                                            else {
                                                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "acknowledging purchase...");
                                                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                                _billingClient.acknowledgePurchase(params, GoogleBillingInAppPurchase.this);
                                            }
                                        }
                                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Gettng sku details");
                                        SkuDetails details = _skuDetailMap.get(sku);
                                        // Example: a subscription whose auto-renew is off shows
                                        // "expiring"; if its details are not cached yet, it shows
                                        // "purchased" instead.
                                        if (details != null && BillingClient.SkuType.SUBS.equals(details.getType()) && !purchase.isAutoRenewing()) {
                                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Setting as expiring");
                                            GSPurchaseTable.SetItemState(index, "expiring");
                                        } else {
                                            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Setting as purchased");
                                            GSPurchaseTable.SetItemState(index, "purchased");
                                        }
                                        break;
                                    case Purchase.PurchaseState.PENDING:
                                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "marking pending...");
                                        GSPurchaseTable.SetItemState(index, "pending");
                                        break;
                                    // Any state not listed in this switch leaves the row as it
                                    // was.
                                    case Purchase.PurchaseState.UNSPECIFIED_STATE:
                                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Setting as unpurchased");
                                        GSPurchaseTable.SetItemState(index, "unpurchased");
                                        break;
                                }
                            }
                        }
                    }
                }
                GSPurchaseTable.UpdatePurchaseTable();
            }
        });
    }

    /**
     * Returns false, after logging, whenever the key cannot be decoded or parsed or the signature
     * check throws; otherwise it returns the result of the RSA check.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "verifyPurchase");

        PublicKey key;
        try {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Getting Public Key");
            byte[] decodedKey = Base64.decode(_googleLicenseKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        }
        catch(Exception e) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "verifyPurchase: false");
            Log.e(LOG_TAG, e.toString());
            return false;
        }

        try {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "Checking Signature");
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The JSON is turned into bytes with the platform's default charset and checked with
            // SHA1withRSA against the Base64-decoded signature.
            sig.update(signedData.getBytes());
            boolean ret = sig.verify(Base64.decode(signature, Base64.DEFAULT));
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "verifyPurchase: " + Boolean.toString(ret));
            return ret;
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "verifyPurchase: false");
            return false;
        }
    }
}
