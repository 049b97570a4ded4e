package com.ixdavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import com.ixdavo.ihome.R;
import com.ixdavo.smarthome.network.VideoCallActivity;
import com.ixdavo.smarthome.util.AppContextHelper;
import com.ixdavo.v700.audio;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.talk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Unlock, elevator, monitor, video call and the talk screen, each run from its start. */
@RunWith(RobolectricTestRunner.class)
public class IntercomTest {

	@Before
	public void setUp() throws Exception {
		// App statics outlive a test in this JVM: let the service of this test be the one in use.
		AppContextHelper.releaseAppContextHelper();
		AppContextHelper.setSipState(false);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		TalkLog.startService();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("talk.building", "3").putString("talk.unit", "2").putString("talk.floor", "5")
				.putString("talk.family", "7").putString("sip.proxy.ip", "sip:127.0.0.1").commit();
		TalkLog.clear();
	}

	private final List<ActivityController<?>> opened = new ArrayList<>();

	/** Clicks a home screen button and builds the activity it starts, as Android would. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(int button) throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(button).performClick();
		Intent it = shadowOf(home).getNextStartedActivity();
		ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(it.getComponent().getClassName()), it);
		opened.add(c);
		return c.setup().get();
	}

	/** Leaves the screens as Android would, which stops their polling timers. */
	@After
	public void tearDown() {
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
	}

	/** A device event as the engine sends it: name/value pairs under /params. */
	private static void event(String uri, String... kv) {
		dxml p = new dxml();
		for (int i = 0; i < kv.length; i += 2) {
			p.setText("/params/" + kv[i], kv[i + 1]);
		}
		talk.event(uri, p.toString().getBytes());
	}

	/** The value at path of the last request to uri, waiting for a worker to send it. */
	private static String sent(String uri, String path) throws Exception {
		String body = TalkLog.waitFor(uri);
		assertNotNull(uri + " not sent", body);
		dxml p = new dxml();
		p.parse(body);
		return p.getText(path);
	}

	private static void notSent(String uri) throws Exception {
		for (String l : TalkLog.lines()) {
			assertTrue(l, !l.startsWith(uri + " "));
		}
	}

