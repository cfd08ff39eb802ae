/*
 * Runs a radio screen that lists a playlist in a RecyclerView, plays it through a bound
 * AudioService and tracks each row's download state through a bound AudioCacheService. onCreate
 * builds the controls. It then either builds the playlist at once from track resources or asks the
 * Radio106312_PlaylistManager service to load or expand it, and PlaylistManagerReceiver takes in
 * the result. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves the playlist, unbinds the services and unregisters the receivers. The playlist,
 * audioService and the auto-play fields are shared state. Whichever of refreshList and the
 * playback connection first sees both a playlist and a service consumes a pending auto-play
 * request. A track's context menu encodes its action as the group id and the row index as the item
 * id, and onContextItemSelected turns these into ringtone, share, info, download, cache and
 * playback requests.
 */
package com.mivorio.dev516441.app480089;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, track-click and track-menu listener, so refreshList passes this activity
 * three times when it creates the PlaylistAdapter.
 */
public class Radio106312 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener {

	private static boolean enabledByDefault = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity
	 * together with the key "material".
	 */
	private static MivorioActivity.ParentChecker navigationHelper =
			new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(
				this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names are read from the R.array.activity_000_classes resource on each
		// call and are not cached.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's local broadcasts. A load or expansion result replaces this
	 * screen's playlist, a failed load starts a fresh expansion, and an expansion error collapses
	 * the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app480089.Radio106312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// startPlaying stays true only when the service is bound and either holds no
				// playlist or holds one that isSamePlaylist matches with the current one. The
				// check has to run before playlist is replaced below, because afterwards it would
				// compare against the new list.
				boolean startPlaying = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist))) {
					startPlaying = false;
				}
				// Repeat is reset to OFF on every load. Shuffle follows getPlaylistMode, which is
				// still called while playlist refers to the old list, so the old list's mode is
				// used when no preference is saved.
				Playlist.RepeatMode defaultRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode defaultShuffle = getPlaylistMode();
				// The manager hands the result over through a static slot rather than the intent.
				// A null slot leaves the current playlist, the adapter and the service untouched.
				Playlist newList = Radio106312_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = defaultRepeat;
					playlist.shuffleMode = defaultShuffle;
					// updateServicePlaylist runs before refreshList so the new list already
					// carries the service's playing index and state when refreshList hands it to
					// the adapter and possibly starts auto-play.
					updateServicePlaylist(playlist);
					refreshList();
					// The loaded branch writes the list back to Radio106312_playlist.json. The
					// expansion branch below does not, because loadPlaylist already asks the
					// manager to save after expanding.
					savePlaylist();
					if (startPlaying) {
						// The value 3 is the player type this activity sets on every call and
						// intent it sends to the audio service.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A service paused on this playlist restarts the blinking time display, the
					// same cue used on service connection and on a Paused state broadcast.
					if (audioService != null) {
						if (isPlayingThisPlaylist() &&
								audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev516441.app480089.Radio106312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved playlist that could not be loaded falls back to a full expansion from
				// the bundled track resources, which also shows the refresh indicator.
				loadPlaylist();
			} else if ("com.mivorio.dev516441.app480089.Radio106312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same rule as the loaded branch decides whether the service is handed the
				// expanded list.
				boolean startPlaying = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist))) {
					startPlaying = false;
				}

				Playlist.RepeatMode defaultRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode defaultShuffle = getPlaylistMode();
				Playlist newList = Radio106312_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = defaultRepeat;
					playlist.shuffleMode = defaultShuffle;
					updateServicePlaylist(playlist);
					refreshList();
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Called for every expansion broadcast, whether or not a playlist arrived, so the
				// indicator started by loadPlaylist is collapsed once the result is in.
				hideRefreshAction();
			} else if (!"com.mivorio.dev516441.app480089.Radio106312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.mivorio.dev516441.app480089.Radio106312.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
						intent.getStringExtra(
								"com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException when the STATUS extra names no
					// PlaylistStatus constant. Of the known statuses, only ERROR_EXPANDING changes
					// anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Holds -1 until onCreate resolves the app-name resource id. The share actions use it for
	 * their fallback text "listening to" plus the app name.
	 */
	int appLogoResId = -1;

	/**
	 * getPlaylistMode, setRepeatMode and setPlaylistMode all read or write this private preference
	 * file. It is named after AudioActivity rather than this class.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Puts the playlist in the manager's static slot before starting the SAVE service, since the
	 * intent itself carries only the target file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106312.PlaylistManager.action.SAVE",
				null,
				this,
				Radio106312_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
				"Radio106312_playlist.json");
		Radio106312_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Keeps the service's playlist in step with a freshly loaded one.
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Does nothing until the service is bound or when newPlaylist is null. A service with no
		// list simply receives newPlaylist. A service holding some other playlist is left alone by
		// the early return below.
		if (audioService != null && newPlaylist != null) {
			Playlist existingList = audioService.getPlaylist();
			if (existingList != null) {
				Playlist.init();
				// At both call sites playlist has already been set to newPlaylist. So this asks
				// whether the service's list matches the new list, and when it does, the index
				// search is skipped and only the state is copied.
				if (!existingList.matches(playlist)) {
					if (!existingList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is reused only if the item at that index is the item the
					// service is actually playing. Otherwise the new list is searched, first for
					// the item and then for its uri. Example: the service plays index 4, but the
					// reloaded list moved that track to 2, so indexOf returns 2.
					int trackIndex = existingList.getCurrentIndex();
					//Check to see if the playing track is still there.
					if (trackIndex == -1 ||
							!AudioItem.areSame(existingList.getItem(trackIndex),
									audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							trackIndex = newPlaylist.indexOf(playingItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(playingItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index that is invalid in the new list, including -1 when the track was
					// not found, leaves newPlaylist's own current index as it was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Carries the live playback state into the new list. saveListPosition later stores
				// that state by name.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. It is kept
	 * apart from the permission request codes 1 to 3 that requestRingtone uses.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * The ringtone kind (1 ringtone, 2 notification, 3 alarm) and the list index of a ringtone
	 * request that is waiting on a permission. Both are -1 when nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both service references come from ServiceBinder.serviceRef when the connections below
     * connect. audioService is null before that and again after onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PendingTask cacheMonitor;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    private TextView currentTimeView;
	private SeekBar seekBar;

    protected LinearLayoutManager layoutManager;

    /**
     * Created once by showToast and reused, so each new message replaces the text of the same
     * Toast.
     */
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tint for the play, pause and stop icons and for the title and time text. It starts at
     * 0xDFFFFFFF, and applyThemeColor replaces it.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Texts for the track-info dialog (id 2). showTrackInfo fills them, onSaveInstanceState saves
     * them and onCreate restores them, so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The list this screen shows. It may be a different object from the service's list, so
	 * isSamePlaylist, not identity, decides whether the service is playing it.
	 */
	private Playlist playlist;
	/**
	 * True while the track-info dialog is open. onPrepareDialog fills the dialog's views only when
	 * it is set. A restored true value makes onCreate pass a maximum age of 0 instead of one day
	 * to the playlist load.
	 */
	boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info the progress dialog (id 3) is fetching. It is saved across recreation,
     * and a restored value also gives the playlist load a zero maximum age.
     */
    AudioItem pendingTrackItem;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart checks both so that a bind already in flight is not repeated.
     */
    private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
    private PlaylistCacheTask cacheTask;
    private String statusText;
	/**
	 * Whether the track resources describe a playlist the manager service must expand. It decides
	 * whether onStop saves the playlist and whether onRestart resets ads.
	 */
	private boolean playlistExpandable;
	/**
	 * Armed in onCreate for a fresh launch that does not come from a notification. It is consumed
	 * and cleared by whichever of refreshList or onServiceConnected first has both a playlist and
	 * the service.
	 */
	private boolean autoPlayPending;

	private boolean retainingInstance;
	private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the refresh indicator is requested before the options menu exists;
     * onCreateOptionsMenu then starts it.
     */
    private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
	 * and it is saved across recreation.
	 */
	private boolean needRefresh;

    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * Compared by isNewBadUrl and carried across recreation. A live stream whose uri equals it
     * skips the metadata fetch and shows plain info instead.
     */
    volatile String lastBadUrl;
	private int toolbarColor;
	/**
	 * Switches for the track context menu. Each one adds its entry in onCreateTrackMenu and guards
	 * the matching branch in onContextItemSelected. shareMenuEnabled controls the share item in
	 * the options menu instead.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, the pending ringtone request is retried if
		// access is now granted, and otherwise the pending pair is cleared. Any other request code
		// goes straight to the superclass.
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 &&
							pendingItemIndex != -1) {
						requestRingtone(pendingRingtoneType, pendingItemIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so Runnables posted from showTrackInfo and onPrepareDialog run on
     * the main thread that builds the UI.
     */
    private final Handler handler = new Handler();
	/**
	 * Each tick flips currentTimeView between visible and invisible, which gives the blinking time
	 * shown while paused. timeBlinkVisible holds the visibility the next tick will apply.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = timeBlinkVisible ? false : true;
			}
		}
	});

	/**
	 * On connect, this refreshes the controls and then reconciles the playlists. A service with an
	 * empty list gets this screen's list. A service already holding the same playlist has its
	 * instance adopted, so both sides share one object. A service playing another list is left
	 * alone.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				if (isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}
			if (playlist != null &&
					audioService != null) {
				Playlist trackList = audioService.getPlaylist();
				if (trackList == null || trackList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(trackList)) {
					// Adopting the service's instance means later index and mode changes on
					// playlist act on the same object the service plays from.
					playlist = trackList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(trackList);
					}
				}
				if (autoPlayTrackIndex >= 0) {
					// && binds tighter than ||, so this reads "stopped, or paused on another
					// playlist". A service that is playing anything is not interrupted.
					if (audioService.isStopped() ||
							audioService.isPaused() &&
									!isPlayingThisPlaylist()) {
						playTrack(autoPlayTrackIndex);
					}
					// The index is cleared even when playback was not started, so an auto-play
					// request is attempted only once.
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() ||
							audioService.isPaused() &&
									!isPlayingThisPlaylist()) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the last audioService reference stays in place.
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service is bound, this selects the audio_cache.dat file, calls mergeAndDelete
	 * with this screen's own cache file name, and starts PlaylistCacheTask to check each track's
	 * cache record.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio106312_cache.dat");
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Radio106312.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheMonitor = null;
		}
	};

	/**
	 * Reads the position from the service, shows it and posts itself again after 1000 ms only
	 * while the service is playing, so the loop ends by itself on pause or stop. A position of -1
	 * shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, or -1 when the extra is absent. It takes priority
	 * over autoPlayPending and is reset to -1 once handled.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Builds share text from the title followed by album, artist and year in parentheses, joined
	 * by commas, with empty parts skipped, then the uri when the item allows sharing it. Example:
	 * title T, no album, artist A, year Y gives "T (A, Y)". An item with no title uses its uri
	 * alone.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String playingTitle = audioItem.title;
			if (playingTitle != null && playingTitle.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				nowPlayingText = playingTitle;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (audioItem.shouldShareUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else {
				String fileName = audioItem.uri;
				if (fileName != null && fileName.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		// Every result, including the empty text for a null item, goes through the listening_to
		// format string.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and that telephony is present for ringtones,
	 * and shows a toast for the first check that fails. Only when all pass does it start
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int index,
			 						  int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// ringtoneType must be a RingtoneManager TYPE_ constant here, because
						// getRingtoneTypeName throws for any other value.
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() &&
								ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Takes this activity's own kind code 1 to 3, not a RingtoneManager type. It records the
	 * pending pair and then asks for WRITE_EXTERNAL_STORAGE, showing a rationale dialog first when
	 * the platform says one is due. If the permission is already granted, it maps the code to a
	 * type and sets it right away.
	 */
	private void requestRingtone(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The kind code also serves as the permission request
										// code, so onRequestPermissionsResult can pick the
										// RingtoneManager type from the code alone.
										ActivityCompat.requestPermissions(Radio106312.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Permission has already been granted
			switch (ringtoneType) {
				// A code outside 1 to 3 matches no case and is simply cleared below.
				case 1:
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Explains the need and then opens the system screen for changing system settings for this
	 * package, using WRITE_SETTINGS_REQUEST_CODE so onActivityResult can resume the pending
	 * request. Declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                                startActivityForResult(intent, Radio106312.WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

    @Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						// The playlist is handed over before the intent, so the TRACK_INDEX extra
						// refers to this list. That index is the playlist's current one, or 0 when
						// there is no playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						//Start streaming media.
						Intent startIntent = new Intent(audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
						int playIndex = 0;
						if (playlist != null) {
							playIndex = playlist.getCurrentIndex();
						}
						startIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", playIndex);
						startIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
						startService(startIntent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					//Pause streaming media.
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					//Stop streaming media.
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(stopIntent);
					}
					break;
				case R.id.prev:
					// isPlayingThisPlaylist is false when audioService is null, so audioService is
					// non-null inside this branch.
					if (isPlayingThisPlaylist()) {
						Intent prevIntent = new Intent(audioService.getPreviousAction(),
								null,
								this,
								audioService.getClass());
						startService(prevIntent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent nextIntent = new Intent(audioService.getNextAction(),
								null,
								this,
								audioService.getClass());
						startService(nextIntent);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					// Any mode other than SEQUENTIAL counts as shuffle on, so pressing the
					// indicator then switches to SEQUENTIAL.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist or no
					// mode, the cycle starts from OFF, so the first press selects ONE_TRACK.
					Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
							playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio106312_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// Without write access to system settings, the request takes a detour
						// through requestWriteSettingsPermission and resumes from
						// onActivityResult; otherwise it goes straight to the storage permission
						// check.
						if (canWriteSettings()) {
							requestRingtone(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestRingtone(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestRingtone(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}

					}
					break;
				case 4:
					if (shareEnabled) {
						String playingText = "";
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								playingText = formatNowPlaying(audioItem);
								// Falls back to sharing the app name when the formatted text is
								// empty.
								if (playingText.length() == 0) {
									playingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLogoResId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							// Shows progress dialog 3; onPrepareDialog then starts the info fetch
							// for pendingTrackItem.
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							// Builds a PendingIntent that plays this row on AudioService and
							// passes it with the download request. Without a bound cache service,
							// the request is sent by startService with the AUTOPLAY extras
							// instead. Only downloadable tracks that are not live streams qualify.
							int requestId = IdGenerator.next();
							Playlist playlist = this.playlist;
							String trackTitle = audioItem.title;
							PendingIntent pendingPlay;
							Intent playIntent;
							//Pass the listener the play intent.
							playIntent =
									new Intent(
											"com.mivorio.dev516441.app480089.audio.action.PLAY",
											null,
											this,
											AudioService.class);
							playIntent.putExtra(
									"com.mivorio.dev516441.app480089.extra.TRACK_INDEX",
									index);
							playIntent.putExtra(
									"com.mivorio.dev516441.app480089.extra.PLAYER_TYPE",
									3);
							if (playlist != null) {
								playIntent.putExtra(
										"com.mivorio.dev516441.app480089.extra.PLAYLIST_ID",
										playlist.id);
							}
							playIntent.putExtra(
									"com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
									Radio106312_PlaylistManager.getActionPrefix());
							if (trackTitle != null &&
									!trackTitle.isEmpty()) {
								playIntent.putExtra(
										"com.mivorio.dev516441.app480089.extra.TITLE",
										trackTitle);
							}
							// The play intent also carries a PendingIntent for the manager's load
							// request on Radio106312_playlist.json. Each PendingIntent gets a
							// fresh IdGenerator request code, so with flags 0 a new one does not
							// reuse an earlier equal one.
							Intent loadIntent = Radio106312_PlaylistManager.createLoadIntent(this, "Radio106312_playlist.json");
							playIntent.putExtra(
									"com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
											this,
											IdGenerator.next(),
											loadIntent,
											0));
							pendingPlay = PendingIntent.getService(
									this,
									requestId,
									playIntent,
									0);
							if (pendingPlay != null) {
								if (audioCacheService != null) {
									audioCacheService.download(
											audioItem.uri,
											false,
											true,
											pendingPlay);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra(
											"com.mivorio.dev516441.app480089.extra.FROM_URI",
											audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
									cacheIntent.putExtra(
											"com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT",
											pendingPlay);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								// Queues a download without auto-play, either through the bound
								// service or through an intent with AUTOPLAY set to false.
								audioCacheService.requestDownload(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.mivorio.dev516441.app480089.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; there is no intent route for it
					// here.
					if (playlist != null &&
							audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Acts only when the chosen row is the current track of the playlist the
					// service holds. Auto-play is switched off before the pause intent is sent.
					if (audioService != null &&
							playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent playingIntent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(playingIntent);
					}
					break;
				case 17:
					if (audioService != null &&
							playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stoppingIntent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(stoppingIntent);
					}
					break;
				case 18:
					if (audioService != null &&
							playlist != null) {
						// stopping is true when the row is the service's current track, and it
						// stops playback directly. In both cases the row's cache progress is set
						// to 0 when the cache service is bound, and the rows are redrawn when
						// anything changed.
						boolean stopping =
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(index);

						boolean refreshList = false;
						if (stopping) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							//Update both the playing item and the cache item status icon.
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            refreshList = true;
                        } else {
							//Update the cache item status icon.
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                                refreshList = true;
                            }
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Deletes the cached file through the bound service, or through a
							// DELETE intent when the service is not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra(
										"com.mivorio.dev516441.app480089.extra.FROM_URI",
										audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
	}

	private boolean canWriteSettings() {
        // Below API 23 (M), writing system settings needs no runtime grant, and
        // Settings.System.canWrite only exists from M on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE rules
		// it out, which hides the ringtone entry and blocks ringtones.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Puts a playlist built only from settings (path, AUTOMATIC source, current shuffle, repeat
	 * OFF, owner class) into the manager's slot. It then starts the EXPAND service with the
	 * resource ids of the four track arrays and asks for the result to be saved.
	 * PlaylistManagerReceiver listens for the PLAYLIST_EXPANDED and ERROR broadcasts.
	 */
	private void loadPlaylist() {
		android.content.Intent intent =
				new android.content.Intent("com.mivorio.dev516441.app480089.Radio106312.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Radio106312_PlaylistManager.class);
		final Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);
		builder.path = "Radio106312/radio_playlist_4";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio106312_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106312_track_files);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106312_track_titles);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106312_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106312_track_types);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106312_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh indicator, or marks it to start once the options menu exists.
		showRefreshAction();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved row. With both a playlist and a service present, it consumes any pending auto-play by
	 * the rule onServiceConnected uses: start only when stopped, or when paused on another
	 * playlist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter existingAdapter =
				recyclerView.getAdapter();
		if (existingAdapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106312));
		} else {
			PlaylistAdapter existingPlaylistAdapter =
					(PlaylistAdapter) existingAdapter;
			if (existingPlaylistAdapter != null) {
				existingPlaylistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null &&
				audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				//If we are already playing the selected playlist, resume play from the indicated track index.
				//If another playlist is playing, wait until active playing stops, then start from the indicated track index.
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() &&
								!playingThisList) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				//If we are already playing the selected playlist, do nothing.
				//If another playlist is playing, wait until active playing stops, then start from the first track.
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() &&
								!playingThisList) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * A saved PLAYLIST_MODE preference wins. Without one, the mode comes from this playlist, then
	 * from the service, then defaults to SEQUENTIAL. valueOf throws if the stored name is no
	 * longer a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode(
	) {
		Playlist.ShuffleMode mode = null;
		String savedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode =
						playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode =
						Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or row 0 by default, using the activity's own
	 * getPreferences file, which is separate from getPlayerPrefs.
	 */
	private void restoreListPosition(
	) {
		final SharedPreferences preferences =
				getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int index =
					preferences.getInt(
							"listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(
						index);
			}
		}
	}

	/**
	 * Stores the first completely visible row (0 when no row is fully visible) together with the
	 * playlist's state name and current index, and commits synchronously. It is called from
	 * onPause and before a manual refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences preferences =
					getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor =
						preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Clears the pending fetch and, on the main thread, replaces progress dialog 3 with info
	 * dialog 2. removeDialog drops the progress dialog so the next request builds a fresh one.
	 */
	private void showTrackInfo(final AudioItem currentItem,
							   final MediaResult mediaResult) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null result, or the one MediaResult.empty() returns, shows only the item's
                    // title and an empty shoutcast section.
                    if (mediaResult != null &&
                            mediaResult != MediaResult.empty()) {
						final String newLine = System.getProperty("line.separator");
						// With a song title, the dialog title becomes the item title, a blank
						// line, then the song. For example, item S and song X give S, line break,
						// line break, X.
						trackInfoTitle = mediaResult.getSongTitle().length() > 0 ?
								currentItem.title + newLine +
										newLine +
										mediaResult.getSongTitle() :
								currentItem.title;
						// A status of 0 reads as offline and anything else as online, followed by
						// lines for current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(mediaResult.status == 0 ?
								R.string.metadata_status_offline : R.string.metadata_status_online) +
								newLine +
								getString(
										R.string.metadata_current_listeners,
										mediaResult.currentListeners,
										mediaResult.uniqueListeners) +
								newLine +
								getString(
										R.string.metadata_peak_listeners,
										mediaResult.peakListeners) +
								newLine +
								getString(
										R.string.metadata_max_listeners,
										mediaResult.maxListeners) +
								newLine +
								getString(
										R.string.metadata_bitrate,
										mediaResult.bitrate);
					} else {
						trackInfoTitle = currentItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared for every item shown through this path,
					// so onPrepareDialog hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = currentItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(currentItem.uri);
				}
			});
		}
	}

	/**
	 * Package-level static wrappers that reach this activity's private state through an explicit
	 * activity argument. The clearing helpers return a fixed 0 or null.
	 */
	static void showStreamInfo(Radio106312 activity, AudioItem currentItem, MediaResult mediaResult) {
		activity.showTrackInfo(currentItem, mediaResult);
	}

	static int resetTrackInfoScroll(Radio106312 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearTrackInfoItem(Radio106312 activity) {
		activity.pendingTrackItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio106312 activity) {
		activity.trackInfoTask = null;
		return null;
	}

	/**
	 * True for any non-null uri other than lastBadUrl. When lastBadUrl is null, every non-null uri
	 * counts as new.
	 */
	private boolean isNewBadUrl(String uri) {
		return uri != null &&
                !uri.equals(lastBadUrl);
	}

	@Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are reset on restart only when the playlist is expandable.
		if (playlistExpandable) {
			AdManager.reset();
		}
	}

	/**
	 * Finds and caches the time view on first use. Without a time_current view in the layout, the
	 * text is dropped.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
			case 2:
				trackInfoView =
						LayoutInflater.
								from(this).
								inflate(R.layout.audio_track_info, null);
				dialog =
						new android.support.v7.app.AlertDialog.Builder(this).
								setView(trackInfoView).
								setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int whichButton) {
										showingTrackInfo = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				ProgressDialog progressDialog =
						new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.
						setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(
											DialogInterface dialog) {
										// Cancelling tears down only when a task is running: the
										// task is cancelled with interruption, the pending item is
										// dropped and the dialog is removed so the next request
										// creates it anew.
										if (trackInfoTask != null) {
											trackInfoTask.cancel(true);
											trackInfoTask = null;
                                            pendingTrackItem = null;
                                            removeDialog(3);
                                        }
                                    }
                                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo &&
					trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle != null &&
							trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title)));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView)trackInfoView
										.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, returning the
							// description to the offset saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.
											scrollTo(
													0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Chooses how to fetch info. Live streams use StreamInfoTask2 unless their uri equals
			// lastBadUrl. Assets open a file descriptor for AssetInfoTask. Other items use
			// StreamInfoTask. The task is kept in trackInfoTask so that cancel and onDestroy can
			// stop it.
			if (pendingTrackItem != null) {
				AudioItem currentItem = pendingTrackItem;
				if (currentItem.type.isLiveStream()) {
					if (isNewBadUrl(currentItem.uri)) {
						pendingTrackItem = currentItem;
						Radio106312StreamInfoListener streamInfoCallback =
								new Radio106312StreamInfoListener(this, currentItem);
						final StreamInfoTask2 t2Task =
								new StreamInfoTask2(streamInfoCallback);
						trackInfoTask = t2Task;
						t2Task.execute(currentItem.uri);
					} else {
						showTrackInfo(currentItem, MediaResult.empty());
					}
				} else {
					pendingTrackItem = currentItem;
					Radio106312TrackInfoListener assetInfoCallback =
							new Radio106312TrackInfoListener(this, currentItem);
					if (currentItem.isAsset()) {
						final AssetInfoTask assetTask =
								new AssetInfoTask(assetInfoCallback);
						trackInfoTask = assetTask;
						AssetFileDescriptor fd;
						try {
							String path = currentItem.uri;
							if (playlist != null) {
								String trackLocation = playlist.folder;
								if (trackLocation != null &&
										!"".equals(trackLocation)) {
									// Asset paths are prefixed with the playlist folder when one
									// is set; for example, folder F and uri a.mp3 open F/a.mp3.
									path = trackLocation + "/" + path;
								}
							}
							fd = getAssets().openFd(path);
							assetTask.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.
										post(new Radio106312TrackInfoFallback(this, currentItem));
							}
						}

					} else {
                        final StreamInfoTask infoTask =
                                new StreamInfoTask(assetInfoCallback);
                        trackInfoTask = infoTask;
                        infoTask.execute(currentItem.uri);
                    }
                }
            } else {
                // With no pending item, the error runnable is posted instead of starting a fetch.
                if (handler != null) {
                    handler.
                            post(new Radio106312TrackInfoError(this));
                }
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				//Stop streaming media.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before reloading so refreshList can restore it once
				// the expanded playlist arrives.
				saveListPosition();
				loadPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// Prefers the service's now-playing text, skipping it when empty or equal to the
				// no_track placeholder, and adds the uri when the item allows sharing it.
				// Otherwise it formats this list's current item, and an empty result falls back to
				// the app name.
				String playingText = "";
				if (audioService != null &&
						audioService.hasCurrentTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null &&
							currentTitle.length() > 0 &&
							!currentTitle.equals(getString(R.string.no_track))) {
						playingText = getString(R.string.listening_to, currentTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.shouldShareUri()) {
							if (playingText.length() > 0) {
								playingText += " ";
							}
							playingText += currentItem.uri;
						}
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					playingText = formatNowPlaying(playlist.getCurrentItem());
				}
				if (playingText.length() == 0) {
					playingText =
							getString(R.string.listening_to, AppInfo.getAppName(this, appLogoResId));
				}
				android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
				startActivity(intent);
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		// Marks that a configuration change is keeping the instance; onPause clears the flag
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio106312_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking a
            // new one.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
        if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView =
				(RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLogoResId == -1) {
			appLogoResId = AppInfo.getAppNameResId(this);
		}

		boolean pausedService = false;
		// A restored pendingTrackItem means an info fetch was interrupted, so pausedService later
		// gives the playlist load a zero maximum age.
		if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
				pausedService = true;
			}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
				setTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean isNotification = false;
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			isNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// The first track auto-plays only on a fresh launch that did not come from a notification.
		// A recreated instance still honours AutoPlayTrack, because it is read from the intent on
		// every create.
		autoPlayPending = savedInstanceState == null && !isNotification;

		if (!Radio106312_PlaylistManager.isLoading(this)) {
				playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Radio106312_track_types,
								R.array.Radio106312_track_files);
				if (playlistExpandable) {
					needRefresh = true;
					boolean loadOnlyIfExpired = showingTrackInfo || pausedService;
					// 24 * 60 * 60 * 1000 is one day, 86,400,000 ms. It becomes 0 when the info
					// dialog was open or an info fetch was pending.
					long freshnessTimeMillis = loadOnlyIfExpired ? 0 : 24 * 60 * 60 * 1000;
					Intent loadIntent =
							new Intent("com.mivorio.dev516441.app480089.Radio106312.PlaylistManager.action.LOAD",
									null,
									this,
									Radio106312_PlaylistManager.class);
					loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
							"Radio106312_playlist.json");
					long playlistExpiryMillis;
					playlistExpiryMillis = freshnessTimeMillis;
					loadIntent.putExtra(
							"com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS",
							playlistExpiryMillis);

					startService(loadIntent);
				} else {
					// Non-expandable playlists are built synchronously from the four track arrays
					// and shown immediately.
					Playlist.PlaylistExpander builder =
							new Playlist.PlaylistExpander(this);
					builder.path = "Radio106312/radio_playlist_4";
					builder =
							builder.fromResources(
									this,
									R.array.Radio106312_track_files,
									R.array.Radio106312_track_titles,
									R.array.Radio106312_track_descriptions,
									R.array.Radio106312_track_types);
					builder.source = Playlist.PlaylistSource.AUTOMATIC;
					builder.shuffleMode = getPlaylistMode();
					builder.repeatMode = Playlist.RepeatMode.OFF;
					builder.ownerClassName = getClass().getName();
					playlist = builder.build();

					refreshList();
				}
		} else {
			// On a fresh create while the manager is still loading, expandability is computed
			// again; a restored instance keeps its saved flags.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(
								this,
								R.array.Radio106312_track_types,
								R.array.Radio106312_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio106312_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColor derive the tint from the toolbar theme's text colour.
		applyThemeColor(-1);
	}

	/**
	 * A value of -1 means "derive": the tint becomes the toolbar theme's text colour, or stays
	 * unchanged when there is no toolbar theme. Any other value is used directly. The tint is
	 * applied with SRC_IN to the play, pause and stop icons and as the title and time text colour.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
						this,
						toolbarTheme));
				this.themeColor = toolbarIconColor;
			}
		} else {
			this.themeColor = themeColor;
		}
		accentColor = this.themeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarIconColor =
					ThemeUtils.getThemedContext(
							this,
							toolbarTheme);
			accentColor = ThemeUtils.getAccentColor(toolbarIconColor, this.themeColor);
		}
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(this.themeColor);
		}
		TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentTextView != null) {
			timeCurrentTextView.setTextColor(this.themeColor);
        }
		ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null) {
			stopImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Runs in the background to compare each track's cache record with the files on storage and,
	 * when the service is bound, with the live playback state. It returns whether any record
	 * changed. The loops check isCancelled between tracks, since onStop cancels the task.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		Radio106312 activity;

		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;
			if (activity.playlist != null &&
					activity.audioCacheService != null) {
				boolean cacheEnable = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				//Analyze the download status of all the tracks in the playlist and change it to reflect any changes in storage since the last check.
				if (activity.audioService != null) {
					// When the service is on another playlist, playingItem is AudioItem.empty(),
					// so isTrackPlaying compares each row against that empty item.
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = 
								activity.playlist.getItem(
										index);
						if (audioItem != null) {
							final String uri = 
									audioItem.uri;
							final boolean isTrackPlaying = 
									audioItem.isSameAs(playingItem);
							if (activity.audioCacheService.hasItem(
									uri)) {
								CacheItem item = 
										activity.audioCacheService.getItem(
										uri);
								// A record flagged as downloaded whose file is missing, or any
								// such record while caching is disabled, is marked as not
								// downloaded.
								if (item.downloaded) {
									final boolean exists;
									if (cacheEnable) {
										exists = activity.audioCacheService != null &&
												item.fileName != null &&
												item.fileName.length() > 0 &&
												new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
									} else {
										exists = false;
									}
									if (!exists) {
										activity.audioCacheService.setItemDownloaded(
												uri, 
												false);
										changed = true;
									}
								} else if (item.state == 
										CacheItem.CacheState.DOWNLOADED) {
									final boolean exists;
									if (cacheEnable) {
										exists = activity.audioCacheService != null &&
												item.fileName != null &&
												item.fileName.length() > 0 &&
												new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
									} else {
										exists = false;
									}
									if (exists) {
										activity.audioCacheService.setItemDownloaded(
												uri, 
												true);
									} else {
										activity.audioCacheService.setItemStatus(
												uri, 
												CacheItem.CacheState.NONE);
									}
                                    changed = true;
                                }
                                CacheItem.CacheState currentState = item.state;
                                // QUEUED records are requested again only when auto-download is
                                // enabled and the track is downloadable and not a live stream.
                                if (queueEnabled && currentState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() &&
											!audioItem.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(
												audioItem.uri);
									}
								} else if (currentState == CacheItem.CacheState.PLAYING ||
                                        currentState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist ||
                                            !isTrackPlaying) {
                                        //Fix a stuck downloading state.
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
							}
							//Reflect the current playing state of any track that is the active playing track.
							if (playingThisPlaylist &&
									isTrackPlaying) {
								// The row's state follows the service: STREAMING or PLAYING while
								// playing, PAUSED while paused. Any other state continues without
								// setting the change flag.
								if (activity.audioService.isPlaying()) {
									//If we are streaming the current item, set both cache and ui indicator to streaming.
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri,
												CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri,
											CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					//A service connection has not been established, so proceed with no regard to the current playing state of the currently playing item.
					int trackCount = 
							activity.playlist.size();
					for (int index = 0; index < trackCount; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = 
							activity.playlist.getItem(
                                index);
						if (audioItem != null) {
							final String uri = 
								audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem item = 
									activity.audioCacheService.getItem(
										uri);
								// Without the service, only storage is checked, with the same two
								// rules. Rows that need no change continue without setting the
								// flag.
								if (item.downloaded) {
									final boolean exists;
									if (cacheEnable) {
										exists = activity.audioCacheService != null &&
                                                item.fileName != null &&
                                                item.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
									} else {
										exists = false;
									}
									if (!exists) {
										activity.audioCacheService.setItemDownloaded(
												uri, 
												false);
									} else {
										continue;
									}
								} else if (item.state == 
										CacheItem.CacheState.DOWNLOADED) {
									final boolean exists;
									if (cacheEnable) {
										exists = activity.audioCacheService != null &&
												item.fileName != null &&
												item.fileName.length() > 0 &&
												new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
									} else {
										exists = false;
									}
									if (exists) {
										activity.audioCacheService.setItemDownloaded(
                                            uri, 
												true);
									} else {
										activity.audioCacheService.setItemStatus(
                                            uri, 
												CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// result is the Boolean from doInBackground. The rows are redrawn only when something
			// changed and the task was not cancelled.
			Boolean changedResult = (Boolean)result;
			if (!isCancelled()) {
				if (changedResult) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter =
								activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stops a running info task and drops the pending item and the service reference before
		// the superclass tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
        super.onDestroy();
	}

	/**
	 * Applies the mode to the service and to this playlist and stores it as REPEAT_MODE. A null or
	 * empty toast string, which the menu paths pass, shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getPlayerPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastString != null &&
				toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Updates both this list and the service's list, which may be separate objects, then stores
	 * PLAYLIST_MODE, which getPlaylistMode prefers on later loads.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist trackList;
		if (audioService != null) {
			trackList = audioService.getPlaylist();
		} else {
			trackList = null;
		}
		if (trackList != null) {
			trackList.shuffleMode = mode;
		}
		SharedPreferences preferences = getPlayerPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastString != null &&
				toastString.length() > 0) {
			showToast(toastString);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause lets restoreListPosition return to the same row after a reload or
		// recreation.
		saveListPosition();
		retainingInstance = false;
    }

    @Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		
        playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		if (audioServiceReceiver == null) {
			final IntentFilter filter =
					new IntentFilter(
							"com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, 
						filter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter filter =
					new IntentFilter(
							"com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, 
						filter);
			}
		}
        if (playlistManagerReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev516441.app480089.Radio106312.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106312.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106312.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
		updatePlaybackUi();
	}

	/**
	 * Touches the UI only when the service is playing this playlist. It shows the position or
	 * 0:00, starts the one-second progress loop while playing, and swaps the play and pause
	 * buttons.
	 */
	private void updatePlaybackUi() {
		if (audioService != null &&
				isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// A null titleView serves as a refresh marker: onStop and playTrack clear it, so
				// the next update writes the title again, and setTitleText caches the view once
				// more.
				if (titleView == null) {
					setTitleText(
							audioService.getNowPlayingText());
				}
				int currentPosition =
						audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(
							TimeFormatter.
									format(currentPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.
								postDelayed(progressRunnable, 1000);
					}
				}
			} else {
				//To prevent stale data from sticking around, reset the time text to 0:00.
				setTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
        }
    }

	private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows pause instead of play only when playing is true and the service is on this playlist;
     * otherwise play is visible and pause is gone.
     */
    private void updateControlButtons(boolean playing) {
		boolean control = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (control) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (control) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio106312_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBinding is reset together with serviceBound, so the next onStart binds again.
        if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
        if (audioServiceReceiver != null) {
			localBroadcastManager.
					unregisterReceiver(
							audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.
					unregisterReceiver(
							setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Stores the text in statusText, which is saved across recreation and compared against
	 * no_track by the receiver, then shows it.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView =
					(TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(
					text);
		}
	}

	/**
	 * A null or empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null &&	text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this,
						"",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public void onTrackClick(int selectedIndex) {
		if (selectedIndex < 0) {
			return;
		}
		playTrack(selectedIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the current index first, then reads the row through the adapter. Nothing is sent unless
	 * that row exists and the service reference is set. If the connection flag is down while a
	 * reference remains, the play intent is also used to bind again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)((PlaylistAdapter)adapter)
                .getItem(index) : null;
		if (item != null &&
				audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent startIntent =
					new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
			startIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
			startService(startIntent);
			// Clearing titleView makes the next updatePlaybackUi write the title for the new
			// track.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent,
						playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int selectedIndex) {
		if (playlist != null &&
			playlist.isValidIndex(selectedIndex)) {
			AudioItem trackInfo = playlist.getItem(selectedIndex);
			if (trackInfo != null) {
				menu.setHeaderTitle(trackInfo.title);
				menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
	 * defers it to onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo &&
				trackInfoView != null) {
			final View scrollView =
					trackInfoView
							.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
			}
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Ignores every service broadcast unless the service is playing this playlist. State changes
	 * update the buttons, the time and the blinking, then redraw the rows. Position updates set
	 * the seek bar and time, now-playing text sets the title, and errors show their message as the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue =
						intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 
						0);
				// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
				// name throws IllegalArgumentException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state) {
					case Playing:
						updatePlaybackUi();
						updateControlButtons(true);
						if (blinkHelper != null &&
								currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused is the only state that starts the blink; Playing, Stopped and
					// Preparing stop it and leave the time visible.
					case Paused:
						updateControlButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControlButtons(false);
						if (blinkHelper != null &&
								currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop, the title is blanked unless it already shows the no_track
						// placeholder.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTitleText(
									audioService.getNowPlayingText());
						}
						updateControlButtons(true);
						if (blinkHelper != null &&
								currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position =
							intent.getIntExtra(
									"com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 
									0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					final int position =
							intent.getIntExtra(
									"com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 
									0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playerText =
						intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Non-empty text is blanked while the
				// service is stopped, unless the title already shows the placeholder.
				if (playerText == null ||
						playerText.length() == 0) {
					playerText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						playerText = "";
					}
				}
				setTitleText(
						playerText);
			} else if (!"com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action) &&
					"com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra(
                                "com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(
							errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override 
	protected boolean isToolbarEnabled(
	) {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorSecondary) {
		// -1 means no primary colour was given; otherwise the music controls are painted with it.
		// colorSecondary always reaches applyThemeColor, where -1, which is also opaque white
		// 0xFFFFFFFF, selects the derived tint.
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;
			LinearLayout musicControls =
					(LinearLayout)
							findViewById(
									R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(colorSecondary);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
