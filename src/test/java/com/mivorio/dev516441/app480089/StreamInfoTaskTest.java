/*
 * Runs StreamInfoTask2 under Robolectric against a RadioServer started fresh for each test, and
 * checks what the task hands its ResultListener. Each callback's arguments go into calls in the
 * order they arrive. run() waits on the task's get() and then idles the main looper, so any
 * callbacks queued there have run before the asserts.
 */
package com.mivorio.dev516441.app480089;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
	private RadioServer server;
	private final List<Object> calls = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = RadioServer.start(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void readsStatusPageOrReportsMissingPage() throws Exception {
		String base = "http://localhost:" + server.port();
		// Reading from an open stream makes the station count one listener, so the expected
		// figures below are those its 7.html gives with one stream open.
		try (InputStream stream = new URL(base + "/Radio106701/stream").openStream()) {
			stream.read(new byte[1024]);
			run(base + "/Radio106701/listen.pls");
		}
		MediaResult result = (MediaResult) calls.get(0);
		assertEquals(1, result.currentListeners);
		assertEquals(1, result.status);
		assertEquals(1, result.peakListeners);
		assertEquals(1, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Radio106701 live", result.getSongTitle());

		calls.clear();
		String missing = base + "/nowhere/stream";
		run(missing);
		// An unknown path gets a 404 from the server; the task reports the URL and -1 through
		// onError, then the shared empty MediaResult through onResult.
		assertEquals(3, calls.size());
		assertEquals(missing, calls.get(0));
		assertEquals(-1, calls.get(1));
		assertSame(MediaResult.empty(), calls.get(2));
	}

	private void run(String url) throws Exception {
		new StreamInfoTask2(new StreamInfoTask2.ResultListener() {
			@Override
			public void onResult(MediaResult r) {
				calls.add(r);
			}

			@Override
			public void onError(String u, int code) {
				calls.add(u);
				calls.add(code);
			}
		}).execute(url).get();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
