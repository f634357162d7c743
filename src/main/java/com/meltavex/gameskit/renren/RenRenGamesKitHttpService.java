/*
 * Collects launch, login and end-of-session events and sends each one as a report URL. The URL is
 * built from the shared RenRenGamesKitReportParam query string plus session timing fields.
 * getSharedInstance creates a single instance. The constructor fills the static report item from
 * the Activity's app and device data, and initWithContext refills it if the static context was
 * still null. Each new URL is saved through the file holder and tracked in theCurrentRequests
 * before it is sent. The success and failure callbacks untrack it, delete it from storage on
 * success only, notify the optional external callback, and then send the next cached URL.
 */
package com.meltavex.gameskit.renren;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own network callback, so every send made through theRequest reports back to
 * onSuccess or onFailure here.
 */
public class RenRenGamesKitHttpService implements RenRenGamesKitNetworkCallback {
	/**
	 * Static and cast to Activity everywhere, so the context passed in must be an Activity or the
	 * casts throw ClassCastException.
	 */
	private static Context theContext;
	private RenRenGamesKitHttpRequest theRequest;
	private static RenRenGamesKitHttpService sharedService;
	private static RenRenGamesKitReportParam theReportItem;
	private RenRenGamesKitNetworkCallback theCallback;
	/**
	 * Seconds since the epoch of the first launch or login report; it stays fixed for the life of
	 * the instance.
	 */
	private long launchtime=0;
	/**
	 * Counts launch reports since the instance was created; a login before any launch sets it to
	 * 1.
	 */
	private int startcount=0;
	private long starttime;
	/**
	 * Total online seconds, summed over every end report built.
	 */
	private long activetime;
	/**
	 * URLs sent and still awaiting a callback; a URL that is already here is not sent again.
	 */
	private ArrayList<String> theCurrentRequests;
	/**
	 * Queue of stored URLs waiting to be resent, consumed from the front one at a time.
	 */
	private ArrayList<String> theFailedCached;
	private static RenRenGamesKitFileHolder fileHolder;	

	//对于上报环境 0:测试环境  1:正式上报
	private int _devMode=1;
	//仅读取一次 
	private boolean _hasReadDevMode=false;
	
	/**
	 * Platform, user and role start as the literal text "null" and are sent that way until a login
	 * report or setter replaces them.
	 */
	private RenRenGamesKitHttpService(Context context) {
		theContext = context;
		RenRenGamesKitLogUtils.checkShowLog(theContext);

		// Reads the mode first, so _devMode is settled before any report URL is chosen.
		getDevelopMode((Activity) theContext);

		theReportItem = new RenRenGamesKitReportParam();
		theReportItem.setAppId(RenRenGamesKitUtil.getAppID((Activity) theContext));
		theReportItem.setGameId(RenRenGamesKitUtil.getGameID((Activity) theContext));
		theReportItem.setfValue(RenRenGamesKitUtil.getF((Activity) theContext));
		theReportItem.setDomain(RenRenGamesKitUtil.getDomain((Activity) theContext));
		theReportItem.setVersionId(RenRenGamesKitUtil.getAppVersion((Activity) theContext));
		theReportItem.setPlatformId("null");
		theReportItem.setUserId("null");
		theReportItem.setRoleId("null");
		theReportItem.setAppType(RenRenGamesKitUtil.getAppType());
		theReportItem.setUuid1(RenRenGamesKitUtil.getUUID((Activity) theContext));
		theReportItem.setUuid2(RenRenGamesKitUtil.getUUID2((Activity) theContext));
		theReportItem.setImei(RenRenGamesKitUtil.getIMEI((Activity) theContext));
		theReportItem.setMac(RenRenGamesKitUtil.getMac((Activity) theContext));
		theReportItem.setDeviceType(RenRenGamesKitUtil.getDeviceType());
		theReportItem.setDetailDeviceType(RenRenGamesKitUtil.getDetailDeviceType());
		theReportItem.setJailBroken(RenRenGamesKitUtil.isJailBroken());
		theReportItem.setSdkVer(RenRenGamesKitUtil.getSDKVersion());

		theRequest = new RenRenGamesKitHttpRequest(theContext);
		theCurrentRequests=new ArrayList<String>();
		theFailedCached=new ArrayList<String>();
		fileHolder=RenRenGamesKitFileHolder.getSharedInstance(theContext);
	}

