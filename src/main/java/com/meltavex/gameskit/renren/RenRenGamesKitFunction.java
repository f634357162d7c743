/*
 * Base for native extension functions: call runs the subclass's invoke only when the context is
 * non-null, and it logs and swallows any Throwable that invoke raises. A missing or failed result
 * becomes the ActionScript string "null", so the caller gets an object unless creating that object
 * fails on the wrong thread.
 */
package com.meltavex.gameskit.renren;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * 统一安卓方法调用
 *
 */
public abstract class RenRenGamesKitFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject result = null;
		if (context != null) {
			try {
				result = invoke(context, args);
			} catch (Throwable e) {
				Log.e("Unhandled exception", e.toString());
			}
		}
		if (result == null) {
			try {
				result = FREObject.newObject("null");
			} catch (FREWrongThreadException wte) {
				wte.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 具体函数实现，由子类提供
	 * @param context
	 * @param args
	 * @return
	 * @throws Throwable
	 */
	public abstract FREObject invoke(FREContext context, FREObject[] args) throws Throwable;
}
