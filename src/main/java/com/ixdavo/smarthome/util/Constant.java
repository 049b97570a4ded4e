/*
 * Gathers shared constants: broadcast action names, preference keys for security zones and for SIP
 * and intercom settings, device and security mode codes, and label tables. It also provides
 * intToIp, which turns a packed IPv4 int into dotted text.
 */
package com.ixdavo.smarthome.util;

public final class Constant {

	public static final String bootCompleted = "android.intent.action.BOOT_COMPLETED";
	public static final int DEVICE_OFF = 0x00;
	public static final int DEVICE_ON = 0x01;

	// 网络连接类型
	public static final String ETHACTION = "android.intent.action.ETH_STATE";
	public static final String WIFIACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	public static final String callStateAction = "com.ixdavo.smarthome.CallStateAction";
	public static final String updateSecurityStateAction = "com.ixdavo.smarthome.UpdateSecurityState";

	public static final String updateDevicesStateAction = "com.ixdavo.smarthome.UpdateDevicesState";

	public static final String CURTAIN_ROOM_ID = "curtain";
	public static final String LIGHT_ROOM_ID = "light";

	public static final int STATE_CALL_IN = 0;
	public static final int STATE_CALL_OUT = 1;
	public static final int STATE_MONITOR = 2;

	public static final String AIR_ROOM_ID = "air";

	public static final int UNIT_MAX_COUNT = 10;

	/**
	 * Codes overlap across groups: SWEEP_FLOOR and CURTAIN_PAUSE are both 0x02, and FEED_FISH and
	 * ASSIST_ONOFF are both 0x01, so a value alone does not tell which of them is meant.
	 */
	public static final int WATER_FLOWER = 0x00;
	public static final int FEED_FISH = 0x01;
	public static final int SWEEP_FLOOR = 0x02;
	public static final int CURTAIN_PAUSE = 0x02;
	public static final int ASSIST_ONOFF = 0x01;
	public static final int SMART_KITCHEN_DEVICES_COUNT = 0x09;

	public static final int SECURITY_WITHDRAW = 0x00;
	public static final int SECURITY_OUTHOME = 0x01;
	public static final int SECURITY_INHOME = 0x02;
	public static final int SECURITY_SLEEP = 0x03;

	public static final int SECURITY_DELAY = 0x00;
	public static final int SECURITY_ENERGY = 0x01;
	public static final int SECURITY_24H = 0x02;

	/**
	 * typeString has three labels, one for each index 0 to 2, the same range as SECURITY_DELAY to
	 * SECURITY_24H. delayString holds eight numeric choices kept as text.
	 */
	public static final String[] typeString = new String[] { "延时", "紧急", "24小时" };
	public static final String[] delayString = new String[] { "0", "5", "10", "15", "20", "25", "40", "60" };
	public static final String[] sensorString = new String[] { "烟感", "煤气", "红外", "门磁", "窗磁", "紧急按钮", "水浸", "紧急绳索", "床头按钮", };

	public static final int max_zone = 16;

	public static final String KEY_ZONE_INDEX = "zone.index";
	public static final String KEY_ZONE_TYPE = "zone.type";
	public static final String KEY_ZONE_DELAY = "zone.delay";
	public static final String KEY_ZONE_SENSOR = "zone.sensor";
	public static final String KEY_ZONE_MSG = "zone.msg";
	public static final String KEY_ZONE_DEFENCE = "zone.defence";
	public static final String KEY_ZONE_SCENES = "zone.scenes";
	/**
	 * The SIP and talk keys here include those that AutoStartReceiver writes from setup broadcast
	 * extras into the default SharedPreferences; KEY_SIP_SWITCH is not among them.
	 */
	public static final String KEY_SIP_PROXY_IP = "sip.proxy.ip";
	public static final String KEY_TALK_BUILDING = "talk.building";
	public static final String KEY_TALK_UNIT = "talk.unit";
	public static final String KEY_TALK_FLOOR = "talk.floor";
	public static final String KEY_TALK_FAMILY = "talk.family";
	public static final String KEY_TALK_DCODE = "talk.dcode";
	public static final String KEY_TALK_SYNC = "talk.sync";
	public static final String KEY_OTHER_MANAGE_SERVER_IP = "manage.server.ip";
	public static final String KEY_SIP_SWITCH = "sip.switch";
	public static final String KEY_OTHER_VIDEO_BITRATE = "video_bitrate";
	public static final String KEY_TALK_USER = "talk.user";
	public static final String KEY_TALK_PASSWORD = "talk.password";
	public static final String KEY_SIP_USER = "sip.user";
	public static final String KEY_SIP_PASSWORD = "sip.password";

	public static final String SIP_PREFIX = "sip:";
	public static final String sipQueryTimeoutAction = "com.ixdavo.smarthome.SipQueryTimeoutAction";
	/**
	 * 15 seconds, in milliseconds.
	 */
	public static final int QUERY_TIME = 1000 * 15;

	public static final int[] airMode = { 0, 1, 2, 3, 4 };

	/**
	 * Reads the lowest byte first: 0x0100A8C0 gives 192, 168, 0 and 1, that is 192.168.0.1.
	 * Masking each shifted value with 0xFF keeps the top byte correct even when the int is
	 * negative.
	 */
	public static String intToIp(int ip) {
		return new StringBuilder().append(ip & 0xFF).append(".").append(ip >> 8 & 0xFF).append(".")
				.append(ip >> 16 & 0xFF).append(".").append(ip >> 24 & 0xFF).toString();
	}
}
