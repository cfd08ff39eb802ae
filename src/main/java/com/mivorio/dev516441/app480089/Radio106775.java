/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a second bound AudioCacheService for downloads and cache state. The playlist is either built
 * here from resource arrays or requested from Radio106775_PlaylistManager, whose LOAD, EXPAND and
 * ERROR broadcasts are handled by PlaylistManagerReceiver; that receiver swaps in the new playlist
 * and passes it to the audio service. AudioServiceReceiver turns state, position, now-playing text
 * and error broadcasts into button visibility, seek bar, time text and title. onCreate must run
 * before onStart, because onStart registers the three local receivers on the LocalBroadcastManager
 * that onCreate obtains; onStop undoes every bind and registration. Track context-menu actions
 * lead to download, cache, share, track-info dialog and ringtone flows, the last gated by
 * write-settings and storage permission prompts.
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
 * Implements the button click listener and the adapter's track click and track menu listeners, so
 * refreshList can pass this activity to PlaylistAdapter for all three roles and row taps and row
 * context menus come back here.
 */
public class Radio106775 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean firstRun = true;
	/**
	 * -1 means the app name resource id has not been looked up yet; onCreate fills it from
	 * AppInfo.getAppNameResId, and both share paths pass it to AppInfo.getAppName when they need a
	 * fallback text.
	 */
	int appIconRes = -1;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Swatch colour last painted onto the media controls bar; it keeps its previous value when a
	 * swatch of -1 arrives.
	 */
	private int toolbarColor;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * onSaveInstanceState, and the Stopped and now-playing handlers compare it with the no_track
	 * string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * A swatch of -1 means no swatch, so the controls background stays untouched, but the title
	 * text colour is still passed on; if that is -1 too, applyToolbarColor falls back to the
	 * theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextRgb) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout mediaControls = findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(swatchTitleTextRgb);
	}

	// Audio player
	private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";

	/**
	 * One file name is used for every playlist manager request: LOAD in onCreate, SAVE in
	 * savePlaylist, EXPAND in expandPlaylist and the reload intent bundled with download-and-play.
	 */
	private static final String PLAYLIST_FILE = "Radio106775_playlist.json";

	// Permissions
	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode this records a ringtone request waiting for a permission
	 * answer; -1 in either means none. Both are set before a prompt and reset to -1 after the
	 * answer, a cancel or a denial, so onActivityResult resumes the flow only while both are set.
	 */
	private int pendingItemIndex = -1;

	// Configuration changing
	private boolean configChanging;

	// Audio player type
	private PlayerType playerType = PlayerType.STREAM;

	// Global variables for the current playlist
	private Playlist currentPlaylist;

	/**
	 * Null until onServiceConnected runs and set back to null in onDestroy; code reaches it
	 * through null checks or through isPlayingCurrentPlaylist, which includes one.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the cache service binds in onStart; context-menu actions fall back to starting
	 * AudioCacheService with an intent while this is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	private SetRingtoneReceiver setRingtoneReceiver;

	// Intent broadcast receiver for the playlist manager
	private Radio106775.PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate; onStart and onStop register and unregister the receivers on it, so
	 * they depend on onCreate having run first.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Playlist cache task
	private PlaylistCacheTask playlistCacheTask;

	// Toast
	private Toast toast = null;

	// Current colors of the media controls
	private int textColor = -536870913;
	/**
	 * Derived from the toolbar theme in applyToolbarColor; until that runs it holds the same
	 * initial value as textColor.
	 */
	private int accentColor = -536870913;

	// Service connection
	private boolean serviceBound = false;
	/**
	 * Set while a bind to the audio service is in flight so onStart does not request a second bind
	 * before onServiceConnected arrives.
	 */
	private boolean serviceBinding = false;
	/**
	 * True only on a fresh launch that did not come from the notification; consumed by whichever
	 * of onServiceConnected or refreshList first sees both a playlist and a service, which then
	 * starts track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; when set it takes
	 * precedence over autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrackIndex = -1;

	// Features enabling flags
	private boolean ringtoneEnabled = false;
	/**
	 * These flags decide which entries onCreateTrackMenu adds, and onContextItemSelected checks
	 * them again before acting on a selected entry.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareOption = true;

	// Dialog creation
	View trackInfoView;
	/**
	 * Scroll offset of the description inside the track info dialog; captured in
	 * onSaveInstanceState and applied after the dialog text is laid out, so the position survives
	 * recreation.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents of DIALOG_TRACK_INFO: showTrackInfo fills them,
	 * onPrepareDialog shows them, and they are saved and restored across recreation so a reopened
	 * dialog keeps its text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; a non-null value restored in onCreate counts as a fetch in
	 * progress, and onPrepareDialog reads it to start the right task.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task; kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	private CacheRequest cacheRequest;
	/**
	 * A live stream whose uri equals this value skips the network fetch in onPrepareDialog and
	 * shows its info with an empty result; it is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	// Playlist expanding
	private boolean playlistExpandable;

	// Display
	private int displayRotation = -1;

	// UI
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu item that carries the refresh spinner; null when the menu is not inflated yet or the
	 * refresh entry was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the spinner should run while refreshMenuItem is unavailable;
	 * onCreateOptionsMenu applies it once the item exists.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether the refresh entry stays in the options menu; set when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;

	/**
	 * True while the track info dialog is open; its OK button and cancel clear it, and onCreate
	 * uses it to demand a fresh playlist load.
	 */
	boolean showingTrackInfo;

	// Audio service connection
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// The binder is expected to be a ServiceBinder; its serviceRef is dereferenced and the
		// result is checked for null before any use below.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			// When the service is paused on this activity's playlist, the time text starts
			// blinking at once instead of waiting for the next Paused broadcast.
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			// Make sure the playlist is being used
			if (currentPlaylist != null && audioService != null) {
				Playlist currentServicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this activity's playlist
				// with autoplay turned off, so binding alone does not start sound.
				if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
					// Service playlist is empty, so use our playlist
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds the same playlist, the activity adopts the
					// service's instance and hands it to the adapter, so the list shows the
					// service's current index and state.
					boolean needsUpdate = currentPlaylist.isSamePlaylist(currentServicePlaylist);
					if (needsUpdate) {
						currentPlaylist = currentServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentServicePlaylist);
						}
					}
				}
				// Pending autoplay runs only when the service is stopped, or paused on another
				// playlist; returning to a session already playing or paused on this list leaves
				// it alone. Both markers are cleared either way, so autoplay happens at most once
				// per launch.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared here.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	// Audio cache service connection
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// The cache service first selects its shared cache file and merges this activity's own
		// cache file into it; only then does PlaylistCacheTask run, with its activity field set
		// before execute because doInBackground reads it.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio106775_cache.dat");
			playlistCacheTask = new PlaylistCacheTask();
			playlistCacheTask.activity = Radio106775.this;
			playlistCacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Any outstanding cache request is dropped along with the bound flag.
			audioCacheBound = false;
			cacheRequest = null;
		}
	};

	// Blink timer
	private boolean blinkVisible = false;
	/**
	 * Created when the activity object is constructed, so posted runnables run on that thread's
	 * looper, the one that owns the views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Builds the share text for one item as title, then an optional parenthesised album, artist
	 * and year, then the uri when the item asks for it, all wrapped in the listening_to string. A
	 * null item wraps an empty string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				// Parentheses appear only when at least one of album, artist or year is non-empty;
				// otherwise the title stands alone.
				boolean canDescribe =
						(album != null && album.length() > 0) ||
								(artist != null && artist.length() > 0) ||
								(year != null && year.length() > 0);
				description = title;
				if (canDescribe) {
					boolean hasAlbum = (album != null && album.length() > 0);
					boolean hasArtist = (artist != null && artist.length() > 0);
					boolean hasYear = (year != null && year.length() > 0);
					// Fields are joined by ", " in the order album, artist, year. Example: album
					// "Live", no artist, year "1999" gives "Title (Live, 1999)".
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else {
						if (hasYear) {
							description += year;
						}
					}
					description += ")";
				}
				if (item.shouldShareUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				// An item without a title is described by its uri alone, or by an empty string
				// when that is empty too.
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					description = item.uri;
				}
			}
		}
		description = this.getString(R.string.listening_to, description);
		return description;
	}

	/**
	 * type is one of the ringtone menu groups 1, 2 or 3 and doubles as the permission request
	 * code, so onRequestPermissionsResult can map the answer back. With storage write already
	 * granted the ringtone is set at once; otherwise a rationale dialog or the system prompt is
	 * shown first.
	 */
	private void requestStoragePermissionAndSetRingtone(int type, int index) {
		permissionRequestCode = type;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The stored permissionRequestCode, equal to type, is the
										// request code, matching the cases in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Radio106775.this, new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										// Declining clears the pending request so a later
										// onActivityResult cannot resume it.
										permissionRequestCode = -1;
										pendingItemIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
									Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Maps the menu group to the RingtoneManager type: 1 ringtone, 2 notification, 3
			// alarm.
			switch (type) {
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
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Called once a fetch finishes or is skipped; it clears the task and pending item first, then
	 * posts the dialog work to handler so it runs on the looper that owns the views.
	 */
	private void showTrackInfo(AudioItem item, MediaResult playlistInfo) {
		trackInfoTask = null;
		pendingItem = null;
		final AudioItem next = item;
		final MediaResult info = playlistInfo;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_OBTAINING_TRACK_INFO);
					String shoutcastStatus;
					// MediaResult.empty() is compared by reference, so only a real result adds the
					// song title and the status block.
					if (info != null && info != MediaResult.empty()) {
						String nl = System.getProperty("line.separator");
						// The song title goes two line breaks below the item title; for item
						// "Station" and song "Tune" the title reads "Station", a blank line, then
						// "Tune".
						trackInfoTitle = info.getSongTitle().length() > 0
								? next.title + nl + nl + info.getSongTitle() : next.title;
						// Five lines: online when status is non-zero, otherwise offline, then
						// current and unique listeners, peak listeners, max listeners and bitrate.
						shoutcastStatus = Radio106775.this.getString(
							info.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ nl
							+ Radio106775.this.getString(
									R.string.metadata_current_listeners,
									info.currentListeners, info.uniqueListeners)
							+ nl
							+ Radio106775.this.getString(
									R.string.metadata_peak_listeners,
									info.peakListeners)
							+ nl
							+ Radio106775.this.getString(
									R.string.metadata_max_listeners,
									info.maxListeners)
							+ nl
							+ Radio106775.this.getString(
									R.string.metadata_bitrate,
									info.bitrate);
					} else {
						// Without metadata only the item title is shown; the empty status string
						// hides the shoutcast row in onPrepareDialog.
						trackInfoTitle = next.title;
						shoutcastStatus = "";
					}
					trackInfoShoutcast = shoutcastStatus;
					// Artist, album and year are cleared so onPrepareDialog hides those rows for
					// every info request made here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = next.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The progress dialog was removed above; showDialog builds the info dialog on
					// its first use, then onPrepareDialog fills it from the fields just set.
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(next.uri);
				}
			});
		}
	}

	/**
	 * Static accessors that act on a given instance and reach its private and package fields; each
	 * returns the value it just stored.
	 */
	static void showStreamInfo(Radio106775 radio, AudioItem item, MediaResult result) {
		radio.showTrackInfo(item, result);
	}

	static int resetTrackInfoScroll(Radio106775 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearTrackInfoItem(Radio106775 radio) {
		radio.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio106775 radio) {
		radio.trackInfoTask = null;
		return null;
	}

	// Set shuffle mode
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The mode goes to the activity's playlist and to the service's playlist, which may be
		// different objects, and is stored under PLAYLIST_MODE so currentShuffleMode returns it
		// for later builds. Menu paths pass a null message, which suppresses the toast.
		final Playlist.ShuffleMode mode = shuffleMode;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = preferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Set repeat mode
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Repeat mode goes through the service setter rather than a field, to the local playlist,
		// and is stored under REPEAT_MODE in the same preferences file as the shuffle mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = preferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Show permission dialog
	private void showPermissionDialog(String text, DialogInterface.OnClickListener listener,
				DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; callers tell them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// Change UI controls depending on playback state
	private void updateControls(boolean isAudioPlaying) {
		// Play and pause swap visibility. Playing requires both audio playback and the service
		// being on this activity's playlist, so playback started from another playlist still shows
		// the play button. Views are looked up on first use.
		boolean playing = isAudioPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Blink timer controller
	private BlinkController blinkTimer = new BlinkController(new Runnable() {

		@Override
		public void run() {
			// Ticks while the player is paused; each tick shows or hides the time text
			// alternately, and the flag flips only when the view exists.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Synchronizes the cache state of the playlist items
	final class PlaylistCacheTask extends AsyncTask {

		/**
		 * Reconciles each playlist item's cache entry with the files on disk and with the live
		 * player state off the main thread; doInBackground returns whether anything changed and
		 * onPostExecute then redraws the list. activity must be set before execute.
		 */
		Radio106775 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean notify = false;
			if (activity.currentPlaylist != null && activity.audioCacheService != null) {
				// When caching is disabled, fileExists is false for every item, so downloaded
				// flags get cleared.
				boolean saveFile = CacheSettings.isCacheEnabled();
				boolean enableDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The service's current item only counts when the service plays this playlist;
					// otherwise an empty item stands in, so no row is treated as current.
					boolean currentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem item = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.currentPlaylist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem it = activity.currentPlaylist.getItem(i);
						if (it != null) {
							String fileName = it.uri;
							boolean currentTrack = it.isSameAs(item);
							if (activity.audioCacheService.hasItem(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								// A downloaded flag whose file is missing or unnamed is cleared.
								if (cacheItem.downloaded) {
									boolean fileExists = saveFile &&
											(activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
												? (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)))
														.exists() : false);
									if (!fileExists) {
										activity.audioCacheService.setItemDownloaded(fileName, false);
										notify = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = saveFile &&
											(activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
												? (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)))
														.exists() : false);
									if (fileExists) {
										activity.audioCacheService.setItemDownloaded(fileName, true);
									} else {
										activity.audioCacheService.setItemStatus(
														fileName, CacheItem.CacheState.NONE);
									}
									notify = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are handed to the downloader only when
								// auto-download is on and the item is downloadable and not a live
								// stream.
								if (enableDownload && state == CacheItem.CacheState.QUEUED) {
									if (it.isDownloadable() && !it.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(it.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
												state == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylist || !currentTrack)) {
									activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
									notify = true;
								}
							}
							// The current track's entry is written from the live player: STREAMING
							// or PLAYING while playing, PAUSED while paused; a stopped player
							// leaves it unchanged.
							if (currentPlaylist && currentTrack) {
								AudioCacheService audioCacheService = null;
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									audioCacheService = activity.audioCacheService;
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									audioCacheService = activity.audioCacheService;
									state = CacheItem.CacheState.PAUSED;
								} else {
									state = null;
								}
								if (state != null) {
									audioCacheService.setItemStatus(fileName, state);
									notify = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the file checks run. Entries that need no
					// change are skipped with continue, and every other entry that has a cache
					// record sets notify.
					int trackCount = activity.currentPlaylist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem it = activity.currentPlaylist.getItem(i);
						if (it != null) {
							String cacheKey = it.uri;
							if (activity.audioCacheService.hasItem(cacheKey)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
								if (cacheItem.downloaded) {
									boolean fileExists = saveFile &&
											(activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
													? (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)))
														.exists() : false);
									if (fileExists) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(cacheKey, false);
								} else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								} else {
									boolean fileExists = saveFile &&
											(activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
													? (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)))
														.exists() : false);
									if (fileExists) {
										activity.audioCacheService.setItemDownloaded(cacheKey, true);
									} else {
										activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
									}
								}
								notify = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return notify;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean notifyChanged = (Boolean) result;
			if (!isCancelled()) {
				if (notifyChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Ignore
		}
	}

	// Runnable to display the current playback time
	private Runnable progressRunnable = new Runnable() {

		// Updates the seek bar and time text from the service position and re-posts itself one
		// second later only while the service is playing, so polling stops on its own when
		// playback ends. A position of -1 shows "0:00".
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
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

	// Audio service broadcast receiver class
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service is playing this activity's playlist, so
		 * another playlist's playback never touches these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the now-playing text, switches to the pause button, stops
					// blinking and resets the time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// refreshPlaybackUi also schedules progressRunnable, which restarts the
					// per-second time updates.
					case Playing:
						refreshPlaybackUi();
						updateControls(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updateControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped resets seek bar and time and clears the title, unless the title
					// already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControls(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// After any state change the list is redrawn so each row's play indicator matches
				// the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent.
					int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While the service is stopped and the
				// title is something other than no_track, incoming text is blanked so a stopped
				// player does not keep showing a track name.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do for a track change
			} else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title unchanged.
				String message = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Audio cache service broadcast receiver class
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Set ringtone service broadcast receiver class
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No action needed
			} else if ("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action)) {
				// No action needed
			}
		}
	}

	// Playlist manager broadcast receiver class
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Applies playlist manager results: a loaded or expanded playlist replaces
		 * currentPlaylist, a failed load triggers an expansion, and an expansion error stops the
		 * refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updatePlaylistReference;
			if ("com.mivorio.dev516441.app480089.Radio106775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before currentPlaylist is replaced: the service is repointed only when
				// it has no playlist or holds the one about to be replaced.
				updatePlaylistReference = audioService != null && (
					audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				// A loaded playlist always starts with repeat OFF and the shuffle mode from
				// preferences.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// The result is read from the manager's static current playlist, not from the
				// intent; a null value leaves the existing playlist in place.
				Playlist updatedPlaylist = Radio106775_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					currentPlaylist = updatedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					updateServicePlaylist(currentPlaylist);
					refreshList();
					// The freshly loaded playlist is written back through the manager under
					// PLAYLIST_FILE.
					savePlaylist();
					if (updatePlaylistReference) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
					// Refresh the UI.
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev516441.app480089.Radio106775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so build it from the resource arrays; the answer comes back
				// as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev516441.app480089.Radio106775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case except nothing is saved here, because expandPlaylist
				// asks the manager to save after expanding; the spinner stops even when no
				// playlist came back.
				updatePlaylistReference = audioService != null && (
					audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist updatedPlaylist = Radio106775_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					currentPlaylist = updatedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					updateServicePlaylist(currentPlaylist);
					refreshList();
					if (updatePlaylistReference) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev516441.app480089.Radio106775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here
			} else if ("com.mivorio.dev516441.app480089.Radio106775.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Enum.valueOf throws for an unknown status name; only ERROR_EXPANDING needs
				// action, to stop the spinner.
				String statusName = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hand the given playlist to the audio service, keeping the current track position
	private void updateServicePlaylist(Playlist playlist) {
		// When the service already has a playlist, the new one is given the service's current
		// track and playback state before the swap. If the service's playlist neither matches
		// currentPlaylist nor is the same playlist as the new one, it belongs elsewhere and the
		// method returns without touching the service.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise the item is searched in the new playlist, first as an item
					// and then by uri. Example: service index -1 while playing X, and X sits at 5
					// in the new list, so index 5 is set.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(
								servicePlaylist.getItem(trackIndex),
								audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = playlist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOf(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}
				// The state is copied whenever the service has a playlist, even when the index
				// carry-over was skipped.
				playlist.state = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	// PlaylistAdapter.TrackClickListener
	@Override
	public void onTrackClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		eventName();
		getActivityTitleForAnalytics();
	}

	// Context menu groups
	private static final int MENU_AUDIO_CONTEXT_SET_RINGTONE = 1;
	/**
	 * Group ids name the action and the item id carries the track index. Groups 1 to 3 also serve
	 * as permission request codes in onRequestPermissionsResult.
	 */
	private static final int MENU_AUDIO_CONTEXT_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_AUDIO_CONTEXT_SET_ALARM_SOUND = 3;
	private static final int MENU_AUDIO_CONTEXT_SET_SHARE = 4;
	private static final int MENU_AUDIO_CONTEXT_SET_TRACK_INFO = 6;
	private static final int MENU_AUDIO_CONTEXT_DOWNLOAD_AND_PLAY_TRACK = 11;
	private static final int MENU_AUDIO_CONTEXT_SET_DOWNLOAD_TRACK_ITEM = 12;
	private static final int MENU_AUDIO_CONTEXT_SET_CANCEL_TRACK_DOWNLOAD = 13;
	private static final int MENU_AUDIO_CONTEXT_PLAY_TRACK = 14;
	private static final int MENU_AUDIO_CONTEXT_PLAY_TRACK_CACHED = 15;
	private static final int MENU_AUDIO_CONTEXT_PAUSE_TRACK = 16;
	private static final int MENU_AUDIO_CONTEXT_STOP_TRACK = 17;
	private static final int MENU_AUDIO_REMOVE_TRACK_FROM_CACHE = 18;
	private static final int MENU_AUDIO_CONTEXT_DELETE_TRACK_CACHE = 19;

	// PlaylistAdapter.TrackMenuListener
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		// Builds the track menu; an invalid index leaves it empty. Track info is offered only for
		// a non-null item, and the ringtone entry also needs telephony.
		if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex)) {
			AudioItem item = currentPlaylist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_AUDIO_CONTEXT_SET_TRACK_INFO, trackIndex, 0,
							R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_AUDIO_CONTEXT_SET_RINGTONE,
							trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_AUDIO_CONTEXT_SET_NOTIFICATION_SOUND,
							trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_AUDIO_CONTEXT_SET_ALARM_SOUND,
							trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_AUDIO_CONTEXT_SET_SHARE,
							trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Audio player activity methods
	@Override
	protected String getActivityTitleForAnalytics() {
		// The analytics title is the activity title resource.
		return getString(R.string.Radio106775_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Main play button
	private ImageButton playButton;

	// Main pause button
	private ImageButton pauseButton;

	// Main stop button
	private ImageButton stopButton;

	// Main seek bar
	private SeekBar seekBar;

	// Main "current time" field
	private TextView currentTimeView;

	// Main track title text view
	private TextView trackTitleView;

	// Called when returning from the write settings screen
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen: if permission was granted and a ringtone
		// request is still pending, it moves on to the storage permission step; otherwise the
		// pending request is dropped. super always runs afterwards.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				boolean hasPermission = canWriteSettings();
				if (hasPermission) {
					if (permissionRequestCode != -1
								&& pendingItemIndex != -1) {
						requestStoragePermissionAndSetRingtone(permissionRequestCode, pendingItemIndex);
					}
				} else {
					permissionRequestCode = -1;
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

	// Button click listener
	@Override
	public void onClick(View clickedView) {
		// Dispatches the control buttons by view id; views without a matching id are ignored.
		if (clickedView == null) {
			return;
		}
		int id = clickedView.getId();
		// Main play button
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the current playlist to the service first, then sends the play action
				// with the playlist's current index, or 0 without a playlist, and player type 3.
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", currentPlaylist != null
							? currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
				startService(intent);
				eventName();
				getActivityTitleForAnalytics();
			}
		// Main pause button
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			// Main stop button
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else {
		// Main prev button
			if (id == R.id.prev) {
				// When the service plays this playlist, prev and next go to the service; otherwise
				// only the local selection moves and the list is redrawn, without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
		// Main next button
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
		// Shuffle indicator button
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
		// Repeat indicator button
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// null mode counts as OFF.
				Playlist.RepeatMode repeatMode = currentPlaylist != null && currentPlaylist.repeatMode != null
						? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	@SuppressWarnings("Duplicates")
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateTrackMenu; -1 marks entries not built
		// there, which go to super.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Download-and-play wraps a PLAY intent for AudioService, carrying this index, player
			// type 3, the playlist id, the manager prefix and a pending LOAD intent for
			// PLAYLIST_FILE, in a PendingIntent that the cache side fires after the download. Each
			// PendingIntent gets a fresh IdGenerator request code, so Android does not hand back
			// an existing PendingIntent for an equal intent.
			case MENU_AUDIO_CONTEXT_DOWNLOAD_AND_PLAY_TRACK: {
				if (currentPlaylist != null) {
					AudioItem playlistItem = currentPlaylist.getItem(trackIndex);
					if (playlistItem != null && playlistItem.isDownloadable()
							&& !playlistItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist playlist = currentPlaylist;
						String title = playlistItem.title;
						Intent playIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
								Radio106775_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
						}
						Intent loadIntent = Radio106775_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
						playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent startAudioServiceIntent = PendingIntent.getService(this, requestCode,
								playIntent, 0);
						if (startAudioServiceIntent != null) {
							// A bound cache service gets the request directly; otherwise
							// AudioCacheService is started with a DOWNLOAD intent carrying the uri
							// and the autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.download(playlistItem.uri,
										false, true, startAudioServiceIntent);
							} else {
								final Intent intent = new Intent(
										"com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI",
										playlistItem.uri);
								intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT",
										startAudioServiceIntent);
								startService(intent);
							}
							eventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			case MENU_AUDIO_CONTEXT_SET_DOWNLOAD_TRACK_ITEM: {
				if (currentPlaylist != null) {
					AudioItem playlistItem = currentPlaylist.getItem(trackIndex);
					if (playlistItem != null) {
						// Plain download: the same two routes as above, with autoplay off, and
						// only for downloadable items that are not live streams.
						if (playlistItem.isDownloadable()) {
							if (!playlistItem.type.isLiveStream()) {
								if (audioCacheService == null) {
									final Intent intent = new Intent(
												"com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(),
												AudioCacheService.class);
									intent.putExtra(
												"com.mivorio.dev516441.app480089.extra.FROM_URI",
												playlistItem.uri);
									intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
									startService(intent);
								} else {
									audioCacheService.requestDownload(
											playlistItem.uri);
								}
							}
						}
					}
				}
				break;
			}
			case MENU_AUDIO_CONTEXT_SET_CANCEL_TRACK_DOWNLOAD: {
				// Cancelling needs the bound service; without it the selection does nothing.
				if (currentPlaylist != null && audioCacheService != null) {
					AudioItem playlistItem = currentPlaylist.getItem(trackIndex);
					if (playlistItem != null) {
						audioCacheService.cancelDownload(playlistItem.uri);
					}
				}
				break;
			}
			case MENU_AUDIO_CONTEXT_PLAY_TRACK:
			case MENU_AUDIO_CONTEXT_PLAY_TRACK_CACHED:
				playTrack(trackIndex);
				eventName();
				getActivityTitleForAnalytics();
			break;
			case MENU_AUDIO_CONTEXT_PAUSE_TRACK:
				// Pause and stop act only when the row is the service's current track in this
				// playlist; other rows are ignored.
				if (audioService != null && currentPlaylist != null) {
					boolean isCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
																currentPlaylist.isCurrentIndex(trackIndex);
					if (isCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_AUDIO_CONTEXT_STOP_TRACK:
				if (audioService != null && currentPlaylist != null) {
					boolean isCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
																currentPlaylist.isCurrentIndex(trackIndex);
					if (isCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case MENU_AUDIO_REMOVE_TRACK_FROM_CACHE: {
				// When the row is the current track, playback stops before the item's cached
				// progress is reset to 0; any other row only has its progress reset, and that
				// needs the cache service.
				if (audioService != null && currentPlaylist != null) {
					boolean changed = false;
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
								currentPlaylist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(currentPlaylist.getItemUri(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(currentPlaylist.getItemUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENU_AUDIO_CONTEXT_DELETE_TRACK_CACHE: {
				// Deletion goes straight to a bound cache service, or through a DELETE intent that
				// starts AudioCacheService.
				if (currentPlaylist != null) {
					AudioItem playlistItem = currentPlaylist.getItem(trackIndex);
					if (playlistItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(playlistItem.uri);
						} else {
							final Intent intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI",
									playlistItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			case MENU_AUDIO_CONTEXT_SET_SHARE: {
				if (shareEnabled) {
					AudioItem playlistItem = null;
					if (currentPlaylist != null) {
						playlistItem = currentPlaylist.getItem(trackIndex);
						if (playlistItem != null) {
							String itemDescription;
							// describeItem supplies the text; empty output falls back to the
							// listening_to string with the app name.
							itemDescription = describeItem(playlistItem);
							if (itemDescription.length() == 0) {
								itemDescription = getString(R.string.listening_to,
										AppInfo.getAppName(this, appIconRes));
							}
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
							startActivity(shareIntent);
						} else {
							Toast.makeText(Radio106775.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			case MENU_AUDIO_CONTEXT_SET_RINGTONE: {
				// Setting a sound is two steps: write-settings permission first through
				// requestWriteSettingsAndSetRingtone, then storage permission.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSetRingtone(
									MENU_AUDIO_CONTEXT_SET_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsAndSetRingtone(
									MENU_AUDIO_CONTEXT_SET_RINGTONE, trackIndex);
					}
				}
				break;
			}
			case MENU_AUDIO_CONTEXT_SET_NOTIFICATION_SOUND: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSetRingtone(
									MENU_AUDIO_CONTEXT_SET_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettingsAndSetRingtone(
									MENU_AUDIO_CONTEXT_SET_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;
			}
			case MENU_AUDIO_CONTEXT_SET_ALARM_SOUND: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSetRingtone(
									MENU_AUDIO_CONTEXT_SET_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettingsAndSetRingtone(
									MENU_AUDIO_CONTEXT_SET_ALARM_SOUND, trackIndex);
					}
				}
				break;
			}
			case MENU_AUDIO_CONTEXT_SET_TRACK_INFO: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(trackIndex);
					if (audioItem != null) {
						// The item is stored before showDialog because onPrepareDialog reads
						// pendingItem to start the fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_OBTAINING_TRACK_INFO);
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		// true tells the framework the selection was consumed.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls and list, restores saved dialog and refresh state, reads the
		// autoplay extras, then gets a playlist either from the manager service or by building it
		// locally from resources.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio106775_activity_title);
		ViewStub mediaControllerStub = findViewById(R.id.music_controls);
		if (mediaControllerStub != null) {
			mediaControllerStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated layout root's own id in place instead of replacing it.
			mediaControllerStub.setInflatedId(View.NO_ID);
			View mediaControllerView = mediaControllerStub.inflate();
			if (mediaControllerView == null) {
				mediaControllerStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appIconRes == -1) {
			appIconRes = AppInfo.getAppNameResId(this);
		}
		// True only on a fresh launch; recreation after a configuration change has a saved state.
		boolean createPlaylistItem = savedInstanceState == null;
		boolean fromNotification = false;
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending item means a track info fetch was running, so the playlist load
			// below is asked not to reuse an old file.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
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
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			autoPlayTrackIndex = startingIntent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
			fromNotification = startingIntent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
		}
		// Autoplay is pending only for a fresh launch that did not come from the notification.
		autoPlayPending = createPlaylistItem && !fromNotification;
		// When the manager is idle, an expandable playlist is requested from it with LOAD, and the
		// result arrives through PlaylistManagerReceiver; otherwise the playlist is built here
		// from the resource arrays and shown at once.
		if (!Radio106775_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio106775_track_types,
					R.array.Radio106775_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Reload immediately when track info is being shown, otherwise accept a day-old playlist
				long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
				final Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106775.PlaylistManager.action.LOAD",
							null, this, Radio106775_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
				intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(intent);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio106775/radio_playlist_25";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Radio106775_track_files,
						R.array.Radio106775_track_titles,
						R.array.Radio106775_track_descriptions,
						R.array.Radio106775_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = currentShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = this.getClass().getName();
				currentPlaylist = resourceExpander.build();
				refreshList();
			}
		} else {
			// The manager is still working, for example after recreation, so its broadcast will
			// arrive through the receiver registered in onStart. Only a fresh launch recomputes
			// expandability; otherwise the restored value stands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
								R.array.Radio106775_track_types,
								R.array.Radio106775_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio106775_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		{
			LinearLayout adLayout = findViewById(R.id.contentAdLayout);
			AdManager.loadAd(this, adLayout);
		}
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes the theme's text colour until a toolbar swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
												// Both OK and cancel clear the flag, so the dialog
												// is not reopened after recreation.
												showingTrackInfo = false;
											}
									})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface dialog) {
												showingTrackInfo = false;
											}
									})
								.create();
				break;
			case DIALOG_OBTAINING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingItem = null;
									Radio106775.this.removeDialog(DIALOG_OBTAINING_TRACK_INFO);
								}
							}
					});
				break;
			default:
				dialog = null;
				break;
		}
		if (dialog == null) {
			// Ids not handled here go to the framework.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels any running info task and drops the service reference so nothing uses them after
		// destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the options menu; unhandled ids, including the shuffle items, fall through to
		// super.
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(Radio106775.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				String listeningTo = "";
				// Sharing prefers the service's now-playing text, unless it is no_track, plus the
				// uri when the item asks for it; next the current playlist item through
				// describeItem; last the app name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(Radio106775.this.getString(R.string.no_track))) {
							listeningTo = getString(R.string.listening_to, title);
						}
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.shouldShareUri()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += item1.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					listeningTo = describeItem(currentPlaylist.getCurrentItem());
				}
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				Radio106775.this.startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.refresh: {
				// The scroll position is saved before expansion so refreshList can restore it when
				// the new list arrives.
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null,
							Radio106775.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Stores the list scroll position and current track whenever the activity leaves the
		// foreground.
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the progress dialog, starts the fetch that fits pendingItem: stream info for live
		// streams, asset info for asset items, stream metadata for the rest. For the info dialog,
		// fills each row from the trackInfo fields.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_OBTAINING_TRACK_INFO:
				if (pendingItem != null) {
					AudioItem item = pendingItem;
					if (item.type.isLiveStream()) {
						// A live stream whose uri equals lastBadHtml skips the fetch and shows the
						// info at once with an empty result.
						if (differsFromLastBadHtml(item.uri)) {
							pendingItem = item;
							Radio106775StreamInfoListener callback = new Radio106775StreamInfoListener(this, item);
							StreamInfoTask2 task = new StreamInfoTask2(callback);
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, MediaResult.empty());
						}
					} else {
						pendingItem = item;
						Radio106775TrackInfoListener callback = new Radio106775TrackInfoListener(this, item);
						// Asset items are opened from the app assets, prefixed with the playlist
						// folder when set: folder "radio" and uri "a.mp3" open "radio/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String assetFilename = item.uri;
								// If we're using a subfolder for the playlist
								// add that folder to the filename
								String sourceCollectionName = currentPlaylist != null ? currentPlaylist.folder : null;
								if (sourceCollectionName != null
										&& !"".equals(sourceCollectionName)) {
									assetFilename = sourceCollectionName
											+ "/" + assetFilename;
								}
								AssetFileDescriptor assetDescriptor =
										getAssets().openFd(assetFilename);
								task.execute(new AssetFileDescriptor[] {assetDescriptor});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Radio106775TrackInfoFallback(this, item));
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[] {item.uri});
						}
					}
				} else {
					// With no pending item, for instance after recreation without one, an error
					// runnable is posted.
					if (handler != null) {
						handler.post(new Radio106775TrackInfoError(this));
					}
				}
				break;
			case DIALOG_TRACK_INFO:
				// Each section hides its heading, divider and text when its field is empty, so
				// rows left blank by showTrackInfo disappear.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView =
							trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty title shows the track_has_no_title string.
						titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView =
							trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView =
							trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(
												0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
				int[] grantResults) {
		// The request code is the menu group passed from requestStoragePermissionAndSetRingtone; a
		// grant sets the sound for pendingItemIndex, and an empty result array means the prompt
		// was cancelled.
		switch (requestCode) {
			case MENU_AUDIO_CONTEXT_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_AUDIO_CONTEXT_SET_NOTIFICATION_SOUND:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_AUDIO_CONTEXT_SET_ALARM_SOUND:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every answer, granted or not, including codes handled by
		// super.
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys match those read in onCreate. The scroll offset is taken live from the dialog only
		// while it is shown; otherwise it is not written and onCreate falls back to 0.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Hook the base class calls to supply this activity's layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onStart() {
		// Binds the cache service on every start, since onStop always unbinds it; binds the audio
		// service unless bound or already binding; registers the three local receivers; then
		// refreshes the controls from whatever is already known.
		super.onStart();
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev516441.app480089.audio.action.START",
					null, Radio106775.this, AudioService.class);
			// The bind intent carries START and player type 3; BIND_AUTO_CREATE creates the
			// service if it is not running.
			intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Only these five actions are delivered; TRACK_CHANGED is received but needs no
			// handling.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev516441.app480089.Radio106775.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106775.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106775.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		// Undoes onStart in order: unbinds the cache service, saves an expandable playlist unless
		// the manager is saving or expanding, cancels the cache task, unbinds the audio service,
		// unregisters the receivers and drops cached views so they are found again after restart.
		super.onStop();
		unbindService(cacheServiceConnection);
		audioCacheBound = false;
		if (playlistExpandable) {
			if (!Radio106775_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		// Nulled so the views are looked up again after a restart.
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Launch extra that, when true, suppresses autoplay in onCreate.
	 */
	private static final String FROM_NOTIFICATION_KEY = "fromNotification";

	// Dialog types
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_OBTAINING_TRACK_INFO = 3;

	/**
	 * Named preferences file shared by the shuffle and repeat settings; the list position uses
	 * getPreferences instead, which is private to this activity.
	 */
	private SharedPreferences preferences()
	{
		return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Returns the stored mode first, then the playlist's, then the service's, then SEQUENTIAL. A
	 * stored name unknown to the enum makes valueOf throw.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = preferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null)
		{
			if (currentPlaylist != null)
			{
				shuffleMode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// Restore the list position of the current playlist
	private void restoreListPosition()
	{
		// Reads the index written by saveListPosition; 0 when nothing was saved.
		int savedIndex = 0;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			savedIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	// Return true if the service is playing the current list
	private boolean isPlayingCurrentPlaylist()
	{
		// True only when a service is bound and holds the same playlist as currentPlaylist; false
		// when either is missing.
		return audioService != null && currentPlaylist != null
				&& currentPlaylist.isSamePlaylist(
					audioService.getPlaylist());
	}

	// Return true if the current OS (version) can write settings
	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant, so this is true; from API
		// 23 the user must allow it.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
																 || Settings.System.canWrite(this);
	}

	// Set the ringtone from the item at the specified index.
	// 	itemIndex: the index of the item in currentPlaylist
	// 	ringtoneType: one of the RingtoneManager.TYPE_ constants
	//  Assumes we have the right permissions for this operation.
	private void setRingtoneFromItem(int itemIndex, int ringtoneType)
	{
		// Checks in turn for mounted storage, a playlist, a valid index, a non-live item, and
		// telephony for the ringtone type, with a toast for each failure; when all pass,
		// SetRingtoneService receives the item, playlist folder and type.
		if (isExternalStorageMounted())
		{
			AudioItem item = null;
			if (currentPlaylist != null)
			{
				if (currentPlaylist.isValidIndex(itemIndex))
				{
					item = currentPlaylist.getItem(itemIndex);
				}
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						// Don't allow user to set phone to ring wifi
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							final Intent setRingtoneIntent = new Intent(Radio106775.this,
									SetRingtoneService.class);
							setRingtoneIntent.putExtra(
									"com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM",
									item);
							setRingtoneIntent.putExtra(
									"com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER",
									currentPlaylist.folder);
							setRingtoneIntent.putExtra(
									"com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(setRingtoneIntent);
						}
					}
					else
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony()
	{
		// Defaults to true when no TelephonyManager is available; a phone type of PHONE_TYPE_NONE
		// means no calling radio.
		boolean hasTelephony = true;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(
						Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			hasTelephony = telephonyManager.getPhoneType() !=
					TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	private boolean differsFromLastBadHtml(String uri)
	{
		// A null uri gives false, so a null-uri live stream skips the fetch and shows its info at
		// once.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void requestWriteSettingsAndSetRingtone(int type, int index)
	{
		// Stores the request, then offers the system write-settings screen for this package; the
		// answer returns to onActivityResult under REQUEST_WRITE_SETTINGS, which resumes the flow.
		permissionRequestCode = type;
		pendingItemIndex = index;
		showPermissionDialog(
			this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent =
									new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri
									.parse("package:com.mivorio.dev516441.app480089"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							permissionRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	private void applyToolbarColor(int toolbarTitleTextColor)
	{
		// -1 means use the toolbar theme's text colour; any other value is taken as the text
		// colour. The accent falls back to the text colour when no theme is found. Play, pause and
		// stop icons are tinted and the title and time texts coloured with the text colour.
		if (toolbarTitleTextColor == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				textColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			textColor = toolbarTitleTextColor;
		}
		accentColor = textColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			accentColor = ThemeUtils.getAccentColor(
					ThemeUtils.getThemedContext(this, themeResId), textColor);
		}
		ImageView iconView = findViewById(R.id.play);
		if (iconView != null)
		{
			iconView.setColorFilter(
					textColor,
					PorterDuff.Mode.SRC_IN);
		}
		iconView = findViewById(R.id.pause);
		if (iconView != null)
		{
			iconView.setColorFilter(
					textColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(textColor);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(textColor);
		}
		iconView = findViewById(R.id.stop);
		if (iconView != null)
		{
			iconView.setColorFilter(
					textColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	// Show a toast with the given text
	private void showToast(String text)
	{
		// One Toast is reused, so rapid repeats replace its text rather than queueing several
		// toasts.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Set the text in the "current time" view
	private void setTimeText(String text)
	{
		// The view is found on first use; with no view the text is dropped.
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	// Play the track in the current playlist at the specified index
	private void playTrack(int index)
	{
		// The index is set on the playlist before it goes to the service, so the service sees it
		// as current; without an adapter item or a service only the local index changes.
		if (currentPlaylist != null)
		{
			currentPlaylist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Populate and start the audio service
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			// The play intent carries the index; if the service is not bound yet, the same intent
			// is used to bind it and onServiceConnected refreshes the UI.
			intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
			startService(intent);
			// Reset references to the UI manually because a broadcast change
			// notification may not happen
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * statusText records the title even when the view is missing, so onSaveInstanceState can keep
	 * it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	// Return localized string for the specified ringtone type
	private String getRingtoneTypeName(int type)
	{
		// Any type other than the three RingtoneManager types throws IllegalArgumentException.
		String typeName;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	// Return event name for analytics
	private static String eventName()
	{
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	// Populate the playlist from the menu
	private void expandPlaylist()
	{
		// Seeds the manager's static current playlist with an expander-built playlist, then sends
		// the resource array ids, PLAYLIST_FILE and a save-after-expanding flag; the answer comes
		// back as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
		final Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106775.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio106775_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio106775/radio_playlist_25";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio106775_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio106775_track_files);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio106775_track_titles);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio106775_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio106775_track_types);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	// Refresh the list of items
	private void refreshList()
	{
		// Creates the adapter on first use with this activity as all three listeners, otherwise
		// swaps the playlist in; then restores the scroll position and runs pending autoplay under
		// the same rules as onServiceConnected.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this, this, currentPlaylist,
					R.layout.audio_list_row_radio106775));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(currentPlaylist);
			}
		}
		restoreListPosition();
		if (currentPlaylist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean updatePlaylistReference =
						currentPlaylist.isSamePlaylist(
							audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !updatePlaylistReference))
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending)
			{
				// autoPlayPending is cleared whenever both playlist and service exist, whether or
				// not a track started.
				boolean updatePlaylistReference = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
								(audioService.isPaused() && !updatePlaylistReference))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// Save the current list position along with the current track
	private void saveListPosition()
	{
		// Stores the first fully visible row, or 0 when there is none, plus the playlist's state
		// name and current index in this activity's private preferences.
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
					if (currentPlaylist != null)
					{
						editor.putString("playerState", currentPlaylist.state
								.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Refresh the UI depending on the current playback state
	private void refreshPlaybackUi()
	{
		// Acts only when the service plays this playlist. The title is re-read only when
		// trackTitleView was cleared, which playTrack and onStop do; time updates start one second
		// later when playing.
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				String time = seekPosition != -1
						? TimeFormatter.format(seekPosition) : "0:00";
				setTimeText(time);
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	// Save the playlist
	private void savePlaylist()
	{
		// The playlist goes through the manager's static slot, not the intent; the SAVE intent
		// names only the file.
		Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106775.PlaylistManager.action.SAVE",
				null, this, Radio106775_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Radio106775_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	// Progress
	private void startRefreshProgress()
	{
		// Without a menu item the request is kept in refreshSpinning, which onCreateOptionsMenu
		// applies and which survives recreation through the saved state.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	private void stopRefreshProgress()
	{
		// Also clears a spin requested before the menu existed, so it does not start later.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}
}
