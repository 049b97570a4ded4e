/*
 * Drives the settings screen and the other ways settings arrive (the Home menu, the boot
 * broadcast, the setup broadcast and the QR reader) under Robolectric, checking what lands in the
 * default SharedPreferences and in the /talk/setcfg request that TalkLog reads back. setUp empties
 * the request log before each test, and save() empties it again just before pressing OK, so a
 * refused save shows up as an empty log. Pages are fragments, and openSettings() and page() idle
 * the main looper so a fragment's views exist before the test looks them up. openSettings() or the
 * first test must run before set, page or save, which all act on cfg.
 */
package com.ixdavo.smarthome.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixdavo.HomeActivity;
import com.ixdavo.TalkLog;
import com.ixdavo.ihome.R;
import com.ixdavo.smarthome.service.SmarthomeService;
import com.ixdavo.smarthome.util.Utility;
import com.ixdavo.v700.talk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	private SharedPreferences pref;
	/**
	 * The settings activity under test, built by openSettings() or from the Home menu's intent;
	 * null until one of them runs.
	 */
	private SystemConfigActivity cfg;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		// Requests left in the log by an earlier test would otherwise satisfy lines() and
		// waitFor() here.
		TalkLog.clear();
	}

	private void openSettings() {
		cfg = Robolectric.buildActivity(SystemConfigActivity.class).setup().get();
		// Lets the first page's fragment attach; without it findViewById on page fields returns
		// null.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void page(int button) {
		cfg.findViewById(button).performClick();
		// The button swaps the right-hand fragment, and the idle lets that transaction finish
		// before the new page's views are used.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void set(int id, String text) {
		((EditText) cfg.findViewById(id)).setText(text);
	}

	/** Presses OK on the shown page; returns its toast. */
	private String save() throws Exception {
		TalkLog.clear();
		// Every page is saved through this one OK button id; what it checks and sends depends on
		// which fragment is shown.
		cfg.findViewById(R.id.system_config_addressno_setting_okBtn).performClick();
		// Each save is expected to toast, either the success text or the validation message.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void menuSettingsShowsFamilyPageAndSaveSendsConfig() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Menu menu = shadowOf(home).getOptionsMenu();
		home.onOptionsItemSelected(menu.findItem(R.id.menu_setting));
		Intent started = shadowOf(home).getNextStartedActivity();
		// Built from the intent the menu started, as Android would launch it.
		cfg = Robolectric.buildActivity(SystemConfigActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cfg.getSupportFragmentManager().findFragmentById(R.id.rightView) instanceof FamilyConfigFragment);

		set(R.id.system_config_talk_loudonghao, "3");
		set(R.id.system_config_talk_deviceno, "4");
		assertEquals("Settings saved", save());
		assertEquals("3", pref.getString("talk.building", null));
		// waitFor polls because the request is sent from a worker thread after the toast.
		String body = TalkLog.waitFor("/talk/setcfg");
		assertTrue(body, body.contains("<building>3</building>") && body.contains("<dcode>4</dcode>"));
	}

	@Test
	public void familyNeedsAllAddressFieldsAndDeviceNumberAboveZero() throws Exception {
		openSettings();
		set(R.id.system_config_talk_fangjianhao, "");
		// Refused input touches neither the log nor the preferences, so validation runs before
		// anything is stored or sent.
		assertEquals(app.getString(R.string.talk_config_null_error), save());
		assertTrue(TalkLog.lines().isEmpty());
		assertTrue(pref.getAll().isEmpty());

		set(R.id.system_config_talk_fangjianhao, "99999999999");
		// A value too large for an int gets the same message as an empty field.
		assertEquals(app.getString(R.string.talk_config_null_error), save());
		assertTrue(TalkLog.lines().isEmpty());

		set(R.id.system_config_talk_fangjianhao, "8");
		set(R.id.system_config_talk_deviceno, "0");
		// The device number has its own message for zero and for a value too large for an int.
		assertEquals(app.getString(R.string.talk_config_dcode_error), save());
		set(R.id.system_config_talk_deviceno, "99999999999");
		assertEquals(app.getString(R.string.talk_config_dcode_error), save());
		assertTrue(pref.getAll().isEmpty());
	}

	@Test
	public void sipStoresProxyLowerCasedAndSwitch() throws Exception {
		openSettings();
		page(R.id.config_sip);
		set(R.id.system_config_sip_user, "1001");
		set(R.id.system_config_sip_proxy_ip, "SIP:127.0.0.2");
		((CheckBox) cfg.findViewById(R.id.sip_switch_cb)).setChecked(true);
		assertEquals("Settings saved", save());
		String body = TalkLog.waitFor("/talk/setcfg");
		// The proxy typed as "SIP:" is sent lower-cased, and the checked box becomes enable 1.
		assertTrue(body, body.contains("<sip><enable>1</enable><proxy>sip:127.0.0.2</proxy><user>1001</user>"));
		((CheckBox) cfg.findViewById(R.id.sip_switch_cb)).setChecked(false);
		// Unticking the box stores "0" at once, with no OK press.
		assertEquals("0", pref.getString("sip.switch", null));
	}

	@Test
	public void otherChecksServerIpAndBitrateRange() throws Exception {
		openSettings();
		page(R.id.config_other);
		set(R.id.system_config_other_manage_server_ip, "127.0.0");
		set(R.id.system_config_talk_user, "u9");
		// An address with only three fields is refused.
		assertEquals(app.getString(R.string.other_manager_server_error), save());
		((CheckBox) cfg.findViewById(R.id.auto_start)).setChecked(false); // stores the box alone
		// The auto_start box stored its own value only; the user typed before it was not saved.
		assertNull(pref.getString("talk.user", null));
		set(R.id.system_config_other_manage_server_ip, "127.0.0.3");
		set(R.id.system_config_other_video_bitrate, "64000");
		// 64000 lies below the accepted bitrate range, while an empty field gets a different
		// message.
		assertEquals(app.getString(R.string.bitrate_range_error), save());
		set(R.id.system_config_other_video_bitrate, "99999999999");
		assertEquals(app.getString(R.string.bitrate_range_error), save());
		set(R.id.system_config_other_video_bitrate, "");
		assertEquals(app.getString(R.string.bitrate_error), save());
		// The address became valid earlier, but a refused bitrate keeps the whole page unsaved.
		assertNull(pref.getString("manage.server.ip", null));

		set(R.id.system_config_other_video_bitrate, "512000");
		set(R.id.system_config_talk_user, "u2");
		((CheckBox) cfg.findViewById(R.id.auto_start)).setChecked(false);
		assertEquals("Settings saved", save());
		String body = TalkLog.waitFor("/talk/setcfg");
		assertTrue(body, body.contains("<server>127.0.0.3</server><user>u2</user>") && body.contains("<bitrate>512000</bitrate>"));
		assertFalse(pref.getBoolean("auto_start", true));
	}

	@Test
	public void serverIpNeedsFourFieldsInRangeAndNonZeroEnds() {
		assertTrue(Utility.checkIp("127.0.0.1"));
		// A zero first or last field, a field above 255 and a non-numeric field are each refused.
		assertFalse(Utility.checkIp("0.0.0.1"));
		assertFalse(Utility.checkIp("127.0.0.0"));
		assertFalse(Utility.checkIp("127.256.0.1"));
		assertFalse(Utility.checkIp("127.0.x.1"));
	}

	@Test
	public void stateShowsSyncAndSipRegistrationAsTheyStand() throws Exception {
		// The service must be running for the events below to update the state it reports.
		TalkLog.startService();
		openSettings();
		talk.event("/ui/slave/device", "<params><resultCode>200</resultCode></params>".getBytes());
		talk.event("/ui/sip/register", "<params><register>1</register></params>".getBytes());
		page(R.id.config_state);
		assertEquals("Synchronized", ((TextView) cfg.findViewById(R.id.device_state)).getText().toString());
		assertEquals("Registered", ((TextView) cfg.findViewById(R.id.sip_state)).getText().toString());

		talk.event("/ui/slave/device", "<params><resultCode>404</resultCode></params>".getBytes());
		talk.event("/ui/sip/register", "<params><register>0</register></params>".getBytes());
		// Leaving and reopening the state page makes it read the state again after the new events.
		page(R.id.config_family);
		page(R.id.config_state);
		assertEquals("Not synchronized", ((TextView) cfg.findViewById(R.id.device_state)).getText().toString());
		assertEquals("Not registered", ((TextView) cfg.findViewById(R.id.sip_state)).getText().toString());
	}

	@Test
	public void qrCodeInPreviewFrameIsStoredAndSent() throws Exception {
		openSettings();
		cfg.findViewById(R.id.config_QR).performClick();
		SysQR2DReader qr = Robolectric.buildActivity(SysQR2DReader.class, shadowOf(cfg).getNextStartedActivity()).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) qr.findViewById(R.id.system_config_qrcode_preview)).getFakeSurfaceHolder();
		// The fake holder does not call its callbacks itself; surfaceCreated is what opens the
		// camera.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
		// The camera is reached through the reader's private field.
		Camera camera = ReflectionHelpers.getField(qr, "mCamera");
		Camera.Parameters p = camera.getParameters();
		shadowOf(p).setSupportedFocusModes("auto");	// a real camera lists its focus modes
		camera.setParameters(p);
		// The 640x480 size matches the frames built by frame().
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceChanged(holder, 0, 640, 480);

		shadowOf(camera).invokePreviewCallback(frame("sip:127.0.0.4|6,1,9")); // too few address fields
		assertFalse(qr.isFinishing());
		assertNull(pref.getString("talk.building", null));
		// A full payload is proxy|building,unit,floor,family,sync,server: here building 6, unit 1,
		// floor 9, family 2, sync 3 and server 127.0.0.5.
		shadowOf(camera).invokePreviewCallback(frame("sip:127.0.0.4|6,1,9,2,3,127.0.0.5"));

		assertEquals("6", pref.getString("talk.building", null));
		assertEquals("3", pref.getString("talk.sync", null));
		String body = TalkLog.waitFor("/talk/setcfg");
		assertTrue(body, body.contains("<building>6</building><unit>1</unit><floor>9</floor><family>2</family>")
				&& body.contains("<sync>3</sync><server>127.0.0.5</server>") && body.contains("<proxy>sip:127.0.0.4</proxy>"));
		// A successful scan closes the reader.
		assertTrue(qr.isFinishing());
	}

	/** A 640x480 NV21 preview frame showing text as a QR code. */
	private static byte[] frame(String text) throws Exception {
		// The code is drawn as a 300x300 module matrix.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// NV21 holds 640*480 luma bytes followed by half as many interleaved chroma bytes, 460800
		// in all.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		// Luma 0xff is white, giving a light background around the code.
		Arrays.fill(nv21, (byte) 0xff);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				if (code.get(x, y)) nv21[(y + 90) * 640 + x + 170] = 0;
		return nv21;
	}

	@Test
	public void bootStartsServiceUnlessAutoStartIsOff() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// With no auto_start stored, boot starts the service.
		assertEquals(SmarthomeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// commit() writes synchronously, so the next broadcast sees the value.
		pref.edit().putBoolean("auto_start", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void setupBroadcastStoresEachGivenExtraAndSends() throws Exception {
		Intent setup = new Intent("com.ixdavo.iHome.setup");
		setup.putExtra("talk_build", "12");
		setup.putExtra("sip_proxy", "sip:127.0.0.6");
		setup.putExtra("talk_bitrate", "200000");
		app.sendBroadcast(setup);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("12", pref.getString("talk.building", null));
		// Extras that were not given are not stored.
		assertFalse(pref.contains("talk.unit"));
		String body = TalkLog.waitFor("/talk/setcfg");
		// The body still carries unit 1 although no unit extra was given.
		assertTrue(body, body.contains("<building>12</building><unit>1</unit>")
				&& body.contains("<proxy>sip:127.0.0.6</proxy>") && body.contains("<bitrate>200000</bitrate>"));
	}
}
