/*
 * Robolectric tests of the extension's device, network, manifest, logging and device-token
 * functions. Each test builds a fresh AirHost around a new Extension and calls the functions by
 * name through it. Plain results are compared as Java values. The token results arrive as status
 * events and are read with awaitEvent under their event codes.
 */
package com.meltavex.wan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import air.com.android.games.pnfs.AirHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ExtensionTest {

	private AirHost host;

	@Before
	public void setUp() {
		host = new AirHost(new Extension());
	}

	@Test
	public void deviceQueriesGiveTheDevicesValues() throws Exception {
		// Both values feed the queries below: getMac and getGUID must each give the second one,
		// and getDeviceID joins "null", the first value and the second with underscores.
		host.setDevice("356938035643809", "a1:b2:c3:d4:e5:f6");

		assertEquals("ANDROID_" + Build.MODEL, host.call("getDeviceType"));
		assertEquals(Build.VERSION.RELEASE, host.call("getDeviceVersion"));
		// the serial number is unknown here
		assertEquals("null_356938035643809_a1:b2:c3:d4:e5:f6", host.call("getDeviceID"));
		assertEquals("a1:b2:c3:d4:e5:f6", host.call("getMac"));
		assertEquals("a1:b2:c3:d4:e5:f6", host.call("getGUID"));
		assertEquals(false, host.call("getIsJailBroken"));
	}

	@Test
	public void connectTypeFollowsTheActiveNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each row holds network type, whether it is connected, and the expected answer.
		// TYPE_ETHERNET, connected, gives "UNKNOWN" because it is outside the four named types. A
		// disconnected WIFI gives "NO Network", as no active network does.
		Object[][] cases = {
				{ConnectivityManager.TYPE_WIFI, true, "WIFI"},
				{ConnectivityManager.TYPE_MOBILE, true, "MOBILE"},
				{ConnectivityManager.TYPE_WIMAX, true, "WIMAX"},
				{ConnectivityManager.TYPE_MOBILE_HIPRI, true, "HIPRI"},
				{ConnectivityManager.TYPE_ETHERNET, true, "UNKNOWN"},
				{ConnectivityManager.TYPE_WIFI, false, "NO Network"}};
		for (Object[] c : cases) {
			// The detailed state is always CONNECTED and the network is always available, so only
			// the State taken from the row's flag marks a network as down.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					(Integer) c[0], 0, true, (Boolean) c[1] ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
			assertEquals(c[2], host.call("getConnectType"));
		}
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("NO Network", host.call("getConnectType"));
	}

	@Test
	public void appQueriesReadTheManifest() throws Exception {
		assertEquals("1.0.21", host.call("getAppVersion"));
		assertEquals("APP-1000021", host.call("getAppID"));
		// a numeric AppID is kept as a number
		shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo(host.activity.getPackageName())
				.applicationInfo.metaData.putInt("AppID", 1000021);
		// getAppID still answers a String: 1000021 stored as an int comes back as "1000021".
		assertEquals("1000021", host.call("getAppID"));
	}

	@Test
	public void logCallsRun() throws Exception {
		assertNull(host.call("debugLog", "hello"));
		assertEquals("hello", ShadowLog.getLogsForTag(Extension.TAG).get(1).msg); // after createContext
		assertNull(host.call("reportAppDriver"));
	}

	@Test
	public void deviceReferenceTokenAnswersByAppID() throws Exception {
		host.call("fetchDeviceReferenceTokenWithAppID", "APP-1000021", 1);
		String token = host.awaitEvent("receivedDeviceReferenceToken");
		assertTrue(token.length() > 0);
		host.call("fetchDeviceReferenceTokenWithAppID", "APP-1000021", 1);
		// Two fetches with the same app id must give different tokens, since the PayPal stub makes
		// a fresh random UUID each time.
		assertTrue(!token.equals(host.awaitEvent("receivedDeviceReferenceToken")));
		host.call("fetchDeviceReferenceTokenWithAppID", "", 1);
		// An empty app id gives the failure event with an empty payload.
		assertEquals("", host.awaitEvent("couldNotFetchDeviceReferenceToken"));
	}
}
