/*
 * Drives the smart-hub screens the way Home opens them and checks both directions of the talk
 * link: events passed to talk.event (room setup, device state, reported scene) update the views,
 * and taps, drags and long presses produce /talk/slave/smart/control requests, read back from the
 * TalkLog file. The @Before method restarts the service, which also empties the log. sent()
 * empties the log after each read, so last() and sent() see only requests made since the previous
 * look. Expected bodies are built by ctl() with the same dxml serializer, so comparisons are exact
 * string matches that depend on element order.
 */
package com.ixdavo.smarthome.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdavo.HomeActivity;
import com.ixdavo.TalkLog;
import com.ixdavo.ihome.R;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.talk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The smart hub's Lights, Curtains and Air screens and the Scene screen, opened as Home opens them. */
@RunWith(RobolectricTestRunner.class)
public class SmartHomeTest {
	/**
	 * Log lines are "uri body", so this prefix plus a space selects control requests.
	 */
	private static final String CONTROL = "/talk/slave/smart/control";

	@Before
	public void startService() throws Exception {
		TalkLog.startService();
	}

	@Test
	public void hubOpensEachScreenAndWithNoRoomsEachSaysSo() throws Exception {
		// The third screen names its room spinner differently from the other two, hence the choice
		// of id in the loop.
		int[] tabs = {R.id.text1, R.id.text2, R.id.text3};
		Class<?>[] screens = {ControlLightActivity.class, ControlCurtainActivity.class, ControlAirActivity.class};
		for (int i = 0; i < 3; i++) {
			// Resetting lets each pass see only its own screen's toast.
			ShadowToast.reset();
			Activity a = open(R.id.home_smart, tabs[i]);
			assertEquals(screens[i], a.getClass());
			Spinner rooms = a.findViewById(i == 2 ? R.id.room_spinner : R.id.lamp_spinner);
			assertEquals(0, rooms.getCount());
			assertEquals("No room configured", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void lightsShowStateToggleAndDim() throws Exception {
		// Two rooms, zone 0 of type 0 and zone 1 of type 2; the spinner shows them as "Living
		// room1" and "Master bedroom2", the zone plus one appended.
		rooms(0, 2);
		Activity a = open(R.id.home_smart, R.id.text1);
		Spinner rooms = a.findViewById(R.id.lamp_spinner);
		assertEquals(Arrays.asList("Living room1", "Master bedroom2"), Arrays.asList(rooms.getItemAtPosition(0), rooms.getItemAtPosition(1)));
		rooms.setSelection(1);
		idle();
		// Choosing a room queries that zone's state.
		assertEquals(ctl("query", "zone", 1), last());

		dxml d = new dxml();
		d.setInt("/params/zone", 1);
		d.setInt("/params/light/s1", 1);
		d.setInt("/params/light/s2", 60);
		// Light 0 is not reported, light 1 reports 1 and light 2 reports 60: shown as off at 0, on
		// at 100 and on at 60.
		event("/ui/smart/data", d);
		String[] icons = {"light_off", "light_on", "light_on"};
		int[] levels = {0, 100, 60};
		for (int i = 0; i < 3; i++) {
			// Each light's views sit four ids apart in R, so light i is light0 + i * 4.
			assertEquals(icons[i], res(((ImageView) a.findViewById(R.id.light0 + i * 4)).getDrawable()));
			assertEquals(levels[i], ((SeekBar) a.findViewById(R.id.light_sk0 + i * 4)).getProgress());
		}

		a.findViewById(R.id.light0).performClick();
		// A click toggles the shown state: off light 0 is sent onoff 1, lit light 2 is sent onoff
		// 0.
		assertEquals(ctl("light", "module", 1, "light", 0, "onoff", 1), last());
		a.findViewById(R.id.light2).performClick();
		assertEquals(ctl("light", "module", 1, "light", 2, "onoff", 0), last());

		SeekBar sk = a.findViewById(R.id.light_sk3);
		float y = sk.getHeight() / 2f, x = sk.getWidth() * 0.4f;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// The thumb is pressed near the left edge and dragged to 40% of the width.
			sk.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 1 : x, y, 0));
		}
		assertTrue(sk.getProgress() > 0 && sk.getProgress() < 100);
		// A drag sends the new level as the onoff value.
		assertEquals(ctl("light", "module", 1, "light", 3, "onoff", sk.getProgress()), last());
	}

	@Test
	public void renamedLightKeepsItsNamePerRoomAndAnEmptyNameIsRefused() throws Exception {
		rooms(0, 2);
		Activity a = open(R.id.home_smart, R.id.text1);
		((Spinner) a.findViewById(R.id.lamp_spinner)).setSelection(1);
		idle();
		rename(a, 2, "Desk lamp");
		// A name of blanks only is refused, so light 3 keeps its default.
		rename(a, 3, "  ");
		a.finish();

		Activity b = open(R.id.home_smart, R.id.text1);
		// Zone 0 shows the default name, the light index plus one, since the rename was made in
		// zone 1.
		assertEquals("Light3", ((TextView) b.findViewById(R.id.light_t2)).getText().toString());
		((Spinner) b.findViewById(R.id.lamp_spinner)).setSelection(1);
		idle();
		assertEquals("Desk lamp", ((TextView) b.findViewById(R.id.light_t2)).getText().toString());
		assertEquals("Light4", ((TextView) b.findViewById(R.id.light_t3)).getText().toString());
	}

