/*
 * Caches whether the device's telephony device ID matches either of two fixed IDs, in one eagerly
 * created instance. isDebugDevice works this out on its first call that finds a device ID and
 * keeps the result. Until then, both it and isExtraDebug return false.
 */
package com.rentetra.android.loginbox.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DebugUtils {

	private final static DebugUtils instance = new DebugUtils();
	private DebugUtils() {};
	public static DebugUtils getInstance() {
		return instance;
	}
	
	private Boolean isDebugDevice = null;

	public boolean isExtraDebug() {
		
		return (isDebugDevice != null && isDebugDevice);
	}
	
	public boolean isDebugDevice(Context context) {

		if (isDebugDevice == null) {
			
			// define the debug devices from which we are working
			TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
			
			if (telephonyManager != null && telephonyManager.getDeviceId() != null) {
				isDebugDevice = (telephonyManager.getDeviceId().equals("000000000000001") || telephonyManager.getDeviceId().equals("000000000000002"));
			}
		}

		return (isDebugDevice != null && isDebugDevice);
	}
}
