/*
 * Walks both extensions through AirHost in one Robolectric test that prints results instead of
 * asserting them. It first runs every RenRen query and setter and sends activate, login and
 * deactivate reports, waiting for each success event. It then stops the report server so an
 * activation fails and is cached, and restarts it so the next activation sends both. Finally it
 * loads the other Extension, fetches device tokens, buys an item from the registered store,
 * confirms the purchase, and disposes the extension.
 */
package air.com.android.games.pnfs;

import com.android.vending.billing.MarketBillingService;
import com.meltavex.gameskit.renren.RenRenGamesKitExtension;
import com.meltavex.gameskit.renren.RenRenGamesKitFileHolder;
import com.meltavex.wan.android.Extension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import reportserver.ReportServer;

/**
 * Plays AIR's part for both extensions, with the report server stand-in running, and prints
 * each call's result and each status event. Run it with: mvn test -Dtest=AirHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample {

	private AirHost host;

	private Object call(String name, Object... args) throws Exception {
		Object result = host.call(name, args);
		System.out.println("call  " + name + Arrays.deepToString(args) + " -> " + result);
		return result;
	}

	private String event(String code) throws Exception {
		String level = host.awaitEvent(code);
		System.out.println("event " + code + ": " + level);
		return level;
	}

	@Test
	public void run() throws Exception {
		ReportServer reportServer = new ReportServer();
		// Port 0 lets the system pick a free port, which getPort then reports.
		reportServer.start(0);
		System.out.println("report server stand-in on 127.0.0.1:" + reportServer.getPort());

		host = new AirHost(new RenRenGamesKitExtension());
		String[] queries = {"INIT", "getDeviceType", "getDeviceVersion", "getDetailDeviceType", "getIMEI",
				"getMAC", "getUUID1", "getUUID2", "getConnectType", "isJailBroken", "getAppType",
				"getSDKVersion", "getAppID", "getAppVersion", "getGameID", "getDomain", "getF", "getDevelopMode"};
		for (String query : queries) {
			call("GamesKitRENREN_" + query);
		}
		for (String setter : new String[] {"setGameID", "setDomain", "setF", "setAppID", "setVersionID",
				"setUserID", "setRoleID", "setPlatformID"}) {
			// Each setter gets a value built from its name; for example, setGameID gets
			// gameid-value.
			call("GamesKitRENREN_" + setter, setter.substring(3).toLowerCase() + "-value");
		}
		call("GamesKitRENREN_printLog", "hello from AIR");

		call("GamesKitRENREN_reportActivateEvent", AirHost.pairs("gameid", "12", "f", "x"));
		event("GAMESKIT_REPORT_SUCCESS_RENREN");
		call("GamesKitRENREN_reportLoginEvent", AirHost.pairs("uid", "u1", "rid", "r1", "gameid", "12", "platformid", "p1"));
		event("GAMESKIT_REPORT_SUCCESS_RENREN");
		call("GamesKitRENREN_reportDeactivateEvent");
		event("GAMESKIT_REPORT_SUCCESS_RENREN");
		// Develop mode 0 changes the address used by the reports that follow.
		call("GamesKitRENREN_setDevelopMode", 0);
		call("GamesKitRENREN_getDevelopMode");
		call("GamesKitRENREN_reportDeactivateEvent");
		event("GAMESKIT_REPORT_SUCCESS_RENREN");

		reportServer.stop();
		System.out.println("report server stand-in stopped");
		call("GamesKitRENREN_setDevelopMode", 1);
		// With the server stopped, this activation fails and its address is kept in the cache
		// file.
		call("GamesKitRENREN_reportActivateEvent", AirHost.pairs("gameid", "13"));
		event("GAMESKIT_REPORT_FAILURE_RENREN");
		RenRenGamesKitFileHolder cache = RenRenGamesKitFileHolder.getSharedInstance(host.activity);
		System.out.println("cache file: " + cache.getCachedRequests());
		reportServer.start(0);
		System.out.println("report server stand-in on 127.0.0.1:" + reportServer.getPort());
		Thread.sleep(1100); // so that the new activation differs from the cached one
		call("GamesKitRENREN_reportActivateEvent", AirHost.pairs("gameid", "14"));
		// Two successes are awaited: the new activation and the cached report sent along with it,
		// after which the cache is empty again.
		event("GAMESKIT_REPORT_SUCCESS_RENREN");
		event("GAMESKIT_REPORT_SUCCESS_RENREN");
		System.out.println("cache file: " + cache.getCachedRequests());
		System.out.println("report server stand-in received:");
		for (Object report : reportServer.getReports()) {
			System.out.println("  " + report);
		}
		reportServer.stop();

		Extension extension = new Extension();
		host = new AirHost(extension);
		for (String query : new String[] {"getDeviceType", "getDeviceVersion", "getDeviceID", "getMac", "getGUID",
				"getConnectType", "getIsJailBroken", "getAppVersion", "getAppID"}) {
			call(query);
		}
		call("debugLog", "hello from AIR");
		call("reportAppDriver");
		call("fetchDeviceReferenceTokenWithAppID", "APP-1000021", 0);
		event("receivedDeviceReferenceToken");
		// An empty app id yields the failure event instead of a token.
		call("fetchDeviceReferenceTokenWithAppID", "", 0);
		event("couldNotFetchDeviceReferenceToken");

		MarketBillingService store = host.registerStore();
		// initBilling binds to the store registered just above, so it must come after
		// registerStore.
		call("initBilling");
		call("checkBillingSupported");
		event("onBillingSupported");
		call("startPayment", "gold_100");
		String transaction = event("onPurchaseStateChange");
		event("onPurchaseStateChange");
		// The notification id and the service start id are cut out of the event's level text,
		// which holds them as a JSON field and a startId tag.
		String notifyId = transaction.replaceAll(".*\"notificationId\":\"([^\"]*)\".*", "$1");
		int startId = Integer.parseInt(transaction.replaceAll(".*<startId>(\\d+)</startId>.*", "$1"));
		call("finish", notifyId, startId);
		// finish queues the confirmation, and runApp runs the pending service work so it reaches
		// the store.
		host.runApp();
		System.out.println("store stand-in confirmed: " + store.getConfirmedNotifications());
		// dispose should let the store connection go; the count of unbound connections shows it.
		extension.dispose();
		System.out.println("disposed; store connections let go: "
				+ org.robolectric.Shadows.shadowOf(host.activity.getApplication()).getUnboundServiceConnections().size());
	}
}
