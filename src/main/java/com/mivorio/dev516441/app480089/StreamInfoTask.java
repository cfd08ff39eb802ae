package com.mivorio.dev516441.app480089;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of an audio file at a path or URL; the listener gets null when they can't be read. */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public StreamInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		// Only the first argument is used.
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only http and https get the header-map overload for remote URLs; any other string is
			// passed on as-is.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// Null info reaches the listener too.
		listener.onTrackInfo(info);
	}
}
