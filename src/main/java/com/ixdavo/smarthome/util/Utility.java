/*
 * Static helpers that read the app's version string and check a dotted IPv4 address.
 */
package com.ixdavo.smarthome.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Utility {
	public static String getAppVersion(Context context) {
		PackageInfo info;
		String versionString = "";
		PackageManager manager = context.getPackageManager();
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			// Gives versionCode, two spaces, then versionName, e.g. "12  1.2"; the result stays
			// empty if the package lookup fails.
			versionString = info.versionCode + "  " + info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionString;
	}
	
	public static boolean checkIp(String ip) {
		boolean ret = false;
		if ((ip != null) && (ip.length() > 0)) {
			int[] ipfield = new int[4];
			String[] ipS = ip.replace(".", "-").split("-");
			if (ipS.length == 4) {
				try {
					ipfield[0] = Integer.parseInt(ipS[0]);
					ipfield[1] = Integer.parseInt(ipS[1]);
					ipfield[2] = Integer.parseInt(ipS[2]);
					ipfield[3] = Integer.parseInt(ipS[3]);
				} catch (Exception e) {
					return ret;
				}
				if ((ipfield[0] <= 0) || (ipfield[0] > 255) || (ipfield[3] <= 0) || (ipfield[3] > 255)) {
					return ret;
				}
				
				for (int i = 0; i < 4; i++) {
					if ((ipfield[i] < 0) || (ipfield[i] > 255)) {
						return ret;
					}
				}
				
				ret = true;
			}
		}
		return ret;
	}
}
