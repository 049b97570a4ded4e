/*
 * Drives the security screens under Robolectric by delivering serialized dxml bodies to talk.event
 * and reading the requests the app sends back out through TalkLog. Each test calls
 * TalkLog.startService before anything that waits on TalkLog. The first test opens the arrange
 * screen from the home screen's started intent, presses Out, checks the request sent, then pushes
 * a status report and checks the button backgrounds and label. The second test loads a three-zone
 * configuration, feeds sensor io events, and follows the alarm screen from opening, through sound
 * and animation, to disarming.
 */
package com.ixdavo.smarthome.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdavo.HomeActivity;
import com.ixdavo.TalkLog;
import com.ixdavo.ihome.R;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.talk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Idling the main looper after delivery runs any work the event posted, so the caller's
	 * assertions see the updated screen.
	 */
	private static void event(String uri, dxml p) {
		talk.event(uri, p.toString().getBytes());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Compares by the resource id the background drawable was created from, read through its
	 * Robolectric shadow, so results can be checked against R.drawable constants.
	 */
	private static int background(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void modeButtonSendsModeAndReportRefreshesScreen() throws Exception {
		TalkLog.startService();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_security).performClick();
		// Robolectric records the intent instead of launching the activity, so the test builds the
		// arrange screen itself from that same intent.
		Intent intent = shadowOf(home).getNextStartedActivity();
		Activity a = Robolectric.buildActivity(SecurityArrangeActivity.class, intent).setup().get();

		a.findViewById(R.id.security_out).performClick();
		// A default of -1 makes a missing defence field fail the check, since only 1 is accepted.
		assertEquals(1, parse(TalkLog.waitFor("/talk/slave/security")).getInt("/params/defence", -1));

		dxml p = new dxml();
		p.setInt("/params/defence", 1);
		// After a report of defence 1, only the Out button should show its focus drawable, and the
		// other three should keep their plain indicator backgrounds.
		event("/ui/security/data", p);
		assertEquals(R.drawable.security_out_focus, background(a, R.id.security_out));
		assertEquals(R.drawable.bg_security_withdraw_indicator, background(a, R.id.security_withdraw));
		assertEquals(R.drawable.bg_security_at_home_indicator, background(a, R.id.security_at_home));
		assertEquals(R.drawable.bg_security_sleep_indicator, background(a, R.id.security_sleep));
		assertEquals("Out", ((TextView) a.findViewById(R.id.security_t)).getText().toString());
	}

	@Test
	public void alarmingZonesOpenAlarmAndWithdrawDisarms() throws Exception {
		// Each media source gets a duration of 100 and a preparation delay of 0, so the alarm
		// sound can prepare and start under the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		TalkLog.startService();
		// zone0: 24 hours, smoke; zone1: delay, infrared, armed in Out; zone2: delay, door, never armed
		dxml p = new dxml();
		p.setInt("/params/zone0/defence", 0);
		p.setInt("/params/zone0/type", 2);
		p.setInt("/params/zone0/sensor", 0);
		p.setInt("/params/zone1/defence", 0);
		p.setInt("/params/zone1/type", 0);
		p.setInt("/params/zone1/sensor", 2);
		p.setInt("/params/zone1/scene0", 1);
		p.setInt("/params/zone2/defence", 0);
		p.setInt("/params/zone2/type", 0);
		p.setInt("/params/zone2/sensor", 3);
		p.setInt("/params/defence", 1);
		p.setInt("/params/delay", 0);
		event("/ui/security/data", p);

		// Only zone2, which is never armed, reports, so no screen may start.
		event("/ui/mcu/io", io(2));
		assertNull(shadowOf(app()).getNextStartedActivity());

		// Zone0 (24 hours) and zone1 (armed in Out, the current mode) both report, which must
		// start the alarm screen.
		event("/ui/mcu/io", io(0, 1));
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(SecurityAlarmActivity.class.getName(), intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(SecurityAlarmActivity.class, intent).setup().get();
		TextView zones = (TextView) a.findViewById(R.id.zone_info);
		// The zone text appears after the screen starts, so this polls up to 40 times at 50 ms,
		// idling the looper each time, and stops as soon as text is present.
		for (int i = 0; i < 40 && zones.getText().length() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Zones are listed counting from 1, each entry followed by two spaces: zone0 becomes
		// 1:Smoke and zone1 becomes 2:Infrared.
		assertEquals("1:Smoke  2:Infrared  ", zones.getText().toString());
		assertTrue(((AnimationDrawable) ((ImageView) a.findViewById(R.id.alarm_animation)).getDrawable()).isRunning());
		// The player is read by reflection from the activity's alarmPlayer field.
		MediaPlayer player = ReflectionHelpers.getField(a, "alarmPlayer");
		assertTrue(player.isPlaying() && player.isLooping());

		// While the alarm is active, opening the home screen must immediately start the alarm
		// screen again.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(SecurityAlarmActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// A second alarm screen that the system destroys (rotation) releases its sound and timer.
		ActivityController<SecurityAlarmActivity> again = Robolectric.buildActivity(SecurityAlarmActivity.class, intent).setup();
		MediaPlayer sound = ReflectionHelpers.getField(again.get(), "alarmPlayer");
		Timer timer = ReflectionHelpers.getField(again.get(), "timer");
		// Destroying the second screen must leave its player in the END state and cancel its
		// Timer, and a cancelled java.util.Timer throws IllegalStateException on schedule.
		again.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));

		// Clearing the log leaves only what the withdraw click sends.
		TalkLog.clear();
		a.findViewById(R.id.alarm_withdraw).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Withdrawing must send defence 0 and close the alarm screen.
		assertEquals(0, parse(TalkLog.waitFor("/talk/slave/security")).getInt("/params/defence", -1));
		assertTrue(a.isFinishing());
	}

	/** An /ui/mcu/io body: the given zones report 1, every other zone 16 (no report). */
	private static dxml io(int... zones) {
		dxml p = new dxml();
		// Every slot is set to 16 first, then each listed zone is overwritten with 1. For example,
		// io(0, 1) gives io0=1, io1=1 and io2..io15=16.
		for (int i = 0; i < 16; i++) {
			p.setInt("/params/io" + i, 16);
		}
		for (int z : zones) {
			p.setInt("/params/io" + z, 1);
		}
		return p;
	}

	/**
	 * Wraps a sent body in a fresh dxml so single fields can be read by path.
	 */
	private static dxml parse(String body) {
		dxml p = new dxml();
		p.parse(body);
		return p;
	}
}
