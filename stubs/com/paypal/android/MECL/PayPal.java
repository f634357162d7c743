package com.paypal.android.MECL;

import android.app.Activity;

import java.util.UUID;

/**
 * Stand-in for PayPal's library and its service (no registry serves them): a device reference
 * token is a fresh random one for any non-empty app id; an empty or missing app id gets none.
 */
public class PayPal {

	public static void fetchDeviceReferenceTokenWithAppID(Activity activity, String appID, int server,
			PayPalListener listener) {
		if (appID == null || appID.length() == 0) {
			listener.couldNotFetchDeviceReferenceToken();
		} else {
			listener.receivedDeviceReferenceToken(UUID.randomUUID().toString());
		}
	}
}
