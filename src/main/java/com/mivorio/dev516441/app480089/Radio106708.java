/*
 * Shows one radio playlist and lets the user play, pause, stop and step through it, driving
 * playback through a bound AudioService while a bound AudioCacheService tracks download and play
 * state per track URI. The playlist is either built at once from the Radio106708_track_* resource
 * arrays or, when expandable, loaded and expanded by Radio106708_PlaylistManager, which hands the
 * result back through its static current playlist and a local broadcast. The playlist field, the
 * service reference and the autoplay flags are shared state: whichever of the service connection
 * and the playlist arrival comes second reconciles the two lists and starts any pending autoplay.
 * onStart binds both services and registers the local receivers, and onStop unbinds and
 * unregisters them, so callbacks check the service for null before use. Per-track context menu
 * actions cover track info dialogs, downloads, sharing and setting a ringtone through a two-step
 * permission flow.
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
 * Implements the click listener for the control buttons and the adapter's track click and track
 * menu callbacks, so the playlist rows and the control bar both route into the same playTrackAt
 * and onContextItemSelected paths.
 */
public class Radio106708 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean enabledByDefault = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the tag
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new ParentChecker();
	/**
	 * Track whose info dialog is being prepared; set by context group 6 before showDialog(3),
	 * saved under "GettingTrackInfo" so a recreated activity can resume the fetch, and cleared
	 * once the info arrives or the progress dialog is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Resolved once in onCreate through AppInfo and used for the app name in the fallback share
	 * text.
	 */
	int appId = -1;
	/**
	 * Ringtone request (1 ringtone, 2 notification, 3 alarm) kept across the permission dialogs
	 * and the settings screen; -1 means nothing is pending.
	 */
	private int pendingType = -1;
	/**
	 * Playlist index that goes with pendingType; onRequestPermissionsResult reads it after the
	 * permission prompt returns, and -1 means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheTask;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text shown in the track_title view, kept even when the view is missing so it can be
	 * saved in the instance state and compared with the no_track string.
	 */
	private String statusText;
	private PendingTask serviceHolder;
	/**
	 * Feature switches read by onCreateTrackMenu and onContextItemSelected; with these values the
	 * ringtone, notification and alarm entries are left out and sharing is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private int toolbarColor;
	/**
	 * True on a fresh launch that did not come from a notification; asks for track 0 to start once
	 * both the playlist and the service are available.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; when set it wins over
	 * autoPlayPending, and both are reset after the first attempt so autoplay runs only once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Records a request to show the refresh progress that arrived before the menu item existed;
	 * onCreateOptionsMenu replays it and it is saved across recreation.
	 */
	private boolean progressWhenReady;
	private boolean retainingInstance;
	/**
	 * Decides whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes from a saved file through the playlist manager rather than
	 * straight from resources; it also makes onStop save the playlist and onRestart reset the ads.
	 */
	private boolean playlistExpandable;
	/**
	 * Next visibility the blinker applies to the time text; flipped on every blink step.
	 */
	private boolean titleBlinkVisible = false;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	private Toast toast = null;
	private int screenRotation = -1;
	private int toolbarTextColor = -536870913;
	private int toolbarThemeColor = -536870913;
	/**
	 * Mirror the two service connections; serviceBinding stops onStart from issuing a second bind
	 * while one is still in flight.
	 */
	private boolean cacheBound;
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * Created with the activity, so posted runnables run on the UI thread; track info callbacks
	 * use it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Playback connection; on connect it refreshes the controls, resumes the paused blink,
	 * reconciles the service's playlist with this one and then runs any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist reconciliation so the controls reflect whatever the service
			// is already doing.
			updatePlayerUi();
			if (audioService != null && Radio106708.this.isCurrentPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}
			// Three cases: the service holds the same non-empty list, so this activity adopts the
			// service's instance with its current index and state; the service holds nothing, so
			// it is given this list; or it plays a different list, which is left untouched.
			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					if (Radio106708.this.playlist.isSamePlaylist(playlist)) {
						Radio106708.this.playlist = playlist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					audioService.setPlaylist(Radio106708.this.playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// Autoplay starts only when the service is stopped, or paused on another playlist,
				// so reopening the screen never interrupts what is already playing; the flags are
				// cleared either way. Example: autoPlayTrack 3 with the service stopped plays
				// track 3, while the same request during playback is dropped.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !Radio106708.this.isCurrentPlaylistActive())) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !Radio106708.this.isCurrentPlaylistActive())) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Cache connection; it selects "audio_cache.dat", merges the per-activity
	 * "Radio106708_cache.dat" into it, then starts a new CacheSyncTask to bring each track's cache
	 * entry in line with the files and the player; onStop cancels that task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio106708_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio106708.this;
			cacheTask.execute();
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			serviceHolder = null;
		}
	};
	/**
	 * Each run flips the time_current view between visible and invisible, which makes the elapsed
	 * time flash while playback is paused.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Builds the share text for one item: with no title it is just the URI, otherwise the title
	 * followed by whichever of artist, album and year are non-empty in brackets, plus the URI when
	 * the item asks for it. Example: title "Song", artist "A", no album, year "1999" gives "Song
	 * (A, 1999)", then wrapped by the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String text = "";
		if (item != null) {
			final String title = item.title;
			String track_text;
			if (title == null || title.length() <= 0) {
				track_text = item.uri;
				if (track_text != null && track_text.length() > 0) {
					text = item.uri;
				}
			} else {
				text = title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				// The URI is appended only in the titled branch, so a title-less item that already
				// shows its URI does not get it twice.
				if (item.shouldShareUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * True only when the service is bound and playing from the same playlist as this screen; the
	 * broadcast receiver and the UI updates use it to ignore playback of other lists.
	 */
	private boolean isCurrentPlaylistActive() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Stores the text first so it survives even when the view is not inflated yet; the view lookup
	 * is cached and redone after onStop or playTrackAt clear it.
	 */
	private void setStatusText(final String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(text);
		}
	}

	private static String getAnalyticsEventName() {
		final String typeName = "Radio";
		return typeName.toLowerCase() + "_event";
	}

	/**
	 * Starts an expansion of the playlist from the resource arrays by the playlist manager
	 * service, which saves the expanded list to "Radio106708_playlist.json" and answers with a
	 * PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void openPlaylistManager() {
		final Intent getPlaylistIntent = new Intent("com.mivorio.dev516441.app480089.Radio106708.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio106708_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio106708/radio_playlist_12";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		// The expander's result is handed over through a static before startService, because the
		// manager works on that shared current playlist rather than on the intent.
		Radio106708_PlaylistManager.setCurrentPlaylist(expander.build());
		getPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio106708_track_files);
		getPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio106708_track_titles);
		getPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio106708_track_descriptions);
		getPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio106708_track_types);
		getPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106708_playlist.json");
		getPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(getPlaylistIntent);
		// The refresh progress stays up until the expanded or error broadcast hides it.
		this.showRefreshAction();
	}

	// Hands the new playlist to the service, keeping the service's current track selected when it is the same list.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// When the receivers call this, this.playlist has already been replaced by newPlaylist, so
		// the comparison below runs against the new list.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				if (!servicePlaylist.matches((Object) this.playlist)) {
					// The service is playing some other playlist; leave it alone rather than swap
					// lists under it.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track into the reloaded list: the index is
					// trusted only while it still points at the service's current item, otherwise
					// the item is looked up first by identity and then by URI. Example: the
					// service plays item "b" at index 4, the reloaded list has "b" at index 2, so
					// index 2 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service's playback state lets the rows draw the right playing or
				// paused marker straight away.
				newPlaylist.state = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Writes the current playlist to "Radio106708_playlist.json" through the manager; like
	 * openPlaylistManager it passes the list through the manager's static before starting it.
	 */
	private void savePlaylist() {
		final Intent getPlaylistIntent = new Intent("com.mivorio.dev516441.app480089.Radio106708.PlaylistManager.action.SAVE", null,
				this, Radio106708_PlaylistManager.class);
		getPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
				"Radio106708_playlist.json");
		Radio106708_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(getPlaylistIntent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
	 * scroll position, then gives pending autoplay its second chance in case the service connected
	 * before the playlist arrived.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio106708));
		} else if (adapter != null) {
			adapter.setPlaylist(this.playlist);
		}
		this.restoreListScroll();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final Playlist servicePlaylist = this.audioService.getPlaylist();
				final boolean samePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
				// Same guard as in onServiceConnected: start only if the service is stopped or
				// paused on another list. Example: autoPlayTrack 2 with the service stopped plays
				// index 2, and both autoplay flags are cleared below.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else if (this.autoPlayPending) {
				final Playlist servicePlaylist = this.audioService.getPlaylist();
				final boolean samePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrackAt(0);
				}
			} else {
				// Nothing pending, so the flag reset below is skipped.
				return;
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat choices live in a named preferences file that is not tied to this class,
	 * unlike the list scroll state, which uses getPreferences.
	 */
	private SharedPreferences getPrefs() {
		final String prefsName = "com.mivorio.dev516441.app480089.AudioActivity";
		return this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Picks the shuffle mode in this order: the saved PLAYLIST_MODE, the current playlist, the
	 * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		final SharedPreferences preferences = this.getPrefs();
		final String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (playlistMode == null) {
			if (this.playlist != null) {
				playlistMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				playlistMode = this.audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Scrolls to the row saved by saveListState, or row 0 when nothing was saved yet.
	 */
	private void restoreListScroll() {
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, along with the playlist's state and current index; commit
	 * writes synchronously, so the values are on disk before the activity goes on pausing.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// No row is fully visible, for example with one tall row on screen, so fall back to
			// the top.
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.state.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Below Android M the write-settings permission comes with the install, so only newer versions
	 * need the runtime check.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Remembers the request and offers the system write-settings screen for this package; its
	 * result returns to onActivityResult under REQUEST_CHANGE_SETTINGS_PERMISSION, while declining
	 * or cancelling drops the pending request.
	 */
	private void showWriteSettingsDialog(int type, int trackIndex) {
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), // message
				new DialogInterface.OnClickListener() { // clickListener
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
								Radio106708.this.startActivityForResult(intent, REQUEST_CHANGE_SETTINGS_PERMISSION);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								Radio106708.this.pendingType = -1;
								Radio106708.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, // clickListener
				new DialogInterface.OnCancelListener() { // cancelListener
					public void onCancel(DialogInterface dialog) {
						Radio106708.this.pendingType = -1;
						Radio106708.this.pendingTrackIndex = -1;
					}
				}); // cancelListener
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; back or an
	 * outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Second step of the ringtone flow: asks for external storage write access, explaining first
	 * if the system says to, and uses the ringtone type (1, 2 or 3) as the request code so
	 * onRequestPermissionsResult can tell which sound to set. With the permission already granted
	 * it sets the sound at once and clears the pending request.
	 */
	private void requestRingtonePermission(int type, int trackIndex) {
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				android.content.pm.PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), // message
						new DialogInterface.OnClickListener() { // clickListener
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio106708.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Radio106708.this.pendingType);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										Radio106708.this.pendingType = -1;
										Radio106708.this.pendingTrackIndex = -1;
										break;
								}
							}
						}, // clickListener
						new DialogInterface.OnCancelListener() { // cancelListener
							public void onCancel(DialogInterface dialog) {
								Radio106708.this.pendingType = -1;
								Radio106708.this.pendingTrackIndex = -1;
							}
						}); // cancelListener
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case 1:
					this.setRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setRingtoneOrAlarm(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for the error toasts; any other value
	 * throws.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		final int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return this.getString(id);
	}

	/**
	 * A missing telephony service counts as a phone; only PHONE_TYPE_NONE reports that there is
	 * none.
	 */
	private boolean isPhoneAvailable() {
		final TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		final boolean result = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * Checks in order for mounted storage, a playlist, a valid index, a non-live item and, for a
	 * ringtone, a phone, then hands the item, its folder and the type to SetRingtoneService; each
	 * failed check shows its own toast instead.
	 */
	private void setRingtoneOrAlarm(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!this.isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent getPlaylistIntent = new Intent(this, SetRingtoneService.class);
						getPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
						getPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						getPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(getPlaylistIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then stores it as REPEAT_MODE; the
	 * toast appears only when a message is given, so menu selections pass null and stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		// Store preference
		final SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Shows pause and hides play only when the argument is true and this screen's playlist is the
	 * one in the service, so playback of another list still leaves play visible here.
	 */
	private void updateControlVisibility(boolean grayedOut) {
		final boolean playing = grayedOut && this.isCurrentPlaylistActive();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The service's playlist may be another object than the local one, so both are updated; the
	 * stored PLAYLIST_MODE is what getPlaylistMode reads first next time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = playlistMode;
		}
		Playlist playlist = null;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
		}
		final SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Reuses one Toast, so quick repeated taps replace the message instead of queueing several
	 * toasts.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(toastText);
				this.toast.show();
			}
		}
	}

	/**
	 * Marks the index current, then, if the adapter has an item there and the service is
	 * connected, hands the playlist over and starts the service's play action for that index.
	 * Relies on recyclerView having been set up in onCreate.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			final Intent playAtIndex = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playAtIndex.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
			this.startService(playAtIndex);
			// Clearing the view reference makes the next updatePlayerUi refresh the status text,
			// since it only sets the title when trackTitleView is null.
			this.trackTitleView = null;
			// Binding here covers a play request made before onStart's bind has completed.
			if (!serviceBound) {
				serviceBinding = true;
				this.bindService(playAtIndex, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}


	/**
	 * Reconciles each playlist track's cache entry off the UI thread: downloaded flags are checked
	 * against the files, leftover play states are reset, queued downloads are requested again and
	 * the playing track's status is set. It returns whether anything changed so onPostExecute can
	 * redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio106708 activity;

		@Override
		protected final Object doInBackground(Object[] arrayOfObject) {
			final Playlist currentPlaylist = this.activity.playlist;
			boolean dataChanged = false;
			if (currentPlaylist != null && this.activity.audioCacheService != null) {
				boolean keepOffline = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					// The playing item only matters when the service plays this very playlist;
					// otherwise an empty item stands in for it and no row is treated as playing.
					final boolean isPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem playingItem;
					if (isPlaying) {
						playingItem = this.activity.audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}
					int trackCount = this.activity.playlist.size();
					// Stops early once onStop cancels the task.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							final boolean playing = isPlaying && item.isSameAs(playingItem);
							if (this.activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A track counts as downloaded only while offline caching is
									// on and its file exists; with caching switched off every
									// downloaded flag gets cleared on the next pass.
									boolean completed = keepOffline && this.activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!completed) {
										this.activity.audioCacheService.setItemDownloaded(uri, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean completed = keepOffline && this.activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (completed) {
										this.activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued entries are requested again only when auto-download is
								// on, and never for live streams.
								if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.requestDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& !(isPlaying && playing)) {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (isPlaying && playing) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								} else {
									// In any other service state the row is left as it is and no
									// change is counted.
									continue;
								}
								dataChanged = true;
							}
						}
					}
				} else {
					int trackCount = this.activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean completed = keepOffline && this.activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

									if (!completed) {
										this.activity.audioCacheService.setItemDownloaded(uri, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean completed = keepOffline && this.activity.audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (completed) {
										this.activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				final AudioCacheService service = this.activity.audioCacheService;
			}
			return dataChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean dataChanged = (Boolean) result;
			// A cancelled task or an unchanged cache leaves the list as drawn.
			if (!this.isCancelled() && dataChanged && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded list replaces this screen's playlist, a
	 * missing saved file starts an expansion from resources, and an expansion error hides the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev516441.app480089.Radio106708.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced, comparing the service's list with the
				// old one: the service follows the new list only if it had none or was playing
				// this one.
				boolean changePlaylist = false;
				if (audioService != null) {
					Playlist playlist = audioService.getPlaylist();
					if (playlist == null || playlist.isSamePlaylist(Radio106708.this.playlist)) {
						changePlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist playlist = Radio106708_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio106708.this.playlist = playlist;
					// Repeat is reset to OFF on every load, while shuffle comes from the saved
					// preference.
					Radio106708.this.playlist.repeatMode = repeatMode;
					Radio106708.this.playlist.shuffleMode = shuffleMode;
					Radio106708.this.syncServicePlaylist(Radio106708.this.playlist);
					// The adapter refresh may start a pending autoplay, so it runs after the
					// service has been synced.
					refreshPlaylistAdapter();
					savePlaylist();
					if (changePlaylist) {
						// Only reached with a connected service, since changePlaylist is set only
						// inside the null check above.
						audioService.setPlaylist(Radio106708.this.playlist);
						audioService.playerType = 3;
					}
					Radio106708.this.updatePlayerUi();
					if (audioService != null && Radio106708.this.isCurrentPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev516441.app480089.Radio106708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt by expanding the resource arrays.
				openPlaylistManager();
			} else if ("com.mivorio.dev516441.app480089.Radio106708.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean changePlaylist = false;
				if (audioService != null) {
					Playlist playlist = audioService.getPlaylist();
					if (playlist == null || playlist.isSamePlaylist(Radio106708.this.playlist)) {
						changePlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist playlist = Radio106708_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio106708.this.playlist = playlist;
					Radio106708.this.playlist.repeatMode = repeatMode;
					Radio106708.this.playlist.shuffleMode = shuffleMode;
					Radio106708.this.syncServicePlaylist(Radio106708.this.playlist);
					refreshPlaylistAdapter();
					// Unlike the loaded case the list is not saved here, because the expansion was
					// started with SAVE_AFTER_EXPANDING.
					if (changePlaylist) {
						audioService.setPlaylist(Radio106708.this.playlist);
						audioService.playerType = 3;
					}
				}
				Radio106708.this.hideRefreshAction();
			} else if ("com.mivorio.dev516441.app480089.Radio106708.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev516441.app480089.Radio106708.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
				if (status != null) {
					// A status name that is not a PlaylistStatus constant makes valueOf throw.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							Radio106708.this.hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Mirrors the playback service's broadcasts in the control bar, but only while the service
	 * plays this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!Radio106708.this.isCurrentPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateString = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
				// Throws if the STATE extra is missing or not a PlaybackState name.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
				switch (playbackState) {
					// Stopped resets the seek bar and time to zero, shows play, stops the blinking
					// with the time left visible, and blanks the title unless it already reads
					// no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) Radio106708.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						Radio106708.this.setTimeText("0:00");
						Radio106708.this.updateControlVisibility(false);
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							Radio106708.this.setStatusText("");
						}
						break;
					// Paused leaves the position as it is and starts the blink.
					case Paused:
						Radio106708.this.updateControlVisibility(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					// updatePlayerUi also restarts the one-second progress updater.
					case Playing:
						Radio106708.this.updatePlayerUi();
						Radio106708.this.updateControlVisibility(true);
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing shows the service's now-playing text and the pause button at once,
					// before any position is known.
					case Preparing:
						if (audioService != null) {
							Radio106708.this.setStatusText(audioService.getNowPlayingText());
						}
						Radio106708.this.updateControlVisibility(true);
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						Radio106708.this.setTimeText("0:00");
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their play markers follow the service.
				final RecyclerView.Adapter adapter = Radio106708.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
				int position;
				if (seekBar != null) {
					position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					Radio106708.this.setTimeText(TimeFormatter.format(position));
				} else {
					position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
					Radio106708.this.setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingTitle = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
				// An empty title shows no_track; a non-empty one is blanked while the service is
				// stopped, matching the Stopped branch above.
				if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
					nowPlayingTitle = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))
						) {
					nowPlayingTitle = "";
				}
				Radio106708.this.setStatusText(nowPlayingTitle);
			} else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Radio106708.this.setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Refreshes the seek bar and time and reposts itself every 1000 ms for as long as the service
	 * reports playing, so it stops by itself on pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						Radio106708.this.setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						Radio106708.this.setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						Radio106708.this.setTimeText(TimeFormatter.format(position));
					} else {
						Radio106708.this.setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Spins the refresh item now if the menu exists; otherwise the request is kept in
	 * progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}

	/**
	 * Also drops any deferred request, so a menu built later does not start spinning.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio106708_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Parent activity class names come from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the system write-settings screen: if the permission is now granted, the remembered
	 * ringtone request goes on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHANGE_SETTINGS_PERMISSION) {
			if (this.canWriteSettings()) {
				if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
					this.requestRingtonePermission(this.pendingType, this.pendingTrackIndex);
				}
			} else {
				this.pendingType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inflates the controls, sets up the list, restores dialog and refresh state, reads the
	 * autoplay request, then gets the playlist either from the manager (expandable lists) or
	 * straight from resources, and finishes with volume routing, the ad, the rotation and the
	 * toolbar colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio106708_activity_title);
		final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID keeps the inflated layout's own root id.
			stub.setInflatedId(-1);
			final View stubInflated = stub.inflate();
			if (stubInflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of the list itself when rows change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appId == -1) {
			this.appId = AppInfo.getAppNameResId(this);
		}

		boolean pendingTask = false;
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				pendingTask = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setStatusText(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		final Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Only a fresh start from a normal launch auto-plays the first track; recreation and
		// notification taps do not.
		this.autoPlayPending = savedInstanceState == null && !fromNotification;

		// While the manager is already loading, a second request is not sent; its broadcast
		// delivers the list.
		if (!Radio106708_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio106708_track_types,
					R.array.Radio106708_track_files
			);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge = 0;
				// With no info dialog showing or pending, a saved playlist up to 24 * 60 * 60 *
				// 1000 = 86,400,000 ms old is accepted; otherwise 0 is passed as the maximum age.
				if (!showingTrackInfo && !pendingTask) {
					maxAge = 24L * 60 * 60 * 1000;
				}
				final Intent getPlaylistIntent = new Intent("com.mivorio.dev516441.app480089.Radio106708.PlaylistManager.action.LOAD", null,
						this, Radio106708_PlaylistManager.class);
				getPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
						"Radio106708_playlist.json");
				getPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				this.startService(getPlaylistIntent);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays, so
				// the adapter is filled before the first frame.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio106708/radio_playlist_12";
				final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Radio106708_track_files,
						R.array.Radio106708_track_titles,
						R.array.Radio106708_track_descriptions,
						R.array.Radio106708_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = this.getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = this.getClass().getName();
				this.playlist = resourceExpander.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio106708_track_types,
						R.array.Radio106708_track_files
				);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Brings back the refresh progress for an expansion that outlived the previous
			// instance.
			if (Radio106708_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adHolder = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adHolder);

		final WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		final Display defaultDisplay = windowManager.getDefaultDisplay();
		if (defaultDisplay != null) {
			this.screenRotation = defaultDisplay.getRotation();
		}

		// -1 asks applyToolbarColors to take the text colour from the toolbar theme.
		this.applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog; dialog 3
	 * is an indeterminate progress whose cancel stops the info task and removes the dialog so it
	 * is built afresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Radio106708.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Radio106708.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (Radio106708.this.trackInfoTaskRef != null) {
							Radio106708.this.trackInfoTaskRef.cancel(true);
							Radio106708.this.trackInfoTaskRef = null;
							Radio106708.this.pendingTrackItem = null;
							Radio106708.this.removeDialog(3);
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

	/**
	 * Content of the track info dialog; saved and restored so the dialog shows the same text after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;

	/**
	 * Clears the task references at once, then on the UI thread closes the progress dialog, builds
	 * the title and the stream statistics block from the result and shows dialog 2.
	 */
	private void onTrackInfoLoaded(final AudioItem item, final MediaResult result) {
		this.trackInfoTaskRef = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public void run() {
					Radio106708.this.removeDialog(3);
					String shoutcast;
					// A null result, or the MediaResult.empty() instance compared by reference,
					// means no stream metadata, so only the item title is shown. Example: title
					// "Station" with song title "Tune" becomes "Station", a blank line, then
					// "Tune".
					if (result == null || result == MediaResult.empty()) {
						Radio106708.this.trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							Radio106708.this.trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						} else {
							Radio106708.this.trackInfoTitle = item.title;
						}
						// A non-zero status picks the online string; the listener counts and
						// bitrate follow on separate lines.
						shoutcast = Radio106708.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								newline + Radio106708.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
								newline + Radio106708.this.getString(R.string.metadata_peak_listeners, result.peakListeners) +
								newline + Radio106708.this.getString(R.string.metadata_max_listeners, result.maxListeners) +
								newline + Radio106708.this.getString(R.string.metadata_bitrate, result.bitrate);
					}
					Radio106708.this.trackInfoShoutcast = shoutcast;
					// Radio items carry no artist, album or year here, so those sections are
					// blanked and hidden.
					Radio106708.this.trackInfoArtist = "";
					Radio106708.this.trackInfoAlbum = "";
					Radio106708.this.trackInfoYear = "";
					Radio106708.this.trackInfoDescription = item.description;
					Radio106708.this.trackInfoScrollY = 0;
					Radio106708.this.showingTrackInfo = true;
					Radio106708.this.showDialog(2);
					Radio106708.this.isNewBadTrack(item.uri);
				}
			});
		}
	}

	/**
	 * Static entry point that forwards a fetched result to onTrackInfoLoaded.
	 */
	static void showStreamInfo(Radio106708 radio, AudioItem item, MediaResult result) {
		radio.onTrackInfoLoaded(item, result);
	}

	/**
	 * Static helpers that reset one track info field and return the neutral value they stored.
	 */
	static int resetTrackInfoScroll(Radio106708 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearTrackInfoItem(Radio106708 activity) {
		activity.pendingTrackItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio106708 activity) {
		activity.trackInfoTaskRef = null;
		return null;
	}

	/**
	 * Running track info task, cancelled by the progress dialog's cancel and by onDestroy.
	 */
	TrackInfoTask trackInfoTaskRef;
	private android.view.View trackInfoView;

	/**
	 * For dialog 2 it fills the sections from the trackInfo fields, showing each heading, line and
	 * text only when its text is non-empty; for dialog 3 it starts the fetch that matches the
	 * pending item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2 && this.showingTrackInfo && this.trackInfoView != null) {
			TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
						this.trackInfoTitle : this.getString(R.string.track_has_no_title));
			}

			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(this.trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView
					.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						// Posted so the scroll runs after the dialog has been laid out; before
						// that the ScrollView has no content height to scroll.
						scroll.post(new Runnable() {
							public void run() {
								scroll.scrollTo(0, Radio106708.this.trackInfoScrollY);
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
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem config = this.pendingTrackItem;
			if (config != null) {
				// Live streams are queried only when their URL differs from lastBadHtml; a
				// matching URL shows the dialog with an empty result at once.
				if (config.type.isLiveStream()) {
					if (this.isNewBadTrack(config.uri)) {
						this.pendingTrackItem = config;
						final Radio106708StreamInfoListener listener = new Radio106708StreamInfoListener(this, config);
						final StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
						this.trackInfoTaskRef = streamTask;
						streamTask.execute(new String[]{config.uri});
					} else {
						onTrackInfoLoaded(config, MediaResult.empty());
					}
				} else {
					this.pendingTrackItem = config;
					final Radio106708TrackInfoListener listener = new Radio106708TrackInfoListener(this, config);
					if (config.isAsset()) {
						final AssetInfoTask infoTask = new AssetInfoTask(listener);
						this.trackInfoTaskRef = infoTask;
						try {
							final String uri = config.uri;
							final String folder = this.playlist != null ? this.playlist.folder : null;
							// Assets are opened at folder/uri. Example: folder "music" and uri
							// "a.mp3" open "music/a.mp3", while an empty or null folder opens
							// "a.mp3".
							final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							infoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						} catch (final IOException e) {
							e.printStackTrace();
							this.trackInfoTaskRef = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Radio106708TrackInfoFallback(this, config));
							}
						}
					} else {
						final StreamInfoTask streamTask2 = new StreamInfoTask(listener);
						this.trackInfoTaskRef = streamTask2;
						streamTask2.execute(new String[]{config.uri});
					}
				}
			} else if (this.handler != null) {
				// No pending item, for example after recreation lost it, so the error runnable is
				// posted.
				this.handler.post(new Radio106708TrackInfoError(this));
			}
		}
	}

	/**
	 * Context items carry the track index as their item id and the action as their group id; an id
	 * of -1 or an unknown group is passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		boolean handled = true;
		switch (item.getGroupId()) {
			// Download then play: the PLAY intent for this track is wrapped in a PendingIntent
			// that the cache service fires when the download finishes, together with a
			// PendingIntent that reloads the saved playlist. Fresh request codes from IdGenerator
			// keep these PendingIntents from being merged with earlier ones for the same service.
			case 11:
				if (this.playlist != null) {
					final AudioItem selectedItem = this.playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						final int offlineFileIndex = IdGenerator.next();
						final Playlist currentPlaylist = this.playlist;
						final String trackTitle = selectedItem.title;
						final Intent playAtIndex = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this, AudioService.class);
						playAtIndex.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
						playAtIndex.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playAtIndex.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						String actionPrefix = Radio106708_PlaylistManager.getActionPrefix();
						playAtIndex.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playAtIndex.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", trackTitle);
						}
						final PendingIntent afterLoading;
						Intent loadPlaylist = Radio106708_PlaylistManager.createLoadIntent(this, "Radio106708_playlist.json");
						final int loadIntentIndex = IdGenerator.next();
						afterLoading = PendingIntent.getService(this, loadIntentIndex, loadPlaylist, 0);

						playAtIndex.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT", afterLoading);

						final PendingIntent afterDownloading = PendingIntent.getService(this, offlineFileIndex, playAtIndex, 0);
						if (afterDownloading != null) {
							// Without a bound cache service the download is sent as a DOWNLOAD
							// intent carrying the same autoplay PendingIntent.
							if (this.audioCacheService != null) {
								this.audioCacheService.download(selectedItem.uri, false, true, afterDownloading);
							} else {
								final Intent downloadTrack = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								downloadTrack.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", selectedItem.uri);
								downloadTrack.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
								downloadTrack.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", afterDownloading);
								startService(downloadTrack);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only, with autoplay off; non-downloadable items and live streams are
			// skipped.
			case 12:
				if (this.playlist != null) {
					final AudioItem selectedItem = this.playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (this.audioCacheService == null) {
							final Intent downloadTrack = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							downloadTrack.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", selectedItem.uri);
							downloadTrack.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
							startService(downloadTrack);
						} else {
							this.audioCacheService.requestDownload(selectedItem.uri);
						}
					}
				}
				break;
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem selectedItem = this.playlist.getItem(index);
					if (selectedItem != null) {
						this.audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				this.playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the selected row is the current track of the playlist
			// the service is playing.
			case 16:
				final boolean sameTrack = this.audioService != null && this.playlist != null &&
						this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
				if (sameTrack) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null &&
						this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				break;
			// Resets the saved progress of the track to 0, first stopping playback if it is the
			// current track, then redraws the rows.
			case 18:
				boolean updateUi = false;
				if (this.audioService != null && this.playlist != null) {
					final boolean currentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
					if (currentTrack) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.stopPlayback();
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getItemUri(index), 0);
						}
						updateUi = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getItemUri(index), 0);
						updateUi = true;
					}
					if (updateUi) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file, through a DELETE intent when the cache service is not
			// bound.
			case 19:
				if (this.playlist != null) {
					final AudioItem selectedItem = this.playlist.getItem(index);
					if (selectedItem != null) {
						if (this.audioCacheService == null) {
							final Intent deleteTrack = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							deleteTrack.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", selectedItem.uri);
							startService(deleteTrack);
						} else {
							this.audioCacheService.deleteCache(selectedItem.uri);
						}
					}
				}
				break;
			// Opens the progress dialog, whose onPrepareDialog starts fetching info for this item.
			case 6:
				if (this.playlist != null) {
					final AudioItem selectedItem = this.playlist.getItem(index);
					if (selectedItem != null) {
						this.pendingTrackItem = selectedItem;
						this.showDialog(3);
					}
				}
				break;
			// Ringtone flow step one: without write-settings permission the user is sent to the
			// system screen first, and onActivityResult continues with the storage permission.
			case 1:
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermission(1, index);
					} else {
						this.showWriteSettingsDialog(1, index);
					}
				}
				break;
			case 2:
				if (this.notificationSoundEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermission(2, index);
					} else {
						this.showWriteSettingsDialog(2, index);
					}
				}
				break;
			case 3:
				if (this.alarmSoundEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermission(3, index);
					} else {
						this.showWriteSettingsDialog(3, index);
					}
				}
				break;
			// Shares the item's now-playing text as plain text, with the app name as fallback.
			case 4:
				if (this.shareEnabled) {
					Intent audioShareIntent = null;
					if (this.playlist != null) {
						final AudioItem selectedItem = this.playlist.getItem(index);
						if (selectedItem != null) {
							String shareText = buildNowPlayingText(selectedItem);
							if (shareText.length() == 0) {
								shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
							}
							audioShareIntent = new Intent(Intent.ACTION_SEND);
							audioShareIntent.setType("text/plain");
							audioShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (audioShareIntent != null) {
						this.startActivity(audioShareIntent);
					}
				}
				break;
			default:
				handled = false;
		}

		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * True when the URL is non-null and differs from lastBadHtml; a null URL yields false.
	 */
	private boolean isNewBadTrack(final String url) {
		boolean newBadTrack = false;
		if (url != null) {
			newBadTrack = !url.equals(this.lastBadHtml);
		}
		return newBadTrack;
	}

	/**
	 * Volatile because info task callbacks may touch it off the UI thread.
	 */
	volatile String lastBadHtml;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the service reference so late callbacks find nothing to
	 * update.
	 */
	@Override
	public void onDestroy() {
		if (this.trackInfoTaskRef != null) {
			this.trackInfoTaskRef.cancel(true);
			this.trackInfoTaskRef = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Request code for the write-settings screen; it stays clear of the ringtone permission codes
	 * 1 to 3.
	 */
	private static final int REQUEST_CHANGE_SETTINGS_PERMISSION = 50;

	/**
	 * Share prefers the service's now-playing text plus, where wanted, the item URI; without a
	 * current service track it falls back to the playlist's current item and then to the app name.
	 * Shuffle items leave handled false so the superclass also sees them, and repeat items act
	 * only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId()) {
			case R.id.share:
				String shareText = "";
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String serviceText = this.audioService.getNowPlayingText();
					if (serviceText != null && serviceText.length() > 0 &&
							!serviceText.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, serviceText);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}

				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
				}
				final Intent audioShareIntent = new Intent(Intent.ACTION_SEND);
				audioShareIntent.setType("text/plain");
				audioShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(audioShareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				handled = false;
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setPlaylistMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				handled = false;
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setPlaylistMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					handled = true;
					repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					handled = true;
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					handled = true;
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list so
				// restoreListScroll can return to it.
				this.saveListState();

				this.openPlaylistManager();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * -1 resolves the text colour from the toolbar_theme attribute; any other value is used as
	 * given. The play, pause and stop icons and the title and time texts are tinted with that
	 * colour.
	 */
	private void applyToolbarColors(final int textColor) {
		int color = textColor;
		if (color == -1) {
			int styleAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (styleAttr != 0) {
				Context style = ThemeUtils.getThemedContext(this, styleAttr);
				color = ThemeUtils.getTextColor(style);
				this.toolbarTextColor = color;
			}
		} else {
			this.toolbarTextColor = textColor;
		}

		this.toolbarThemeColor = this.toolbarTextColor;
		// The accent colour is derived from the same toolbar theme, with the text colour as
		// default.
		int styleAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (styleAttr != 0) {
			Context style = ThemeUtils.getThemedContext(this, styleAttr);
			this.toolbarThemeColor = ThemeUtils.getAccentColor(style, this.toolbarTextColor);
		}

		final ImageView playButton = (ImageView) this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleText = (TextView) this.findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.toolbarTextColor);
		}
		final TextView timeText = (TextView) this.findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(this.toolbarTextColor);
		}

		final ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Share is forced into the action bar when enabled; refresh is kept only for expandable
	 * playlists and its item is captured for the show and hide calls, with any deferred progress
	 * replayed now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from requestRingtonePermission and select the sound type; the
	 * pending request is cleared whatever the outcome, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneOrAlarm(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneOrAlarm(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneOrAlarm(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are reset only for expandable playlists.
		if (this.playlistExpandable) {
			AdManager.reset();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int darkMutedColor) {
		// -1 means no swatch colour, so the controls keep their background; a -1 dark muted colour
		// makes applyToolbarColors fall back to the theme.
		if (defaultColor != -1) {
			this.toolbarColor = defaultColor;
			final LinearLayout controlLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColors(darkMutedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle onSaveInstanceState) {
		super.onRestoreInstanceState(onSaveInstanceState);
	}

	/**
	 * Saves the dialog and refresh state read back in onCreate; the info dialog's scroll position
	 * is taken from the live view while it is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);


		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position and current track are saved on every pause, so they survive even if the
		// process is killed afterwards.
		this.saveListState();

		this.retainingInstance = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving it, cancels the cache
	 * sync, unbinds both services, unregisters the three receivers and drops cached views that
	 * onStart will look up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (this.playlistExpandable && !Radio106708_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		this.unbindService(this.cacheConnection);
		this.cacheBound = false;

		if (this.serviceBound) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.trackTitleView = null;

		this.seekBar = null;

		this.hideRefreshAction();
	}

	/**
	 * Binds the playback service unless a bind is done or in progress, binds the cache service on
	 * every start, registers the three local receivers, then refreshes the controls from whatever
	 * the service already knows.
	 */
	@Override
	public void onStart() {
		super.onStart();

		this.playerMode = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			// The START action with player type 3 goes with the bind, so the service is created by
			// the bind itself.
			final Intent intent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106708.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app480089.Radio106708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app480089.Radio106708.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app480089.Radio106708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app480089.Radio106708.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		updatePlayerUi();
	}

	/**
	 * Works only while the service plays this screen's playlist: it sets the title once, shows the
	 * position or "0:00", starts the progress updater while playing and sets the play and pause
	 * buttons.
	 */
	private void updatePlayerUi() {
		if (this.audioService != null && this.isCurrentPlaylistActive()) {
			if (this.audioService.hasCurrentTrack()) {
				if (this.trackTitleView == null) {
					this.setStatusText(this.audioService.getNowPlayingText());
				}
				final int position = this.audioService.getPosition();
				if (position != -1) {
					this.setTimeText(TimeFormatter.format(position));
				} else {
					this.setTimeText("0:00");
				}
				// Needs timeCurrentView, which setTimeText above has just looked up.
				if (this.audioService.isPlaying()) {
					if (this.timeCurrentView != null) {
						this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
					}
				}
			} else {
				this.setTimeText("0:00");
			}
			this.updateControlVisibility(this.audioService.isPlaying());
		}
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Prev and next go to the
	 * service while it plays this list; otherwise they only move the local current index and
	 * redraw the rows.
	 */
	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play:
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					final int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (this.audioService != null) {
					final Intent playAtIndex = new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					startService(playAtIndex);
				}
				break;
			case R.id.stop:
				if (this.audioService != null) {
					final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new mode.
			case R.id.indicator_shuffle:
				final String message;
				if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = this.getString(R.string.audio_shuffle_is_on);
					this.setPlaylistMode(shuffleMode, message);
				} else {
					final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = this.getString(R.string.audio_shuffle_is_off);
					this.setPlaylistMode(shuffleMode, message);
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// mode counts as OFF.
				final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.RepeatMode repeatModeValue = null;
				String message2 = null;
				if (repeatMode == Playlist.RepeatMode.OFF) {
					repeatModeValue = Playlist.RepeatMode.ONE_TRACK;
					message2 = this.getString(R.string.repeating_current_song);
				} else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
					repeatModeValue = Playlist.RepeatMode.ALL_TRACKS;
					message2 = this.getString(R.string.repeating_all_songs);
				} else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
					repeatModeValue = Playlist.RepeatMode.OFF;
					message2 = this.getString(R.string.repeat_is_off);
				}

				if (repeatModeValue != null) {
					this.setRepeatMode(repeatModeValue, message2);
				}
				break;
			case R.id.prev:
				if (this.isCurrentPlaylistActive()) {
					final Intent intent2 = new Intent(this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass());
					startService(intent2);
				} else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (this.isCurrentPlaylistActive()) {
					final Intent intent2 = new Intent(this.audioService.getNextAction(), null, this,
							this.audioService.getClass());
					startService(intent2);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	/**
	 * Negative indexes, such as a row without a position, are ignored.
	 */
	@Override
	public void onTrackClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for a row: group ids name the action and the item id carries the
	 * index that onContextItemSelected reads back; an invalid index gives no entries, and the
	 * ringtone entry appears only on devices with a phone.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(index)) {
				final AudioItem selectedItem = this.playlist.getItem(index);
				if (selectedItem != null) {
					menu.setHeaderTitle(selectedItem.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (this.ringtoneEnabled) {
					if (this.isPhoneAvailable()) {
						menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (this.notificationSoundEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmSoundEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

}
