/*
 * Sends GET_PURCHASE_INFORMATION for the given notification ids with the caller's nonce and
 * startId. The reply goes to the base class's empty hook.
 */
package com.fenvalia.engine;

import android.os.Bundle;

class PurchaseInfoRequest extends BillingRequest {
	private final long nonce;
	private final String[] notifyIds;

	PurchaseInfoRequest(CPBillingService service, long nonce, int startId, String[] notifyIds) {
		super(service, startId, "GET_PURCHASE_INFORMATION");
		this.nonce = nonce;
		this.notifyIds = notifyIds;
	}

	@Override
	protected void addParams(Bundle request) {
		request.putLong("NONCE", nonce);
		request.putStringArray("NOTIFY_IDS", notifyIds);
	}
}
