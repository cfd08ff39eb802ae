/*
 * Checks that the 7.html status page counts an open stream, and that closing it lowers only the
 * current count.
 */
package radioserver;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RadioServerTest {
	@Test
	public void statusPageCountsOpenStreams() throws Exception {
		RadioServer server = RadioServer.start(0);
		try {
			String base = "http://localhost:" + server.port() + "/Radio106701/";
			InputStream stream = new URL(base + "stream").openStream();
			// The headers arrive before the server counts the listener, so reading body bytes,
			// which are written after that, makes sure the listener is counted.
			stream.read(new byte[1024]);
			assertTrue(read(base + "7.html"), read(base + "7.html").contains("<body>1,1,1,"));
			stream.close();
			String page = read(base + "7.html");
			// The server sees the close only when a later write fails, so the page is polled for
			// up to about 5 s.
			for (int i = 0; i < 50 && !page.contains("<body>0,"); i++) {
				Thread.sleep(100);
				page = read(base + "7.html");
			}
			assertTrue(page, page.contains("<body>0,1,1,"));
		} finally {
			server.stop();
		}
	}

	private static String read(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
