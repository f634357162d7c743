/*
 * Holds the report fields as URL-encoded strings and joins them into one query string. Every
 * setter ignores null, so a field keeps its last value. Most setters encode through
 * encodeURLParam, but appType and jailBroken are stored as given. The getters return the stored,
 * already encoded text.
 */
package com.meltavex.gameskit.renren;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RenRenGamesKitReportParam {

	private String gameId;

	private String fValue;

	private String domain;

	private String appId;

	private String versionId;

	private String userId;
	
	private String roleId;
	
	private String platformId;
	
	private String appType;
	
	private String uuid1;
	
	private String uuid2;
	
	private String imei;
	
	private String mac;
	
	private String deviceType;
	
	private String detailDeviceType;
	
	private String jailBroken;
	
	private String sdkVer;
	
	/**
	 * The fields come in a fixed order with no leading "&", which the caller adds. An unset field
	 * appears as the text "null"; for example, with appType "1" and no uuid1, the string starts
	 * with "apptype=1&uuid1=null".
	 */
	public String getReportUrlString() {
		String reportParam="apptype="+appType+"&uuid1="+uuid1+"&uuid2="+uuid2+"&imei="+imei+"&mac="+mac
		+"&devicetype="+deviceType+"&detaildevicetype="+detailDeviceType+"&jailbroken="+jailBroken+"&sdkver="+sdkVer
		+"&gameid="+gameId+"&f="+fValue+"&domain="+domain+"&appid="+appId+"&versionid="+versionId+"&platformid="+platformId+"&userid="+userId
		+"&roleid="+roleId;
		

		return reportParam;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		if(gameId !=null){
			this.gameId = encodeURLParam(gameId);
		}
	}

	public String getfValue() {
		return fValue;
	}

	public void setfValue(String fValue) {
		if(fValue != null){
			this.fValue = encodeURLParam(fValue);
		}
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		if(domain != null){
			this.domain = encodeURLParam(domain);
		}
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		if(appId !=null){
			this.appId = encodeURLParam(appId);
		}
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		if(versionId !=null){
			this.versionId = encodeURLParam(versionId);
		}
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		if(userId !=null){
			this.userId = encodeURLParam(userId);
		}
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		if(roleId !=null){
			this.roleId = encodeURLParam(roleId);
		}
	}

	public String getPlatformId() {
		return platformId;
	}

	public void setPlatformId(String platformId) {
		if(platformId !=null){
			this.platformId = encodeURLParam(platformId);
		}
	}

	public String getAppType() {
		return appType;
	}

	/**
	 * Stored without encoding, so the value must already be safe inside a query string.
	 */
	public void setAppType(String appType) {
		if(appType !=null){
			this.appType = appType;
		}
	}

	public String getUuid1() {
		return uuid1;
	}

	public void setUuid1(String uuid1) {
		if(uuid1 !=null){
			this.uuid1 = encodeURLParam(uuid1);
		}
	}
	
	public String getUuid2() {
		return uuid2;
	}

	public void setUuid2(String uuid2) {
		if(uuid2 !=null){
			this.uuid2 = encodeURLParam(uuid2);
		}
	}
	
	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		if(imei !=null){
			this.imei = encodeURLParam(imei);
		}
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		if(mac !=null){
			this.mac = encodeURLParam(mac);
		}
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		if(deviceType !=null){
			this.deviceType = encodeURLParam(deviceType);
		}
	}

	public String getDetailDeviceType() {
		return detailDeviceType;
	}

	public void setDetailDeviceType(String detailDeviceType) {
		if(detailDeviceType !=null){
			this.detailDeviceType = encodeURLParam(detailDeviceType);
		}
	}
	
	public String getJailBroken() {
		return jailBroken;
	}

	/**
	 * Stored without encoding, like appType.
	 */
	public void setJailBroken(String jailBroken) {
		if(jailBroken !=null){
			this.jailBroken = jailBroken;
		}
	}
	
	public String getSdkVer() {
		return sdkVer;
	}

	public void setSdkVer(String sdkVer) {
		if(sdkVer !=null){
			this.sdkVer = encodeURLParam(sdkVer);
		}
	}

	/**
	 * URLEncoder leaves "*" alone and turns spaces into "+", so "a b*" becomes "a+b%2A". An empty
	 * string is returned as is, and on an encoding error the raw value is kept.
	 */
	private String encodeURLParam(String param){
		String newParam=param;
		if(param!=null&&param.length()>0){
			try {
				newParam= URLEncoder.encode(param, "UTF-8").replaceAll("\\*", "%2A");
			} catch (UnsupportedEncodingException e) {
				RenRenGamesKitLogUtils.e(e);
			}
		}
		
		return newParam;
	}
}
