package com.ixdavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.TextView;

import com.ixdavo.ihome.R;
import com.ixdavo.smarthome.service.SmarthomeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void startShowsHomeAndServiceConfiguresTheEngine() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity activity = home.get();
		assertEquals("iHome", activity.getActionBar().getTitle().toString());
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(SmarthomeService.class.getName(), started.getComponent().getClassName());

		SmarthomeService service = TalkLog.startService();
		String cfg = TalkLog.waitFor("/talk/setcfg");
		assertTrue(cfg, cfg.contains("<building>1</building>") && cfg.contains("<server>127.0.0.1</server>")
				&& cfg.contains("<bitrate>256000</bitrate>") && cfg.contains("<proxy>sip:</proxy>"));
		assertTrue(TalkLog.waitFor("/talk/app/keeplive").matches("<params><sn>\\d+</sn></params>"));
		File keeplive = new File(service.getFilesDir(), "keeplive");
		assertEquals("rwxrwxr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(keeplive.toPath())));
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// The lasting notification opens home on every tap; a restarted service gets its intent again.
		PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
		tap.send();
		tap.send();
		assertEquals(HomeActivity.class.getName(), shadowOf(service.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(started, 0, 1));

		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals(4, menu.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(i + 1, menu.getItem(i).getOrder());
		}
	}

	@Test
	public void aboutShowsVersionAndAKeyClosesIt() {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		RoboMenuItem about = new RoboMenuItem(R.id.menu_about);
		about.setOrder(3);
		activity.onOptionsItemSelected(about);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("1  1.0", ((TextView) dialog.findViewById(R.id.vesion_name)).getText().toString());
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
	}
}
