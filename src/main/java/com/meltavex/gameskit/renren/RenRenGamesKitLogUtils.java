/*
 * Logs to Android's Log under one fixed tag, but only after checkShowLog has found the application
 * meta-data key "renrengameskit_showlog". Any value under that key turns logging on. Every method
 * returns 0 when logging is off; otherwise it returns what Log returns. The two-argument forms put
 * the tag argument in the message and add a "Class-> method():" prefix naming the caller, found by
 * getTracePrefix.
 */
package com.meltavex.gameskit.renren;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class RenRenGamesKitLogUtils
{
  public static final String RENRENGAMESKIT_LOGTAG = "anesdk.renren.gameskit.sdk.debug";
  private static boolean LOGGABLE = false;
  private static boolean hasCheckBundle=false;
  
  /**
   * Only the first call with a non-null context reads the manifest; if the key is missing then,
   * logging stays off for the rest of the process.
   */
  public static void checkShowLog(Context context){
	if(!hasCheckBundle && context!=null){
		PackageManager manager = context.getPackageManager();
		try {
			String pn=context.getPackageName();
			if(manager!=null&&pn!=null){
				ApplicationInfo info = manager.getApplicationInfo(pn, PackageManager.GET_META_DATA);
				if(info!=null){
					Bundle bundle = info.metaData;
					if(bundle!=null){
						Object showlog=bundle.get("renrengameskit_showlog");
						if(showlog!=null){
							LOGGABLE = true;
						}
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		hasCheckBundle=true;
	}  
  }
  
  public static int v(String msg){
	  return v("", msg);
  }

  public static int d(String msg){
	  return d("", msg);
  }

  public static int i(String msg)
  {
	  return i("", msg);
  }

  public static int w(String msg)
  {
	  return w("", msg);
  }
  
  /**
   * Builds "ClassName:message", or just the class name when the message is null, followed by one
   * stack frame per line, and logs it at warning level.
   */
  public static int e(Exception exception) {
	StackTraceElement[] ste=exception.getStackTrace();
	StringBuilder sb= new StringBuilder();
	try {
		String name=exception.getClass().getName();
		String message=exception.getMessage();
		
	    if(message!=null){
	      name=name + ":" + message;
	    }
		sb.append(name+"\n");

	    for(StackTraceElement s:ste){
	    	sb.append(s.toString()+"\n");
	    }
	} catch (Exception e) {
	}
	
	return w("",sb.toString());
  }

  /**
   * Unlike the other levels, this one leaves the tag argument out of the message.
   */
  public static int v(String tag, String msg) {
			return LOGGABLE ? Log.v(RENRENGAMESKIT_LOGTAG, getTracePrefix("v") + msg) : 0;
  }

  public static int d(String tag, String msg) {
			return LOGGABLE ? Log.d(RENRENGAMESKIT_LOGTAG, getTracePrefix("d") + tag + " " + msg) : 0;
  }

  public static int i(String tag, String msg) {
			return LOGGABLE ? Log.i(RENRENGAMESKIT_LOGTAG, getTracePrefix("i") + tag + " " + msg) : 0;
  }

  public static int w(String tag, String msg) {
			return LOGGABLE ? Log.w(RENRENGAMESKIT_LOGTAG, getTracePrefix("w") + tag + " " + msg) : 0;
  }

  public static int e(String tag, String msg) {
			return LOGGABLE ? Log.e(RENRENGAMESKIT_LOGTAG, getTracePrefix("e") + tag + " " + msg) : 0;
  }

  /**
   * The Throwable forms add no caller prefix and join tag and message with ": ".
   */
  public static int v(String tag, String msg, Throwable tr) {
			return LOGGABLE ? Log.v(RENRENGAMESKIT_LOGTAG, tag + ": " + msg, tr) : 0;
  }

  public static int d(String tag, String msg, Throwable tr) {
			return LOGGABLE ? Log.d(RENRENGAMESKIT_LOGTAG, tag + ": " + msg, tr) : 0;
  }

  public static int i(String tag, String msg, Throwable tr) {
			return LOGGABLE ? Log.i(RENRENGAMESKIT_LOGTAG, tag + ": " + msg, tr) : 0;
  }

  public static int w(String tag, String msg, Throwable tr) {
			return LOGGABLE ? Log.w(RENRENGAMESKIT_LOGTAG, tag + ": " + msg, tr) : 0;
  }

  public static int e(String tag, String msg, Throwable tr) {
			return LOGGABLE ? Log.e(RENRENGAMESKIT_LOGTAG, tag + ": " + msg, tr) : 0;
  }

  // Finds the caller frame outside the logging methods of this level
  private static String getTracePrefix(String logLevel) {
	  
	    // Example: foo calls i("x"), which calls i("", "x"), which calls this. The frames are this
	    // method, i, i, foo. The first "i" is at index 1, and index 2 is also "i", so index 3
	    // (foo) is chosen; at least two frames must follow the match.
	    StackTraceElement[] sts = new Throwable().getStackTrace();
		StackTraceElement st = null;
		String s;
		for (int i=0; i<sts.length; i++) {
			if (sts[i].getMethodName().equalsIgnoreCase(logLevel)) {
				 if (i + 2 < sts.length) {
					 if (sts[i + 1].getMethodName().equalsIgnoreCase(logLevel)) {
						 st = sts[i + 2];
					 } else {
						 st = sts[i + 1];
					 }
					 break;
				 }
			}
		}
	
		if (st == null) {
			return "";
		}
		
		String clsName = st.getClassName();
		// For an inner class such as a.b.Outer$Inner, only "Outer" is kept.
		if (clsName.contains("$")) {
			clsName = clsName.substring(clsName.lastIndexOf(".") + 1, clsName.indexOf("$"));
		} else {
			clsName = clsName.substring(clsName.lastIndexOf(".") + 1);
		}
		
		s = clsName + "-> " + st.getMethodName() + "():";
		
		return s;
  }
  
}
