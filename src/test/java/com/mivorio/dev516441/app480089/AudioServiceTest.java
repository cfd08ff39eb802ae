/*
 * Drives AudioService directly: it is created and bound with a START intent carrying player type
 * 3, and given a playlist built from the Radio106308 resource arrays. It then receives PLAY, pause
 * and stop commands, and the test checks the states, positions and texts it reports. A local
 * broadcast receiver collects the state, position and error broadcasts into two lists. The main
 * looper is advanced between commands so the service's posted work and its broadcasts arrive
 * before each assertion.
 */
package com.mivorio.dev516441.app480089;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String PREFIX = "com.mivorio.dev516441.app480089.";

	@Test
	public void playsPausesAndStopsTheJingle() {
		Application app = RuntimeEnvironment.getApplication();
		// Every data source is reported as 60000 ms long, so the shadow player can prepare the
		// jingle and is still playing after the 1500 ms idled below.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		final List<String> states = new ArrayList<>();
		final List<Integer> positions = new ArrayList<>();
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
		filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
		filter.addAction(PREFIX + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Position broadcasts go to positions, with -1 when the extra is absent; errors
				// are added to states with an "ERROR " prefix, so a failure shows up in the
				// state-list comparisons.
				if (intent.getAction().endsWith("POSITION_CHANGED")) {
					positions.add(intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
				} else if (intent.getAction().endsWith("ERROR")) {
					states.add("ERROR " + intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
				} else {
					states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
				}
			}
		}, filter);

		Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
		start.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
		// Only create and bind run here, not onStartCommand, so the player type of 3 checked next
		// must come from the intent handed to the controller.
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, start).create().bind();
		AudioService service = controller.get();
		assertEquals(3, service.playerType);
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Radio106308/radio_playlist_1";
		expander.ownerClassName = PREFIX + "Radio106308";
		service.setPlaylist(expander.fromResources(app, R.array.Radio106308_track_files, R.array.Radio106308_track_titles,
				R.array.Radio106308_track_descriptions, R.array.Radio106308_track_types).build());

		// startCommand takes flags 0 and start id 1; the later commands use ids 2 and 3, so each
		// is a separate start.
		controller.withIntent(new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(PREFIX + "extra.TRACK_INDEX", 2)).startCommand(0, 1);
		// 1500 ms of looper time lets preparation finish and the periodic position updates fire,
		// so the last reported position must be at least 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(List.of("Preparing", "Playing"), states);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals("Radio 106308 jingle", service.getNowPlayingText());
		assertTrue(positions.size() >= 2 && positions.get(positions.size() - 1) >= 1000);

		// Pause and stop are both queued before a single idle, and the expected list still shows
		// Paused before Stopped.
		controller.withIntent(new Intent(service.getPauseAction(), null, app, AudioService.class)).startCommand(0, 2);
		controller.withIntent(new Intent(service.getStopAction(), null, app, AudioService.class)).startCommand(0, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Preparing", "Playing", "Paused", "Stopped"), states);
		// Once stopped, the service reports -1 as its position.
		assertEquals(-1, service.getPosition());
		controller.destroy();
	}
}
