/*
 * Collects device, network, package and manifest meta-data facts for a calling Activity and
 * returns each as a String. Every getter that reads the device, a system service or the manifest
 * falls back to the literal text "null" instead of a Java null. That happens when the Activity is
 * null, a service or lookup is missing or fails, or the value is empty, so callers can concatenate
 * or send results without null checks. getConnectInfo hands cellular subtypes to solveType.
 * getUUID joins getSerialNumber, getIMEI and the Wi-Fi MAC and hashes the result. No field is
 * written, so the methods can be called in any order.
 */
package com.meltavex.gameskit.renren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class RenRenGamesKitUtil {

    private static final boolean isANE = true;

    private static final int NETWORK_TYPE_EVDO_0 = 5;

    private static final int NETWORK_TYPE_EVDO_A = 6;

    private static final int NETWORK_TYPE_HSDPA = 8;

    private static final int NETWORK_TYPE_HSUPA = 9;

    private static final int NETWORK_TYPE_HSPA = 10;

    /**
     * Function: 解决网络类型(2G,3G,4G)
     *
     * @param nt
     * @return String
     */
    private static String solveType(int nt) {

        // Starts as "2G", so any subtype not listed below is reported as 2G. That includes
        // NETWORK_TYPE_UNKNOWN (0), GPRS, EDGE, CDMA and newer types such as NR.
        String type = "2G";

        // Example: a subtype of NETWORK_TYPE_HSPAP falls into the 3G group and yields "3G",
        // NETWORK_TYPE_LTE yields "4G", and NETWORK_TYPE_EDGE hits default and keeps "2G".
        switch (nt) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                type = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                type = "4G";
                break;
            default:
                break;
        }

        return type;
    }

    /**
     * Function: 获取端上网络连接状态
     *
     * @return String
     * @see Activity
     */
    public static String getConnectInfo(Activity activity) {

        // Stays null unless a connected active network is found; the null is turned into "null" at
        // the end.
        String retValue = null;
        if (null != activity) {
            ConnectivityManager conMan = (ConnectivityManager) activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != conMan) {
                NetworkInfo info = conMan.getActiveNetworkInfo();
                // A network that exists but is not yet connected is treated the same as no network
                // at all.
                if (null != info && info.isConnected()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        retValue = "wifi";
                    } else {
                        // Any connected non-wifi network type is classified by its subtype, so
                        // ethernet or other transports also end up as "2G", "3G" or "4G".
                        retValue = solveType(info.getSubtype());
                    }
                }
            }
        } else {
            Log.w("anesdk.renren.gameskit.sdk.debug",
                    "getConnectInfo activity is null");
        }
        // Covers a null activity, a missing ConnectivityManager, no active network and a
        // disconnected network in one place.
        if (null == retValue || retValue.length() <= 0) {
            retValue = "null";
        }

        return retValue;
    }

    /**
     * Function: 获取端上设备类型 例如：NCUT100，MI 3W
     *
     * @return String
     * @see Build
     */
    public static String getDeviceType() {
        // Build.MODEL is read directly and needs no Activity or permission.
        String dt = Build.MODEL;
        if (null == dt || dt.length() <= 0) {
            dt = "null";
        }
        return dt;
    }

    /**
     * Function: 获取端上设备详细型号 例如：NCUT100
     *
     * @return String
     * @see Build
     */
    public static String getDetailDeviceType() {
        // Returns exactly the same model string as getDeviceType; no separate detailed model is
        // read.
        return getDeviceType();
    }

    /**
     * Function: 获取端上设备系统版本号 例如：4.0.3
     *
     * @return String
     * @see Build
     */
    public static String getDeviceVersion() {
        String dv = Build.VERSION.RELEASE;
        if (null == dv || dv.length() <= 0) {
            dv = "null";
        }
        return dv;
    }

    /**
     * Function: 设备类型
     *
     * @return String
     */
    public static String getAppType() {
        // Constant platform label; the device is never inspected.
        return "android";
    }

    /**
     * Function: 是否越狱
     *
     * @return String
     */
    public static String isJailBroken() {
        // Always "false"; no root or jailbreak check is performed.
        return "false";
    }

    /**
     * Function: 获取SDK版本号
     *
     * @return String
     */
    public static String getSDKVersion() {

        // Fixed version string reported for this kit.
        return "1.1.6";

    }

    /**
     * Function: 获取UUID，格式为 序列号_IMEI_MAC地址 的MD5,如下： 7339291D0AA5028B7B8804EC2D9A8F64
     *
     * @return String
     * @see WifiManager
     * @see WifiInfo
     */
    public static String getUUID(Activity activity) {
        // Stays null when the activity, the Wi-Fi service or its connection info is missing, and
        // then becomes "null".
        String retValue = null;

        if (null != activity) {
            // Serial and IMEI are already normalized to "null" when unavailable, so the joined
            // text below still has three fields.
            String serialno = getSerialNumber();
            String mMobId = getIMEI(activity);

            WifiManager wifi = (WifiManager) activity
                    .getSystemService(Context.WIFI_SERVICE);
            if (null != wifi) {
                WifiInfo info = wifi.getConnectionInfo();
                if (null != info) {
                    String macaddress = info.getMacAddress();
                    // Example: serial "ABC", IMEI "123" and MAC "02:00:00:00:00:00" give
                    // "ABC_123_02:00:00:00:00:00" before hashing. A null MAC is rendered as "null"
                    // by string concatenation.
                    String mTerId = serialno + "_"
                            + mMobId + "_"
                            + macaddress;
                    // The hash is computed only when Wi-Fi info is available. An empty or null
                    // hash result is also mapped to "null" below.
                    retValue = RenRenGamesKitMD5Util.getMD5(mTerId);
                }
            }
        } else {
            Log.i("anesdk.renren.gameskit.sdk.debug",
                    "getUUID activity is null");

        }

        if (null == retValue || retValue.length() <= 0) {
            retValue = "null";
        }

        return retValue;
    }

    /**
     * Function: 生成128位的uuid
     *
     * @return String
     */
    public static String getUUID2(Activity activity) {
        // Returns the same hash as getUUID; no separate 128-bit value is generated.
        return getUUID(activity);
    }

    /**
     * Function: WiFi的MAC地址
     *
     * @return String
     * @see WifiManager
     * @see WifiInfo
     */
    public static String getMac(Activity activity) {
        String retValue = null;

        if (null != activity) {
            WifiManager wifi = (WifiManager) activity
                    .getSystemService(Context.WIFI_SERVICE);
            if (null != wifi) {
                WifiInfo info = wifi.getConnectionInfo();
                if (null != info) {
                    String macaddress = info.getMacAddress();
                    // An empty or null MAC leaves retValue null, so the result becomes "null".
                    if (null != macaddress && macaddress.length() > 0) {
                        // Strips the colons and uppercases with a fixed locale so the result does
                        // not depend on the device language. Example: "02:00:aa:bb:cc:dd" becomes
                        // "0200AABBCCDD".
                        retValue = macaddress.replaceAll(":", "").toUpperCase(
                                Locale.ENGLISH);
                    }
                }
            }
        } else {
            Log.i("anesdk.renren.gameskit.sdk.debug",
                    "getMac activity is null");
        }

        if (null == retValue || retValue.length() <= 0) {
            retValue = "null";
        }

        return retValue;
    }

    /**
     * Function: 设备的序列号
     *
     * @return String
     * @see Exception
     */
    public static String getSerialNumber() {
        String serial = null;
        try {
            // Reads the hidden SystemProperties class through reflection, since it is not part of
            // the public SDK.
            Class<?> c = Class.forName("android.os.SystemProperties");
            if (null != c) {
                Method get = c.getMethod("get",
                        String.class
                );
                if (null != get) {
                    // The Class object is passed as the receiver; Method.invoke ignores the
                    // receiver for a static method.
                    serial = (String) get.invoke(c,
                            "ro.serialno"
                    );
                }
            }
        } catch (Exception exception) {
            // Any reflection failure is logged and leaves serial null, which becomes "null" below.
            RenRenGamesKitLogUtils.e(exception);
        }

        if (null == serial || serial.length() <= 0) {
            serial = "null";
        }

        return serial;
    }

    /**
     * Function: 获取移动设备身份 ID(IMEI)
     *
     * @return String
     * @see TelephonyManager
     */
    public static String getIMEI(Activity activity) {
        String retValue = null;

        if (null != activity) {
            TelephonyManager tm = (TelephonyManager) activity
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                // Reads the device ID from TelephonyManager; a null or empty value becomes "null"
                // below.
                retValue = tm.getDeviceId();
            }
        } else {
            Log.i("anesdk.renren.gameskit.sdk.debug",
                    "getIMEI activity is null");
        }

        if (null == retValue || retValue.length() <= 0) {
            retValue = "null";
        }

        return retValue;
    }

    /**
     * 游戏应用的ID
     *
     * @return String
     * @see Context
     */
    public static String getAppID(Activity activity) {
        String retValue = null;

        if (null != activity) {
            PackageManager manager = activity.getPackageManager();
            try {
                String pn = activity.getPackageName();
                if (null != manager && null != pn) {
                    // The package name returned equals pn; the lookup only confirms the package is
                    // known to PackageManager. A NameNotFoundException is logged and yields
                    // "null".
                    PackageInfo info = manager.getPackageInfo(pn, 0);
                    if (null != info) {
                        retValue = info.packageName;
                    }
                }
            } catch (NameNotFoundException e) {
                RenRenGamesKitLogUtils.e(e);
            }
        } else {
            Log.i("anesdk.renren.gameskit.sdk.debug",
                    "getAppID activity is null");

        }

        if (null == retValue || retValue.length() <= 0) {
            retValue = "null";
        }

        return retValue;
    }

    /**
     * 游戏的版本号
     *
     * @return String
     * @see Context
     */
    public static String getAppVersion(Activity activity) {
        String retValue = null;

        if (null != activity) {
            PackageManager manager = activity.getPackageManager();
            try {
                String pn = activity.getPackageName();
                if (null != manager && null != pn) {
                    PackageInfo info = manager.getPackageInfo(pn, 0);
                    if (null != info) {
                        int versionCode = info.versionCode;
                        // Splits versionCode into three groups of three decimal digits. Example:
                        // 1002003 gives 1002003 / 1000000 % 1000 = 1, 1002003 / 1000 % 1000 = 2
                        // and 1002003 % 1000 = 3, so the result is "1.2.3". The % 1000 on the
                        // first group drops digits from 1000000000 upward.
                        retValue = versionCode / 1000000 % 1000
                                + "."
                                + versionCode / 1000 % 1000
                                + "."
                                + versionCode % 1000;
                    }
                }
            } catch (NameNotFoundException e) {
                RenRenGamesKitLogUtils.e(e);
            }
        } else {
            Log.i("anesdk.renren.gameskit.sdk.debug",
                    "getAppVersion activity is null");

        }

        if (null == retValue || retValue.length() <= 0) {
            retValue = "null";
        }

        return retValue;
    }

    /**
     * Function: 通过读取android:name="renrengameskit_gameid" ,
     * android:value="gameid_88440" 获取游戏的gameid
     *
     * @return String
     * @see Context
     */
    public static String getGameID(Activity activity) {
        String retValue = null;

        if (null != activity) {
            PackageManager manager = activity.getPackageManager();
            try {
                String pn = activity.getPackageName();
                if (null != manager && null != pn) {
                    // GET_META_DATA is required, otherwise info.metaData is not filled in.
                    ApplicationInfo info = manager.getApplicationInfo(pn,
                            PackageManager.GET_META_DATA
                    );
                    if (null != info) {
                        Bundle bundle = info.metaData;
                        if (null != bundle) {
                            String _gameid = bundle
                                    .getString("renrengameskit_gameid");
                            if (null != _gameid && _gameid.length() > 0
                                    && _gameid.startsWith("gameid_")) {
                                // "gameid_" is 7 characters, so "gameid_88440" becomes "88440". A
                                // bare "gameid_" gives an empty string, which becomes "null"
                                // below.
                                retValue = _gameid.substring(7);
                            }
                        }
                    }
                }
            } catch (NameNotFoundException e) {
                RenRenGamesKitLogUtils.e(e);
            }
        } else {
            Log.i("anesdk.renren.gameskit.sdk.debug",
                    "getGameID activity is null");

        }

        if (null == retValue || retValue.length() <= 0) {
            retValue = "null";
        }

        return retValue;
    }

    /**
     * Function: 通过读取android:name="renrengameskit_domain" ,
     * android:value="domain_addressbook" 获取游戏的domain
     *
     * @return String
     * @see Context
     */
    public static String getDomain(Activity activity) {
        String retValue = null;

        if (null != activity) {
            PackageManager manager = activity.getPackageManager();
            try {
                String pn = activity.getPackageName();
                if (null != manager && null != pn) {
                    ApplicationInfo info = manager.getApplicationInfo(pn,
                            PackageManager.GET_META_DATA
                    );
                    if (null != info) {
                        Bundle bundle = info.metaData;
                        if (null != bundle) {
                            String _domain = bundle
                                    .getString("renrengameskit_domain");
                            if (null != _domain && _domain.length() > 0
                                    && _domain.startsWith("domain_")) {
                                // "domain_" is also 7 characters, so "domain_addressbook" becomes
                                // "addressbook". A value without this prefix is ignored.
                                retValue = _domain.substring(7);
                            }
                        }
                    }
                }
            } catch (NameNotFoundException e) {
                RenRenGamesKitLogUtils.e(e);
            }
        } else {
            Log.i("anesdk.renren.gameskit.sdk.debug",
                    "getDomain activity is null");

        }

        if (null == retValue || retValue.length() <= 0) {
            retValue = "null";
        }

        return retValue;
    }

    /**
     * Function: 通过读取android:name="renrengameskit_f" , android:value="f_k87k"
     * 获取游戏的f
     *
     * @return String
     * @see Context
     */
    public static String getF(Activity activity) {
        String retValue = null;

        if (null != activity) {
            PackageManager manager = activity.getPackageManager();
            try {
                String pn = activity.getPackageName();
                if (null != manager && null != pn) {
                    ApplicationInfo info = manager.getApplicationInfo(pn,
                            PackageManager.GET_META_DATA
                    );
                    if (null != info) {
                        Bundle bundle = info.metaData;
                        if (null != bundle) {
                            String _fvalue = bundle.getString("renrengameskit_f");
                            if (null != _fvalue && _fvalue.length() > 0
                                    && _fvalue.startsWith("f_")) {
                                // The prefix "f_" is 2 characters, so "f_k87k" becomes "k87k".
                                retValue = _fvalue.substring(2);
                            }
                        }
                    }
                }
            } catch (NameNotFoundException e) {
                RenRenGamesKitLogUtils.e(e);
            }
        } else {
            Log.i("anesdk.renren.gameskit.sdk.debug",
                    "getF activity is null");

        }

        // Also covers a missing meta-data bundle, a missing key and a value with the wrong prefix.
        if (null == retValue || retValue.length() <= 0) {
            retValue = "null";
        }

        return retValue;
    }
}
