package com.paypal.android.MECL;

/**
 * Stand-in for PayPal's library (no registry serves it): how PayPal answers a request for a
 * device reference token.
 */
public interface PayPalListener {

	public void receivedDeviceReferenceToken(String deviceReferenceToken);

	public void couldNotFetchDeviceReferenceToken();
}
