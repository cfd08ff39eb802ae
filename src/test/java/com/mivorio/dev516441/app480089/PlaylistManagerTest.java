/*
 * Sends Radio106701_PlaylistManager its LOAD, EXPAND and SAVE actions one at a time and records
 * the broadcasts it sends. A load before anything was saved reports PLAYLIST_NOT_LOADED. A
 * playlist without tracks, set as current, is then expanded from the Radio106701 resource arrays
 * and saved. A second load reads the saved file back with the same stream URI. The local radio
 * server is started first because the expanded first item points at localhost:8000, and it is
 * stopped in finally even when an assertion fails.
 */
package com.mivorio.dev516441.app480089;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts use this station-specific prefix, while extras use the shared EXTRA
	 * prefix below, so each key must be built with the one shown.
	 */
	private static final String PM = "com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev516441.app480089.PlaylistManager.extra.";
	private static final String FILE = "Radio106701_playlist.json";

	private final List<String> broadcasts = new ArrayList<String>();
	private Application app;

	@Test
	public void loadsExpandsSavesAndLoadsAgain() throws Exception {
		RadioServer server = Screen.startServer(); // null when one already serves port 8000
		try {
			app = RuntimeEnvironment.getApplication();
			IntentFilter filter = new IntentFilter();
			for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
				filter.addAction(PM + "broadcast." + b);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Only the part after "broadcast." is kept, so ".../broadcast.PLAYLIST_SAVED"
					// is recorded as "PLAYLIST_SAVED".
					broadcasts.add(intent.getAction().substring((PM + "broadcast.").length()));
				}
			}, filter);

			handle(new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
			// remove(0) both checks the first broadcast and drops it, so the comparison after SAVE
			// sees only the expand and save broadcasts.
			assertEquals("PLAYLIST_NOT_LOADED", broadcasts.remove(0));

			// the activity hands over a playlist without tracks, then asks to expand it
			Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
			builder.path = "Radio106701/radio_playlist_5";
			builder.ownerClassName = "com.mivorio.dev516441.app480089.Radio106701";
			builder.source = Playlist.PlaylistSource.AUTOMATIC;
			// The playlist reaches the manager through its static setCurrentPlaylist, and the
			// expanded result is read back through getCurrentPlaylist.
			Radio106701_PlaylistManager.setCurrentPlaylist(builder.build());
			handle(new Intent(PM + "action.EXPAND")
					.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio106701_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio106701_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio106701_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio106701_track_types));
			Playlist expanded = Radio106701_PlaylistManager.getCurrentPlaylist();
			// The first item is the live stream on the local server, the folder keeps the
			// builder's path, and the expansion yields three items.
			assertEquals("http://localhost:8000/Radio106701/stream", expanded.getItemUri(0));
			assertEquals("Radio106701/radio_playlist_5", expanded.folder);
			assertEquals(3, expanded.size());
			handle(new Intent(PM + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
			// Expand and save each broadcast once, in that order.
			assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
			broadcasts.clear();

			// This load reads the file written by SAVE, so it now reports PLAYLIST_LOADED.
			handle(new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
			assertEquals(List.of("PLAYLIST_LOADED"), broadcasts);
			assertEquals("http://localhost:8000/Radio106701/stream", Radio106701_PlaylistManager.getCurrentPlaylist().getItemUri(0));
		} finally {
			if (server != null)
				server.stop();
		}
	}

	/**
	 * Builds a fresh manager for each intent and calls onHandleIntent on the test thread, so the
	 * work is done when the call returns. Idling the main looper then delivers the local
	 * broadcasts the manager sent.
	 */
	private void handle(Intent intent) {
		intent.setClass(app, Radio106701_PlaylistManager.class);
		Robolectric.buildIntentService(Radio106701_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