	/**
	 * After the first call, the context passed in is used only if the static context is still
	 * null.
	 */
	public synchronized static RenRenGamesKitHttpService getSharedInstance(Context context) {
		if (sharedService == null) {
			sharedService = new RenRenGamesKitHttpService(context);
		}
		
		RenRenGamesKitLogUtils.i("");
		RenRenGamesKitHttpService.initWithContext(context);
		return sharedService;
	}
	
	//谨慎修改
	private static void initWithContext(Context context) {
		if(theContext==null && context != null){
			theContext=context;
			RenRenGamesKitLogUtils.checkShowLog(theContext);
			RenRenGamesKitLogUtils.i("");
			sharedService.getDevelopMode((Activity) theContext);
			theReportItem.setAppId(RenRenGamesKitUtil.getAppID((Activity) theContext));
			theReportItem.setGameId(RenRenGamesKitUtil.getGameID((Activity) theContext));
			theReportItem.setfValue(RenRenGamesKitUtil.getF((Activity) theContext));
			theReportItem.setDomain(RenRenGamesKitUtil.getDomain((Activity) theContext));
			theReportItem.setVersionId(RenRenGamesKitUtil.getAppVersion((Activity) theContext));
			theReportItem.setUuid1(RenRenGamesKitUtil.getUUID((Activity) theContext));
			theReportItem.setUuid2(RenRenGamesKitUtil.getUUID2((Activity) theContext));
			theReportItem.setImei(RenRenGamesKitUtil.getIMEI((Activity) theContext));
			theReportItem.setMac(RenRenGamesKitUtil.getMac((Activity) theContext));
			if(fileHolder==null){
				fileHolder=RenRenGamesKitFileHolder.getSharedInstance(theContext);
			}
		}
	}
		
	public void setNetworkCallback(RenRenGamesKitNetworkCallback callback) {
		theCallback = callback;
	}

	/**
	 * Example: a first call at second 1000 sets launchtime = starttime = 1000 and startcount = 1;
	 * a call at 1500 sets starttime = 1500 and startcount = 2, while launchtime stays 1000.
	 */
	public void reportActivateEvent(String gameid,String fvalue,String domain,String appid,String versionid){
		RenRenGamesKitLogUtils.i("");
		theReportItem.setGameId(gameid);
		theReportItem.setfValue(fvalue);
		theReportItem.setDomain(domain);
		theReportItem.setAppId(appid);
		theReportItem.setVersionId(versionid);
		if(startcount<=0){
			//如果启动时间未初始化，则各字段置成一样的
			launchtime=new Date().getTime()/1000;
			starttime=launchtime;
			startcount=1;
		}else{
			starttime=new Date().getTime()/1000;
			startcount++;
		}
		
		//发送之前失败的请求
		sendFailedRequests();
		sendRequest(RenRenGamesKitHttpRequest.RENRENGAMESKIT_LAUNCH_REPORT);
	}
	
	/**
	 * Both userid and roleid must be non-null, or only a warning is logged. A null gameid or
	 * platformid leaves the previous value, because the report item's setters ignore null.
	 */
	public void reportLoginEvent(String userid, String roleid,String gameid, String platformid) {
		RenRenGamesKitLogUtils.i("");
		if(userid!=null&&roleid!=null){
			theReportItem.setUserId(userid);
			theReportItem.setRoleId(roleid);
			theReportItem.setGameId(gameid);
			theReportItem.setPlatformId(platformid);
			if(startcount<=0){
				//如果启动时间未初始化，则各字段置成一样的
				launchtime=new Date().getTime()/1000;
				starttime=launchtime;
				startcount=1;
			}
			sendRequest(RenRenGamesKitHttpRequest.RENRENGAMESKIT_LOGIN_REPORT);
		}else{
			Log.w(RenRenGamesKitLogUtils.RENRENGAMESKIT_LOGTAG,"登陆汇报参数错误");
		}
		
	}
	
