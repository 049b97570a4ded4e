/*
 * Holds one alarm zone's settings (defence flag, type, delay, sensor and four per-scene flags)
 * next to static label tables, which each construction fills from the Context's string resources.
 */
package com.ixdavo.v700;

import android.content.Context;

import com.ixdavo.ihome.R;

public class alarm_zone {
	public static String[] typeString = {"延时","紧急","24小时"}; 
	public static String[] delayString = {"0", "5","15","20","25","40","60"}; 
	public static String[] sensorString = {"烟感","煤气","红外","门磁","窗磁","紧急按钮","水浸","紧急绳索","床头按钮"}; 
	public static String[] sceneString = {"撤  防","外  出","在  家","就  寝"}; 

	/**
	 * scene[k] is copied into defence when security mode k+1 is chosen, as security.update and
	 * security.setDefence do.
	 */
	public int defence,type,delay,sensor;
	public int[] scene = new int[4];
	
	/**
	 * The label tables are static, so every construction rewrites the same shared entries, and the
	 * last Context used decides the language of the labels.
	 */
	public alarm_zone(Context mContext){

		typeString[0] = mContext.getString(R.string.zone_type_0);
		typeString[1] = mContext.getString(R.string.zone_type_1);
		typeString[2] = mContext.getString(R.string.zone_type_2);
		sensorString[0] = mContext.getString(R.string.zone_sensor_0);
		sensorString[1] = mContext.getString(R.string.zone_sensor_1);
		sensorString[2] = mContext.getString(R.string.zone_sensor_2);
		sensorString[3] = mContext.getString(R.string.zone_sensor_3);
		sensorString[4] = mContext.getString(R.string.zone_sensor_4);
		sensorString[5] = mContext.getString(R.string.zone_sensor_5);
		sensorString[6] = mContext.getString(R.string.zone_sensor_6);
		sensorString[7] = mContext.getString(R.string.zone_sensor_7);
		sceneString[0] = mContext.getString(R.string.security_withdraw);
		sceneString[1] = mContext.getString(R.string.security_out);
		sceneString[2] = mContext.getString(R.string.security_at_home);
		sceneString[3] = mContext.getString(R.string.security_sleep);

	}
}
