/*
 * Sends REQUEST_PURCHASE for one product with a developer payload. The answer makes a pending
 * PurchaseSession the shared purchaseSession, and any code but RESULT_OK later ends that session.
 */
package com.fenvalia.engine;

import android.os.Bundle;

class DownloadRequest extends BillingRequest {
	private final String productId;
	private final String developerPayload;
	private PurchaseSession session;

	DownloadRequest(CPBillingService service, String productId, String developerPayload) {
		super(service, -1, "REQUEST_PURCHASE");
		this.productId = productId;
		this.developerPayload = developerPayload;
	}

	@Override
	protected void addParams(Bundle request) {
		request.putString("ITEM_ID", productId);
		request.putString("DEVELOPER_PAYLOAD", developerPayload);
	}

	@Override
	protected void responseReceived(Bundle response, long requestId) {
		// The session is also kept here, so handleResponse ends this purchase's session even if
		// purchaseSession has since been replaced.
		session = new PurchaseSession(productId, developerPayload, true, requestId);
		CPBillingService.purchaseSession = session;
	}

	@Override
	void handleResponse(ResponseCode responseCode) {
		super.handleResponse(responseCode);
		if (responseCode != ResponseCode.RESULT_OK) {
			session.end();
		}
	}
}