	/**
	 * Uses the current starttime, which is still 0 if no launch or login report came first.
	 */
	public void reportDeactivateEvent(){
		RenRenGamesKitLogUtils.i("");
		sendRequest(RenRenGamesKitHttpRequest.RENRENGAMESKIT_END_REPORT);
	}

	private void sendRequest(int type) {
		RenRenGamesKitLogUtils.i("");
		// The second argument picks the publish URL when _devMode is 1; a null URL means nothing
		// is built or sent.
		String requestUrl=RenRenGamesKitHttpRequest.getReportURL(type,_devMode>0);
		if(requestUrl!=null){
			
			//正常的上报链接生成
			String paramsUrlString="connecttype="+RenRenGamesKitUtil.getConnectInfo((Activity) theContext)+"&starttime="+starttime+"&launchtime="+launchtime;
			paramsUrlString += "&"+theReportItem.getReportUrlString();
			
			//退出上报，附加在线时长
			if(type==RenRenGamesKitHttpRequest.RENRENGAMESKIT_END_REPORT){
				long endtime=new Date().getTime()/1000;
				long onlinetime=endtime-starttime;
				activetime += onlinetime;
				paramsUrlString+="&endtime="+endtime+"&onlinetime="+onlinetime+"&startcount="+startcount+"&activetime="+activetime;
			}
			
			//构建最终的上报链接
			String finalUrlString=requestUrl+"?"+paramsUrlString;

			//当前没有相同的请求时，保存并发送
			if(!theCurrentRequests.contains(finalUrlString)){
				//保存请求，以便失败后重发
				if(fileHolder!=null){
					try {
						fileHolder.addRequestItem(finalUrlString);
					} catch (Exception e) {
						RenRenGamesKitLogUtils.e(e);
					}
				}

				theCurrentRequests.add(finalUrlString);
				RenRenGamesKitHttpRequestItem requestItem = new RenRenGamesKitHttpRequestItem(type, finalUrlString); 
				theRequest.sendRequest(requestItem, this);

			}
		}
	}
	
	/**
	 * Loads from storage only when the in-memory queue is empty, so the queue is not filled twice
	 * with the same stored URLs.
	 */
	private void sendFailedRequests(){
		
		//发送之前失败的请求
		if(theFailedCached.size() <=0 && fileHolder!=null){
			try {
				ArrayList<String> requests=fileHolder.getCachedRequests();
				if(theFailedCached.size() <=0 && requests!=null && requests.size() >0){
					RenRenGamesKitLogUtils.i("cached requests:"+requests);
					theFailedCached.addAll(requests);
					sendFailedRequestItem();
				}
			} catch (Exception e) {
				RenRenGamesKitLogUtils.e(e);
			}
		}
	}
	
	/**
	 * Takes one URL from the head of the queue. If that URL is already in flight, it is dropped
	 * from the queue without a send, and the chain waits for the next callback.
	 */
	private synchronized void sendFailedRequestItem(){
		if(theFailedCached.size() >0){
			String item=theFailedCached.get(0);
			theFailedCached.remove(0);
			if(!theCurrentRequests.contains(item)){

				//检查当前的请求是否合法
				if(RenRenGamesKitHttpRequest.checkValidWithUrl(item)){
					theCurrentRequests.add(item);
					// Resends use type 0, because the original report type is not stored with the
					// URL.
					RenRenGamesKitHttpRequestItem requestItem = new RenRenGamesKitHttpRequestItem(0, item); 
					theRequest.sendRequest(requestItem, this);
				}else{
					//非法的URL直接删除
					if(fileHolder!=null){
						try {
							fileHolder.deleteRequestItem(item);
						} catch (Exception e) {
							RenRenGamesKitLogUtils.e(e);
						}
					}
				}
				
			}
		}
	}
	
	/**
	 * Removing the URL from storage keeps it from being loaded again on a later launch.
	 */
	public void onSuccess(RenRenGamesKitHttpRequestItem request) {
		RenRenGamesKitLogUtils.i("");
		theCurrentRequests.remove(request.getTheURL());
		
		//删除数据中的
		if(fileHolder!=null){
			try {
				fileHolder.deleteRequestItem(request.getTheURL());
			} catch (Exception e) {
				RenRenGamesKitLogUtils.e(e);
			}
		}
		
		if (theCallback != null && theCallback.isValid()) {
			theCallback.onSuccess(request);
		}
		
		//发送其他失败的请求
		sendFailedRequestItem();
	}

