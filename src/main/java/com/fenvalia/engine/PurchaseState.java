/*
 * Maps 0, 1 and 2 to PURCHASED, CANCELED and REFUNDED; any other index, such as 5 or -1, gives
 * CANCELED.
 */
package com.fenvalia.engine;

public enum PurchaseState {
	PURCHASED, CANCELED, REFUNDED;

	public static PurchaseState fromValue(int index) {
		PurchaseState[] values = values();
		if (index < 0 || index >= values.length) {
			return CANCELED;
		}
		return values[index];
	}
}
