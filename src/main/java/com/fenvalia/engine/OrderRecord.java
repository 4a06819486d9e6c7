/*
 * A fixed record of one order: its purchase state, the notification it came in, the product and
 * order ids, the purchase time and the developer payload, all set once.
 */
package com.fenvalia.engine;

public class OrderRecord {
	final PurchaseState state;
	final String notificationId;
	final String productId;
	final String orderId;
	final long purchaseTime;
	final String developerPayload;

	OrderRecord(PurchaseState state, String notificationId, String productId, String orderId,
			long purchaseTime, String developerPayload) {
		this.state = state;
		this.notificationId = notificationId;
		this.productId = productId;
		this.orderId = orderId;
		this.purchaseTime = purchaseTime;
		this.developerPayload = developerPayload;
	}
}
