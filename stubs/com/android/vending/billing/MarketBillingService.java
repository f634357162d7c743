package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.meltavex.wan.android.billing.Consts;
import com.meltavex.wan.android.billing.Consts.ResponseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Store's billing service (the store is not rebuilt). It answers the
 * app's requests and tells the app by broadcast, as the store does. Billing is supported for
 * inapp items. A purchase is accepted, then ends unpaid (CANCELED) unless a test's own call to
 * setPurchased(true) has made it PURCHASED. The signed data is signed with a key pair made
 * when the service is created, and each confirmed notification id is recorded.
 */
public class MarketBillingService extends Service {

	private static boolean sPurchased;

	private final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
	private final List<String> confirmedNotifications = new ArrayList<String>();
	private KeyPair keys;
	private long lastRequestId;

	private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
		@Override
		public Bundle sendBillingRequest(Bundle request) {
			try {
				return answer(request);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
	};

	/** For tests only: whether the purchases that follow are paid. */
	public static void setPurchased(boolean purchased) {
		sPurchased = purchased;
	}

	public List<String> getConfirmedNotifications() {
		return confirmedNotifications;
	}

	@Override
	public void onCreate() {
		try {
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private Bundle answer(Bundle request) throws JSONException, GeneralSecurityException {
		String method = request.getString(Consts.BILLING_REQUEST_METHOD);
		String packageName = request.getString(Consts.BILLING_REQUEST_PACKAGE_NAME);
		long requestId = ++lastRequestId;
		ResponseCode code = ResponseCode.RESULT_OK;
		Bundle response = new Bundle();
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			if (!"inapp".equals(request.getString(Consts.BILLING_REQUEST_ITEM_TYPE))) {
				code = ResponseCode.RESULT_BILLING_UNAVAILABLE;
			}
		} else if ("REQUEST_PURCHASE".equals(method)) {
			String notifyId = "notify." + requestId;
			orders.put(notifyId, new JSONObject()
					.put("notificationId", notifyId)
					.put("orderId", "order." + requestId)
					.put("packageName", packageName)
					.put("productId", request.getString(Consts.BILLING_REQUEST_ITEM_ID))
					.put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", (sPurchased ? Consts.PurchaseState.PURCHASED : Consts.PurchaseState.CANCELED).ordinal())
					.put("developerPayload", request.getString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD)));
			// The stub broadcasts the notify at once, without anyone using this intent. The Play
			// Store notifies only after the user completes the purchase through the intent.
			response.putParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT, PendingIntent.getActivity(this, 0,
					new Intent("com.android.vending.billing.BUY"),
					PendingIntent.FLAG_IMMUTABLE));
			broadcast(packageName, new Intent(Consts.ACTION_NOTIFY).putExtra(Consts.NOTIFICATION_ID, notifyId));
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			JSONArray list = new JSONArray();
			for (String notifyId : request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS)) {
				list.put(orders.get(notifyId));
			}
			String signedData = new JSONObject()
					.put("nonce", request.getLong(Consts.BILLING_REQUEST_NONCE))
					.put("orders", list).toString();
			// The signature uses the key pair made in onCreate, new for each service instance. The
			// Play Store signs with the key pair tied to the app's publisher account.
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keys.getPrivate());
			signer.update(signedData.getBytes(StandardCharsets.UTF_8));
			broadcast(packageName, new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED)
					.putExtra(Consts.INAPP_SIGNED_DATA, signedData)
					.putExtra(Consts.INAPP_SIGNATURE, Base64.getEncoder().encodeToString(signer.sign())));
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			confirmedNotifications.addAll(Arrays.asList(request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS)));
		} else {
			// Any other method, including the Play Store's RESTORE_TRANSACTIONS, gets
			// RESULT_DEVELOPER_ERROR here.
			code = ResponseCode.RESULT_DEVELOPER_ERROR;
		}
		if (code == ResponseCode.RESULT_OK && !"CHECK_BILLING_SUPPORTED".equals(method)) {
			broadcast(packageName, new Intent(Consts.ACTION_RESPONSE_CODE)
					.putExtra(Consts.INAPP_REQUEST_ID, requestId)
					.putExtra(Consts.INAPP_RESPONSE_CODE, code.ordinal()));
		}
		response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, code.ordinal());
		response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, requestId);
		return response;
	}

	private void broadcast(String packageName, Intent intent) {
		sendBroadcast(intent.setPackage(packageName));
	}
}
