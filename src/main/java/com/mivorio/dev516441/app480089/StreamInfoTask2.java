package com.mivorio.dev516441.app480089;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the SHOUTcast v1 status page (7.html) of a live stream. The page is the stream URL's sibling
 * "7.html" (http://host:port/7.html for a stream at the server root); for a .pls/.m3u the first stream
 * it lists is taken. Failures go to onError(url, code) (-1 page missing, -3 unparseable, -2 other I/O),
 * followed by onResult(MediaResult.empty()).
 */
public class StreamInfoTask2 extends TrackInfoTask<String, MediaResult> {
	private static final int ERROR_MISSING = -1;
	private static final int ERROR_IO = -2;
	private static final int ERROR_PARSE = -3;
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

	public interface ResultListener {
		void onResult(MediaResult result);

		void onError(String url, int code);
	}

	private final ResultListener listener;
	private String url;
	private int error;

	public StreamInfoTask2(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected MediaResult doInBackground(String... urls) {
		url = urls[0];
		try {
			String stream = url;
			// Lowercased so ".PLS" and ".M3U" match as well.
			String path = new URL(url).getPath().toLowerCase(Locale.US);
			if (path.endsWith(".pls") || path.endsWith(".m3u")) {
				Playlist streams = new Playlist.PlaylistExpander(null, null).expand(new String[] { url }, new String[] { "" },
						new String[] { "" }, new String[] { AudioItem.TrackType.LIVE_STREAM.name() }).build();
				// An empty or unreadable playlist leaves stream null, which ends as ERROR_PARSE.
				stream = streams != null && streams.size() > 0 ? streams.getItem(0).uri : null;
			}
			String page = stream != null ? fetch(new URL(new URL(stream), "7.html")) : null;
			MediaResult result = page != null ? MediaResult.parse(body(page)) : null;
			if (result == null) {
				error = ERROR_PARSE;
			}
			return result;
		} catch (MalformedURLException e) {
			error = ERROR_PARSE;
		} catch (IOException e) {
			// Keeps -1 when fetch set it before throwing; other I/O failures become -2. An
			// AsyncTask runs only once, so error starts at 0.
			error = error != 0 ? error : ERROR_IO;
		}
		return null;
	}

	@Override
	protected void onPostExecute(MediaResult result) {
		// The listener gets onError and then an empty result, never just the error.
		if (result == null) {
			listener.onError(url, error);
			result = MediaResult.empty();
		}
		listener.onResult(result);
	}

	private String fetch(URL address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) address.openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (connection.getResponseCode() >= 400) {
				// Set before throwing, so the catch in doInBackground keeps -1.
				error = ERROR_MISSING;
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
			}
			return Playlist.readAll(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	/** The text between <body> and </body>, or the page itself if it has none. */
	private static String body(String page) {
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body");
		// "<body class=x>" starts after its '>'. A "<body" with no '>' makes indexOf give -1, so
		// the start is 0.
		start = start >= 0 ? lower.indexOf('>', start) + 1 : 0;
		// Searched from start, so a "</body>" before the body tag is ignored. Example:
		// "<html><body>1,2</body>" gives "1,2".
		int end = lower.indexOf("</body>", start);
		return page.substring(start, end >= 0 ? end : page.length());
	}
}
