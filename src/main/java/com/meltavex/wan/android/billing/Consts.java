package com.meltavex.wan.android.billing;

/**
 * The in-app billing protocol of the Play Store's billing service (API version 2): its codes,
 * the bind action, the broadcasts it sends and the keys of its requests and answers.
 */
public class Consts {

	/** A request's outcome; the store sends its ordinal. */
	public enum ResponseCode {
		/**
		 * The order is the protocol: the store sends ordinals, RESULT_OK 0 through RESULT_ERROR 6,
		 * so a new constant must go at the end.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** An ordinal that the protocol does not know is an error. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			// Example: 9 or -1 gives RESULT_ERROR.
			return index >= 0 && index < values.length ? values[index] : RESULT_ERROR;
		}
	}

	/** An order's state; the store's signed data holds its ordinal. */
	public enum PurchaseState {
		/**
		 * Ordinals are the protocol's states: PURCHASED 0, CANCELED 1, REFUNDED 2; keep this
		 * order.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** An ordinal that the protocol does not know counts as CANCELED. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			// Example: 3 gives CANCELED.
			return index >= 0 && index < values.length ? values[index] : CANCELED;
		}
	}

	/**
	 * Sent in every request bundle by makeRequestBundle.
	 */
	public static final int BILLING_API_VERSION = 2;

	public static final String MARKET_PACKAGE = "com.android.vending";
	/**
	 * Bound together with MARKET_PACKAGE, so the bind intent reaches only the store's package.
	 */
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	// Broadcasts from the store, with their extras
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";

	// Keys of a request
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	public static final String BILLING_REQUEST_NONCE = "NONCE";

	// Keys of an answer
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
}
