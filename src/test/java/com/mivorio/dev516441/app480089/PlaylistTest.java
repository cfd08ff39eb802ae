/*
 * Exercises Playlist, its PlaylistExpander builder and PlaylistLoader on the Radio106308 and
 * Radio106701 resource arrays. The test checks which station's arrays are expandable and builds a
 * three-track shuffled, repeating playlist. It walks that playlist with next and previous, then
 * switches it to sequential order without repeat. The playlist is saved to a file, loaded back and
 * compared with the original, and loading a file that does not exist must throw
 * FileNotFoundException.
 */
package com.mivorio.dev516441.app480089;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	@Test
	public void buildsFromResourcesShufflesAndIsSavedAndLoadedBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Radio106308's type and file arrays are not expandable, while Radio106701's are.
		assertFalse(Playlist.isExpandable(app, R.array.Radio106308_track_types, R.array.Radio106308_track_files));
		assertTrue(Playlist.isExpandable(app, R.array.Radio106701_track_types, R.array.Radio106701_track_files));

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Radio106308/radio_playlist_1";
		expander.ownerClassName = "com.mivorio.dev516441.app480089.Radio106308";
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist playlist = expander.fromResources(app, R.array.Radio106308_track_files, R.array.Radio106308_track_titles,
				R.array.Radio106308_track_descriptions, R.array.Radio106308_track_types).build();
		assertEquals("Radio106308/radio_playlist_1", playlist.id);
		assertEquals("Radio106308/radio_playlist_1", playlist.folder);
		assertEquals(3, playlist.size());
		// A freshly built playlist has no current track, so its index is -1.
		assertEquals(-1, playlist.getCurrentIndex());
		assertTrue(playlist.getItem(0).type.isLiveStream());
		assertTrue(playlist.getItem(1).isDownloadable());
		assertTrue(playlist.getItem(2).isAsset());
		assertEquals(2, playlist.indexOf("JINGLE.WAV"));

		// the shuffled order visits every track once, then wraps to its start
		Set<Integer> seen = new HashSet<Integer>();
		// Three manual advances from index -1 must visit three different indexes, which for three
		// tracks means each of them exactly once.
		for (int i = 0; i < 3; i++) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			seen.add(playlist.getCurrentIndex());
		}
		assertEquals(3, seen.size());
		// With the visits a, b, c, two steps back land on a. Three steps forward then go b, c and,
		// under ALL_TRACKS, wrap back to a.
		playlist.previous();
		playlist.previous();
		int first = playlist.getCurrentIndex();
		playlist.next(Playlist.AdvanceReason.MANUAL);
		playlist.next(Playlist.AdvanceReason.MANUAL);
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(first, playlist.getCurrentIndex());

		// in order without repeat, next past the end leaves no current track
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// Under SEQUENTIAL and OFF, next from the last index 2 runs past the end and leaves the
		// index at -1.
		playlist.setCurrentIndex(2);
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(-1, playlist.getCurrentIndex());
		// Index 1 is set before saving so that the round trip can be checked to keep the current
		// track.
		playlist.setCurrentIndex(1);

		// Taken before saving, this is the lower bound for the loader's timestamp.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(app, "test_playlist.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "test_playlist.json");
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.readPlaylist(app);
		// The loaded playlist must match the saved one and keep its current index of 1.
		assertTrue(loaded.matches(playlist));
		assertEquals(1, loaded.getCurrentIndex());

		// assertTrue(false) is reached only when loading the missing file does not throw.
		try {
			new Playlist.PlaylistLoader().load(app, "missing.json");
			assertTrue(false);
		} catch (FileNotFoundException expected) {
		}
	}
}
