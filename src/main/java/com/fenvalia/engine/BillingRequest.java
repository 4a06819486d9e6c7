/*
 * Base of every billing call. runRequest sends at once through isDone, or, if that fails and
 * bindMarketService accepts, queues the request in CPBillingService.pendingRequests. isDone builds
 * the request Bundle, lets a subclass add fields through addParams, passes the Bundle to
 * marketService.a, files the request by REQUEST_ID in requestsById and hands the reply to
 * responseReceived. All requests share the static marketService, pendingRequests and requestsById.
 */
package com.fenvalia.engine;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

// A request to the Market's billing service; queued while the Market is not bound.
abstract class BillingRequest {
	protected final CPBillingService service;
	private final int startId;
	private final String method;
	private boolean sent;

	BillingRequest(CPBillingService service, int startId, String method) {
		this.service = service;
		this.startId = startId;
		this.method = method;
	}

	int getStartId() {
		return startId;
	}

	boolean runRequest() {
		if (isDone()) {
			return true;
		}
		// If not sent yet, a true from bindMarketService queues the request and runRequest still
		// reports true; a false leaves it neither sent nor queued.
		if (service.bindMarketService()) {
			CPBillingService.pendingRequests.add(this);
			return true;
		}
		return false;
	}

	// Sends the request once the Market is bound; true when it has been sent.
	boolean isDone() {
		if (!sent && CPBillingService.marketService != null) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME", service.getPackageName());
			addParams(request);
			try {
				Bundle response = CPBillingService.marketService.a(request);
				// A reply without REQUEST_ID gives -1, so the request is never filed in
				// requestsById, though responseReceived still receives -1.
				long requestId = response.getLong("REQUEST_ID", -1);
				if (requestId >= 0) {
					CPBillingService.requestsById.put(requestId, this);
				}
				// sent is set before responseReceived runs, so later calls return true without
				// asking the Market again.
				sent = true;
				responseReceived(response, requestId);
			} catch (RemoteException e) {
				Log.w("BillingService", "remote billing service crashed");
				// With marketService cleared, every later isDone skips sending and returns false
				// until marketService is set again.
				CPBillingService.marketService = null;
			}
		}
		return sent;
	}

	protected void addParams(Bundle request) {
	}

	protected void responseReceived(Bundle response, long requestId) {
	}

	void handleResponse(ResponseCode responseCode) {
		Log.i("BillingService", getClass().getSimpleName() + " answered " + responseCode);
	}
}
