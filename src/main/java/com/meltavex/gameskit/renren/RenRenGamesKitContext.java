/*
 * Exposes device, app and analytics-reporting functions to an AIR ActionScript app as named native
 * calls. getFunctions maps each name to an anonymous function: most getters wrap a
 * RenRenGamesKitUtil value in an FREObject, the setters pass their first argument on to the HTTP
 * service returned by getHttpService, and the report functions turn ActionScript arguments into a
 * service report call. Before each report, the context registers itself as the service's network
 * callback. The service's onSuccess and onFailure results then come back here and go to
 * ActionScript as status events. dispose sets a flag, and isValid reports it to the service.
 */
package com.meltavex.gameskit.renren;

import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.HashMap;
import java.util.Map;

public class RenRenGamesKitContext extends FREContext implements RenRenGamesKitNetworkCallback {

	/**
	 * False from construction until dispose runs, and never reset afterwards; isValid reads it.
	 */
	private boolean disposed;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREContext#dispose()
	 */
	public void dispose() {
		// Only logs and sets the flag, so later calls that reach this context still run. Only
		// isValid shows the change.
		Log.i("anesdk.renren.gameskit.sdk.debug", "dispose");
		disposed = true;
	}

	// ///////////////////////////////
	//
	// FUNCTION
	//
	// ///////////////////////////////
	private RenRenGamesKitHttpService getHttpService(FREContext context) {
		// A null context gives getSharedInstance a null activity rather than a null-pointer error
		// here; how the service handles that depends on getSharedInstance.
		return RenRenGamesKitHttpService.getSharedInstance(context != null ? context.getActivity() : null);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.adobe.fre.FREContext#getFunctions()
	 */
	@Override
	public Map<String, FREFunction> getFunctions() {
		// Builds a new map on every call. The keys are the exact names the ActionScript side calls
		// by, so renaming one breaks that caller.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		// Only obtains the service so it exists before other calls. A null service is logged and
		// not thrown, and ActionScript always receives null.
		functionMap.put("GamesKitRENREN_INIT", new RenRenGamesKitFunction() {

			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				RenRenGamesKitHttpService theService = getHttpService(context);
				if(theService == null) {
					Log.e("anesdk.renren.gameskit.sdk.debug", "RenRenGamesKitHttpService 初始化失败1");
				}
				return null;
			}

		});

		functionMap.put("GamesKitRENREN_getDeviceType", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getDeviceType());
			}
		});

		functionMap.put("GamesKitRENREN_getDeviceVersion", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getDeviceVersion());
			}
		});

		functionMap.put("GamesKitRENREN_getAppType", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getAppType());
			}
		});

		functionMap.put("GamesKitRENREN_getUUID1", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// The activity-based getters dereference context directly, so they rely on the
				// runtime passing a non-null context.
				return FREObject.newObject(RenRenGamesKitUtil.getUUID(context.getActivity()));
			}
		});

		functionMap.put("GamesKitRENREN_getUUID2", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getUUID2(context.getActivity()));
			}
		});

		functionMap.put("GamesKitRENREN_getIMEI", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getIMEI(context.getActivity()));
			}
		});

		functionMap.put("GamesKitRENREN_getMAC", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getMac(context.getActivity()));
			}
		});

		functionMap.put("GamesKitRENREN_getConnectType", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getConnectInfo(context.getActivity()));
			}
		});

		functionMap.put("GamesKitRENREN_getDetailDeviceType", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getDetailDeviceType());
			}
		});

		functionMap.put("GamesKitRENREN_isJailBroken", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.isJailBroken());
			}
		});

		functionMap.put("GamesKitRENREN_getAppVersion", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getAppVersion(context.getActivity()));
			}
		});

		functionMap.put("GamesKitRENREN_getAppID", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getAppID(context.getActivity()));
			}
		});

		functionMap.put("GamesKitRENREN_getGameID", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getGameID(context.getActivity()));
			}
		});

		functionMap.put("GamesKitRENREN_getDomain", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getDomain(context.getActivity()));
			}
		});

		functionMap.put("GamesKitRENREN_getF", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getF(context.getActivity()));
			}
		});

		functionMap.put("GamesKitRENREN_getSDKVersion", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				return FREObject.newObject(RenRenGamesKitUtil.getSDKVersion());
			}
		});

		functionMap.put("GamesKitRENREN_getDevelopMode", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Unlike the other getters, this reads from the HTTP service, using the current
				// activity.
				return FREObject.newObject(getHttpService(context).getDevelopMode(context.getActivity()));
			}
		});
		
		// Logs only the first argument as a string under the debug tag. Extra arguments are
		// ignored, and no arguments means nothing is logged.
		functionMap.put("GamesKitRENREN_printLog", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					Log.i("anesdk.renren.gameskit.sdk.debug", passedArgs[0].getAsString());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_reportActivateEvent", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// With no arguments nothing is reported and null is returned. The first argument
				// must be an ActionScript array of two-element [key, value] arrays.
				if(passedArgs != null && passedArgs.length > 0){
					FREArray paramArray = (FREArray)passedArgs[0];
					if (paramArray == null) {
						return null;
					}
					
					HashMap<String,String> paramsMap = new HashMap<String,String>();
					// Each pair's element 0 becomes the key and element 1 the value; elements past
					// index 1 are ignored. A repeated key keeps the last value. For example
					// [["gameid","7"],["gameid","9"]] stores gameid as "9".
					for(int i = 0; i < paramArray.getLength(); i++) {
						FREArray itemArray = (FREArray)paramArray.getObjectAt(i);
						String key = itemArray.getObjectAt(0).getAsString();
						String valueString = itemArray.getObjectAt(1).getAsString();
						
						paramsMap.put(key, valueString);
					}
					// The callback is set right before reporting, so this request's outcome is
					// dispatched through this context. The service is fetched again for each call
					// and is not cached.
					getHttpService(context).setNetworkCallback(RenRenGamesKitContext.this);
					// Keys absent from the pairs yield null from the map and are passed on as
					// null. An empty outer array therefore sends all five parameters as null.
					getHttpService(context).reportActivateEvent(
							paramsMap.get("gameid"), 
							paramsMap.get("f"), 
							paramsMap.get("domain"), 
							paramsMap.get("appid"), 
							paramsMap.get("versionid"));
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_reportLoginEvent", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Same pair format and parsing as the activate report; this one reads uid, rid,
				// gameid and platformid.
				if(passedArgs != null && passedArgs.length > 0){
					FREArray paramArray = (FREArray)passedArgs[0];
					if (paramArray == null) {
						return null;
					}
					
					HashMap<String,String> paramsMap = new HashMap<String,String>();
					for(int i = 0; i < paramArray.getLength(); i++) {
						FREArray itemArray = (FREArray)paramArray.getObjectAt(i);
						String key = itemArray.getObjectAt(0).getAsString();
						String valueString = itemArray.getObjectAt(1).getAsString();
						
						paramsMap.put(key, valueString);
					}
					// Registers this context as the callback before reporting, as in the activate
					// report.
					getHttpService(context).setNetworkCallback(RenRenGamesKitContext.this);
					getHttpService(context).reportLoginEvent(
							paramsMap.get("uid"), 
							paramsMap.get("rid"), 
							paramsMap.get("gameid"), 
							paramsMap.get("platformid"));
				}
				return null;
			}
		});
		
		// Takes no arguments; it registers the callback and then sends the deactivate report.
		functionMap.put("GamesKitRENREN_reportDeactivateEvent", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				getHttpService(context).setNetworkCallback(RenRenGamesKitContext.this);
				getHttpService(context).reportDeactivateEvent();
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setDevelopMode", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Reads the first argument as an int; an ActionScript value that cannot convert
				// makes getAsInt throw out of invoke.
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					getHttpService(context).setDevelopMode(propertyObject.getAsInt());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setGameID", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				// Like the other string setters below, this forwards only the first argument, and
				// does nothing when none is given.
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					getHttpService(context).setGameID(propertyObject.getAsString());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setDomain", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					getHttpService(context).setDomain(propertyObject.getAsString());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setF", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					getHttpService(context).setF(propertyObject.getAsString());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setAppID", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					getHttpService(context).setAppID(propertyObject.getAsString());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setVersionID", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					getHttpService(context).setVersionID(propertyObject.getAsString());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setUserID", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					getHttpService(context).setUserID(propertyObject.getAsString());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setRoleID", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					getHttpService(context).setRoleID(propertyObject.getAsString());
				}
				return null;
			}
		});
		
		functionMap.put("GamesKitRENREN_setPlatformID", new RenRenGamesKitFunction() {
			@Override
			public FREObject invoke(FREContext context, FREObject[] passedArgs) throws Exception {
				if(passedArgs != null && passedArgs.length > 0) {
					FREObject propertyObject = passedArgs[0];
					getHttpService(context).setPlatformID(propertyObject.getAsString());
				}
				return null;
			}
		});

		return functionMap;
	}

	// /////////////////////////////
	// 
	// Implement RenRenGamesKitNetworkCallback
	// 
	// /////////////////////////////
	@Override
	public void onSuccess(RenRenGamesKitHttpRequestItem theRequest) {
		// Joins the request's type, success message and URL with '#'. For example type T, message
		// M and URL U give "T#M#U", so a '#' inside any part makes the string ambiguous to split.
		StringBuilder retValue = new StringBuilder();
		retValue.append(theRequest.getTheType()).append("#").append(theRequest.getSuccessMsg()).append("#").append(theRequest.getTheURL());
		
		// The joined string arrives in ActionScript as the status event's level, and the fixed
		// name as its code.
		dispatchStatusEventAsync("GAMESKIT_REPORT_SUCCESS_RENREN", retValue.toString());
	}
	
	@Override
	public void onFailure(RenRenGamesKitHttpRequestItem theRequest) {
		StringBuilder retValue = new StringBuilder();
		// The middle part is the localized message of the request's failure error, so the request
		// must carry a non-null error when this is called.
		retValue.append(theRequest.getTheType()).append("#").append(theRequest.getFailError().getLocalizedMessage()).append("#").append(theRequest.getTheURL());
		
		// Same '#'-joined layout as the success event, under the failure code, so one parser on
		// the ActionScript side can handle both.
		dispatchStatusEventAsync("GAMESKIT_REPORT_FAILURE_RENREN", retValue.toString());
	}

	/**
	 * Valid until disposed, so the service dispatches no report event on a disposed context.
	 */
	@Override
	public boolean isValid() {
		return !disposed;
	}
}
