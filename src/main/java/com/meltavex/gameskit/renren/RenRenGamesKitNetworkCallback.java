/*
 * Receives each report request's result; senders check isValid before delivering.
 */
package com.meltavex.gameskit.renren;

public interface RenRenGamesKitNetworkCallback {

	void onSuccess(RenRenGamesKitHttpRequestItem requestItem);
	
	void onFailure(RenRenGamesKitHttpRequestItem requestItem);
	
	boolean isValid();

}
