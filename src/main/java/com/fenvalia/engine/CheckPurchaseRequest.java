/*
 * Sends RESTORE_TRANSACTIONS with a new random nonce. Once it is answered, it makes a non-pending
 * PurchaseSession for the product, with no user id, the shared purchaseSession, carrying this
 * request's id.
 */
package com.fenvalia.engine;

import android.os.Bundle;

import java.security.SecureRandom;

class CheckPurchaseRequest extends BillingRequest {
	private final String productId;

	CheckPurchaseRequest(CPBillingService service, String productId) {
		super(service, -1, "RESTORE_TRANSACTIONS");
		this.productId = productId;
	}

	@Override
	protected void addParams(Bundle request) {
		request.putLong("NONCE", new SecureRandom().nextLong());
	}

	@Override
	protected void responseReceived(Bundle response, long requestId) {
		CPBillingService.purchaseSession = new PurchaseSession(productId, null, false, requestId);
	}
}
