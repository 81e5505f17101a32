/*
 * Reads the active network and records its type and identity in CommonSingleton, resetting the
 * stream quality mode to standard when the network changes. checkState broadcasts a
 * connection-state action when an active network exists but is unavailable or not connected. For
 * Wi-Fi it compares the current SSID, and for mobile the operator name, with what the previous
 * call stored, then stores the new values. Each call therefore depends on the state left by the
 * one before.
 */
package com.zalrotia.sdk.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.singletons.CommonSingleton;

/**
 * Class for handle all network connection states.
 */
public class NetworkStateHelper {

    /**
     * Check network connection state.
     * @param context
     */
    public void checkState(Context context) {
        // Any exception is printed and swallowed, and values already written to CommonSingleton
        // before the failure stay written.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // With no active network nothing is broadcast or stored, so the previously recorded
            // type and names stay in place.
            if (activeNetInfo != null) {
                if (!activeNetInfo.isAvailable() || !activeNetInfo.isConnected()) {
                    Intent intent = new Intent();
                    intent.setAction("com.zalrotia.CONNECTION_STATE_CHANGED");
                    context.sendBroadcast(intent);
                }
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wm.getConnectionInfo();
                    final String wifiSSID = wifiInfo.getSSID();
                    // The mode is reset when arriving from another network type, or when the
                    // stored SSID is null or differs ignoring case. Staying on the same Wi-Fi
                    // network keeps the current mode.
                    boolean wasWiFi = CommonSingleton.getInstance().getNetworkType() == ConnectivityManager.TYPE_WIFI;
                    if (!wasWiFi) {
                        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.STANDARD_QUALITY_MODE);
                    } else {
                        if (CommonSingleton.getInstance().getWiFiSSIDName() == null || !CommonSingleton.getInstance().getWiFiSSIDName().equalsIgnoreCase(wifiSSID)) {
                            CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.STANDARD_QUALITY_MODE);
                        }
                    }
                    CommonSingleton.getInstance().setWiFiSSIDName(wifiSSID);
                    CommonSingleton.getInstance().setNetworkType(ConnectivityManager.TYPE_WIFI);
                    Log.v("NETWORK_TYPE", "WI_FI");
                    CommonSingleton.getInstance().setWiFiSSID(wifiSSID);
                    CommonSingleton.getInstance().setMacAddress(wifiInfo.getMacAddress());
                    // getLinkSpeed reports the Wi-Fi link speed in Mbps, and that figure is stored
                    // as the available bandwidth.
                    CommonSingleton.getInstance().setAvailableBandwidth(wifiInfo.getLinkSpeed());
                } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String carrierName = manager.getNetworkOperatorName();

                    boolean wasMobile = CommonSingleton.getInstance().getNetworkType() == ConnectivityManager.TYPE_MOBILE;
                    // carrierName is the receiver here, so a null stored provider compares as
                    // different and leads to a reset rather than an exception.
                    boolean isSameCarrier = carrierName.equalsIgnoreCase(CommonSingleton.getInstance().getCellularProvider());

                    if (!wasMobile) {
                        CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.STANDARD_QUALITY_MODE);
                    } else {
                        if (!isSameCarrier) {
                            CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.STANDARD_QUALITY_MODE);
                        }
                    }
                    CommonSingleton.getInstance().setCellularProvider(carrierName);
                    CommonSingleton.getInstance().setNetworkType(ConnectivityManager.TYPE_MOBILE);
                    Log.v("NETWORK_TYPE", "MOBILE");
                    CommonSingleton.getInstance().setCellularProvider(CommonSingleton.getInstance().getCellularProvider());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
