/*
 * Opens the station screens through the launcher, with a Screen supplying the services and the
 * local radio server answering on port 8000, and checks what the screens show and do. open makes a
 * fresh Screen and calls reopen, which clicks the station's launcher row, builds the activity from
 * the started intent and waits for its three tracks. play taps a row and waits until that track
 * plays. The tests cover leaving, returning, recreating and reopening a station while the jingle
 * plays, and the notification's reopen intent. They also cover play, pause, stop and share, the
 * repeat and shuffle modes, the track info dialogs, downloading into the cache, refreshing an
 * expandable playlist and the up button.
 */
package com.mivorio.dev516441.app480089;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {
	/**
	 * The launcher test expects the station list to hold 37 entries, the same number of classes
	 * listed here, and opens each of them in this order.
	 */
	static final Class<?>[] STATIONS = {
		Radio106308.class,
		Radio106778.class,
		Radio106779.class,
		Radio106780.class,
		Radio106781.class,
		Radio106782.class,
		Radio106783.class,
		Radio106784.class,
		Radio106786.class,
		Radio106787.class,
		Radio106706.class,
		Radio106707.class,
		Radio106708.class,
		Radio106709.class,
		Radio106710.class,
		Radio106711.class,
		Radio106712.class,
		Radio106713.class,
		Radio106764.class,
		Radio106307.class,
		Radio106310.class,
		Radio106311.class,
		Radio106312.class,
		Radio106701.class,
		Radio106702.class,
		Radio106703.class,
		Radio106704.class,
		Radio106705.class,
		Radio106765.class,
		Radio106768.class,
		Radio106770.class,
		Radio106771.class,
		Radio106772.class,
		Radio106774.class,
		Radio106775.class,
		Radio106776.class,
		Radio106777.class,
	};

	/**
	 * Shared by all tests in the class; it is null when port 8000 could not be bound, and
	 * stopServer then has nothing to stop.
	 */
	private static RadioServer server;
	/**
	 * open replaces screen and reopen replaces controller, so the helpers and tests always work on
	 * the latest station activity.
	 */
	private Screen screen;
	private ActivityController<? extends MivorioActivity> controller;

	@BeforeClass
	public static void startServer() {
		server = Screen.startServer();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null)
			server.stop();
	}

	// opens the station through the launcher and waits for its three tracks
	MivorioActivity open(Class<?> station) {
		// A new Screen gives fresh service instances. reopen keeps the current ones, which lets a
		// jingle started earlier still be playing after the station is closed.
		screen = new Screen();
		return reopen(station);
	}

	// opens the station through the launcher again, with the services as they are
	MivorioActivity reopen(Class<?> station) {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) main.findViewById(R.id.station_list);
		// The row clicked is the index of the station's simple name in R.array.station_classes.
		int position = Arrays.asList(main.getResources().getStringArray(R.array.station_classes)).indexOf(station.getSimpleName());
		shadowOf(list).performItemClick(position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(station.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(station.asSubclass(MivorioActivity.class), intent).setup();
		// Called for its wait, so the returned activity already shows its three tracks or the time
		// is up.
		rows(controller.get());
		return controller.get();
	}

	// the screen's rows, once it shows its three tracks
	List<String> rows(MivorioActivity activity) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// The wait ends once the adapter exists and holds 3 items, or after 5 s; its result is
		// ignored, so callers assert on the rows returned.
		screen.run(5000, () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3);
		return Screen.rows(recycler);
	}

	// taps the row and waits until its track plays
	void play(MivorioActivity activity, int row, String title) {
		TextView titleView = (TextView) activity.findViewById(R.id.track_title);
		// Laying out the rows first makes the recycler create its child views, so getChildAt(row)
		// returns the tapped row.
		rows(activity);
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
		// Playing is recognised by the pause button being visible and the title view showing the
		// expected title.
		assertTrue(screen.run(3000, () -> activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE
				&& title.equals(titleView.getText().toString())));
	}

	@Test
	public void launcherOpensEachStationWithItsTracks() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(37, ((ListView) main.findViewById(R.id.station_list)).getCount());
		for (Class<?> station : STATIONS) {
			// Dropping the first five characters removes "Radio", so Radio106308 gives 106308.
			String name = station.getSimpleName().substring(5);
			open(station);
			// left and come back to, then turned: as opened, then with the jingle playing
			for (String jingle : new String[] { "", "\u25b6 " }) {
				if (jingle.length() > 0)
					play(controller.get(), 2, "Radio " + name + " jingle");
				// Pause and stop, 100 ms of service work, then restart and resume model leaving
				// and returning; recreate then rebuilds the activity as a configuration change
				// does.
				controller.pause().stop();
				screen.run(100, () -> false);
				controller.restart().resume();
				controller.recreate();
				List<String> rows = rows(controller.get());
				assertEquals(station.getName(), 3, rows.size());
				// The live row may carry the marker and may have no space between "Radio" and the
				// number, so it is matched by a pattern.
				assertTrue(rows.get(0), rows.get(0).matches("(\u25b6 )?Radio ?" + name + " live.*"));
				assertEquals("Radio " + name + " show This week's show", rows.get(1));
				assertEquals(jingle + "Radio " + name + " jingle The station jingle", rows.get(2));
			}
			// closed, then opened again from the launcher: the jingle plays on
			controller.pause().stop().destroy();
			reopen(station);
			screen.run(200, () -> false);
			assertEquals("\u25b6 Radio " + name + " jingle The station jingle", rows(controller.get()).get(2));
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void notificationReopensThePlayingStation() {
		play(open(Radio106308.class), 2, "Radio 106308 jingle");
		controller.pause().stop();
		NotificationManager manager = (NotificationManager) screen.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The content PendingIntent of the first posted notification is unwrapped to the intent it
		// would start, and that intent must carry fromNotification set to true.
		Intent reopen = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertTrue(reopen.getBooleanExtra("fromNotification", false));
		// The station is opened straight from the notification's intent rather than through the
		// launcher.
		controller = Robolectric.buildActivity(Radio106308.class.asSubclass(MivorioActivity.class), reopen).setup();
		MivorioActivity reopened = controller.get();
		assertEquals("\u25b6 Radio 106308 jingle The station jingle", rows(reopened).get(2));
		// After a second of looper time, the reopened screen shows the jingle's title and its
		// pause button.
		screen.run(1000, () -> false);
		assertEquals("Radio 106308 jingle", ((TextView) reopened.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, reopened.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void tappedTrackPlaysPausesAndStops() {
		MivorioActivity activity = open(Radio106308.class);
		View pause = activity.findViewById(R.id.pause);
		View play = activity.findViewById(R.id.play);
		TextView title = (TextView) activity.findViewById(R.id.track_title);
		play(activity, 2, "Radio 106308 jingle");
		assertEquals(View.GONE, play.getVisibility());
		// A luminance below 0.5 means the title is drawn in a dark colour.
		assertTrue(Color.luminance(title.getCurrentTextColor()) < 0.5f); // dark, on the light screen

		// The share item must start an ACTION_SEND whose text is "Listening to " followed by the
		// playing title.
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Radio 106308 jingle", share.getStringExtra(Intent.EXTRA_TEXT));

		pause.performClick();
		// After pause, the play button must appear; after stop, the title text must become empty.
		assertTrue(screen.run(3000, () -> play.getVisibility() == View.VISIBLE));
		activity.findViewById(R.id.stop).performClick();
		assertTrue(screen.run(3000, () -> title.getText().length() == 0));
	}

	@Test
	public void repeatOneMovesOnWithNextAndRepeatsAtTheEnd() {
		MivorioActivity activity = open(Radio106308.class);
		// Menu choices are stored in the preferences named PREFIX + "AudioActivity", under
		// REPEAT_MODE and PLAYLIST_MODE.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_single));
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		SharedPreferences prefs = activity.getSharedPreferences(Screen.PREFIX + "AudioActivity", 0);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", ""));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		// the indicators go on from there: repeat all, off, one; shuffle on, off
		for (String mode : new String[] { "ALL_TRACKS", "OFF", "ONE_TRACK" }) {
			activity.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(mode, prefs.getString("REPEAT_MODE", ""));
		}
		for (String mode : new String[] { "SHUFFLE", "SEQUENTIAL" }) {
			activity.findViewById(R.id.indicator_shuffle).performClick();
			assertEquals(mode, prefs.getString("PLAYLIST_MODE", ""));
		}
		play(activity, 1, "Radio 106308 show");

		List<String> states = new ArrayList<>();
		IntentFilter filter = new IntentFilter(Screen.PREFIX + "broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra(Screen.PREFIX + "extra.STATE"));
			}
		}, filter);
		// Tracks prepared from here on are 500 ms long, so the jingle ends and restarts well
		// within the 5 s wait.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// In sequential order, next moves from the show at row 1 to the jingle at row 2. The
		// receiver must then see Preparing at least twice and Playing as the last state.
		activity.findViewById(R.id.next).performClick();
		// the jingle plays, ends and starts again
		assertTrue(screen.run(5000, () -> Collections.frequency(states, "Preparing") >= 2 && states.get(states.size() - 1).equals("Playing")));
		assertEquals("Radio 106308 jingle", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void trackInfoShowsTheLiveStreamAndTheShow() {
		// Four stations are checked, each opened with a fresh Screen.
		for (Class<?> station : new Class<?>[] { Radio106308.class, Radio106311.class, Radio106713.class, Radio106765.class }) {
			String name = station.getSimpleName().substring(5);
			MivorioActivity activity = open(station);
			Dialog dialog = trackInfo(activity, 0);
			String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
			assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
			String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
			// The live row's title text must be the displayed title, a blank line and the stream's
			// name, where the displayed title may lack the space after "Radio".
			assertTrue(title, title.matches("Radio ?" + name + " live\n\nRadio" + name + " live"));
			activity.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
			dialog = trackInfo(activity, 1);
			assertEquals("This week's show", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
			// For the show, the dialog shows its description and hides the stream status line.
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
			activity.removeDialog(2);
		}
	}

	// picks "Track info" in the row's context menu and waits for the dialog
	private Dialog trackInfo(MivorioActivity activity, int position) {
		// Builds the row's context menu as a long press would, selects each item in group 6, then
		// waits up to 5 s for a showing dialog that contains a title_text view.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Laying out first makes the recycler create the row views that getChildAt reads.
		Screen.rows(activity.findViewById(R.id.recycler));
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == 6)
				activity.onContextItemSelected(item);
		}
		assertTrue(screen.run(5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void downloadPutsTheShowInTheCache() {
		MivorioActivity activity = open(Radio106308.class);
		// The show's address on the local server; the cache file audio_cache.dat must not hold it
		// before the download.
		String uri = "http://localhost:8000/Radio106308/show.mp3";
		assertFalse(AudioCacheService.getCache("audio_cache.dat").isStored(uri));
		// The group 12 item of row 1 starts the download; the cache gets up to 10 s to store it.
		activity.onContextItemSelected(contextItem(activity, 1, 12));
		assertTrue(screen.run(10000, () -> AudioCacheService.getCache("audio_cache.dat").isStored(uri)));
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
		// The stored entry must be in the DOWNLOADED state, and its file must not be empty.
		assertTrue(new File(cache.getFilePath(uri)).length() > 0);
		assertEquals(19, contextItem(activity, 1, 19).getGroupId()); // the row now offers "Delete download"
	}

	@Test
	public void refreshExpandsThePlaylistAgain() {
		MivorioActivity activity = open(Radio106701.class);
		// The manager's preferences hold STATUS "SAVED" once the playlist expanded on opening has
		// been saved.
		SharedPreferences pm = activity.getSharedPreferences(Radio106701_PlaylistManager.PREFS_NAME, 0);
		assertTrue(screen.run(5000, () -> "SAVED".equals(pm.getString("STATUS", ""))));
		// The saved file is deleted so that the check at the end can show that the refresh wrote
		// it again.
		assertTrue(activity.deleteFile("Radio106701_playlist.json"));
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// The first item is kept so that, after the refresh, the adapter can be shown to hold a
		// new object for it.
		AudioItem live = ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertTrue(refresh.isActionViewExpanded()); // spins while the manager expands
		// Done when the refresh item has collapsed again and the status is back at SAVED.
		assertTrue(screen.run(10000, () -> !refresh.isActionViewExpanded() && "SAVED".equals(pm.getString("STATUS", ""))));
		AudioItem refetched = ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
		// A new item object with the same stream address replaces the old one.
		assertNotSame(live, refetched);
		assertEquals("http://localhost:8000/Radio106701/stream", refetched.uri);
		List<String> rows = Screen.rows(recycler);
		assertEquals(3, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("(\u25b6 )?Radio106701 live.*"));
		assertTrue(activity.getFileStreamPath("Radio106701_playlist.json").exists());
	}

	// the item of the given group in the row's context menu
	private MenuItem contextItem(MivorioActivity activity, int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		Screen.rows(activity.findViewById(R.id.recycler));
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		throw new AssertionError("no item of group " + group + " in row " + position);
	}

	@Test
	public void upReturnsToTheLauncher() {
		MivorioActivity activity = open(Radio106308.class);
		// The home item must start MainActivity and finish the station activity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
