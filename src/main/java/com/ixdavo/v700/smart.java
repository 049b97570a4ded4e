/*
 * Mirrors smart-home configuration and device state from dxml messages into the static conf and
 * data objects, and turns UI actions into control requests sent through talk.request. update_conf
 * and update_data are fed by the /ui/smart handlers in dmsg_event; update_data reads only as many
 * light and curtain entries as conf declares for that zone, so a zone's configuration must arrive
 * before its data. init must run first so conf, data and the Context exist.
 */
package com.ixdavo.v700;

import android.content.Context;
import android.content.Intent;

import java.util.logging.Logger;

public class smart {
	public static smart_conf conf;
	public static smart_data data;
	private static Context mContext = null;
	private static Logger log = Logger.getLogger("smart");
	
	public static void init(Context context){
		conf = new smart_conf(context);
		data = new smart_data();
		mContext = context;
	}
	
	public static void update_conf(dxml p){
		// A missing index keeps the current value, while zone and every zone field default to 0
		// when absent.
		conf.index = p.getInt("/params/index",conf.index);
		int z = p.getInt("/params/zone",0);
		conf.zone[z].type = p.getInt("/params/type",0);
		conf.zone[z].light.max = p.getInt("/params/light/max",0);
		// Only the first max light types are read; entries past max keep their old values.
		for(int j=0;j<conf.zone[z].light.max;j++){
			conf.zone[z].light.type[j] = p.getInt("/params/light/t" + j,0);
		}
		conf.zone[z].curtain.max = p.getInt("/params/curtain/max",0);
	}
	
	public static void update_data(dxml p){
		int j;
		int z = p.getInt("/params/zone",0);
		// scene keeps its old value when absent; every other field here falls back to 0.
		data.scene = p.getInt("/params/scene",data.scene);
		data.zone[z].air.onoff = p.getInt("/params/air/s0",0);
		data.zone[z].air.index = p.getInt("/params/air/index",0);
		data.zone[z].air.mode = p.getInt("/params/air/m0",0);
		for(j=0;j<conf.zone[z].light.max;j++){
			data.zone[z].light.onoff[j] = p.getInt("/params/light/s" + j,0);
		}
		for(j=0;j<conf.zone[z].curtain.max;j++){
			data.zone[z].curtain.onoff[j] = p.getInt("/params/curtain/s" + j,0);
		}
		data.zone[z].fHeater.onoff = p.getInt("/params/fHeater/s",0);
		data.kitchen.temperature = p.getInt("/params/t0",0);
		data.kitchen.humidity = p.getInt("/params/h0",0);
		for(j=0;j<data.kitchen.devices.length;j++){
			data.kitchen.devices[j] = p.getInt("/params/kitchen/s"+j,0);
		}
		
		// Sent after each data update, whatever fields changed.
		Intent intent = new Intent("com.ixdavo.smarthome.UpdateDevicesState");
        mContext.sendBroadcast(intent);
	}
	
	public static void sync_conf(){

		// One request per zone for zones 0 to index-1, and only the first carries the zone count;
		// with index 3, three requests go out and just zone 0's includes index.
		for(int i=0;i<conf.index;i++){
			dxml p = new dxml();
			if(i == 0){
				p.setInt("/params/index", conf.index);
			}
			p.setInt("/params/zone",i);
			p.setInt("/params/type",conf.zone[i].type);
			p.setInt("/params/light/max",conf.zone[i].light.max);
			
			for(int j=0;j<conf.zone[i].light.max;j++){
				p.setInt("/params/light/t" + j, conf.zone[i].light.type[j]);
			}
			p.setInt("/params/curtain/max",conf.zone[i].curtain.max);
			talk.request("/talk/slave/smart/conf", p.toString());
		}
	}
	
	/**
	 * All control helpers post to /talk/slave/smart/control and differ only in cmd and the fields
	 * they set.
	 */
	public static void lightControl(int module,int light,int onoff){
		dxml p = new dxml();
		p.setText("/params/cmd", "light");
		p.setInt("/params/module", module);
		p.setInt("/params/light", light);
		p.setInt("/params/onoff", onoff);
		
		talk.request("/talk/slave/smart/control", p.toString());
	}
	
	public static void curtainControl(int module,int index,int onoff){
		dxml p = new dxml();
		p.setText("/params/cmd", "curtain");
		p.setInt("/params/module", module);
		p.setInt("/params/index", index);
		p.setInt("/params/onoff", onoff);
		// Unlike the other controls, the curtain state is written locally before the request, and
		// curtain.index[0] remembers the last curtain index commanded.
		data.zone[module].curtain.onoff[index] = onoff;
		data.zone[module].curtain.index[0] = index;
		talk.request("/talk/slave/smart/control", p.toString());
	}

	public static void airControl(int module,int onoff,int index){
		dxml p = new dxml();
		p.setText("/params/cmd", "air");
		p.setInt("/params/module", module);
		p.setInt("/params/onoff", onoff);
		p.setInt("/params/index", index);
		
		talk.request("/talk/slave/smart/control", p.toString());
	}
	
	public static void fHeaterControl(int module,int onoff){
		dxml p = new dxml();
		p.setText("/params/cmd", "fHeater");
		p.setInt("/params/module", module);
		p.setInt("/params/onoff", onoff);
		
		talk.request("/talk/slave/smart/control", p.toString());
	}

	public static void sceneControl(int mode){
		dxml p = new dxml();
		p.setText("/params/cmd", "scene");
		p.setInt("/params/mode", mode);
		
		talk.request("/talk/slave/smart/control", p.toString());
	}
	
	public static void assistControl(int module,int index,int onoff){
		dxml p = new dxml();
		p.setText("/params/cmd", "assistant");
		p.setInt("/params/module", module);
		p.setInt("/params/index", index);
		p.setInt("/params/onoff", onoff);
		
		talk.request("/talk/slave/smart/control", p.toString());
	}
	
	public static void smartKitchenControl(int module,int index,int onoff){
		dxml p = new dxml();
		p.setText("/params/cmd", "kitchen");
		p.setInt("/params/module", module);
		p.setInt("/params/index", index);
		p.setInt("/params/onoff", onoff);
		log.info("module: "+module+" index: "+index+" onoff: "+onoff);
		
		talk.request("/talk/slave/smart/control", p.toString());
	}
	
	public static void refreshDeviceState(int nRoomIndex){
		dxml p = new dxml();
		p.setText("/params/cmd", "query");
		p.setInt("/params/zone", nRoomIndex);
		
		talk.request("/talk/slave/smart/control", p.toString());
	}
	
	public static void refreshSmtKitchenTmpAndHumiState(){
		dxml p = new dxml();
		p.setText("/params/cmd", "env");
		
		talk.request("/talk/slave/smart/control", p.toString());
	}
}
