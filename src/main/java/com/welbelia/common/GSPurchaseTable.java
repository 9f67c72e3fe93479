/*
 * Keeps the purchase rows in parallel static arrays indexed by row: item id, name, price, state
 * and consumable flag. LoadPurchaseTable sizes and resets all of them from two string-array
 * resources. The other methods address a row by its index, which GetRowForItemId finds, and
 * UpdatePurchaseTable logs every row. Every caller shares these arrays.
 */
package com.welbelia.common;

import android.content.res.Resources;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * The player's purchase table: one row per store item, with its name, price, state and whether it
 * is consumable. The rows come from the IAPItemIds and IAPConsumableIds string arrays.
 */
public class GSPurchaseTable {

	private static final String LOG_TAG = "GSPurchaseTable";

	/**
	 * Starts empty so that NumberOfRows and UpdatePurchaseTable see zero rows before a load, but
	 * the other arrays stay null until LoadPurchaseTable runs.
	 */
	private static String[] _itemIds = new String[0];
	private static String[] _names;
	private static String[] _prices;
	private static String[] _states;
	private static boolean[] _consumable;

	public static void LoadPurchaseTable(Resources res, String packageName) {
		// getIdentifier gives 0 for a missing array, and getStringArray then throws
		// Resources.NotFoundException, so both arrays must exist, even if they are empty.
		_itemIds = res.getStringArray(res.getIdentifier("IAPItemIds", "array", packageName));
		List<String> consumableIds = Arrays.asList(res.getStringArray(res.getIdentifier("IAPConsumableIds", "array", packageName)));
		int max = _itemIds.length;
		_names = new String[max];
		_prices = new String[max];
		_states = new String[max];
		_consumable = new boolean[max];
		for (int n = 0; n < max; n++) {
			_names[n] = "";
			_prices[n] = "";
			_states[n] = "unpurchased";
			// Matched by exact id; a consumable id that is not also in IAPItemIds marks no row.
			_consumable[n] = consumableIds.contains(_itemIds[n]);
		}
	}

	public static int NumberOfRows() {
		return _itemIds.length;
	}

	/**
	 * Returns -1 when no row holds the item id.
	 */
	public static int GetRowForItemId(String itemId) {
		// Linear search; if an id appears twice, the first row wins.
		return Arrays.asList(_itemIds).indexOf(itemId);
	}

	public static String GetItemState(int row) {
		// Rows outside 0 to NumberOfRows()-1 throw ArrayIndexOutOfBoundsException, and that
		// includes the -1 for an unknown id.
		return _states[row];
	}

	public static void SetItemState(int row, String state) {
		_states[row] = state;
	}

	public static void SetItemName(int row, String name) {
		_names[row] = name;
	}

	public static void SetItemPrice(int row, String price) {
		_prices[row] = price;
	}

	public static boolean IsConsumable(int row) {
		return _consumable[row];
	}

	/**
	 * Hands the table to the game. This build carries no game, so each row is logged.
	 */
	public static void UpdatePurchaseTable() {
		for (int n = 0; n < _itemIds.length; n++) {
			// Produces lines such as "row 0: coins_100 | 100 Coins | $0.99 | unpurchased |
			// consumable"; an empty name or price leaves two spaces between bars.
			Log.i(LOG_TAG, "row " + n + ": " + _itemIds[n] + " | " + _names[n] + " | " + _prices[n] + " | " + _states[n] + (_consumable[n] ? " | consumable" : ""));
		}
	}
}
