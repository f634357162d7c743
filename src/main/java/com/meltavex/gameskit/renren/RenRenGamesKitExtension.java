package com.meltavex.gameskit.renren;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class RenRenGamesKitExtension implements FREExtension {

	/**
	 * Holds only the most recent context; each createContext call replaces the previous reference.
	 */
	private RenRenGamesKitContext theContext;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREExtension#createContext(java.lang.String)
	 */
	@Override
	public FREContext createContext(String extId) {
		Log.i("anesdk.renren.gameskit.sdk.debug", "createContext");
		// A new context is created on every call rather than reused, so any state held by an
		// earlier context is not carried over.
		theContext = new RenRenGamesKitContext();
		return theContext;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREExtension#dispose()
	 */
	public void dispose() {
		// ////////////////////////////////////////////////
		// Called when the runtime unloads the extension.
		// ////////////////////////////////////////////////
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREExtension#initialize()
	 */
	public void initialize() {
		// ////////////////////////////////////////////////
		// Called when the runtime loads this extension.
		// ////////////////////////////////////////////////
	}
}
