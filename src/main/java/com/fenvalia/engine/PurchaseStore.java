/*
 * Stores each order as one space-separated string, such as "PURCHASED weapons1 123 player1". A
 * null payload is written as "null", and a repeated order id overwrites the earlier entry.
 */
package com.fenvalia.engine;

import android.content.Context;

// Keeps each order of the Market, by order id, in the app's preferences.
public class PurchaseStore {
	static final String PREFS = "PurchaseStore";

	public static void recordOrder(Context context, PurchaseState state, String productId,
			String orderId, long purchaseTime, String developerPayload) {
		String order = state + " " + productId + " " + purchaseTime + " " + developerPayload;
		// commit writes synchronously, so the entry is saved before recordOrder returns.
		context.getSharedPreferences(PREFS, 0).edit().putString(orderId, order).commit();
	}
}
