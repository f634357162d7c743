/*
 * Native side of an extension context: getFunctions builds the table of named FREFunction handlers
 * that ActionScript calls by name. Each handler reads device, package, network or meta-data facts
 * from the context's Activity, or drives in-app billing or the PayPal device reference token.
 * Billing objects are created lazily by initBilling or startPayment behind the initBilling flag
 * and released in dispose. checkBillingSupported and finish use mBillingService directly, so one
 * of those two must have run first. PayPal results come back asynchronously through a
 * ResultDelegate bound to this context, which dispatches status events to ActionScript.
 */
package com.meltavex.wan.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.paypal.android.MECL.PayPal;
import com.meltavex.wan.android.billing.BillingService;
import com.meltavex.wan.android.billing.MPurchaseObserver;
import com.meltavex.wan.android.billing.PurchaseObserver;
import com.meltavex.wan.android.billing.ResponseHandler;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class AndroidBUILD extends FREContext
{
	
	/**
	 * Holds this context so the PayPal handler can give ResultDelegate a target for its status
	 * events.
	 */
	private FREContext androidBUILD;
	/**
	 * Set once billing objects exist; initBilling and startPayment both check it so the service
	 * and observer are created only once.
	 */
	private boolean initBilling = false;
	private PurchaseObserver purchaseObserver;
    private BillingService mBillingService;
	
	@Override
	public void dispose()
	{
		Log.i(Extension.TAG,"dispose");
		ResponseHandler.unregister(purchaseObserver);
		// billing is only set up once initBilling or startPayment has been called
		if (mBillingService != null)
			mBillingService.unbind();
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// Assigned before any handler can run, since handlers are only reachable through the map
		// returned here.
		androidBUILD = this;
		
		//存放所有方法的集合
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		
		//添加方法到集合中
		functionMap.put("getDeviceType", new FunctionHelper()	//获取设备型号信息
		{
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception
			{
				Log.i(Extension.TAG,"getDeviceType");
				// Example: a model of "XYZ100" is returned as "ANDROID_XYZ100". Unlike the util
				// class, there is no "null" fallback.
				return FREObject.newObject("ANDROID_" + Build.MODEL);
			}
		});
		
		functionMap.put("getDeviceVersion", new FunctionHelper()	//获取设备系统版本
		{
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception
			{
				Log.i(Extension.TAG,"getDeviceVersion");
				return FREObject.newObject(Build.VERSION.RELEASE);
			}
		});
		
		functionMap.put("getDeviceID", new FunctionHelper()	//获取SERIALNUM_NO(手机序列号) + IMEI + MAC组合值
		{
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception
			{
				Log.i(Extension.TAG,"getDeviceID");
				// Default returned when reflection fails; failures are swallowed below.
				String serialnum="null";  
				try
				{
					Class<?> c = Class.forName("android.os.SystemProperties");
					Method get = c.getMethod("get", String.class, String.class );        
					// The two-argument get supplies "null" as the default when ro.serialno is
					// unset.
					serialnum = (String) get.invoke(c, "ro.serialno", "null");
				}
				catch (Exception ignored) 
				{ 
				} 
				
				//IMEI & MAC address
				context.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				TelephonyManager tm = (TelephonyManager) context.getActivity().getSystemService(Context.TELEPHONY_SERVICE);  
				// Concatenating with "" turns a null device ID into the text "null".
				String tmDevice = "" + tm.getDeviceId();
				WifiManager wifi = (WifiManager) context.getActivity().getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifi.getConnectionInfo();
				String macAddress = info.getMacAddress();
				// Returned unhashed as serial_IMEI_MAC, unlike getUUID in the util class, which
				// returns an MD5 of the same fields.
				serialnum = serialnum + "_" + tmDevice + "_" + macAddress;
				
				Log.d(Extension.TAG, "serialnum=" + serialnum);
				return FREObject.newObject(serialnum);
			}
		});
		
		functionMap.put("reportAppDriver", new FunctionHelper()
		{
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception
			{
				Log.i(Extension.TAG,"reportAppDriver");
				// Only logs; returns a null FREObject to the caller.
				return FREObject.newObject(null);
			}
		});
		
		functionMap.put("debugLog", new FunctionHelper()	//调试日志输出接口
		{
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception
			{
				// Expects at least one argument; it is written to the log under the extension tag.
				Log.i(Extension.TAG,passedArgs[0].getAsString());
				return FREObject.newObject(null);
			}
		});
		
		functionMap.put("getAppVersion", new FunctionHelper()	//获取版本
		{
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception
			{
				// Used only if the package lookup throws. A null versionName from the manifest is
				// passed through as is.
				String versionName = "0.0.1";	//默认版本号
				Activity activity = context.getActivity();
				
				PackageManager manager = activity.getPackageManager();
				try
				{
					PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
					
					versionName = info.versionName;
				}
				catch (NameNotFoundException e)
				{
					e.printStackTrace();
				}
				
				return FREObject.newObject(versionName);
			}
		});
		
		functionMap.put("getAppID", new FunctionHelper()	//获取应用对应的AppID
		{
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception
			{
				Log.i(Extension.TAG,"getAppID");
				Activity activity = context.getActivity();
				String appid;
				
				PackageManager manager = activity.getPackageManager();
				// NameNotFoundException is not caught here and propagates out of invoke.
				ApplicationInfo appInfo = manager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
				// AppID may be stored as a string or, when the manifest value is numeric, as an
				// int; the int fallback returns "0" when neither is present, or no meta-data at all.
				Bundle metaData = appInfo.metaData != null ? appInfo.metaData : Bundle.EMPTY;
				appid = metaData.getString("AppID");
				
				// The literal "null" and the empty string are treated like a missing value.
				if ("".equals(appid) || "null".equals(appid) || appid == null)
				{
					// A numeric manifest value such as "12345" is stored as an int, so getString
					// returned null and getInt yields "12345". With no AppID at all, the result is
					// "0".
					appid = Integer.toString(metaData.getInt("AppID", 0));
				}
				
				return FREObject.newObject(appid);
			}
		});
		
		//PayPal 服务
		functionMap.put("fetchDeviceReferenceTokenWithAppID", new FunctionHelper()	//获取PayPal设备参考令牌
		{
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception
			{
				Log.i(Extension.TAG,"fetchDeviceReferenceTokenWithAppID");
				
				// Expects two arguments: the PayPal app ID as a string and the server selector as
				// an int.
				String appID = passedArgs[0].getAsString();
				int server = passedArgs[1].getAsInt();
				
				Activity activity = context.getActivity();
				// Returns at once; success or failure arrives later as a status event from
				// ResultDelegate.
				PayPal.fetchDeviceReferenceTokenWithAppID(activity,appID, server, new ResultDelegate(androidBUILD));
				
				return FREObject.newObject(null);
			}
		});
		
		functionMap.put("getMac", new FunctionHelper()
		{
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception
			{
				Log.i(Extension.TAG,"getMac");
				WifiManager wifi = (WifiManager) context.getActivity().getSystemService(Context.WIFI_SERVICE);
	            WifiInfo info = wifi.getConnectionInfo();
				// Returns the raw MAC with colons, without normalization.
				return FREObject.newObject(info.getMacAddress());
			}
		});
		
		functionMap.put("getGUID", new FunctionHelper()
		{
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception
			{
				Log.i(Extension.TAG,"getGUID");
				WifiManager wifi = (WifiManager) context.getActivity().getSystemService(Context.WIFI_SERVICE);
	            WifiInfo info = wifi.getConnectionInfo();
				// Same value as getMac; no separate GUID is generated.
				return FREObject.newObject(info.getMacAddress());
			}
		});
		
		functionMap.put("initBilling", new FunctionHelper()
		{
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception
			{
				if (!initBilling)
				{
					// new Handler() binds to the calling thread's Looper, so the observer posts
					// back to that thread.
					purchaseObserver = new MPurchaseObserver(context,new Handler());
					mBillingService = new BillingService();
	
			        mBillingService.setContext(context.getActivity());
					ResponseHandler.register(purchaseObserver);
					initBilling = true;
				}
				return FREObject.newObject(null);
			}
		});
		
		functionMap.put("checkBillingSupported", new FunctionHelper()
		{
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception
			{
				String itemType = "inapp";	//inapp subs
				
				// Item type is fixed to "inapp"; mBillingService must already exist from
				// initBilling or startPayment.
				return FREObject.newObject(mBillingService.checkBillingSupported(itemType));
			}
		});
		
		functionMap.put("startPayment", new FunctionHelper()
		{
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception
			{
				// Same lazy setup as initBilling, so a payment can start without an earlier
				// initBilling call.
				if (!initBilling)
				{
					purchaseObserver = new MPurchaseObserver(context,new Handler());
					mBillingService = new BillingService();
	
			        mBillingService.setContext(context.getActivity());
					ResponseHandler.register(purchaseObserver);
					initBilling = true;
				}
				
				String productId = passedArgs[0].getAsString();
				String itemType = "inapp";	//inapp subs
				// Purchases always use type "inapp" and an empty developer payload.
				String developerPayload = "";
				
				Log.i(Extension.TAG,"startPayment :" + productId);
				return FREObject.newObject(mBillingService.requestPurchase(productId, itemType, developerPayload));
			}
		});
		
		functionMap.put("finish", new FunctionHelper()
		{
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception
			{
				// Expects a notification ID string and a start ID int; the single ID is wrapped in
				// an array for finishTransaction.
				String notifyId = passedArgs[0].getAsString();
				int startId = passedArgs[1].getAsInt();
				String[] notifyIds = new String[] {notifyId};
				Log.i(Extension.TAG,"finish :" + notifyId);
				return FREObject.newObject(mBillingService.finishTransaction(startId, notifyIds));
			}
		});
		
		functionMap.put("getConnectType", new FunctionHelper()	//获取连接类型
		{
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception
			{
				String type;
				// No null fallback here; an unlisted transport type becomes "UNKNOWN".
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnected())
				{
					// Wifi
					if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
						type = "WIFI";
					else if (netInfo.getType() == ConnectivityManager.TYPE_WIMAX)
						type = "WIMAX";
					else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)	// 3GNET   3GWAP   CMNET CMWAP UNINET UNIWAP CTNET(CTWAP)
						type = "MOBILE";
					else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI)
						type = "HIPRI";
					else
						type = "UNKNOWN";
				}
				else
				{
					// Covers both no active network and an active but disconnected one.
					type = "NO Network";
				}
				return FREObject.newObject(type);
			}
		});
		
		functionMap.put("getIsJailBroken", new FunctionHelper()	//是否是ROOT手机，始终返回false
		{
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception
			{
				// Always false; no root check is done.
				return FREObject.newObject(false);
			}
		});
		
		// The keys of this map are the names ActionScript uses to call each function.
		return functionMap;	//将所有方法对象返回到Actionscript中
	}
}
