/*
 * Hosts the game: onCreate makes the renderer thread, loads and logs the purchase rows, then
 * builds a GoogleBillingInAppPurchase only for the googleiap flavour and leaves the provider null
 * otherwise. Each lifecycle callback checks for null before it forwards to the provider.
 */
package com.welbelia.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorvanor.puzzlemole.BuildConfig;
import com.welbelia.player.GoogleBillingInAppPurchase;

/**
 * The player's activity: it makes the game's renderer, loads the purchase table and builds the
 * in-app-purchase provider that the build's iap flavour names, then forwards its lifecycle to it.
 */
public class GSPlayerActivity extends Activity {

	public static GSPlayerActivity Instance;

	private GameRenderer _renderer;
	private IGSIAPProvider _iapProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Instance = this;
		_renderer = new GameRenderer();
		// Loaded before UpdatePurchaseTable, which would log nothing from the initial empty id
		// array, and before the provider is built.
		GSPurchaseTable.LoadPurchaseTable(getResources(), getPackageName());
		GSPurchaseTable.UpdatePurchaseTable();
		if ("googleiap".equals(BuildConfig.FLAVOR_iap)) {
			_iapProvider = new GoogleBillingInAppPurchase();
		}
	}

	public GameRenderer getRenderer() {
		return _renderer;
	}

	/**
	 * The provider that the game calls, or null when the build has no store.
	 */
	public IGSIAPProvider getIAPProvider() {
		return _iapProvider;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_iapProvider != null) _iapProvider.onResume();
	}

	@Override
	protected void onPause() {
		// The provider hears pause, stop and destroy before the base class, and resume after it.
		if (_iapProvider != null) _iapProvider.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (_iapProvider != null) _iapProvider.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (_iapProvider != null) _iapProvider.onDestroy();
		// Runs after the provider's onDestroy, so work the provider posts while closing still
		// runs: quitSafely handles the messages already due, then ends the thread.
		_renderer.quitSafely();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A true return means the provider handled the result; only otherwise, or when there is no
		// provider, does the base class get it.
		if (_iapProvider == null || !_iapProvider.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
