/*
 * Prints the launcher's station list to standard error. When the station system property names an
 * entry of R.array.station_classes, the test clicks that row, builds the activity it starts and
 * waits up to five seconds for its track list. It then prints that station's toolbar and control
 * texts and its rows. A Screen is created first so the station's bindService calls find the audio
 * and cache services, and the local radio server runs on port 8000 while the test runs if it could
 * be started.
 */
package com.mivorio.dev516441.app480089;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import radioserver.RadioServer;

// The start: prints the launcher's screen; with -Dstation=RadioN it opens that station and prints its screen.
// mvn -q test -Dtest=StartScreen [-Dstation=Radio106308]
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

	@Test
	public void show() throws ClassNotFoundException {
		RadioServer server = Screen.startServer();
		Screen screen = new Screen();
		Activity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) main.findViewById(R.id.station_list);
		print(main.getTitle(), Screen.rows(list));
		String station = System.getProperty("station", "");
		// An empty property or an unknown name gives -1; only a non-empty unknown name is
		// reported.
		int position = Arrays.asList(main.getResources().getStringArray(R.array.station_classes)).indexOf(station);
		if (position >= 0) {
			shadowOf(list).performItemClick(position);
			Intent intent = shadowOf(main).getNextStartedActivity();
			// The activity class is taken from the component of the intent the launcher started.
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			// The result of run is ignored, so a slow screen still prints whatever rows it has by
			// then.
			screen.run(5000, () -> Screen.rows(activity.findViewById(R.id.recycler)).size() > 0);
			print(Screen.text(activity.findViewById(R.id.toolbar)).trim() + " | " + Screen.text(activity.findViewById(R.id.music_controls)).trim(),
					Screen.rows(activity.findViewById(R.id.recycler)));
		} else if (!station.isEmpty()) {
			System.err.println("No station " + station);
		}
		if (server != null)
			server.stop();
	}

	/**
	 * Each title is framed by "==" and each row is indented by two spaces.
	 */
	private static void print(CharSequence title, java.util.List<String> rows) {
		System.err.println("== " + title + " ==");
		for (String row : rows)
			System.err.println("  " + row);
	}
}