	/** Runs what workers posted to the main looper until c holds, for up to 5 s. */
	private static void until(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String toastAfterWorker() throws InterruptedException {
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void unlockUnitDoorOnLanAnswer() throws Exception {
		UnlockActivity a = open(R.id.home_unlock);
		assertEquals("Unit 2", text(a, R.id.unlock_dev3));
		a.findViewById(R.id.unlock_dev3).performClick();
		assertEquals("3029902", sent("/talk/sip/query", "/params/id"));
		event("/ui/sip/query", "url", "sip:3029902@192.168.1.20", "mode", "0");
		assertEquals("sip:3029902@192.168.1.20", sent("/talk/sip/sendto", "/params/to"));
		assertEquals("/talk/unlock", sent("/talk/sip/sendto", "/params/data/params/event_url"));
		assertEquals("Door unlocked", toastAfterWorker());

		TalkLog.clear();
		a.findViewById(R.id.unlock_dev3).performClick();
		TalkLog.waitFor("/talk/sip/query");
		event("/ui/sip/query", "url", "sip:3029902@172.20.0.2");
		assertEquals("sip:3029902@172.20.0.2", sent("/talk/sip/sendto", "/params/to"));

		// Two doors pressed in quick succession: each is queried for itself.
		Thread.sleep(200);
		TalkLog.clear();
		a.findViewById(R.id.unlock_dev1).performClick();
		a.findViewById(R.id.unlock_dev2).performClick();
		for (int i = 0; i < 100 && TalkLog.lines().size() < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(new HashSet<>(Arrays.asList("/talk/sip/query <params><id>3029900</id></params>",
				"/talk/sip/query <params><id>3029901</id></params>")), new HashSet<>(TalkLog.lines()));
	}

	@Test
	public void unlockFlatDoorNeedsLanOrRegisteredSip() throws Exception {
		UnlockActivity a = open(R.id.home_unlock);
		a.findViewById(R.id.unlock_flat).performClick();
		assertEquals("Flat 0", text(a, R.id.unlock_dev1));
		a.findViewById(R.id.unlock_dev1).performClick();
		assertEquals("0003020507", sent("/talk/sip/query", "/params/id"));
		event("/ui/sip/query", "url", "sip:1@127.0.0.1");
		assertEquals("Unlock failed", toastAfterWorker());
		notSent("/talk/sip/sendto");

		ShadowToast.reset();
		TalkLog.clear();
		a.findViewById(R.id.unlock_dev1).performClick();
		TalkLog.waitFor("/talk/sip/query");
		event("/ui/sip/query", "url", "sip:1@172.40.0.2"); // public, though it starts with 172
		assertEquals("Unlock failed", toastAfterWorker());
		notSent("/talk/sip/sendto");

		event("/ui/sip/register", "register", "1");
		ShadowToast.reset();
		TalkLog.clear();
		a.findViewById(R.id.unlock_dev1).performClick();
		TalkLog.waitFor("/talk/sip/query");
		event("/ui/sip/query", "url", "sip:1@127.0.0.1");
		assertEquals("sip:1@127.0.0.1", sent("/talk/sip/sendto", "/params/to"));
		assertEquals("Door unlocked", toastAfterWorker());
	}

	@Test
	public void elevatorButtonsQueryDoorStationThenSend() throws Exception {
		Activity a = open(R.id.home_elevator);
		Button up = (Button) a.findViewById(R.id.elevator_up);
		assertEquals(R.drawable.elevator_up_up, shadowOf(up.getBackground()).getCreatedFromResId());
		up.performClick();
		assertEquals(R.drawable.elevator_up_down, shadowOf(up.getBackground()).getCreatedFromResId());
		assertEquals("3029901", sent("/talk/sip/query", "/params/id"));
		event("/ui/sip/query", "url", "sip:3029901@127.0.0.1");
		String body = TalkLog.waitFor("/talk/sip/sendto");
		assertEquals("<params><to>sip:3029901@127.0.0.1</to><data><params><elev>0</elev><direct>1</direct>"
				+ "<floor>5</floor><family>7</family><event_url>/elev/appoint</event_url></params></data></params>", body);

		Thread.sleep(200); // the worker is done once it has sent
		TalkLog.clear();
		a.findViewById(R.id.elevator_open).performClick();
		TalkLog.waitFor("/talk/sip/query");
		event("/ui/sip/query", "url", "sip:3029901@127.0.0.1");
		assertEquals("/elev/permit", sent("/talk/sip/sendto", "/params/data/params/event_url"));

		Thread.sleep(200);
		TalkLog.clear();
		a.findViewById(R.id.elevator_down).performClick(); // no answer: nothing is sent
		assertNotNull(TalkLog.waitFor("/talk/sip/query"));
		Thread.sleep(1200);
		notSent("/talk/sip/sendto");
	}

	@Test
	public void monitorQueriesBothWaysAndStartsOnAnswer() throws Exception {
		Activity a = open(R.id.home_monitor);
		for (int i = 0; i < 12; i++) {
			a.findViewById(R.id.monitor_right).performClick();
		}
		assertEquals("Unit10", text(a, R.id.monitor_id));
		for (int i = 0; i < 8; i++) {
			a.findViewById(R.id.monitor_left).performClick();
		}
		a.findViewById(R.id.start_monitor).performClick();
		assertEquals("3029902", sent("/talk/sip/query", "/params/id"));
		assertEquals("M00030210000", sent("/talk/device/query", "/params/name"));
		event("/ui/device/query", "name", "M00030210000", "ip", "127.0.0.1");
		assertEquals("<params><name>M00030210000</name><ip>127.0.0.1</ip><mode>1</mode></params>", TalkLog.waitFor("/talk/monitor"));
		assertEquals("1", sent("/talk/mute", "/params/enable"));

		TalkLog.clear();
		a.findViewById(R.id.flat_check).performClick();
		a.findViewById(R.id.start_monitor).performClick();
		assertEquals("1003020507", sent("/talk/sip/query", "/params/id"));
		assertEquals("B00030200000", sent("/talk/device/query", "/params/name"));
		event("/ui/sip/query", "url", "sip:1003020507@127.0.0.1");
		assertEquals("sip:1003020507@127.0.0.1", sent("/talk/sip/call", "/params/url"));

		TalkLog.clear();
		a.findViewById(R.id.start_monitor).performClick(); // no answer
		until(() -> "Search failed".equals(text(a, R.id.monitor_search_msg)));
		assertEquals("Search failed", text(a, R.id.monitor_search_msg));
		notSent("/talk/mute");
	}

	private static void keys(Activity a, int... ids) {
		for (int id : ids) {
			a.findViewById(id).performClick();
		}
	}

	@Test
	public void videoCallDialsBuildingUnitRoomAndShowsBusy() throws Exception {
		Activity a = open(R.id.home_videocall);
		keys(a, R.id.n1, R.id.n2, R.id.build, R.id.n3, R.id.unit, R.id.n4, R.id.n5, R.id.call);
		assertEquals("12030045", sent("/talk/sip/query", "/params/id"));
		event("/ui/sip/query", "url", "sip:12030045@127.0.0.1", "mode", "1");
		assertEquals("<params><url>sip:12030045@127.0.0.1</url><mode>1</mode></params>", TalkLog.waitFor("/talk/sip/call"));
		event("/ui/sip/result", "result", "486");
		until(() -> "The line is busy".equals(text(a, R.id.video_call_no)));
		assertEquals("The line is busy", text(a, R.id.video_call_no));
	}

	@Test
	public void videoCallInputErrorsProxyFallbackAndFailures() throws Exception {
		Activity a = open(R.id.home_videocall);
		keys(a, R.id.n1, R.id.build, R.id.n2, R.id.call); // two parts
		assertEquals("1-2 Input error", text(a, R.id.video_call_no));
		keys(a, R.id.unit, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.call); // room of 5 digits
		assertEquals("1-2-12345 Input error", text(a, R.id.video_call_no));

		for (int i = 0; i < 9; i++) {
			keys(a, R.id.del);
		}
		keys(a, R.id.n1, R.id.n0, R.id.call); // no answer, SIP off
		assertEquals("10", sent("/talk/sip/query", "/params/id"));
		until(() -> "Search failed".equals(text(a, R.id.video_call_no)));
		assertEquals("Search failed", text(a, R.id.video_call_no));

		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("sip.switch", "1").commit();
		event("/ui/sip/register", "register", "1");
		keys(a, R.id.call); // no answer: through the proxy
		assertEquals("sip:10@127.0.0.1", sent("/talk/sip/call", "/params/url"));
		event("/ui/sip/result", "result", "404");
		until(() -> "Search failed".equals(text(a, R.id.video_call_no)));
		assertEquals("Search failed", text(a, R.id.video_call_no));

		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("sip.proxy.ip", "127.0.0.1").commit();
		TalkLog.clear();
		keys(a, R.id.call); // a proxy stored without "sip:"
		assertEquals("sip:10@127.0.0.1", sent("/talk/sip/call", "/params/url"));
	}

	@Test
	public void videoCallCenterTriesTheNextCenter() throws Exception {
		VideoCallActivity a = open(R.id.home_videocall);
		keys(a, R.id.center);
		assertEquals("10001", sent("/talk/sip/query", "/params/id"));
		for (int i = 0; i < 100 && !"10002".equals(sent("/talk/sip/query", "/params/id")); i++) {
			Thread.sleep(50);
		}
		assertEquals("10002", sent("/talk/sip/query", "/params/id"));
		event("/ui/sip/query", "url", "sip:10002@127.0.0.1");
		assertEquals("sip:10002@127.0.0.1", sent("/talk/sip/call", "/params/url"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Center2Searching…", text(a, R.id.video_call_no));
		event("/ui/sip/result", "result", "200"); // answered before any ringing: polling ends
		until(() -> a.mTimer == null);
		assertNull(a.mTimer);
	}

	private static MediaPlayer player() throws Exception {
		Field f = TalkActivity.class.getDeclaredField("mPlayer");
		f.setAccessible(true);
		return (MediaPlayer) f.get(null);
	}

	/** The talk screen the service opened on an event, built as Android would. */
	private static ActivityController<TalkActivity> talkScreen() {
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TalkActivity.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(TalkActivity.class, it).setup();
	}

	@Test
	public void talkScreenRingsAnswersUnlocksAndHangsUp() throws Exception {
		event("/ui/talk/start");
		ActivityController<TalkActivity> c = talkScreen();
		TalkActivity t = c.get();
		Button answer = (Button) t.findViewById(R.id.talk_answer);
		assertEquals("Answer", answer.getText().toString());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
		assertTrue(player().isLooping());

		answer.performClick();
		assertNotNull(TalkLog.waitFor("/talk/start"));
		assertNull(player());
		assertTrue(audio.aRec != null && audio.aPlay != null);
		assertEquals("Hang up", answer.getText().toString());
		t.findViewById(R.id.talk_unlock).performClick();
		assertNotNull(TalkLog.waitFor("/talk/open"));
		answer.performClick();
		assertNotNull(TalkLog.waitFor("/talk/stop"));
		assertTrue(t.isFinishing());
		assertNull(audio.aRec);
		c.pause().stop().destroy();

		event("/ui/sip/ringing");
		c = talkScreen();
		t = c.get();
		assertEquals("Hang up", ((Button) t.findViewById(R.id.talk_answer)).getText().toString());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
		event("/ui/talk/play");
		assertNull(player());
		assertNotNull(audio.aRec);

		// A frame the engine fills is drawn on the main looper; until then no new frame is handed out.
		assertNotNull(talk.getBitmap(160, 109));
		talk.updateBitmap();
		assertNull(talk.getBitmap(160, 109));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(160, talk.getBitmap(160, 109).getWidth());

		TalkLog.clear();
		event("/ui/talk/stop");
		assertTrue(t.isFinishing());
		assertNotNull(TalkLog.waitFor("/talk/stop"));
		c.pause().stop().destroy();

		event("/ui/talk/start");
		c = talkScreen();
		TalkLog.clear();
		c.get().findViewById(R.id.talk_close).performClick();
		assertNotNull(TalkLog.waitFor("/talk/stop"));
		assertTrue(c.get().isFinishing());
	}
}
