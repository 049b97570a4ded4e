/*
 * Tests engine pieces that need no screen: how dxml builds, escapes and parses paths; that the
 * audio record and play runnables stop when asked right after starting; that TextLogger entries
 * persist across a reload; and which request bodies the smart control calls send, read back from
 * TalkLog.
 */
package com.ixdavo.v700;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ixdavo.TalkLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	@Test
	public void dxmlNestsPathsEscapesAndRoundTrips() {
		dxml p = new dxml();
		p.setText("/params/to", "sip:1@a&b<c>");
		p.setInt("/params/data/params/elev", 2);
		p.setText("/params/data/params/event_url", "/elev/appoint");
		// Shared path prefixes merge into one element, children serialize in the order they were
		// set, and &, < and > are escaped.
		assertEquals("<params><to>sip:1@a&amp;b&lt;c&gt;</to><data><params><elev>2</elev>"
				+ "<event_url>/elev/appoint</event_url></params></data></params>", p.toString());

		dxml q = new dxml();
		q.parse(p.toString());
		assertEquals("sip:1@a&b<c>", q.getText("/params/to"));
		assertEquals(2, q.getInt("/params/data/params/elev", 0));
		// Parsing and reserializing reproduce the exact same text.
		assertEquals(p.toString(), q.toString());

		assertNull(q.getText("/params/none"));
		// Non-numeric text and missing paths both return the supplied default.
		assertEquals(-1, q.getInt("/params/to", -1));
		assertEquals(7, q.getInt("/params/none", 7));

		// Parsing accepts an XML declaration and whitespace between elements.
		q.parse("<?xml version=\"1.0\"?>\n<params>\n  <resultCode>200</resultCode>\n</params>");
		assertEquals(200, q.getInt("/params/resultCode", 0));
		// With a null second argument, the ack holds only the result code.
		assertEquals("<params><resultCode>404</resultCode></params>", dmsg_event.dmsg_ack(404, null));
	}

	@Test
	public void audioStoppedRightAfterStartEnds() throws Exception {
		audio.AudioRec rec = new audio.AudioRec();
		audio.AudioPlay play = new audio.AudioPlay();
		Thread r = new Thread(rec);
		Thread p = new Thread(play);
		r.start();
		p.start();
		rec.stop();
		play.stop();
		// Each join is bounded at 3 seconds, so a runnable that ignores stop fails the test
		// instead of hanging it.
		r.join(3000);
		p.join(3000);
		assertFalse(r.isAlive() || p.isAlive());
	}

	@Test
	public void messagesSurviveReload() {
		TextLogger.load();
		// Loading and then removing all entries gives an empty starting list whatever was stored
		// before.
		TextLogger.removeAll();
		TextLogger.insert(1, 0, "first");
		TextLogger.insert(2, 0, "second & <third>");
		TextLogger.insert(3, 0, "gone");
		// The later checks expect setRead and remove to address list positions: position 1
		// ("second") becomes read, and position 2 ("gone") is dropped.
		TextLogger.setRead(1);
		TextLogger.remove(2);

		// Dropping the in-memory list makes load rebuild it from storage, so the checks see
		// persisted data, including text with & and <.
		TextLogger.logger = null;
		TextLogger.load();
		assertEquals(2, TextLogger.logger.size());
		assertEquals("first", TextLogger.logger.get(0).text);
		assertEquals(0, TextLogger.logger.get(0).iRead);
		assertEquals("second & <third>", TextLogger.logger.get(1).text);
		assertEquals(1, TextLogger.logger.get(1).iRead);
	}

	@Test
	public void callsWithNoScreenSendTheirRequests() throws Exception {
		TalkLog.startService();
		smart.conf.index = 2;
		smart.conf.zone[1].type = 3;
		smart.conf.zone[1].light.max = 1;
		smart.conf.zone[1].light.type[0] = 5;
		smart.sync_conf();
		smart.fHeaterControl(1, 1);
		smart.assistControl(0, 2, 1);
		smart.smartKitchenControl(0, 4, 0);
		smart.refreshSmtKitchenTmpAndHumiState();

		// The conf body carries zone 1's type, light count and light type, plus a curtain max of 1
		// that the test never sets.
		String conf = TalkLog.waitFor("/talk/slave/smart/conf");
		assertEquals("<params><zone>1</zone><type>3</type><light><max>1</max><t0>5</t0></light>"
				+ "<curtain><max>1</max></curtain></params>", conf);
		String all = String.join("\n", TalkLog.lines());
		for (String cmd : new String[] {
				"<cmd>fHeater</cmd><module>1</module><onoff>1</onoff>",
				"<cmd>assistant</cmd><module>0</module><index>2</index><onoff>1</onoff>",
				"<cmd>kitchen</cmd><module>0</module><index>4</index><onoff>0</onoff>",
				"<cmd>env</cmd>" }) {
			// Each command is searched for as a "uri body" substring of the joined log, and the
			// command itself is the failure message.
			assertEquals(cmd, true, all.contains("/talk/slave/smart/control <params>" + cmd + "</params>"));
		}
		assertEquals(true, all.contains("/talk/slave/smart/conf <params><index>2</index><zone>0</zone>"));
	}
}
