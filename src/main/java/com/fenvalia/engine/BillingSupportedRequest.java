/*
 * Asks the Market whether billing is supported and logs the reply code as a ResponseCode through
 * handleResponse. Its startId is always -1.
 */
package com.fenvalia.engine;

import android.os.Bundle;

class BillingSupportedRequest extends BillingRequest {
	BillingSupportedRequest(CPBillingService service) {
		super(service, -1, "CHECK_BILLING_SUPPORTED");
	}

	@Override
	protected void responseReceived(Bundle response, long requestId) {
		handleResponse(ResponseCode.fromValue(response.getInt("RESPONSE_CODE")));
	}
}
