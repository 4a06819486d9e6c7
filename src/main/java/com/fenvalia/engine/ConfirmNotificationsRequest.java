/*
 * Sends CONFIRM_NOTIFICATIONS for the given notification ids under the caller's startId. The reply
 * is left to the base class, whose hook is empty.
 */
package com.fenvalia.engine;

import android.os.Bundle;

class ConfirmNotificationsRequest extends BillingRequest {
	private final String[] notifyIds;

	ConfirmNotificationsRequest(CPBillingService service, int startId, String[] notifyIds) {
		super(service, startId, "CONFIRM_NOTIFICATIONS");
		this.notifyIds = notifyIds;
	}

	@Override
	protected void addParams(Bundle request) {
		request.putStringArray("NOTIFY_IDS", notifyIds);
	}
}
