package com.meltavex.wan.android.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the store's broadcasts (a response code, a purchase notification, a purchase state
 * change) and hands each, action and extras unchanged, to a start of BillingService.
 */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The copy keeps the action and extras, and setClass makes the start explicit to this
		// app's BillingService.
		context.startService(new Intent(intent).setClass(context, BillingService.class));
	}
}
