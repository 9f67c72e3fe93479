/*
 * Stand-in for the Google Play Store app's billing service (IInAppBillingService), which does not
 * exist here. It is not the store: it answers the billing library's calls from a catalogue of
 * products and a list of owned purchases that a caller fills through addProduct and addPurchase,
 * and a buy always ends unpaid (the user cancelled). Test class path only, bound under Robolectric.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService extends Binder {

	private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
	private static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	private final List<JSONObject> _products = new ArrayList<JSONObject>();
	private final List<String[]> _purchases = new ArrayList<String[]>();	// type, purchase JSON, signature

	/**
	 * Makes this stand-in the service that the billing library finds and binds in app.
	 */
	public void bind(Application app) {
		ComponentName component = new ComponentName("com.android.vending", InAppBillingService.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));
		shadowOf(app).setComponentNameAndServiceForBindService(component, this);
	}

	/**
	 * type is "inapp" or "subs".
	 */
	public synchronized void addProduct(String id, String type, String title, String price) throws JSONException {
		_products.add(new JSONObject().put("productId", id).put("type", type).put("title", title).put("price", price));
	}

	/**
	 * An owned purchase of type "inapp" or "subs": the store's purchase JSON and its signature.
	 */
	public synchronized void addPurchase(String type, String json, String signature) {
		_purchases.add(new String[] { type, json, signature });
	}

	@Override
	protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		data.enforceInterface(DESCRIPTOR);
		data.readInt();
		data.readString();
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		switch (code) {
		case 1: // isBillingSupported(type)
			reply.writeNoException();
			reply.writeInt(0);
			return true;
		case 901: { // getSkuDetails(type, ITEM_ID_LIST)
			String type = data.readString();
			List<String> ids = readBundle(data).getStringArrayList("ITEM_ID_LIST");
			ArrayList<String> details = new ArrayList<String>();
			for (JSONObject product : _products) {
				// Details here hold only productId, type, title and price; the Play Store's
				// details JSON also carries fields such as description, price_amount_micros and
				// price_currency_code.
				if (ids.contains(product.optString("productId")) && type.equals(product.optString("type"))) details.add(product.toString());
			}
			answer.putStringArrayList("DETAILS_LIST", details);
			break;
		}
		case 11: { // getPurchases(type)
			String type = data.readString();
			ArrayList<String> items = new ArrayList<String>(), jsons = new ArrayList<String>(), signatures = new ArrayList<String>();
			for (String[] purchase : _purchases) {
				if (type.equals(purchase[0])) {
					items.add(json(purchase).optString("productId"));
					jsons.add(purchase[1]);
					signatures.add(purchase[2]);
				}
			}
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", jsons);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			break;
		}
		case 8: // getBuyIntent: the stand-in takes no payment, the user cancels
			answer.putInt("RESPONSE_CODE", 1);
			break;
		case 902: // acknowledgePurchase(token)
		case 12: { // consumePurchase(token)
			int n = indexOfToken(data.readString());
			if (n < 0) {
				answer.putInt("RESPONSE_CODE", 8);
			} else if (code == 12) {
				_purchases.remove(n);
			} else {
				String[] purchase = _purchases.get(n);
				try {
					purchase[1] = json(purchase).put("acknowledged", true).toString();
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
			break;
		}
		default:
			return false;
		}
		reply.writeNoException();
		reply.writeInt(1);
		answer.writeToParcel(reply, 0);
		return true;
	}

	private int indexOfToken(String token) {
		for (int n = 0; n < _purchases.size(); n++) {
			if (json(_purchases.get(n)).optString("purchaseToken").equals(token)) return n;
		}
		return -1;
	}

	private static JSONObject json(String[] purchase) {
		try {
			return new JSONObject(purchase[1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Bundle readBundle(Parcel data) {
		return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
	}
}
