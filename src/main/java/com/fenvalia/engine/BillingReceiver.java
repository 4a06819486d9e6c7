/*
 * Forwards every broadcast it gets to CPBillingService by starting that service with a copy of the
 * intent, extras included. An IN_APP_NOTIFY broadcast is first given the purchase-information
 * action, and any other action is passed on unchanged.
 */
package com.fenvalia.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Hands the Market's broadcasts to CPBillingService.
public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent command = new Intent(intent).setClass(context, CPBillingService.class);
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(intent.getAction())) {
			command.setAction("com.example.subscriptions.GET_PURCHASE_INFORMATION");
		}
		context.startService(command);
	}
}
