package com.meltavex.wan.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the billing results that ResponseHandler hands it, each on this observer's handler,
 * and starts the store's buy page from the activity.
 */
public abstract class PurchaseObserver {

	private final Activity mActivity;
	private final Handler mHandler;

	/**
	 * The handler chooses the thread that every result arrives on; the activity starts the buy
	 * page.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	/** Whether the store supports billing for items of the type. */
	public abstract void onBillingSupported(boolean supported, String type);

	/** One order of a purchase state change. */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	/** A purchase state change as the store signed it, with the start id of the service start that carried it. */
	public abstract void onPurchaseStateChange(int startId, String signedData, String signature);

	/**
	 * Called only when the store's response code arrives for a sent purchase, or at once when the
	 * store refuses it.
	 */
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void post(Runnable runnable) {
		// Results run later on the handler's thread, never inside the billing call.
		mHandler.post(runnable);
	}

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// A failed start is only logged; the observer gets no callback for it.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e("PurchaseObserver", "cannot start the buy page", e);
		}
	}
}
