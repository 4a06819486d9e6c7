/*
 * Holds one purchase attempt: its product, user id, pending flag and the request id it came from.
 * Only pending can change, and end can only turn it from true to false.
 */
package com.fenvalia.engine;

// The purchase under way: the product awaited and the player the signature server knows.
public class PurchaseSession {
	private final String productId;
	private final String userId;
	private boolean pending;
	private final long lastRequestId;

	PurchaseSession(String productId, String userId, boolean pending, long lastRequestId) {
		this.productId = productId;
		this.userId = userId;
		this.pending = pending;
		this.lastRequestId = lastRequestId;
	}

	String getPendingProductId() {
		return productId;
	}

	String getUserId() {
		return userId;
	}

	boolean isPending() {
		return pending;
	}

	void end() {
		pending = false;
	}

	long getLastRequestId() {
		return lastRequestId;
	}
}
