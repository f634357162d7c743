/*
 * Creates a new AndroidBUILD context on each createContext call and keeps only the latest one.
 * dispose forwards to that context and then drops it.
 */
package com.meltavex.wan.android;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public final class Extension implements FREExtension
{
	public static final String TAG = "3war.game";
    private AndroidBUILD androidbuild;
    
    @Override
    public FREContext createContext(String extId)
    {
    	Log.i(TAG,"createContext");
        androidbuild = new AndroidBUILD();
        return androidbuild;
    }
    
	@Override
	public void initialize()
	{
		
	}

	@Override
	public void dispose()
	{
		androidbuild.dispose();
		androidbuild = null;
	}
}
