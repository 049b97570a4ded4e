/*
 * Handles two broadcasts. After boot it starts SmarthomeService unless the auto_start preference
 * is false. On the setup action it copies SIP and intercom settings from intent extras into the
 * default SharedPreferences, then asks talk to reload its configuration.
 */
package com.ixdavo.smarthome.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixdavo.smarthome.service.SmarthomeService;
import com.ixdavo.v700.talk;

import java.util.logging.Logger;

public class AutoStartReceiver extends BroadcastReceiver {
	private static Logger log = Logger.getLogger("AutoStartReceiver");

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// A missing auto_start entry counts as true, so the service also starts when the
			// preference was never saved.
			Boolean auto = PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("auto_start", true);
			if (auto) {
				log.info("------> AutoStartReceiver complete...");
				Intent i = new Intent(context, SmarthomeService.class);
				context.startService(i);
			}
		} else if (intent.getAction().equals("com.ixdavo.iHome.setup")) {
			SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor e = mPreferences.edit();
			// Each extra is written only if present, so a setup broadcast carrying just some
			// fields leaves the other stored values unchanged; every value, the bitrate included,
			// is stored as a string.
			if (intent.getStringExtra("sip_proxy") != null) {
				e.putString(Constant.KEY_SIP_PROXY_IP, intent.getStringExtra("sip_proxy"));
			}
			if (intent.getStringExtra("sip_user") != null) {
				e.putString(Constant.KEY_SIP_USER, intent.getStringExtra("sip_user"));
			}
			if (intent.getStringExtra("sip_passwd") != null) {
				e.putString(Constant.KEY_SIP_PASSWORD, intent.getStringExtra("sip_passwd"));
			}
			if (intent.getStringExtra("talk_build") != null) {
				e.putString(Constant.KEY_TALK_BUILDING, intent.getStringExtra("talk_build"));
			}
			if (intent.getStringExtra("talk_unit") != null) {
				e.putString(Constant.KEY_TALK_UNIT, intent.getStringExtra("talk_unit"));
			}
			if (intent.getStringExtra("talk_floor") != null) {
				e.putString(Constant.KEY_TALK_FLOOR, intent.getStringExtra("talk_floor"));
			}
			// The extra name differs from the key here: talk_room is stored under KEY_TALK_FAMILY,
			// just as talk_server and talk_bitrate go to the manage server and video bitrate keys.
			if (intent.getStringExtra("talk_room") != null) {
				e.putString(Constant.KEY_TALK_FAMILY, intent.getStringExtra("talk_room"));
			}
			if (intent.getStringExtra("talk_dcode") != null) {
				e.putString(Constant.KEY_TALK_DCODE, intent.getStringExtra("talk_dcode"));
			}
			if (intent.getStringExtra("talk_sync") != null) {
				e.putString(Constant.KEY_TALK_SYNC, intent.getStringExtra("talk_sync"));
			}
			if (intent.getStringExtra("talk_server") != null) {
				e.putString(Constant.KEY_OTHER_MANAGE_SERVER_IP, intent.getStringExtra("talk_server"));
			}
			if (intent.getStringExtra("talk_user") != null) {
				e.putString(Constant.KEY_TALK_USER, intent.getStringExtra("talk_user"));
			}
			if (intent.getStringExtra("talk_passwd") != null) {
				e.putString(Constant.KEY_TALK_PASSWORD, intent.getStringExtra("talk_passwd"));
			}
			if (intent.getStringExtra("talk_bitrate") != null) {
				e.putString(Constant.KEY_OTHER_VIDEO_BITRATE, intent.getStringExtra("talk_bitrate"));
			}
			// commit writes synchronously, so the new values are stored before talk.setConfig
			// runs.
			e.commit();
			talk.setConfig(context);
		}
	}
}
