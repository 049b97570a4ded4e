/*
 * Background service that brings up the app's intercom, security, smart-home and event modules and
 * keeps itself running. onCreate sets the shared context, starts SysInitThread for the slow setup
 * and sets the Wi-Fi sleep policy. On Lollipop and later it also goes foreground with a persistent
 * notification. The thread unpacks the keeplive binary if absent, initialises the modules in
 * sequence and, unless the auto_start preference is off, sends a keeplive request carrying the
 * user serial. The other public methods let callers post a message notification or open the talk
 * screen.
 */
package com.ixdavo.smarthome.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.ixdavo.HomeActivity;
import com.ixdavo.TalkActivity;
import com.ixdavo.ihome.R;
import com.ixdavo.message.MessageActivity;
import com.ixdavo.smarthome.util.AppContextHelper;
import com.ixdavo.v700.TextLogger;
import com.ixdavo.v700.dmsg_event;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.security;
import com.ixdavo.v700.smart;
import com.ixdavo.v700.talk;
import com.ixdavo.v700.utils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SmarthomeService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service runs only in started mode.
		return null;
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		super.onStart(intent, startId);
		System.out.println("------> Service onStart ...");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// If the process is killed, the system recreates the service and hands it the last intent
		// again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		TextLogger.load();
		
		// Done before SysInitThread starts, because the thread reads AppContextHelper.mService and
		// uses utils.
		AppContextHelper.initAppContextHelper(this);
		utils.setContext(this);
		SysInitThread t = new SysInitThread();
		t.start();
		ContentResolver r = getContentResolver();
		// Only writes when the policy is not already WIFI_SLEEP_POLICY_NEVER, so Wi-Fi stays on
		// with the screen off. Writing needs permission to modify system settings.
		int val = Settings.System.getInt(r, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
		if(Settings.System.WIFI_SLEEP_POLICY_NEVER != val)
			Settings.System.putInt(r, Settings.System.WIFI_SLEEP_POLICY,Settings.System.WIFI_SLEEP_POLICY_NEVER);
		// Foreground mode raises the process priority, so the system is less likely to kill it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			startNotification();
		}
		System.out.println("------> Service onCreate ...");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppContextHelper.releaseAppContextHelper();
		talk.exit();
		System.out.println("------> Service onDestroy ...");
		// restart itself so the service keeps running
		Intent it = new Intent(this,SmarthomeService.class);
		startService(it);
	}

	public void startNotification() {
		Notification n = new Notification();
		n.icon = R.drawable.icon_main;
		n.tickerText = getText(R.string.app_name);
		// FLAG_NO_CLEAR keeps the user from swiping the notification away.
		n.flags = Notification.FLAG_NO_CLEAR;
		Intent it = new Intent(this, HomeActivity.class);
		// Not one-shot: the notification stays after a tap, so every tap must open its screen.
		PendingIntent pi = PendingIntent.getActivity(this, 0, it, 0);
		n.setLatestEventInfo(this, getText(R.string.app_name), null, pi);
		// Ties the notification to this service. Its id differs from the message notification's id
		// of 1, so the two do not replace each other.
		startForeground(0x111, n);
	}
	public void stopNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Cancels every notification this app posted, including the message notification, but does
		// not take the service out of foreground mode.
		nm.cancelAll();
	}
	
	public void startMessageNotification(String text) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification n = new Notification();
		n.icon = R.drawable.message_noread;
		n.when = System.currentTimeMillis();
		Intent i = new Intent(this, MessageActivity.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
		n.setLatestEventInfo(this, getString(R.string.message_notic), text, pi);
		// A fixed id of 1 means each new message replaces the previous notification rather than
		// adding another.
		nm.notify(1, n);
	}

	public void showTalk() {
		// A set TalkActivity.intent means a talk screen was already launched, so a second call
		// does nothing.
		if (TalkActivity.intent == null) {
			// talk_mode 0 is shown as ringing; any other value is shown as ringback.
			if(talk.talk_mode == 0) {
				talk.mStatus = talk.sRinging;
			}
			else if(talk.talk_mode == 1) {
				talk.mStatus = talk.sRingback;
			}
			else {
				talk.mStatus = talk.sRingback;
			}
			Intent it = new Intent(this, TalkActivity.class);
			// A service has no task of its own, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
			TalkActivity.intent = it;
		}
	}
	private class SysInitThread extends Thread{
		public void run(){
			super.run();
			String path = SmarthomeService.this.getFilesDir().getPath();
			File keeplive = new File(path + "/keeplive");
			// Unpacked and made executable only when missing; later starts reuse the file in the
			// app's files directory.
			if (!keeplive.exists()) {
				utils.unpackSingleFile("bin", "keeplive", path);
				utils.chmod775("keeplive");
			}
            // These calls run in sequence on this one thread, so each module's init returns before
            // the next begins and before the keeplive request is sent.
            talk.queryResult = new talk.QueryResult();
			talk.init();
			security.init(SmarthomeService.this);
			smart.init(SmarthomeService.this);
			dmsg_event.init(SmarthomeService.this);
			dmsg_event.setup_event();
			talk.setConfig(SmarthomeService.this);
			// auto_start defaults to true, so the keeplive request is sent unless the user turned
			// it off.
			Boolean auto = PreferenceManager.getDefaultSharedPreferences(AppContextHelper.mService).getBoolean("auto_start",true);
			if (auto) {
				dxml p = new dxml();
				// getUserSerial depends on Process.myUserHandle, which exists from API 17, so
				// older devices send no sn.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
					p.setText("/params/sn", getUserSerial());
				}
				System.err.println(p.toString());
				talk.request("/talk/app/keeplive",p.toString());
			}
		}
		/**
		 * Reads this user's serial through reflection, calling Process.myUserHandle and then
		 * getSerialNumberForUser on the user service. It returns null when there is no user
		 * service or when a lookup or call fails with one of the caught exceptions.
		 */
		private String getUserSerial() {
	        //noinspection ResourceType
	        Object userManager = getSystemService(Context.USER_SERVICE);
	        if (userManager == null) return null;
	        try {
	            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class[])null);
	            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
	            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser",
	                    myUserHandle.getClass());
	            long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
	            return String.valueOf(userSerial);
	        } catch (NoSuchMethodException e) {
	        	
	        } catch (IllegalArgumentException e) {
	        	
	        } catch (IllegalAccessException e) {
	        	
	        } catch (InvocationTargetException e) {
	        	
	        }
	        return null;
	    }
	}

}
