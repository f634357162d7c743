/*
 * Holds one report's URL and type, plus the result set after sending: the response text on success
 * or the error on failure.
 */
package com.meltavex.gameskit.renren;

import android.text.TextUtils;

/**
 * 汇报的Request Item，用来保留当前汇报的信息
 *
 */
public class RenRenGamesKitHttpRequestItem {

	private int theType;
	private String theURL;
	private String successMsg;
	private Throwable failError;

	public RenRenGamesKitHttpRequestItem(int type, String url) {
		//这里只做简单的空检测
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException();
		}
		theURL = url;
		// A positive type is kept as given, with no range check. Otherwise the type is derived
		// from the URL.
		if (type > 0) {
			theType = type;
		} else {
			checkRequestType();
		}
	}

	/**
	 * 根据url判断请求类型
	 */
	private void checkRequestType() {
		// The first page name found in the URL wins, checked in launch, login, end order. For
		// example, ".../end_ane.html" gives 3, and a URL that matches none leaves the type at 0.
		if (theURL.contains(RenRenGamesKitHttpRequest.renrengameskit_http_requests[0])) {
			theType = RenRenGamesKitHttpRequest.RENRENGAMESKIT_LAUNCH_REPORT;
		} else if (theURL.contains(RenRenGamesKitHttpRequest.renrengameskit_http_requests[1])) {
			theType = RenRenGamesKitHttpRequest.RENRENGAMESKIT_LOGIN_REPORT;
		} else if (theURL.contains(RenRenGamesKitHttpRequest.renrengameskit_http_requests[2])) {
			theType = RenRenGamesKitHttpRequest.RENRENGAMESKIT_END_REPORT;
		}
	}

	public String getSuccessMsg() {
		return successMsg;
	}

	public void setSuccessMsg(String successMsg) {
		this.successMsg = successMsg;
	}

	public Throwable getFailError() {
		return failError;
	}

	public void setFailError(Throwable failError) {
		this.failError = failError;
	}

	public String getTheURL() {
		return theURL;
	}

	public int getTheType() {
		return theType;
	}

}
