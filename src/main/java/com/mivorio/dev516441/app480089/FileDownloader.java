/*
 * Runs queued download requests one at a time on a worker thread. Each URL is streamed into
 * TO_PATH plus ".part", and the part file is renamed to TO_PATH only after the whole body has
 * arrived. Cancel requests are handled twice: onStartCommand records their time in the shared
 * cancelled map on the main thread right away, so the worker can see them in the middle of a
 * download, and they are then queued like any other request and skipped. Each stage goes out as a
 * local broadcast that carries the request's extras, with ERROR_MESSAGE or byte counts added.
 */
package com.mivorio.dev516441.app480089;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads one URL per request to its TO_PATH and reports through local broadcasts. A CANCEL request
// reaches a running or queued download of the same URL that was requested before it.
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.mivorio.dev516441.app480089.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.mivorio.dev516441.app480089.FileDownloader.broadcast.";
	private static final String EXTRA = "com.mivorio.dev516441.app480089.extra.";

	// Time of the latest cancel request per URL
	private final Map<String, Long> cancelled = new ConcurrentHashMap<>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel is recorded here, before the intent is queued, so it can reach a download
		// that is already running; if it were left to onHandleIntent it would only run after that
		// download ended. A cancel without TIMESTAMP counts as made now.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromUri != null)
				cancelled.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		// A request without TIMESTAMP gets 0, so any recorded cancel for its URL stops it,
		// whatever the cancel's time.
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			// This catches a cancel that was recorded before this request started, before any
			// connection is opened.
			if (isCancelled(fromUri, timestamp)) {
				broadcast(intent, "CANCELLED", null);
				return;
			}
			broadcast(intent, "DOWNLOADING", null);
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcast(intent, "ERROR", "HTTP " + code + ": " + fromUri);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lowercased and without parameters: "Audio/MPEG;
			// charset=x" is checked as "audio/mpeg", so list entries must be lowercase to match.
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				broadcast(intent, "ERROR", "Unacceptable content type " + type + ": " + fromUri);
				return;
			}
			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLength();
			long done = 0;
			long lastReport = 0;
			boolean stopped = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// The cancel check runs once per read of up to 8192 bytes, so a stalled read
				// delays it until data arrives or the 30 s read timeout fires.
				while ((n = in.read(buffer)) > 0) {
					if (isCancelled(fromUri, timestamp)) {
						stopped = true;
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = SystemClock.uptimeMillis();
					// lastReport starts at 0, so the first chunk reports at once; after that,
					// PROGRESS goes out at most once every 500 ms of uptime.
					if (now - lastReport >= 500) {
						lastReport = now;
						broadcastProgress(intent, done, total);
					}
				}
			} finally {
				in.close();
				out.close();
			}
			if (stopped) {
				part.delete();
				broadcast(intent, "CANCELLED", null);
				return;
			}
			File file = new File(toPath);
			// The old file is removed first so the rename can take its name. If the rename still
			// fails, the IOException path deletes the part file and broadcasts ERROR.
			file.delete();
			if (!part.renameTo(file))
				throw new IOException("Unable to write " + toPath);
			// A last progress of done/done reports completion even when the content length was
			// unknown.
			broadcastProgress(intent, done, done);
			broadcast(intent, "DOWNLOADED", null);
		} catch (IOException e) {
			part.delete();
			broadcast(intent, "ERROR", e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
			// Clears the URL's cancel record when this request ends, whatever the outcome. A
			// cancel recorded for a URL with no request waits in the map until a request for that
			// URL finishes.
			cancelled.remove(fromUri);
		}
	}

	/**
	 * A request counts as cancelled when the latest cancel is at least as new as it: a cancel at
	 * 1000 stops requests stamped 1000 or 900, but not one stamped 1100.
	 */
	private boolean isCancelled(String fromUri, long timestamp) {
		Long time = cancelled.get(fromUri);
		return time != null && time >= timestamp;
	}

	// Echoes the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...)
	private Intent createBroadcast(Intent request, String name) {
		// The action is the prefix plus the stage name, for example ending in
		// "broadcast.PROGRESS"; receivers filter on these.
		Intent i = new Intent(BROADCAST + name);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(request);
		return i;
	}

	private void broadcast(Intent request, String name, String errorMessage) {
		Intent i = createBroadcast(request, name);
		if (errorMessage != null)
			i.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastProgress(Intent request, long done, long total) {
		Intent i = createBroadcast(request, "PROGRESS");
		i.putExtra(EXTRA + "PROGRESS_BYTES", done);
		i.putExtra(EXTRA + "TOTAL_BYTES", total);
		broadcastManager.sendBroadcast(i);
	}
}
