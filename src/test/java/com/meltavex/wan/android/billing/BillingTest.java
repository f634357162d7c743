/*
 * Robolectric tests of in-app billing through the extension's initBilling, checkBillingSupported,
 * startPayment and finish functions, run against the store that registerStore returns. A purchase
 * flows as request, notify broadcast, purchase information and confirmation. buy() reads the
 * resulting transaction event and returns its order. The store's static paid flag is reset after
 * each test, so one test's setPurchased(true) cannot leak into the next.
 */
package com.meltavex.wan.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.MarketBillingService;
import com.meltavex.wan.android.Extension;

import air.com.android.games.pnfs.AirHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * This one instance is the one wrapped by the host, so dispose() can be called on the same
	 * extension later.
	 */
	private final Extension extension = new Extension();
	private AirHost host;

	@Before
	public void setUp() {
		host = new AirHost(extension);
	}

	@After
	public void tearDown() {
		MarketBillingService.setPurchased(false);
	}

	/** Buys a product; gives the order of the signed data, with the start id under "startId". */
	private JSONObject buy(String productId) throws Exception {
		assertEquals(true, host.call("startPayment", productId));
		String transaction = host.awaitEvent("onPurchaseStateChange");
		// The greedy pattern takes everything between the first <signedData> and the last
		// </signedData>. The tag therefore must appear once.
		String signedData = transaction.replaceAll(".*<signedData>(.*)</signedData>.*", "$1");
		assertTrue(transaction.matches("<transaction><startId>\\d+</startId><signedData>.*</signedData><signature>[A-Za-z0-9+/=]+</signature></transaction>"));
		// Only the first order is used, since each purchase yields one notification. The startId
		// is parsed from the same event: "<startId>3</startId>" gives 3.
		return new JSONObject(signedData).getJSONArray("orders").getJSONObject(0)
				.put("startId", Integer.parseInt(transaction.replaceAll(".*<startId>(\\d+)</startId>.*", "$1")));
	}

	@Test
	public void billingIsSupportedForInapp() throws Exception {
		host.registerStore();
		host.call("initBilling");
		assertEquals(true, host.call("checkBillingSupported"));
		assertEquals("<Supported>true</Supported><type>inapp</type>", host.awaitEvent("onBillingSupported"));
	}

	@Test
	public void aPurchaseEndsUnpaidAndIsConfirmed() throws Exception {
		MarketBillingService store = host.registerStore();
		JSONObject order = buy("gold_100");
		assertEquals("gold_100", order.getString("productId"));
		assertEquals("", order.getString("developerPayload"));
		// The paid flag is false after tearDown, so the store records the order as CANCELED.
		assertEquals(Consts.PurchaseState.CANCELED.ordinal(), order.getInt("purchaseState"));
		// This is the second onPurchaseStateChange event; buy() has already taken the first, the
		// transaction.
		assertTrue(host.awaitEvent("onPurchaseStateChange").matches("<PurchaseState>CANCELED</PurchaseState>"
				+ "<itemId>gold_100</itemId><quantity>1</quantity><purchaseTime>\\d+</purchaseTime><developerPayload></developerPayload>"));

		assertEquals(true, host.call("finish", order.getString("notificationId"), order.getInt("startId")));
		// The store's confirmed list is read only after host.runApp(), and it must then hold just
		// this notification id.
		host.runApp();
		assertEquals(Arrays.asList(order.getString("notificationId")), store.getConfirmedNotifications());

		extension.dispose();
		// dispose() must leave exactly one unbound connection, the billing service binding.
		assertEquals(1, shadowOf(host.activity.getApplication()).getUnboundServiceConnections().size());
		// the observer is gone: a later result no longer reaches AIR
		BillingService service = new BillingService();
		service.setContext(host.activity);
		service.checkBillingSupported("inapp");
		host.runApp();
		// Nothing earlier in this test asked for billing support, so any onBillingSupported in the
		// whole event list could only come from the check just made.
		assertFalse(host.context.getStatusEvents().toString().contains("onBillingSupported"));
	}

	@Test
	public void aPaidPurchaseIsPurchased() throws Exception {
		host.registerStore();
		MarketBillingService.setPurchased(true);
		assertEquals(Consts.PurchaseState.PURCHASED.ordinal(), buy("gold_200").getInt("purchaseState"));
		assertTrue(host.awaitEvent("onPurchaseStateChange").startsWith("<PurchaseState>PURCHASED</PurchaseState><itemId>gold_200</itemId>"));
	}

	@Test
	public void callsGiveFalseWhenTheStoreCannotBeBound() throws Exception {
		// With the billing action unbindable, every billing call below must answer false.
		shadowOf(host.activity.getApplication()).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		host.call("initBilling");
		assertEquals(false, host.call("checkBillingSupported"));
		assertEquals(false, host.call("startPayment", "gold_100"));
		assertEquals(false, host.call("finish", "notify.1", 1));
	}

	@Test
	public void aResponseCodeOtherThanOkIsNotSupported() throws Exception {
		host.registerStore();
		host.call("initBilling");
		BillingService service = new BillingService();
		service.setContext(host.activity);
		// The call itself succeeds because the request is sent. The store answers "subs" with
		// RESULT_BILLING_UNAVAILABLE, which reaches AIR as Supported false.
		assertTrue(service.checkBillingSupported("subs"));
		assertEquals("<Supported>false</Supported><type>subs</type>", host.awaitEvent("onBillingSupported"));
	}
}
