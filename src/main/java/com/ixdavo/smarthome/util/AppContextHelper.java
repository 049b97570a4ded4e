/*
 * Holds process-wide static state: the running SmarthomeService, indoor and SIP connection flags,
 * and call and alarm flags. initAppContextHelper stores the service, releaseAppContextHelper
 * clears it, and showTalk and startMessageNotification forward to it only while it is set, so
 * before init or after release they do nothing.
 */
package com.ixdavo.smarthome.util;

import android.annotation.SuppressLint;
import android.app.Application;

import com.ixdavo.smarthome.service.SmarthomeService;

import java.util.logging.Logger;

public class AppContextHelper extends Application {
	private static boolean isInited = false;
	public static SmarthomeService mService = null;
	private static boolean isConnectedIndoor = false;
	private static boolean isConnectedSip = false;
	public static boolean isVideoCalling = false;
	public static boolean isAlarming = false;
	private static Logger log = Logger.getLogger("AppContext");

	@SuppressLint("UseSparseArrays")
	public static void initAppContextHelper(SmarthomeService service) {
		// Later calls are ignored until releaseAppContextHelper resets isInited, so a second
		// service cannot replace the first.
		if (!isInited) {
			mService = service;
			isInited = true;
			log.info("------> Init App Context Helper ...");
		}
	}
	
	public static void releaseAppContextHelper() {
		if (mService != null) {
			mService = null;
		}
		isInited = false;
		log.info("------> Release App Context Helper ...");
	}
	
	public static boolean isSynchronizedWithIndoor() {
		return isConnectedIndoor;
	}
	
	public static boolean isSipConnection() {
		return isConnectedSip;
	}
	
	public static void setConnectionState(boolean isConnected) {
		isConnectedIndoor = isConnected;
	}
	
	public static void setSipState(boolean isConnected) {
		isConnectedSip = isConnected;
	}
	
	public static void showTalk() {
		if (mService != null) {
			mService.showTalk();
		}
	}
	
	public static void startMessageNotification(String text) {
		if (mService != null) {
			mService.startMessageNotification(text);
		}
	}
	
	/**
	 * True from init until release; the connection flags are tracked separately through their own
	 * setters.
	 */
	public static boolean isServiceStarted() {
		return mService != null;
	}
}
