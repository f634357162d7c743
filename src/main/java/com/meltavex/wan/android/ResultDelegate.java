/*
 * Receives PayPal device-token callbacks and forwards each as an asynchronous status event on the
 * stored context. The event code names the callback; the level holds the token, or is empty on
 * failure.
 */
package com.meltavex.wan.android;

import com.adobe.fre.FREContext;
import com.paypal.android.MECL.PayPalListener;

import java.io.Serializable;

public class ResultDelegate implements PayPalListener,Serializable
{
	private static final long serialVersionUID = 1L;
	private FREContext context;
	
	public ResultDelegate(FREContext c)
	{
		this.context = c;
	}
	
	public void couldNotFetchDeviceReferenceToken()
	{
		context.dispatchStatusEventAsync("couldNotFetchDeviceReferenceToken","");
	}

	public void receivedDeviceReferenceToken(String deviceReferenceToken)
	{
		context.dispatchStatusEventAsync("receivedDeviceReferenceToken",deviceReferenceToken);
	}
}