	@Test
	public void curtainsShowTheChosenCurtainAndPauseResendsItsLastState() throws Exception {
		rooms(4);
		Activity a = open(R.id.home_smart, R.id.text2);
		// With a single room, opening the screen queries zone 0 with no selection.
		assertEquals(ctl("query", "zone", 0), last());
		dxml d = new dxml();
		d.setInt("/params/zone", 0);
		d.setInt("/params/curtain/s0", 1);
		event("/ui/smart/data", d);
		ImageView icon = a.findViewById(R.id.curtain_logo_img);
		assertEquals("curtain_logo_open", res(icon.getDrawable()));

		a.findViewById(R.id.curtain1).performClick();
		// Curtain 1 has no reported state, so choosing it shows the closed icon.
		assertEquals("curtain_logo_close2", res(icon.getDrawable()));
		a.findViewById(R.id.curtain_open).performClick();
		assertEquals(ctl("curtain", "module", 0, "index", 1, "onoff", 1), last());
		a.findViewById(R.id.curtain_close).performClick();
		assertEquals(ctl("curtain", "module", 0, "index", 1, "onoff", 0), last());

		// Commands to curtain 2 leave what was read for curtain 1.
		a.findViewById(R.id.curtain0).performClick();
		assertEquals("curtain_logo_open", res(icon.getDrawable()));
		a.findViewById(R.id.curtain_pause).performClick();
		// Pause sends onoff 2 for the chosen curtain and then resends its last reported state, 1
		// for curtain 0.
		assertEquals(Arrays.asList(ctl("curtain", "module", 0, "index", 0, "onoff", 2),
				ctl("curtain", "module", 0, "index", 0, "onoff", 1)), sent());
	}

	@Test
	public void airButtonsControlBothUnitsOfTheChosenRoom() throws Exception {
		rooms(0, 5);
		Activity a = open(R.id.home_smart, R.id.text3);
		((Spinner) a.findViewById(R.id.room_spinner)).setSelection(1);
		idle();
		assertEquals(ctl("query", "zone", 1), last());
		int[] buttons = {R.id.air_dev0_cool, R.id.air_dev0_wind, R.id.air_dev0_dry, R.id.air_dev0_power,
				R.id.air_dev1_cool, R.id.air_dev1_wind, R.id.air_dev1_dry, R.id.air_dev1_power};
		// Mode codes per button: cool 0, wind 2, dry 1, power 3; i / 4 picks the unit, so i = 5 is
		// wind on unit 1.
		int[] modes = {0, 2, 1, 3};
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			// The key order matches the sent body, since ctl() writes elements in argument order.
			expected.add(ctl("air", "module", 1, "onoff", modes[i % 4], "index", i / 4));
		}
		assertEquals(expected, sent());
	}

	@Test
	public void sceneButtonsSendTheirSceneAndTheReportedOneIsHighlighted() throws Exception {
		// Tab 0 means only the Home button is clicked.
		Activity a = open(R.id.home_scene, 0);
		assertEquals(ctl("query", "zone", 0), last());
		a.findViewById(R.id.scene3).performClick();
		assertEquals(ctl("scene", "mode", 3), last());

		dxml d = new dxml();
		d.setInt("/params/scene", 3);
		event("/ui/smart/data", d);
		// Scene views are taken to be evenly spaced ids.
		int step = R.id.scene1 - R.id.scene0;
		for (int i = 0; i < 5; i++) {
			TextView t = a.findViewById(R.id.scene_t0 + step * i);
			assertEquals(i == 3 ? "scene_bg_check" : "scene_bg", res(a.findViewById(R.id.scene0 + step * i).getBackground()));
			// The reported scene gets white text and the others black.
			assertEquals(i == 3 ? 0xFFFFFFFF : 0xFF000000, t.getCurrentTextColor());
		}
	}

	/** Announces one room a type, each with 8 lights and 2 curtains. */
	private static void rooms(int... types) {
		for (int z = 0; z < types.length; z++) {
			dxml p = new dxml();
			// Each conf event carries the total room count as index.
			p.setInt("/params/index", types.length);
			p.setInt("/params/zone", z);
			p.setInt("/params/type", types[z]);
			p.setInt("/params/light/max", 8);
			p.setInt("/params/curtain/max", 2);
			event("/ui/smart/conf", p);
		}
	}

	private static void event(String uri, dxml body) {
		talk.event(uri, body.toString().getBytes());
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Home -> button, then (tab != 0) hub -> tab; each started activity built as Android would. */
	private static Activity open(int homeButton, int tab) throws Exception {
		Activity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Each click starts an activity, whose intent builds the next one.
		for (int button : tab == 0 ? new int[] {homeButton} : new int[] {homeButton, tab}) {
			a.findViewById(button).performClick();
			Intent it = shadowOf(a).getNextStartedActivity();
			a = (Activity) Robolectric.buildActivity(Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class), it).setup().get();
		}
		idle();
		return a;
	}

	private static void rename(Activity a, int light, String name) {
		// A long click on a light opens the rename dialog.
		a.findViewById(R.id.light0 + light * 4).performLongClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.input_content_edit)).setText(name);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String res(Drawable d) {
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(shadowOf(d).getCreatedFromResId());
	}

	private static String ctl(String cmd, Object... kv) {
		dxml p = new dxml();
		p.setText("/params/cmd", cmd);
		// kv holds key, value pairs; each value is written as text.
		for (int i = 0; i < kv.length; i += 2) {
			p.setText("/params/" + kv[i], String.valueOf(kv[i + 1]));
		}
		return p.toString();
	}

	/** The control requests sent since the last look; the log is emptied. */
	private static List<String> sent() throws Exception {
		List<String> out = new ArrayList<String>();
		for (String l : TalkLog.lines()) {
			if (l.startsWith(CONTROL + " ")) out.add(l.substring(CONTROL.length() + 1));
		}
		TalkLog.clear();
		return out;
	}

	private static String last() throws Exception {
		List<String> s = sent();
		// null when no control request was sent.
		return s.isEmpty() ? null : s.get(s.size() - 1);
	}
}
