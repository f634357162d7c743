/*
 * Sends in-app billing requests to the Play Store's billing service through its bound interface,
 * and passes the store's broadcasts on to ResponseHandler. Each request type is a BillingRequest
 * whose run builds a Bundle with makeRequestBundle, sends it and returns a request id. Ids kept in
 * sSentRequests let onStartCommand match a later RESPONSE_CODE broadcast to its request. While no
 * interface is held, runRequest queues requests in mPendingRequests, and only the first queued
 * request starts the binding; onServiceConnected then sends the queue in order. The static
 * sRunning lets a confirmation stop the system-run instance's start that carried the notification.
 */
package com.meltavex.wan.android.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * In-app billing client of the Play Store's billing service. The app makes one with new and
 * hands it the activity with setContext; the system runs it as a service for the store's
 * broadcasts, which BillingReceiver hands on. Each request call returns whether its request
 * could be sent: at once while the store is bound, or once the binding that it starts connects.
 */
public class BillingService extends Service implements ServiceConnection {

	private static final String TAG = "BillingService";

	/** Requests that the store took, by request id, until the store sends their response code. */
	private static final HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();

	/** The instance that the system runs, whose starts a confirmation ends. */
	private static BillingService sRunning;

	/**
	 * Source of the nonces carried by RESTORE_TRANSACTIONS and GET_PURCHASE_INFORMATION requests;
	 * it is static, so every instance draws from one generator.
	 */
	private static final SecureRandom sRandom = new SecureRandom();

	/**
	 * The store's interface. It is null before the connection, after a disconnect or unbind, and
	 * after a RemoteException, and while it is null requests are queued instead of sent.
	 */
	private IMarketBillingService mService;

	/** Requests waiting for the binding in progress. */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	/**
	 * One billing request. Subclasses supply run, and override responseCodeReceived only when the
	 * store's later response code matters to the observer.
	 */
	abstract class BillingRequest {

		/**
		 * Returns false only when bindService fails or a direct send throws. True means the
		 * request was sent, or queued to wait for the connection.
		 */
		boolean runRequest() {
			if (mService != null) {
				return runIfConnected();
			}
			// A non-empty queue means a binding is already under way, so only the first waiting
			// request calls bindService; later requests join the same wait.
			if (mPendingRequests.isEmpty() && !bindService(new Intent(Consts.MARKET_BILLING_SERVICE_ACTION)
					.setPackage(Consts.MARKET_PACKAGE), BillingService.this, Context.BIND_AUTO_CREATE)) {
				Log.w(TAG, "could not bind to the billing service");
				return false;
			}
			// The request is sent later from onServiceConnected, so true here means queued, not
			// sent.
			mPendingRequests.add(this);
			return true;
		}

		boolean runIfConnected() {
			try {
				long requestId = run();
				// A negative id from run (-1) means no RESPONSE_CODE broadcast is expected, so
				// nothing waits in sSentRequests for it.
				if (requestId >= 0) {
					sSentRequests.put(requestId, this);
				}
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "billing service failed", e);
				// Dropping the interface makes the next request queue again instead of using the
				// failed one.
				mService = null;
				return false;
			}
		}

