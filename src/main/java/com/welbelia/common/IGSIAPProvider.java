/*
 * The calls a store provider answers: four lifecycle forwards, an activity-result hook whose true
 * return keeps the result from the base activity, and the game's purchase calls.
 */
package com.welbelia.common;

import android.content.Intent;

/**
 * A store's in-app-purchase provider. GSPlayerActivity builds the one that the build's iap flavour
 * names and forwards its lifecycle to it; the game makes the other calls.
 */
public interface IGSIAPProvider {

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	boolean getIsInitialized();

	void buyItem(String itemId);

	void consumeItem(String itemId);

	void requestPurchaseData(String[] itemIds);

	void restorePurchases();
}
