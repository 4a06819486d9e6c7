// Stand-in for the Market's in-app billing service (version 2), which the device brings:
// a test registers it for the bind intent. It answers unpaid unless a test sets paid.
package com.a.a.a;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends b_2 {
	// Only tests set this: the player pays for what is asked.
	public static boolean paid = false;
	private final Context context;
	private final Map<String, JSONObject> notices = new HashMap<String, JSONObject>();
	private final List<JSONObject> owned = new ArrayList<JSONObject>();
	private long nextId = 1;

	public MarketBillingService(Context context) {
		this.context = context;
	}

	@Override
	public Bundle a(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			return response;
		}
		long requestId = nextId++;
		response.putLong("REQUEST_ID", requestId);
		int code = 0;
		List<JSONObject> orders = new ArrayList<JSONObject>();
		try {
			// Here a paid purchase completes inside this call with no checkout, and the reply has
			// no PURCHASE_INTENT, unlike the Market, which returns one for the app to launch.
			if ("REQUEST_PURCHASE".equals(method) && paid) {
				JSONObject order = new JSONObject().put("notificationId", "notice" + requestId)
						.put("orderId", "order" + requestId).put("packageName", request.getString("PACKAGE_NAME"))
						.put("productId", request.getString("ITEM_ID")).put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", 0).put("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
				notices.put("notice" + requestId, order);
				owned.add(order);
			} else if ("REQUEST_PURCHASE".equals(method)) {
				code = 1;
			} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				for (String id : request.getStringArray("NOTIFY_IDS")) {
					if (notices.containsKey(id)) {
						orders.add(notices.get(id));
					}
				}
			} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				for (String id : request.getStringArray("NOTIFY_IDS")) {
					notices.remove(id);
				}
			} else if ("RESTORE_TRANSACTIONS".equals(method)) {
				orders.addAll(owned);
			}
			send(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
					.putExtra("response_code", code));
			if (code == 0 && "REQUEST_PURCHASE".equals(method)) {
				send(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", "notice" + requestId));
			}
			if (!orders.isEmpty()) {
				String data = new JSONObject().put("nonce", request.getLong("NONCE"))
						.put("orders", new JSONArray(orders)).toString();
				// This signature is a hex hash of the data, unlike the Market, which signs the
				// data with the developer's RSA key.
				send(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data)
						.putExtra("inapp_signature", Integer.toHexString(data.hashCode())));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return response;
	}

	private void send(Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}
}
