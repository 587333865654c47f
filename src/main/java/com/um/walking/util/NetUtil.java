/*
 * Reads the active network from the system's connectivity service and sorts it into four codes;
 * isNetConnected and is2G are both built on that one lookup.
 */
package com.um.walking.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetUtil {
	public static final int NET_NONE = 0;
	public static final int NET_WIFI = 1;
	public static final int NET_2G = 2;
	public static final int NET_3G = 3;

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null service gives a null network, which the callers below treat as no connection.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * A mobile connection of the GPRS, EDGE, CDMA, 1xRTT or iDEN kind.
	 */
	public static boolean is2G(Context context) {
		return getNetWorkType(context) == NET_2G;
	}

	/**
	 * 0 no network, 1 wifi (or any other non-mobile link), 2 a 2G and 3 a faster mobile network.
	 */
	public static int getNetWorkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// A network that exists but is not connected yet is treated as none.
		if (info == null || !info.isConnected()) {
			return NET_NONE;
		}
		// Any connected non-mobile type, not just wifi, counts as NET_WIFI.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return NET_WIFI;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NET_2G;
		// Every mobile subtype not listed above, including unknown ones, counts as NET_3G.
		default:
			return NET_3G;
		}
	}
}
