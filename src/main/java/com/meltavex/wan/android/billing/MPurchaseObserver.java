package com.meltavex.wan.android.billing;

import android.os.Handler;

import com.adobe.fre.FREContext;

/**
 * Bridges billing callbacks to the AIR runtime: each handled callback is flattened into an
 * XML-like string and sent as an asynchronous status event through the FRE context.
 */
public final class MPurchaseObserver extends PurchaseObserver {

	private FREContext context;

	public MPurchaseObserver(FREContext context, Handler handler) {
		super(context.getActivity(), handler);
		this.context = context;
	}

	/**
	 * This is the callback that is invoked when a purchase is processed. The
	 * purchase details are forwarded to the AIR side as an
	 * "onPurchaseStateChange" status event.
	 * 
	 * @param purchaseState
	 *            the purchase state of the item
	 * @param itemId
	 *            a string identifying a product for sale
	 */
	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime,
			String developerPayload) {

		// Values are concatenated without escaping, so a null argument appears as the text "null"
		// inside its tag.
		String value = "<PurchaseState>" + purchaseState
				+ "</PurchaseState><itemId>" + itemId + "</itemId>" + "<quantity>" + quantity + "</quantity>"
				+"<purchaseTime>" + purchaseTime + "</purchaseTime>"+"<developerPayload>" + developerPayload + "</developerPayload>";
		context.dispatchStatusEventAsync("onPurchaseStateChange", value);
	}

	/**
	 * This is the callback that is invoked for a transaction. The signed data
	 * and its signature are forwarded to the AIR side as an
	 * "onPurchaseStateChange" status event.
	 * 
	 * @param startId
	 *            id
	 * @param signedData
	 *            the signed purchase data
	 * @param signature
	 *            the signature of signedData
	 */
	@Override
	public void onPurchaseStateChange(int startId, String signedData,
			String signature) {
		// Shares the "onPurchaseStateChange" event code with the other overload, so the AIR
		// listener tells the two apart by the outer transaction tag.
		String value = "<transaction><startId>" + startId
				+ "</startId><signedData>" + signedData + "</signedData>"
				+ "<signature>" + signature + "</signature></transaction>";
		context.dispatchStatusEventAsync("onPurchaseStateChange", value);
	}

	/**
	 * This is the callback that is invoked when the billing service reports
	 * whether in-app billing is supported. The result is forwarded to the AIR
	 * side as an "onBillingSupported" status event.
	 * 
	 * @param supported
	 *            true if in-app billing is supported
	 * @param type
	 *            type of purchase
	 */
	@Override
	public void onBillingSupported(boolean supported, String type) {
		// The supported flag is always written as the literal "true" or "false".
		String value = "<Supported>" + (supported ? "true" : "false")
				+ "</Supported><type>" + type + "</type>";
		context.dispatchStatusEventAsync("onBillingSupported", value);
	}

	/**
	 * Purchase request responses are not forwarded to the AIR side.
	 */
	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
	}

	/**
	 * Restore transaction responses are not forwarded either.
	 */
	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
	}

}
