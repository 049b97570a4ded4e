package com.ixdavo.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdavo.HomeActivity;
import com.ixdavo.TalkLog;
import com.ixdavo.ihome.R;
import com.ixdavo.smarthome.service.SmarthomeService;
import com.ixdavo.v700.TextLogger;
import com.ixdavo.v700.dxml;
import com.ixdavo.v700.talk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
	private static final String CN = "停水通知：明天上午九点";

	private static void send(String text, String charset) throws Exception {
		dxml p = new dxml();
		p.setInt("/params/seq", 1);
		p.setInt("/params/type", 0);
		p.setText("/params/data", text);
		talk.event("/ui/center/text", p.toString().getBytes(charset));
	}

	/** The service with an empty store, fed the given UTF-8 texts, and the message screen opened on them. */
	private static MessageActivity open(String... texts) throws Exception {
		TalkLog.startService();
		TextLogger.removeAll();
		for (String t : texts) {
			send(t, "UTF-8");
		}
		return Robolectric.buildActivity(MessageActivity.class).setup().get();
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static boolean shownRead(SlidingDeleteListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId() == R.drawable.message_read;
	}

	private static String texts() {
		StringBuilder sb = new StringBuilder();
		for (TextLogger.data d : TextLogger.logger) {
			sb.append(d.text).append(d.iRead == 1 ? "(read) " : " ");
		}
		return sb.toString().trim();
	}

	@Test
	public void centerTextIsStoredNotifiedAndListed() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		SmarthomeService service = TalkLog.startService();
		TextLogger.removeAll();
		send("Rent & fees <100>", "UTF-8");
		send(CN, "GBK");
		send(CN, "UTF-8");
		assertEquals("Rent & fees <100> " + CN + " " + CN, texts());

		Notification n = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("New message", shadowOf(n).getContentTitle());
		assertEquals(CN, shadowOf(n).getContentText());
		assertEquals(MessageActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		n.contentIntent.send();
		n.contentIntent.send(); // the notification stays after a tap, and opens the list again

		RoboMenuItem messages = new RoboMenuItem(R.id.menu_message);
		messages.setOrder(1);
		home.onOptionsItemSelected(messages);
		Intent it = shadowOf(home).getNextStartedActivity();
		MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, it).setup().get();
		SlidingDeleteListView list = (SlidingDeleteListView) activity.findViewById(R.id.xListView);
		assertEquals(4, list.getCount());
		View row = list.getChildAt(1);
		assertTrue(((TextView) row.findViewById(R.id.title)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("Rent & fees <100>", ((TextView) row.findViewById(R.id.msg)).getText().toString());
		assertEquals(false, shownRead(list, 1));
	}

	@Test
	public void longPressAndDeleteReachTheRowUnderTheFinger() throws Exception {
		MessageActivity activity = open("a", "b", "c");
		SlidingDeleteListView list = (SlidingDeleteListView) activity.findViewById(R.id.xListView);

		// Row 2 (below the header) holds "b": held down, it shows the details and is marked read.
		float y = list.getChildAt(2).getTop() + 20;
		touch(list, MotionEvent.ACTION_DOWN, 100, y);
		idle(1000);
		touch(list, MotionEvent.ACTION_UP, 100, y);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message details", shadowOf(dialog).getTitle().toString());
		assertEquals("b", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		assertEquals("a b(read) c", texts());
		assertTrue(shownRead(list, 2));

		// Slid left past half its Delete button, row 3 ("c") stays open; no long press comes of it.
		View row = list.getChildAt(3);
		y = row.getTop() + 20;
		touch(list, MotionEvent.ACTION_DOWN, 300, y);
		for (int x = 280; x >= 100; x -= 20) {
			touch(list, MotionEvent.ACTION_MOVE, x, y);
		}
		touch(list, MotionEvent.ACTION_UP, 100, y);
		idle(1000);
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		int open = row.getScrollX();
		assertTrue(open > 0);

		// Its Delete button, now at the right edge, removes "c" from the list and the store.
		touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - open / 2, y);
		touch(list, MotionEvent.ACTION_UP, list.getWidth() - open / 2, y);
		idle(0);
		assertEquals("a b(read)", texts());
		assertEquals(3, list.getCount());
	}

	@Test
	public void pullReloadsFromTheStoreAndItSurvivesARestart() throws Exception {
		MessageActivity activity = open("a", "b");
		SlidingDeleteListView list = (SlidingDeleteListView) activity.findViewById(R.id.xListView);
		send("late", "UTF-8");

		// Read all marks the rows shown; the message that came later has no row yet and stays unread.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.getItem(0)).click();
		assertEquals("a(read) b(read) late", texts());

		// Pulled down past the header and let go, the list is rebuilt from the store 2 s later.
		touch(list, MotionEvent.ACTION_DOWN, 100, 10);
		for (int y = 30; y <= 300; y += 30) {
			touch(list, MotionEvent.ACTION_MOVE, 100, y);
		}
		touch(list, MotionEvent.ACTION_UP, 100, 300);
		idle(1900);
		assertEquals(3, list.getCount());
		idle(200);
		assertEquals(4, list.getCount());
		assertEquals(false, shownRead(list, 3));

		// A restarted service finds the messages and their read state again; Delete all empties it.
		TextLogger.logger = new ArrayList<TextLogger.data>();
		TalkLog.startService();
		assertEquals("a(read) b(read) late", texts());
		((RoboMenuItem) menu.getItem(1)).click();
		TextLogger.load();
		assertEquals("", texts());
		assertEquals(1, list.getCount());
	}
}
