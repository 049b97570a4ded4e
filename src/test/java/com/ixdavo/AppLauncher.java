package com.ixdavo;

import com.ixdavo.smarthome.service.SmarthomeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app under Robolectric (run alone: mvn -q test -Dtest=AppLauncher). It does only
 * Android's part: the app from its manifest, the service created on startService, the launcher
 * activity; then it prints what came of it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		SmarthomeService service = TalkLog.startService();
		System.out.println("Home screen: " + home.getActionBar().getTitle());
		System.out.println("Requests the talk engine received:");
		for (String line : TalkLog.lines()) {
			System.out.println("  " + line);
		}
		File keeplive = new File(service.getFilesDir(), "keeplive");
		System.out.println("keeplive unpacked to " + keeplive + (keeplive.canExecute() ? " (executable)" : ""));
	}
}