	/**
	 * The URL stays in storage and is not requeued in memory, so it is retried only when a later
	 * launch report reloads the stored list.
	 */
	public void onFailure(RenRenGamesKitHttpRequestItem request) {
		RenRenGamesKitLogUtils.i("");
		theCurrentRequests.remove(request.getTheURL());

		if (theCallback != null && theCallback.isValid()) {
			theCallback.onFailure(request);
		}
		
		//发送失败请求
		sendFailedRequestItem();
	}

	public boolean isValid() {
		return true;
	}

	/**
	 * These setters only forward to the report item, which encodes each value and ignores null.
	 */
	public void setGameID(String gameid) {
		RenRenGamesKitLogUtils.i(gameid);
		theReportItem.setGameId(gameid);
	}
	
	public void setDomain(String domain) {
		RenRenGamesKitLogUtils.i(domain);
		theReportItem.setDomain(domain);
	}
	
	public void setF(String fValue) {
		RenRenGamesKitLogUtils.i(fValue);
		theReportItem.setfValue(fValue);
	}
	
	public void setAppID(String appid) {
		RenRenGamesKitLogUtils.i(appid);
		theReportItem.setAppId(appid);
	}
	
	public void setVersionID(String versionid) {
		RenRenGamesKitLogUtils.i(versionid);
		theReportItem.setVersionId(versionid);
	}
	
	public void setUserID(String userid) {
		RenRenGamesKitLogUtils.i(userid);
		theReportItem.setUserId(userid);
	}
	
	public void setRoleID(String roleid) {
		RenRenGamesKitLogUtils.i(roleid);
		theReportItem.setRoleId(roleid);
	}
	
	public void setPlatformID(String platformid) {
		RenRenGamesKitLogUtils.i(platformid);
		theReportItem.setPlatformId(platformid);
	}
	
	/**
	 * Any positive mode selects publish (1), and anything else selects test (0). The manifest is
	 * read only once, so a value set here after construction is kept.
	 */
	public void setDevelopMode(int mode) {
		RenRenGamesKitLogUtils.i("");
		if(mode >0){
			_devMode=1;
		}else{
			_devMode=0;
		}
	}
	
	/**
	 * 
	 * @param activity
	 * 
	 * @return  <li>1 :正式环境 <li> 0:测试环境
	 */
	public int getDevelopMode(Activity activity) {
		RenRenGamesKitLogUtils.i("");
		// With a null activity the method returns without setting the read flag, so a later call
		// can still read the manifest.
		if(!_hasReadDevMode){
			if(activity==null){
				Log.w(RenRenGamesKitLogUtils.RENRENGAMESKIT_LOGTAG,"getDevelopMode activity is null");
				return _devMode;
			}
			
			PackageManager manager = activity.getPackageManager();
			try {
				String pn=activity.getPackageName();
				if(manager!=null&&pn!=null){
					ApplicationInfo info = manager.getApplicationInfo(pn, PackageManager.GET_META_DATA);
					if(info!=null){
						Bundle bundle = info.metaData;
						if(bundle!=null){
							String devmodeValue=bundle.getString("renrengameskit_devmode");
							// The value must be exactly nine characters starting with "devmode_",
							// so only its last character counts. For example, "devmode_0" selects
							// test mode; any other value leaves _devMode unchanged.
							if(devmodeValue!=null&&devmodeValue.length()==9 && devmodeValue.startsWith("devmode_")){
								String retValue=devmodeValue.substring(8);
								if(retValue.equals("1")){
									RenRenGamesKitLogUtils.i("publish mode");
									_devMode = 1;
								}else if(retValue.equals("0")){
									_devMode = 0;
									RenRenGamesKitLogUtils.i("develop mode");
								}
							}
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				RenRenGamesKitLogUtils.e(e);
			}
			
			// Set even after NameNotFoundException, so a failed read is not retried.
			_hasReadDevMode=true;
		}
		
		return _devMode;
	}
}
