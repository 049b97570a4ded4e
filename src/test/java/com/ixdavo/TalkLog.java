package com.ixdavo;

import com.ixdavo.smarthome.service.SmarthomeService;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Reads the requests the talk-engine stand-in recorded, one "uri body" line each, in TALK_LOG. */
public class TalkLog {
	private static final Path LOG = Paths.get(System.getenv("TALK_LOG"));

	/** Creates SmarthomeService as Android does on startService and waits for its init thread. */
	public static SmarthomeService startService() throws Exception {
		clear();
		SmarthomeService service = Robolectric.buildService(SmarthomeService.class).create().get();
		if (waitFor("/talk/app/keeplive") == null) {
			throw new AssertionError("service init did not finish");
		}
		return service;
	}

	public static void clear() throws IOException {
		Files.deleteIfExists(LOG);
	}

	public static List<String> lines() throws IOException {
		return Files.exists(LOG) ? Files.readAllLines(LOG, StandardCharsets.UTF_8) : new ArrayList<String>();
	}

	/** The last recorded request to uri, waiting up to 5 s for a worker thread to send it; null if none came. */
	public static String waitFor(String uri) throws Exception {
		for (int i = 0; i < 100; i++) {
			List<String> l = lines();
			for (int k = l.size() - 1; k >= 0; k--) {
				if (l.get(k).startsWith(uri + " ")) {
					return l.get(k).substring(uri.length() + 1);
				}
			}
			Thread.sleep(50);
		}
		return null;
	}
}
