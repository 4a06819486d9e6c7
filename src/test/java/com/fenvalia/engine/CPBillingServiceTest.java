/*
 * Tests CPBillingService from start to end under Robolectric. Each test builds CPActivity against
 * a MarketBillingService registered for the Market's bind intent and a loopback SignatureServer
 * that serves a temporary folder. runMarket plays the device's part: it idles the main looper so
 * broadcasts arrive, then runs every service they start. The tests check which methods reached the
 * Market, the pack files in the app's weapdata folder and the orders stored by PurchaseStore.
 */
package com.fenvalia.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.a.a.a.MarketBillingService;
import com.a.a.a.SignatureServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CPBillingServiceTest {
	private static final String PRODUCT = "com.fenvalia.ptankshd.weapons1";
	@Rule
	public TemporaryFolder packs = new TemporaryFolder();
	private final List<String> marketCalls = new ArrayList<String>();
	private Application app;
	private SignatureServer server;
	private ActivityController<CPActivity> controller;
	private CPBillingService billing;
	private int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Static state on MarketBillingService and CPBillingService outlives a test, so it is
		// reset here. Otherwise a paid flag, a binder or a queued request from an earlier test
		// would carry over.
		MarketBillingService.paid = false;
		CPBillingService.marketService = null;
		CPBillingService.pendingRequests.clear();
		// Binding with this exact action and package gets the subclass below, which records each
		// method before it answers.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingService(app) {
					@Override
					public Bundle a(Bundle request) {
						marketCalls.add(request.getString("BILLING_REQUEST"));
						return super.a(request);
					}
				});
		// The server sends the file named by the product id, so only PRODUCT has a pack and
		// weapons2 has none.
		Files.write(new File(packs.getRoot(), PRODUCT).toPath(), "pack".getBytes());
		server = new SignatureServer(packs.getRoot());
		// The static verifier is pointed at this server before the activity and its billing
		// service are built.
		CPBillingService.signatureVerifier = new SignatureVerifier(server.url());
		controller = Robolectric.buildActivity(CPActivity.class).setup();
		billing = controller.get().billingService;
	}

	@After
	public void tearDown() {
		// The server holds a loopback port, so it is stopped after every test.
		server.stop();
	}

	// Does what the device does: delivers the broadcasts and runs the services they start.
	private void runMarket() {
		shadowOf(Looper.getMainLooper()).idle();
		// Running one service can broadcast or start more, so polling goes on until no started
		// service is left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			// startId is a field that is never reset within a test, so commands get 1, 2, 3 and so
			// on across several runMarket calls.
			Robolectric.buildService(CPBillingService.class, intent).create().startCommand(0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private File pack(String name) {
		return new File(app.getDir("weapdata", 0), name);
	}

	private String orders() {
		// Gives the stored order strings, such as "[PURCHASED com.fenvalia.ptankshd.weapons1 123
		// player1]", or "[]" when there are none.
		return app.getSharedPreferences(PurchaseStore.PREFS, 0).getAll().values().toString();
	}

	@Test
	public void billingSupportedBindsAndAnswersTheRequest() {
		assertTrue(billing.checkBillingSupported());
		runMarket();
		// MarketBillingService answers code 0, so the log line must name RESULT_OK.
		assertEquals(List.of("CHECK_BILLING_SUPPORTED"), marketCalls);
		assertTrue(ShadowLog.getLogsForTag("BillingService").stream()
				.anyMatch(log -> log.msg.equals("BillingSupportedRequest answered RESULT_OK")));
	}

	@Test
	public void paidPurchaseDownloadsThePackRecordsAndConfirms() throws Exception {
		MarketBillingService.paid = true;
		// With no file name given, the pack is expected at weapons1.dat.
		assertTrue(billing.requestDownload(PRODUCT, "player1", "today", null));
		runMarket();
		assertArrayEquals("pack".getBytes(), Files.readAllBytes(pack("weapons1.dat").toPath()));
		// The stored payload is player1, the second argument of requestDownload.
		assertTrue(orders().matches("\\[PURCHASED " + PRODUCT + " \\d+ player1]"));
		// The purchase comes first, then the details fetched after IN_APP_NOTIFY, then the
		// confirmation, in exactly this order.
		assertEquals(List.of("REQUEST_PURCHASE", "GET_PURCHASE_INFORMATION", "CONFIRM_NOTIFICATIONS"), marketCalls);
	}

	@Test
	public void unpaidPurchaseEndsItsSessionAndStoresNothing() {
		// When paid is false, MarketBillingService answers REQUEST_PURCHASE with code 1 and sends
		// no notification. The purchase must then end unpaid, with no file and no order.
		billing.requestDownload(PRODUCT, "player1", "today", "given.dat");
		runMarket();
		assertFalse(CPBillingService.purchaseSession.isPending());
		assertFalse(pack("given.dat").exists());
		assertEquals("[]", orders());
	}

	@Test
	public void testPurchaseIsRecordedWithoutDownload() {
		MarketBillingService.paid = true;
		// This product must be recorded as purchased, but no test.dat may be written.
		billing.requestDownload("android.test.purchased", "player1", "today", "test.dat");
		runMarket();
		assertTrue(orders().startsWith("[PURCHASED android.test.purchased "));
		assertFalse(pack("test.dat").exists());
	}

	@Test
	public void failedDownloadShowsErrorAndClearsDatabaseFlag() {
		MarketBillingService.paid = true;
		SharedPreferences prefs = app.getSharedPreferences("CPActivity", 0);
		// The flag is set first, so the test can see the failed download clear it.
		prefs.edit().putBoolean("db_initialized", true).commit();
		// No file exists for weapons2, so the server answers 404 and downloadAndVerify returns
		// false.
		billing.requestDownload("com.fenvalia.ptankshd.weapons2", "player1", "today", null);
		runMarket();
		assertEquals("Download Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(prefs.getBoolean("db_initialized", true));
	}

	@Test
	public void checkPurchaseDownloadsAnOwnedPackAgain() {
		MarketBillingService.paid = true;
		billing.requestDownload(PRODUCT, "player1", "today", null);
		runMarket();
		// Removing the pack and every stored order leaves only the Market's own list, which
		// RESTORE_TRANSACTIONS sends back.
		assertTrue(pack("weapons1.dat").delete());
		app.getSharedPreferences(PurchaseStore.PREFS, 0).edit().clear().commit();
		assertTrue(billing.checkPurchase(PRODUCT));
		runMarket();
		assertTrue(pack("weapons1.dat").exists());
		assertTrue(orders().startsWith("[PURCHASED " + PRODUCT));
	}

	@Test
	public void serviceCommandConfirmsNotifications() {
		billing.checkBillingSupported();
		runMarket();
		// A CONFIRM_NOTIFICATION command with a notification_id array must reach the Market as
		// CONFIRM_NOTIFICATIONS, its second call after the support check.
		app.startService(new Intent("com.example.subscriptions.CONFIRM_NOTIFICATION")
				.setClass(app, CPBillingService.class).putExtra("notification_id", new String[] { "notice1" }));
		runMarket();
		assertEquals("CONFIRM_NOTIFICATIONS", marketCalls.get(1));
	}

	@Test
	public void destroyUnbindsTheMarket() {
		billing.checkBillingSupported();
		runMarket();
		// Destroying the activity must unbind exactly one connection: the billing service itself.
		controller.destroy();
		assertEquals(List.of(billing), shadowOf(app).getUnboundServiceConnections());
	}
}
