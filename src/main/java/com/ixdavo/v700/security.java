/*
 * Keeps alarm state for sixteen zones: update applies zone settings and the arm mode from
 * /ui/security/data messages, setDefence applies a locally chosen mode and sends it back through
 * sync, and io turns /ui/mcu/io input states into an alarm screen. Each mode change records a
 * timestamp that starts a grace period of timeout seconds for type-0 zones. init must run first,
 * since it creates the zone and io_st arrays.
 */
package com.ixdavo.v700;

import android.content.Context;
import android.content.Intent;

import com.ixdavo.smarthome.security.SecurityAlarmActivity;
import com.ixdavo.smarthome.util.AppContextHelper;

import java.util.logging.Logger;

public class security {
	public static alarm_zone[] zone;
	public static final int max_zone = 16;
	/**
	 * defence 0 means disarmed and 1 to 4 pick an entry of each zone's scene array; timeout is in
	 * seconds.
	 */
	public static int defence = 0,timeout = 100;
	public static long mTs = 0;
	public static int[] io_st;
	private static Context mContext = null;
	private static Logger log = Logger.getLogger("security");
	
	public static void init(Context context){
		zone = new alarm_zone[max_zone];
		for(int i=0;i<max_zone;i++){
			zone[i] = new alarm_zone(context);
		}
		io_st = new int[max_zone];
		mContext = context;
	}
	public static void sync(){
		dxml p = new dxml();
		p.setInt("/params/defence", defence);
		talk.request("/talk/slave/security", p.toString());
		log.info("------> Security sync ...");
	}
	
	public static void update(String body){
		int i,j;
		if(body == null) return;
		/* 更新zone参数*/
		dxml p = new dxml();
		p.parse(body);
		for(i=0;i<max_zone;i++){
			// -1 marks an absent entry, so a zone without a defence value keeps all its old
			// settings.
			if(p.getInt("/params/zone"+i+"/defence",-1) != -1){
				zone[i].defence = p.getInt("/params/zone"+i+"/defence",0);
				zone[i].type = p.getInt("/params/zone"+i+"/type",0);
				zone[i].delay = p.getInt("/params/zone"+i+"/delay",0);
				zone[i].sensor = p.getInt("/params/zone"+i+"/sensor",0);
				for(j=0;j<4;j++){
					zone[i].scene[j] = p.getInt("/params/zone"+i+"/scene" + j,0);
				}
			}
		}
		
		if(p.getInt("/params/defence",-1) != -1){
			int defence = p.getInt("/params/defence",0);
			if(defence == 0){
				for(i=0;i<max_zone;i++){
					zone[i].defence = 0;
				}
			}else{
				// Mode 3, for example, copies each zone's scene[2] into its defence flag.
				for(i=0;i<max_zone;i++){
					zone[i].defence = zone[i].scene[defence - 1];
				}
			}
			security.defence = defence;
			mTs = System.currentTimeMillis();
			// /params/delay takes precedence; /params/timeout is read only when delay is absent,
			// defaulting to 100.
			int timeout = p.getInt("/params/delay",-1);
			if(timeout < 0){
				timeout = p.getInt("/params/timeout",100);
			}
			security.timeout = timeout;
			Intent intent = new Intent("com.ixdavo.smarthome.UpdateSecurityState");
	        mContext.sendBroadcast(intent);
			log.info("------> Security update，defence = " + defence);
		}
	}

	public static void setDefence(int defence){
		int i;
		if(defence == 0){
			for(i=0;i<max_zone;i++){
				zone[i].defence = 0;
			}	
		}else{
			for(i=0;i<max_zone;i++){
				zone[i].defence = zone[i].scene[defence - 1];
			}
		}
		security.defence = defence;
		mTs = System.currentTimeMillis();
		sync();
	}

	public static void io(String body){
		int i,st;
		
		if(body == null) return;

		dxml p = new dxml();
		p.parse(body);

		Boolean have = false;
		// With timeout 100, ok becomes true 100000 ms after the last mode change.
		Boolean ok = Math.abs(System.currentTimeMillis() - mTs) >= (timeout*1000);
		for(i=0;i<max_zone;i++){
			st = p.getInt("/params/io"+i,0);
			// Value 16 is skipped; type-2 zones record any other value, type-0 zones only once the
			// grace period is over, a mode is set and the zone is armed, and other types are never
			// recorded.
			if(st == 16) continue;
			if(zone[i].type == 2){
				io_st[i] = st;
				have = true;
			}else if(zone[i].type == 0 && ok && defence != 0 && zone[i].defence != 0){
				io_st[i] = st;
				have = true;
			}
		}
		
		// The alarm screen opens only when something was recorded and no alarm is already showing.
		if (have && !AppContextHelper.isAlarming) {
			Intent intent = new Intent(mContext, SecurityAlarmActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}
	
	public static void clear(){
		for(int i=0;i<max_zone;i++){
			io_st[i] = 0;
		}
	}
}
