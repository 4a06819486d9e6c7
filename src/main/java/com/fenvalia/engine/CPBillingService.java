/*
 * Runs in-app billing as an Android service that talks to the store's billing service through a
 * bound connection. Store broadcasts arrive through onStartCommand or onStart into handleCommand2.
 * It routes response codes to the waiting request by id and hands purchase-state changes to
 * completePurchase. completePurchase downloads and verifies the content through signatureVerifier
 * and writes it to the file mapped for the product in filenamesByProduct. processOrders then
 * records each order in PurchaseStore and confirms its notification ids, while
 * processPendingRequests drains pendingRequests on connect and stops the service once every queued
 * request is done.
 */
package com.fenvalia.engine;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.fenvalia.ptankshd.R;
import com.a.a.a.a_2;
import com.a.a.a.b_2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CPBillingService extends Service implements ServiceConnection {
	private static final String logTag = "BillingService";
	/**
	 * Set when the connection arrives and cleared on disconnect, so null means there is no live
	 * billing connection.
	 */
	static a_2 marketService;
	static SignatureVerifier signatureVerifier = new SignatureVerifier("https://signature-check.example/");
	/**
	 * Holds the user and the pending product; handleCommand2 only calls completePurchase while
	 * this is non-null, and completePurchase reads its user id.
	 */
	static PurchaseSession purchaseSession = null;
	/**
	 * Stays -1 until the first logTiming call, which is why that first call prints no elapsed
	 * time.
	 */
	private static long lastLogTime = -1;
	/**
	 * Kept in arrival order; processPendingRequests removes finished requests from the head and
	 * stops at the first unfinished one.
	 */
	static LinkedList<BillingRequest> pendingRequests;
	/**
	 * Keyed by the request_id carried in a RESPONSE_CODE broadcast; deliverResponse removes the
	 * entry after delivery.
	 */
	static HashMap<Long, BillingRequest> requestsById;
	static {
		pendingRequests = new LinkedList<BillingRequest>();
		requestsById = new HashMap<Long, BillingRequest>();
	}
	/**
	 * Maps a product id to its destination file name under the weapdata directory; initialize
	 * fills it from the raw filenames resource and requestDownload can override single entries.
	 */
	private static Map<String,String> filenamesByProduct = Collections.synchronizedMap(new HashMap<String,String>());
	
	/**
	 * Parses the signed JSON's orders array into OrderRecords, stores each one in PurchaseStore,
	 * and then confirms the notification ids it collected. A JSON error inside one order stops the
	 * loop but keeps the orders already read.
	 */
	private void processOrders(int startId, String signedRequestData, String signature) {
		JSONArray orders = null;
		// Stays 0 when parsing fails or there is no orders array, so the loop below runs zero
		// times and never dereferences orders.
		int n = 0;
		try {
			orders = new JSONObject(signedRequestData).optJSONArray("orders");
			if (orders != null) {
				n = orders.length();
			}
		} catch (JSONException e) {
			Log.e(logTag, "JSONException" + e);
		}

		ArrayList<OrderRecord> results = new ArrayList<OrderRecord>();
		try {

			for (int i = 0; i < n; i++) {

				JSONObject order = orders.getJSONObject(i);
				PurchaseState purchaseState = PurchaseState.fromValue(order.getInt("purchaseState"));
				String productId = order.getString("productId");
				long purchaseTime = order.getLong("purchaseTime");
				String orderId = order.optString("orderId", "");
				String notificationId = null;
				if (order.has("notificationId")) {
					notificationId = order.getString("notificationId");
				}
				String developerPayload = order.optString("developerPayload", null);

				results.add(new OrderRecord(purchaseState, notificationId,
						productId, orderId, purchaseTime, developerPayload));
			}
		} catch (JSONException e) {
			Log.e(logTag, "JSON exception: ", e);
		}

		// Only orders that carried a notificationId are confirmed, but orders without one are
		// still recorded.
		ArrayList<String> notifyList = new ArrayList<String>();
		for (OrderRecord result : results) {
			if (result.notificationId != null) {
				notifyList.add(result.notificationId);
			}
			PurchaseStore.recordOrder(CPBillingService.this, result.state,
					result.productId, result.orderId, result.purchaseTime,
					result.developerPayload);
		}

		// No confirm request is sent when there are no ids; for example, three orders with two ids
		// send one request holding those two.
		if (!notifyList.isEmpty()) {
			String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
			confirmNotifications(startId, notifyIds);
		}
	}

	/**
	 * Hands a RESPONSE_CODE result to the request registered under requestId and then drops the
	 * entry; an unknown id, including the -1 default from handleCommand2, only triggers the
	 * remove.
	 */
	private void deliverResponse(long requestId, ResponseCode responseCode) {
		BillingRequest request = requestsById.get(requestId);
		if (request != null) {
			Log.d(logTag, request.getClass().getSimpleName() + ": " + responseCode);
			request.handleResponse(responseCode);
		}
		requestsById.remove(requestId);
	}

	/**
	 * Unlocks one product. The test product id skips the download and goes straight to
	 * processOrders, while any other id is downloaded and checked into streamToDownload and then
	 * written to the product's file. On a failed download the db_initialized preference is cleared
	 * and an error box is shown. Every exception is caught and printed here, so the caller never
	 * sees one.
	 */
	private void completePurchase(String signedRequestData,
			String signature2, String productId2, int errorCode) {
		ByteArrayOutputStream streamToDownload = new ByteArrayOutputStream();
		
		try {
			Log.d(logTag, "completePurchaseForID: " + productId2);

			Context context = getApplicationContext();
			
			// showToasts is switched off after a completed download, so later downloads in the
			// same process show no toasts.
			if (AppConfig.showToasts) {
				CharSequence text = "Starting download!";
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
			}
			
			// TEST PURCHASES
			if (productId2.equals("android.test.purchased")) {
				logTiming("COMPLETE TEST PURCHASE: COMPLETE");

				CharSequence text = "Test Download completed, unlocking now!";
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
				AppConfig.showToasts = false;

				processOrders(errorCode, signedRequestData, signature2);
			} else {
				boolean downloadSuccessful = signatureVerifier.downloadAndVerify(
						signedRequestData, signature2, productId2, purchaseSession.getUserId(), streamToDownload);
				
				if (downloadSuccessful) {
					if (AppConfig.showToasts) {
						CharSequence text = "Download completed, unlocking now!";
						int duration = Toast.LENGTH_SHORT;

						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
					}
					AppConfig.showToasts = false;
					
					// getDir returns the app directory of that name and creates it if it is
					// missing.
					File datadir = getDir("weapdata", Context.MODE_WORLD_WRITEABLE);
					// A product without a mapping yields null, and new File(datadir, null) then
					// throws NullPointerException. The catch below turns that into a log line,
					// which skips the write but still records the orders.
					String destFileName = filenamesByProduct.get(productId2);

					try {
						Log.d(logTag, "Downloaded " + streamToDownload.size() + " bytes");
						File newAssets = new File(datadir, destFileName);
						
						ByteArrayOutputStream buf = new ByteArrayOutputStream(streamToDownload.size());
						streamToDownload.writeTo(buf);
						streamToDownload.close();
						
						byte[] fileBytes = buf.toByteArray();
						MessageDigest md = MessageDigest.getInstance("MD5");

						byte[] fileMD5 = md.digest(fileBytes);
						
						// Each byte becomes its hex digits without zero padding, so 0x0A appends
						// "a" and 0xFF appends "ff"; the string is used only for logging.
						StringBuffer hexString = new StringBuffer();
				    	for (int i=0; i<fileMD5.length; i++) 
				    		hexString.append(Integer.toHexString(0xFF & fileMD5[i]));
				    	
						Log.d(logTag, "Downloaded " + streamToDownload.size() + " bytes. MD5: " + hexString);
						// FileOutputStream truncates an existing file, so the verified payload
						// replaces any earlier contents.
						OutputStream b = new BufferedOutputStream(new FileOutputStream(newAssets));
						buf.writeTo(b);
						b.close();
						logTiming("COMPLETE PURCHASE COMPLETE");
					}
					catch (NullPointerException e) {
						Log.d(logTag, "No filename for" + productId2);
					}
					
					// Runs whether or not the file write happened, so the orders are recorded and
					// confirmed in both cases.
					processOrders(errorCode, signedRequestData, signature2);
					
					String files = datadir.getAbsolutePath() + " contains: ";
					for (String filename : datadir.list()) {
						files += filename + " ";
					}
					Log.d(logTag, files);
				} else {
					SharedPreferences settings = getSharedPreferences("CPActivity", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("db_initialized", false);
					editor.commit();
					
					logTiming("COMPLETE PURCHASE FAILED");
					CPView.instance.showMessageBox("Download Error", "Unable to download your purchase. Please check your internet connection and retry. You will not be billed twice.", true);
				}
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}

	/**
	 * startId is handed to the request; processPendingRequests later stops the service with the
	 * largest getStartId among finished requests.
	 */
	private boolean confirmNotifications(int startId, String[] notifyIds) {
		return new ConfirmNotificationsRequest(this, startId, notifyIds).runRequest();
	}

	private boolean requestPurchaseInfo(int startId, String[] notifyIds) {
		// Any failure reading the last request id, a null purchaseSession included, leaves -1, and
		// the request is still sent.
		long lastRequestId = -1;
		try {
			lastRequestId = purchaseSession.getLastRequestId();
		} catch (Exception e) {
			Log.e(logTag,"-"+e);
		}

		return new PurchaseInfoRequest(this, lastRequestId, startId, notifyIds).runRequest();
	}

	/**
	 * A true result only means the bind started; the binder arrives later in onServiceConnected,
	 * which then drains the queue.
	 */
	final boolean bindMarketService() {
		try {
			Log.i(logTag, "binding to Market billing service");
			boolean bindResult = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
					this, Context.BIND_AUTO_CREATE);

			if (bindResult) {
				return true;
			}

			Log.e(logTag, "Could not bind to service.");
		} catch (SecurityException e) {
			Log.e(logTag, "Security exception: " + e);
		}
		return false;
	}

	// Drops finished requests from the queue; binds again if one is still pending,
	// otherwise stops the service with the highest start id seen.
	private void processPendingRequests() {
		// For example, finished requests with start ids 3 and 5 followed by an unfinished one are
		// removed and the service rebinds without stopping. If all were finished, stopSelf(5)
		// runs, and an empty queue leaves -1, so nothing is stopped.
		int maxStartId = -1;
		while (true) {
			BillingRequest request = pendingRequests.peek();
			if (request == null) {
				break;
			}
			if (request.isDone()) {
				pendingRequests.remove();
				if (maxStartId < request.getStartId()) {
					maxStartId = request.getStartId();
				}
			} else {
				bindMarketService();
				return;
			}
		}
		if (maxStartId >= 0) {
			Log.i(logTag, "stopping service, startId: " + maxStartId);
			stopSelf(maxStartId);
		}
	}

	/**
	 * attachBaseContext supplies the context that getResources, getDir and the preferences use
	 * here, and ContextWrapper throws if a base context is already set, so this runs once on an
	 * instance the framework did not attach. The raw filenames resource is read as a JSON array of
	 * FilenameEntry objects whose productID and filename fill filenamesByProduct, and a later
	 * duplicate productID overwrites an earlier one.
	 */
	public void initialize(Context context) {
		attachBaseContext(context);
		// Work out the files we need to download for each product
		Resources resources = getResources();
		InputStream jsonResource = resources.openRawResource(R.raw.filenames);
		com.google.gson.Gson gson = new com.google.gson.Gson();
		
		Reader reader = new InputStreamReader(jsonResource);
		FilenameEntry[] productFileNames = gson.fromJson(reader, FilenameEntry[].class);
		
		for (FilenameEntry productFileName : productFileNames) {
			filenamesByProduct.put(productFileName.productID, productFileName.filename);
		}
	}
	
	/**
	 * Returning null means no client can bind to this service; it is driven only by start
	 * commands.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(logTag, "Billing service connected");
		// The binder is converted through b_2.a, and then any queued requests are processed now
		// that a connection exists.
		marketService = b_2.a(service);
		processPendingRequests();
	}

	public void onServiceDisconnected(ComponentName name) {
		Log.w(logTag, "Billing service disconnected");
		marketService = null;
	}

	public void handleCommand2(Intent intent, int startId) {
		String action = intent.getAction();
		Log.i(logTag, "handleCommand() action: " + action);
		if ("com.example.subscriptions.CONFIRM_NOTIFICATION".equals(action)) {
			String[] notifyIds = intent.getStringArrayExtra("notification_id");
			confirmNotifications(startId, notifyIds);

		} else if ("com.example.subscriptions.GET_PURCHASE_INFORMATION".equals(action)) {
			String notifyId = intent.getStringExtra("notification_id");
			requestPurchaseInfo(startId, new String[] { notifyId });
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			String signedRequestData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			
			logTiming("receipt received from google play");
			
			String productId;
			try {
				JSONObject orders = new JSONObject(signedRequestData);
				JSONArray ordersArray = orders.getJSONArray("orders");
				int index = 0;
				// The do-while reads index 0 before checking the length, so an empty orders array
				// throws JSONException and lands in the catch below. Each matching order passes
				// the whole signed data to completePurchase, so processOrders records every order
				// in the receipt each time.
				do {
					productId = ordersArray.getJSONObject(index).getString("productId");
					if (purchaseSession != null && (purchaseSession.isPending() || productId.equals(purchaseSession.getPendingProductId())))
						completePurchase(signedRequestData, signature, productId, startId);
					index++;
				} while (index < ordersArray.length());
			} catch (JSONException e) {
				Log.d(logTag, "Got empty order receipt from Google Play");
				e.printStackTrace();
			}

		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			long requestId = intent.getLongExtra("request_id", -1L);
			// A missing response_code defaults to the ordinal of RESULT_ERROR, so an absent code
			// is read as an error.
			int responseCodeIndex = intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal());
			ResponseCode responseCode = ResponseCode.fromValue(responseCodeIndex);
			deliverResponse(requestId, responseCode);
		}
	}

	/**
	 * Logs the milliseconds since the previous call; calls at 1000 ms and 1250 ms log "250ms" on
	 * the second. lastLogTime is static, so the interval spans instances.
	 */
	protected void logTiming(String action) {
		long now = System.currentTimeMillis();

		Log.d(logTag, "***** " + action + " **** " + ((lastLogTime != -1) ? (now - lastLogTime) + "ms" : ""));
		lastLogTime = now;
	}

	public boolean checkBillingSupported() {
		return new BillingSupportedRequest(this).runRequest();
	}

	public boolean requestDownload(String productId, String developerPayload,String date, String filename) {
		
		// A non-null filename overrides the mapping loaded by initialize before the download
		// request runs.
		if (filename!=null) {
			filenamesByProduct.put(productId, filename);
		}
		return new DownloadRequest(this, productId, developerPayload).runRequest();
	}

	/**
	 * unbindService throws IllegalArgumentException when this connection is not bound, and
	 * swallowing it lets disconnect be called at any time.
	 */
	public void disconnect() {
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
		}
	}

	public boolean checkPurchase(String productId) {
		return new CheckPurchaseRequest(this, productId).runRequest();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand2(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand2(intent, startId);
		// With START_NOT_STICKY, the system does not restart the service to redeliver a command if
		// the process is killed.
		return START_NOT_STICKY;
	}
}
