package com.meltavex.gameskit.renren;

/**
 * isValid lets the service drop notifications to a listener that is no longer usable.
 */
public abstract interface RenRenGamesKitNetworkCallback {

	public abstract void onSuccess(RenRenGamesKitHttpRequestItem requestItem);
	
	public abstract void onFailure(RenRenGamesKitHttpRequestItem requestItem);
	
	public abstract boolean isValid();

}
