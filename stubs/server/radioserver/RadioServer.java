// Stand-in for the stations' SHOUTcast-style radio station server, which can't be had.
// For every path /RadioN/ it serves listen.pls (a playlist naming the station's stream), stream (an
// endless silent MP3 body counting its listeners), 7.html (the SHOUTcast v1 status page computed from
// those counts) and show.mp3 (a short silent MP3 file). Run: java stubs/server/radioserver/RadioServer.java [port]
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RadioServer {
	/**
	 * Only shown on the status page: no listener is ever turned away, unlike a SHOUTcast server,
	 * which refuses new listeners once it is full.
	 */
	static final int MAX_LISTENERS = 100;
	static final int BITRATE = 128;
	// MPEG-1 Layer III, 128 kbit/s, 44100 Hz, stereo, no CRC; all-zero side info = a silent frame of 1152 samples
	static final byte[] FRAME = new byte[417];
	static {
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x90;
	}
	static final Pattern PATH = Pattern.compile("/(Radio\\d+)/(listen\\.pls|stream|7\\.html|show\\.mp3)");

	static class Station {
		int current, peak;
		final Set<String> clients = ConcurrentHashMap.newKeySet();
	}

	private final HttpServer server;
	private final Map<String, Station> stations = new ConcurrentHashMap<>();

	private RadioServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "radioserver");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public static RadioServer start(int port) throws IOException {
		return new RadioServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		RadioServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
		System.out.println("RadioServer on http://localhost:" + s.port() + "/RadioN/{listen.pls,stream,7.html,show.mp3}");
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			Matcher m = PATH.matcher(ex.getRequestURI().getPath());
			if (!m.matches()) {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String name = m.group(1);
			Station st = stations.computeIfAbsent(name, k -> new Station());
			switch (m.group(2)) {
			case "listen.pls":
				String host = ex.getRequestHeaders().getFirst("Host");
				if (host == null) {
					host = "localhost:" + port();
				}
				send(ex, 200, "audio/x-scpls", ("[playlist]\nFile1=http://" + host + "/" + name + "/stream\nTitle1=" + name
						+ " live\nLength1=-1\nNumberOfEntries=1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
				break;
			case "7.html":
				String page;
				// Stream status is always 1 and the title is always the station name plus " live",
				// where a SHOUTcast server gives its source status and the current song.
				synchronized (st) {
					page = "<html><body>" + st.current + ",1," + st.peak + "," + MAX_LISTENERS + "," + st.clients.size() + ","
							+ BITRATE + "," + name + " live</body></html>";
				}
				send(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
				break;
			case "show.mp3":
				byte[] file = new byte[FRAME.length * 20];
				for (int i = 0; i < 20; i++) {
					System.arraycopy(FRAME, 0, file, i * FRAME.length, FRAME.length);
				}
				send(ex, 200, "audio/mpeg", file);
				break;
			default:
				stream(ex, name, st);
			}
		}
	}

	private void stream(HttpExchange ex, String name, Station st) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.getResponseHeaders().set("icy-name", name);
		ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
		if (isHead(ex)) {
			ex.sendResponseHeaders(200, -1);
			return;
		}
		ex.sendResponseHeaders(200, 0);
		synchronized (st) {
			st.current++;
			st.peak = Math.max(st.peak, st.current);
			st.clients.add(ex.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			OutputStream out = ex.getResponseBody();
			// Only frames are sent, never ICY metadata, even to a client sending Icy-MetaData: 1,
			// which a SHOUTcast server answers with interleaved titles.
			while (true) {
				for (int i = 0; i < 10; i++) {
					out.write(FRAME);
				}
				out.flush();
				Thread.sleep(261);
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			synchronized (st) {
				st.current--;
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (isHead(ex)) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	private static boolean isHead(HttpExchange ex) {
		return "HEAD".equals(ex.getRequestMethod());
	}
}