		/**
		 * These are the keys every request carries: method, API version 2, and this app's package
		 * name. The package name is read from the base context, so setContext or the system must
		 * have supplied one first.
		 */
		Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.BILLING_API_VERSION);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		/** Sends the request; the request id, or -1 when no response code is to follow. */
		abstract long run() throws RemoteException;

		/**
		 * This is a no-op by default; only purchase and restore requests hand their code on to the
		 * observer.
		 */
		void responseCodeReceived(Consts.ResponseCode responseCode) {
		}
	}

	class CheckBillingSupported extends BillingRequest {
		private final String mItemType;

		CheckBillingSupported(String itemType) {
			mItemType = itemType;
		}

		@Override
		long run() throws RemoteException {
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mItemType);
			Bundle response = mService.sendBillingRequest(request);
			int responseCode = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
			// The answer comes back at once in the response Bundle, so it is reported right away.
			// Only RESULT_OK (ordinal 0) counts as supported, and the -1 return keeps nothing
			// waiting.
			ResponseHandler.checkBillingSupportedResponse(
					responseCode == Consts.ResponseCode.RESULT_OK.ordinal(), mItemType);
			return -1;
		}
	}

	public class RequestPurchase extends BillingRequest {
		private final String mProductId;
		private final String mItemType;
		private final String mDeveloperPayload;

		RequestPurchase(String productId, String itemType, String developerPayload) {
			mProductId = productId;
			mItemType = itemType;
			mDeveloperPayload = developerPayload;
		}

		@Override
		long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mItemType);
			request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			Bundle response = mService.sendBillingRequest(request);
			Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(
					response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
			// A refused purchase is reported at once through responseCodeReceived, and the -1
			// return keeps it out of sSentRequests.
			if (responseCode != Consts.ResponseCode.RESULT_OK) {
				responseCodeReceived(responseCode);
				return -1;
			}
			// On RESULT_OK the store's PendingIntent goes to the observer, which starts the buy
			// page with an empty fill-in intent.
			ResponseHandler.buyPageIntentResponse(
					response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT), new Intent());
			// If the answer has no id, getLong yields -1, so no later response code is matched to
			// this request.
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {

		@Override
		long run() throws RemoteException {
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong(Consts.BILLING_REQUEST_NONCE, sRandom.nextLong());
			return mService.sendBillingRequest(request).getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/**
	 * This request has no responseCodeReceived override, so when its response code arrives,
	 * onStartCommand only removes it from sSentRequests.
	 */
	class GetPurchaseInformation extends BillingRequest {
		private final String[] mNotifyIds;

		GetPurchaseInformation(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		long run() throws RemoteException {
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong(Consts.BILLING_REQUEST_NONCE, sRandom.nextLong());
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return mService.sendBillingRequest(request).getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
		}
	}

	class ConfirmNotifications extends BillingRequest {
		private final int mStartId;
		private final String[] mNotifyIds;

		ConfirmNotifications(int startId, String[] notifyIds) {
			mStartId = startId;
			mNotifyIds = notifyIds;
		}

		@Override
		long run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			long requestId = mService.sendBillingRequest(request).getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
			// The start that carried the notification is done; the service stops after its newest start.
			if (sRunning != null) {
				sRunning.stopSelf(mStartId);
			}
			return requestId;
		}
	}

	/**
	 * Lets an instance made with new use the activity as its context. This must happen before any
	 * request, because bindService and getPackageName go through the base context. ContextWrapper
	 * refuses a second base context.
	 */
	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Nothing binds to this service; it is only started by BillingReceiver.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Records the system-run instance, so a ConfirmNotifications sent from the app's own
		// instance can stop this one.
		sRunning = this;
		String action = intent.getAction();
		if (Consts.ACTION_NOTIFY.equals(action)) {
			// The notification carries only an id, so its details are requested from the store.
			new GetPurchaseInformation(new String[] {intent.getStringExtra(Consts.NOTIFICATION_ID)}).runRequest();
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(startId, intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
					intent.getStringExtra(Consts.INAPP_SIGNATURE));
		} else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// Removing the entry means each request id is answered at most once. An unknown id, or
			// a missing extra read as -1, finds nothing.
			BillingRequest request = sSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
			if (request != null) {
				// A missing code defaults to RESULT_ERROR's ordinal, and an unknown ordinal also
				// maps to RESULT_ERROR.
				request.responseCodeReceived(Consts.ResponseCode.valueOf(intent.getIntExtra(
						Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal())));
			}
		}
		// Not sticky, so the system does not restart the service with a null intent after killing
		// it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		sRunning = null;
		unbind();
	}

	/** Hands the signed data on as the store sent it, then each of its orders. */
	private void purchaseStateChanged(int startId, String signedData, String signature) {
		// The raw data goes first, with the startId the observer later needs for
		// finishTransaction.
		ResponseHandler.purchaseResponse(startId, signedData, signature);
		try {
			// A missing "orders" array gives no per-order calls. An unreadable entry stops the
			// loop, and the orders before it have already been delivered.
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// Quantity is always 1 here. developerPayload is null when the order has none.
				ResponseHandler.purchaseResponse(Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), 1, order.getLong("purchaseTime"),
						order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			Log.w(TAG, "unreadable signed data", e);
		}
	}

	public boolean checkBillingSupported(String itemType) {
		// Each public request returns runRequest's result: true means sent or queued, not that the
		// store accepted it.
		return new CheckBillingSupported(itemType).runRequest();
	}

	public boolean requestPurchase(String productId, String itemType, String developerPayload) {
		return new RequestPurchase(productId, itemType, developerPayload).runRequest();
	}

	/** Confirms the notifications to the store, which then no longer sends them. */
	public boolean finishTransaction(int startId, String[] notifyIds) {
		return new ConfirmNotifications(startId, notifyIds).runRequest();
	}

	/** Lets go of the store; one that was never bound is let go already. */
	public void unbind() {
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// not bound
		}
		mService = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// Sends the queue in order. If a send throws, mService becomes null, which ends the loop
		// and leaves the remaining requests queued.
		while (mService != null && !mPendingRequests.isEmpty()) {
			mPendingRequests.remove().runIfConnected();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Requests after this no longer send directly; they go through runRequest's queue.
		mService = null;
	}
}
