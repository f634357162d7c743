/*
 * Tests the RenRen extension through AirHost, each test against a freshly started local report
 * server. setUp clears the extension's static singletons by reflection, so each test starts as a
 * new process would, and then initializes the extension. The tests cover device and manifest
 * queries, connect type by network, logging, develop mode, and the fields and addresses of
 * activate, login and deactivate reports. They also cover caching: a failed report's address is
 * stored and sent again with the next activation, while a cached address on another host is
 * dropped unsent.
 */
package com.meltavex.gameskit.renren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import air.com.android.games.pnfs.AirHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class RenRenGamesKitTest {

	private final ReportServer server = new ReportServer();
	private AirHost host;

	@Before
	public void setUp() throws Exception {
		// A new app process: the service and the file holder start again from this activity.
		for (String name : new String[] {"sharedService", "theContext", "fileHolder"}) {
			// Without this, the service and file holder would keep the previous test's activity
			// and state.
			clear(RenRenGamesKitHttpService.class, name);
		}
		clear(RenRenGamesKitFileHolder.class, "theFileHolder");
		// Port 0 picks a free port, so tests never clash over one.
		server.start(0);
		host = new AirHost(new RenRenGamesKitExtension());
		host.call("GamesKitRENREN_INIT");
	}

	/**
	 * Passing null as the target works only because these fields are static.
	 */
	private static void clear(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Object call(String name, Object... args) throws Exception {
		return host.call("GamesKitRENREN_" + name, args);
	}

	/** The next report event's type, message and url. */
	private String[] report(String code) throws Exception {
		// An event's level has the form type#message#url, and the split must yield exactly those
		// three parts.
		String[] parts = host.awaitEvent(code).split("#");
		assertEquals(3, parts.length);
		return parts;
	}

	private List<String> cache() throws Exception {
		List<String> cached = RenRenGamesKitFileHolder.getSharedInstance(host.activity).getCachedRequests();
		// A missing cache reads as null; an empty list lets tests compare it with an empty list.
		return cached == null ? new ArrayList<String>() : cached;
	}

	private static List<String> fields(String url) {
		// The raw query keeps the percent escapes exactly as they were sent.
		return Arrays.asList(URI.create(url).getRawQuery().split("&"));
	}

	@Test
	public void deviceQueriesGiveTheDevicesValues() throws Exception {
		host.setDevice("356938035643809", "a1:b2:c3:d4:e5:f6");

		assertEquals(Build.MODEL, call("getDeviceType"));
		assertEquals(Build.MODEL, call("getDetailDeviceType"));
		assertEquals(Build.VERSION.RELEASE, call("getDeviceVersion"));
		assertEquals("356938035643809", call("getIMEI"));
		// The MAC comes back with its colons dropped and its letters upper-cased.
		assertEquals("A1B2C3D4E5F6", call("getMAC"));
		// MD5 of serial_IMEI_MAC, the serial unknown here
		assertEquals("27B1F3A99B351315BE32D4164D55CCF1", call("getUUID1"));
		assertEquals("27B1F3A99B351315BE32D4164D55CCF1", call("getUUID2"));
		assertEquals("false", call("isJailBroken"));
		assertEquals("android", call("getAppType"));
		assertEquals("1.1.6", call("getSDKVersion"));
	}

	@Test
	public void connectTypeFollowsTheActiveNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each case gives a network type, a mobile subtype and the expected answer; the subtype is
		// ignored for wifi.
		Object[][] cases = {
				{ConnectivityManager.TYPE_WIFI, 0, "wifi"},
				{ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, "3G"},
				{ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, "2G"}};
		for (Object[] c : cases) {
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					(Integer) c[0], (Integer) c[1], true, NetworkInfo.State.CONNECTED));
			assertEquals(c[2], call("getConnectType"));
		}
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network, the answer is the text "null", not a null value.
		assertEquals("null", call("getConnectType"));
	}

	@Test
	public void appQueriesReadTheManifest() throws Exception {
		assertEquals("air.com.android.games.pnfs", call("getAppID"));
		assertEquals("1.0.21", call("getAppVersion"));
		assertEquals("88440", call("getGameID"));
		assertEquals("addressbook", call("getDomain"));
		assertEquals("k87k", call("getF"));

		// a value without its prefix, or only the prefix, counts as missing
		Bundle metaData = shadowOf(host.activity.getPackageManager())
				.getInternalMutablePackageInfo(host.activity.getPackageName()).applicationInfo.metaData;
		metaData.putString("renrengameskit_gameid", "88440");
		metaData.putString("renrengameskit_domain", "domain_");
		metaData.putString("renrengameskit_f", "k87k");
		// Missing manifest fields also read as the text "null".
		assertEquals("null", call("getGameID"));
		assertEquals("null", call("getDomain"));
		assertEquals("null", call("getF"));
	}

	@Test
	public void printLogLogsItsArgument() throws Exception {
		assertEquals("null", call("printLog", "hello"));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(RenRenGamesKitLogUtils.RENRENGAMESKIT_LOGTAG);
		assertEquals("hello", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void activateReportsThePairsAndTheManifestFields() throws Exception {
		// a repeated key keeps its last value; a missing one keeps the field as it was
		call("reportActivateEvent", AirHost.pairs("gameid", "1", "gameid", "12", "domain", "a b*&"));
		String[] event = report("GAMESKIT_REPORT_SUCCESS_RENREN");
		assertEquals("1", event[0]);
		// With develop mode at its default of 1, reports go to the stats address; event type 1 is
		// an activation.
		assertTrue(event[2].startsWith("http://stats.example/run_ane.html?connecttype="));
		// The message is the page name followed by the count of query fields.
		assertEquals("run_ane.html " + fields(event[2]).size() + " fields", event[1]);
		assertEquals(event[2], server.getReports().get(0).toString());
		assertTrue(fields(event[2]).containsAll(Arrays.asList("gameid=12", "f=k87k", "domain=a+b%2A%26",
				"appid=air.com.android.games.pnfs", "versionid=1.0.21", "userid=null", "apptype=android")));
		// A successful report leaves nothing in the cache.
		assertEquals(Arrays.asList(), cache());
	}

	@Test
	public void settersAndDevelopModeShapeTheNextReport() throws Exception {
		String[] setters = {"GameID", "Domain", "F", "AppID", "VersionID", "UserID", "RoleID", "PlatformID"};
		for (String setter : setters) {
			call("set" + setter, setter.toLowerCase() + "1");
		}
		// Develop mode starts at 1.
		assertEquals(1, call("getDevelopMode"));
		call("setDevelopMode", 0);
		assertEquals(0, call("getDevelopMode"));
		call("reportDeactivateEvent");
		String url = report("GAMESKIT_REPORT_SUCCESS_RENREN")[2];
		assertTrue(url.startsWith("http://staging.example/ane/log/end_ane.html?"));
		assertTrue(fields(url).containsAll(Arrays.asList("gameid=gameid1", "domain=domain1", "f=f1", "appid=appid1",
				"versionid=versionid1", "userid=userid1", "roleid=roleid1", "platformid=platformid1")));
		call("setDevelopMode", 7);
		// 7 is not taken as given; it reads back as 1.
		assertEquals(1, call("getDevelopMode"));
	}

	@Test
	public void loginNeedsAUser() throws Exception {
		// This call has no uid, so it sends nothing; the single report on the server comes from
		// the second call.
		call("reportLoginEvent", AirHost.pairs("rid", "r1", "gameid", "12"));
		call("reportLoginEvent", AirHost.pairs("uid", "u1", "rid", "r1", "gameid", "12", "platformid", "p1"));
		String[] event = report("GAMESKIT_REPORT_SUCCESS_RENREN");
		assertEquals("2", event[0]);
		assertTrue(event[2].startsWith("http://stats.example/login_ane.html?"));
		assertTrue(fields(event[2]).containsAll(Arrays.asList("userid=u1", "roleid=r1", "gameid=12", "platformid=p1")));
		assertEquals(1, server.getReports().size());
	}

	@Test
	public void deactivateAddsTheTimes() throws Exception {
		call("reportActivateEvent", AirHost.pairs("gameid", "12"));
		report("GAMESKIT_REPORT_SUCCESS_RENREN");
		call("reportDeactivateEvent");
		String[] event = report("GAMESKIT_REPORT_SUCCESS_RENREN");
		assertEquals("3", event[0]);
		assertTrue(event[2].startsWith("http://stats.example/end_ane.html?"));
		Matcher times = Pattern.compile("&starttime=(\\d+)&.*&endtime=(\\d+)&onlinetime=(\\d+)&startcount=1&activetime=(\\d+)")
				.matcher(event[2]);
		assertTrue(times.find());
		long onlinetime = Long.parseLong(times.group(2)) - Long.parseLong(times.group(1));
		// For example, starttime 1000 and endtime 1042 must give onlinetime 42, and activetime
		// must match onlinetime.
		assertEquals(onlinetime + "", times.group(3));
		assertEquals(times.group(3), times.group(4));
	}

	@Test
	public void aReportThatFailedIsSentOnTheNextActivation() throws Exception {
		server.stop();
		call("reportActivateEvent", AirHost.pairs("gameid", "12"));
		String failed = report("GAMESKIT_REPORT_FAILURE_RENREN")[2];
		// The failed report's full address is what gets cached.
		assertEquals(Arrays.asList(failed), cache());

		server.start(0);
		Thread.sleep(1000); // the next activation's start time differs
		call("reportActivateEvent", AirHost.pairs("gameid", "13"));
		report("GAMESKIT_REPORT_SUCCESS_RENREN");
		report("GAMESKIT_REPORT_SUCCESS_RENREN");
		List<String> received = new ArrayList<String>();
		for (URI uri : server.getReports()) {
			received.add(uri.toString());
		}
		// The cached address is sent again unchanged, along with the new activation, which makes
		// two reports in total.
		assertTrue(received.contains(failed));
		assertEquals(2, received.size());
		assertEquals(Arrays.asList(), cache());
	}

	@Test
	public void aCachedAddressOfAnotherServerIsDroppedUnsent() throws Exception {
		// An address on a different host from the report server is removed from the cache without
		// being sent.
		RenRenGamesKitFileHolder.getSharedInstance(host.activity).addRequestItem("http://elsewhere.example/run_ane.html?x=1");
		call("reportActivateEvent", AirHost.pairs("gameid", "12"));
		report("GAMESKIT_REPORT_SUCCESS_RENREN");
		assertEquals(1, server.getReports().size());
		assertEquals(Arrays.asList(), cache());
	}

	@Test
	public void reportAddressesFollowTheTypeAndMode() {
		// The type selects the page (2 login, 3 end), and the mode selects the stats address
		// (true) or the staging address (false); types outside 1 to 3, such as 0 and 4, give null.
		assertEquals("http://stats.example/login_ane.html", RenRenGamesKitHttpRequest.getReportURL(2, true));
		assertEquals("http://staging.example/ane/log/end_ane.html", RenRenGamesKitHttpRequest.getReportURL(3, false));
		assertNull(RenRenGamesKitHttpRequest.getReportURL(0, true));
		assertNull(RenRenGamesKitHttpRequest.getReportURL(4, true));
	}
}
