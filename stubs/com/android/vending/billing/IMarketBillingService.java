package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store billing service's bind interface. It is bound within the process
 * only: asInterface gives back the service's own binder, without marshalling.
 */
public interface IMarketBillingService extends IInterface {

	public Bundle sendBillingRequest(Bundle request) throws RemoteException;

	public abstract static class Stub extends Binder implements IMarketBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder throws here, while generated AIDL asInterface returns null.
		 */
		public static IMarketBillingService asInterface(IBinder binder) {
			return (IMarketBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
