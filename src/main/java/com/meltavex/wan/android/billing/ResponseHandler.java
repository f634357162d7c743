/*
 * Passes billing results from BillingService to the registered PurchaseObserver. Each static entry
 * point wraps its arguments in a Delivery, and deliver posts that Delivery to the observer's
 * handler, so the callbacks run on the handler's thread rather than the caller's. The observer is
 * read once, when the result is posted. The call therefore reaches the observer registered at
 * posting time, even if that observer is unregistered before the runnable runs.
 */
package com.meltavex.wan.android.billing;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Keeps the one registered purchase observer and hands it each billing result on the
 * observer's handler. Results that arrive while none is registered are dropped.
 */
public class ResponseHandler {

	/**
	 * The field is volatile so deliver can read it without taking the lock that register and
	 * unregister use.
	 */
	private static volatile PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/** Only the registered observer is let go; any other is ignored. */
	public static synchronized void unregister(PurchaseObserver observer) {
		// This is an identity check, so an observer that has already been replaced cannot clear
		// its successor.
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	/** A result for the observer. */
	private abstract static class Delivery {
		abstract void to(PurchaseObserver observer);
	}

	private static void deliver(final Delivery delivery) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					delivery.to(observer);
				}
			});
		}
	}

	static void checkBillingSupportedResponse(final boolean supported, final String type) {
		deliver(new Delivery() {
			void to(PurchaseObserver observer) {
				observer.onBillingSupported(supported, type);
			}
		});
	}

	/**
	 * The empty intent becomes the fill-in intent passed to startIntentSender.
	 */
	static void buyPageIntentResponse(final PendingIntent pendingIntent, final Intent intent) {
		deliver(new Delivery() {
			void to(PurchaseObserver observer) {
				observer.startBuyPageActivity(pendingIntent, intent);
			}
		});
	}

	static void purchaseResponse(final int startId, final String signedData, final String signature) {
		deliver(new Delivery() {
			void to(PurchaseObserver observer) {
				observer.onPurchaseStateChange(startId, signedData, signature);
			}
		});
	}

	static void purchaseResponse(final Consts.PurchaseState purchaseState, final String productId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		deliver(new Delivery() {
			void to(PurchaseObserver observer) {
				observer.onPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	/**
	 * The two overloads are chosen by the request's static type, and each one reaches its own
	 * observer callback.
	 */
	static void responseCodeReceived(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		deliver(new Delivery() {
			void to(PurchaseObserver observer) {
				observer.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	static void responseCodeReceived(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		deliver(new Delivery() {
			void to(PurchaseObserver observer) {
				observer.onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
