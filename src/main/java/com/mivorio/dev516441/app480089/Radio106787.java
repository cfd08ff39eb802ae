/*
 * Drives a radio playlist screen. It lists the tracks in a RecyclerView, sends play, pause, stop,
 * skip and per-track menu actions to AudioService as start intents, and copies the service's
 * playback state back into the controls. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers; onStop unbinds the services and unregisters the
 * receivers. The playlist comes from one of two places. When it is expandable,
 * Radio106787_PlaylistManager loads or expands it in a service and hands it back through a static
 * holder plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast; otherwise onCreate builds it
 * directly from resource arrays. Track info uses two managed dialogs: id 3 shows progress while a
 * background task fetches metadata, and id 2 shows the text that applyTrackInfo assembled into
 * fields that survive recreation.
 */
package com.mivorio.dev516441.app480089;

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
 * The adapter is built with this activity as its context, click listener and menu listener (see
 * refreshList), so row taps and row context menus come back into onTrackClick and
 * onCreateTrackMenu.
 */
public class Radio106787 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean flag = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the fixed key "material".
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * under "StatusText" and compared against the no_track string, which decides whether a stop
	 * clears the title.
	 */
	private String statusText;
	/**
	 * Assigned from the binder in onServiceConnected and cleared in onDestroy. Whether the
	 * connection is currently live is tracked by serviceBound, not by this field being non-null.
	 */
	private AudioService audioService;
	/**
	 * Created and registered in onStart only while null, then unregistered and set back to null in
	 * onStop. Each start cycle therefore gets exactly one registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection on connect and cleared on disconnect. onStop unbinds cacheConnection
	 * without checking this flag.
	 */
	private boolean cacheBound;
	/**
	 * Bound instance of the cache service. Several context menu actions call it directly when
	 * non-null and fall back to sending an intent to AudioCacheService when it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new sync task is started on each cache connection and cancelled in onStop, so no sync
	 * outlives the binding.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated once when dialog 2 is created and filled in again on every onPrepareDialog;
	 * onSaveInstanceState reads its scroll view position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text of the info dialog. applyTrackInfo writes them,
	 * onSaveInstanceState stores them, and onCreate restores them so the dialog can be shown again
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and cleared when a result
	 * is shown, the fetch is cancelled, or the activity is destroyed. It is parcelled under
	 * "GettingTrackInfo" so a fetch in progress survives rotation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Background metadata task started by onPrepareDialog(3). The progress dialog's cancel
	 * listener and onDestroy cancel it with interruption.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri for which live stream lookups are skipped: hasNewHtml returns false for it, and
	 * onPrepareDialog then shows an empty result instead of starting a task. volatile makes a
	 * write from any thread visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist resources describe an expandable list. It chooses between loading
	 * through the playlist manager and building in place, and it controls saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; it makes the first
	 * available connection or list refresh start track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a non-configuration instance and reset in onPause.
	 */
	private boolean configurationChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu item whose action view serves as the loading indicator. It is null when the menu has
	 * not been built yet or when refresh is not wanted.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to show the loading indicator that arrived before refreshItem existed, so
	 * onCreateOptionsMenu can apply it later.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the options menu keeps its refresh item. Set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog is open. The dialog's OK and cancel handlers clear it, and it is
	 * saved so the dialog content can be restored.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows. After a matching connection it may be the same object the
	 * service holds, in which case mode changes made through either reference reach both.
	 */
	private Playlist playlist;
	private PendingTask pendingTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet resolved. onCreate replaces it with AppInfo.getAppNameResId, and the share
	 * fallbacks pass it to AppInfo.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Ringtone request in flight, carried across the settings screen and the permission dialog.
	 * The request code is 1, 2 or 3 for ringtone, notification sound or alarm; pendingRingtoneType
	 * actually holds the list position of the chosen track. Both fields are -1 when nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting tint value for the controls; applyToolbarTheme overwrites both colors once a theme
	 * or swatch color is known.
	 */
	private int listTextColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound is true only between onServiceConnected and onStop or disconnect.
	 * serviceBindRequested stops onStart and playTrack from issuing a second bindService while a
	 * bind is still pending. onStop resets both flags only if the bind had completed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Gates for the ringtone, notification and alarm context menu entries, checked both when the
	 * menu is built and when an entry is chosen.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	/**
	 * Gates the per-track share entry; shareActionVisible separately keeps or removes the toolbar
	 * share item.
	 */
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	/**
	 * Current phase of the blinking time label. Each blink tick applies it and then flips it.
	 */
	private boolean progressTextVisible = false;
	/**
	 * Created when the activity is constructed, so it posts to the main thread. showTrackInfo and
	 * the info fetch fallbacks use it to run UI work from callbacks.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
	 * precedence over autoPlayPending and is consumed once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Connects the screen to AudioService. It adopts or provides the playlist, then performs any
	 * pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder carries a reference to the service, which is unwrapped and cast here; a
			// binder of another type would throw ClassCastException.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			showsCurrentTime();
			updatePlaybackUi();
			// If the service is paused on this same playlist, the time label starts blinking at
			// once instead of waiting for the next state broadcast.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Nothing is reconciled until both a local playlist and the service exist; a playlist
			// that arrives later goes through syncServicePlaylist instead.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist is adopted only if it is the same playlist. A
				// non-empty service playlist that differs is left untouched, and this screen's
				// list is not handed over.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						// Switching to the service's own instance makes later mode and index
						// changes apply to the object the service plays from.
						playlist = audioServicePlaylist;
						// Player type 3 is the value this screen passes to the service in every
						// intent and assignment.
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so this screen's playlist
					// becomes the service's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// Auto-play starts only when the service is stopped, or paused on some other
				// playlist, so a session already running on this playlist is not restarted. Both
				// auto-play requests are cleared whether or not playback started; for example
				// autoPlayTrack 2 with the service playing this list just clears the flags.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist())) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			serviceBound = false;
		}
	};
	/**
	 * Connects to the cache service and starts a sync of cache states as soon as it is bound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected first and this screen's own cache file is merged
			// into it, so the sync task below sees the combined entries.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio106787_cache.dat");
			// The activity field has to be set before execute because doInBackground reads every
			// piece of state through it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio106787.this;
			cacheTask.execute();
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// pendingTask is dropped along with the binding.
			pendingTask = null;
			isCacheEnabled();
		}
	};
	/**
	 * Each tick flips the time label between visible and invisible; stopBlinking stops the ticks
	 * and forces it back to visible.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until the time label has been looked up, which happens through
			// setCurrentTime or updatePlaybackUi.
			if (currentTimeView != null) {
				TextView textView;
				int visibility;
				if (progressTextVisible) {
					textView = currentTimeView;
					visibility = View.VISIBLE;
				} else {
					textView = currentTimeView;
					visibility = View.INVISIBLE;
				}
				textView.setVisibility(visibility);
				progressTextVisible = !progressTextVisible;
			}
		}
	});
	/**
	 * Refreshes the shown position once a second. It reposts itself only while the service reports
	 * playing, so the loop ends on the first tick after pause or stop. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// With a seek bar, position and text are updated together. Without one, only
					// the time text is shown.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The next tick is queued on the seek bar's own message queue, one second
					// later.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				showsCurrentTime();
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(formatTime(position));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item: its title followed by any non-empty artist, album and
	 * year in parentheses, then the uri when the item allows sharing it. For title "Song", artist
	 * "A", no album and year "1999", the result is "Song (A, 1999)" inside the listening_to
	 * string.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String title = item.title;
			// An empty or missing title switches to the uri-only branch below.
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Only the non-empty parts are joined with ", ". With just album "Live" and year
				// "2001" the suffix is " (Live, 2001)", and with none of the three no parentheses
				// are added.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear)
						title += year;
					title += ")";
				}

				listeningText = title;
				if (item.shouldShareUri()) {
					if (listeningText.length() > 0)
						listeningText += " ";
					listeningText += item.uri;
				}
			} else {
				// Without a title the uri alone is used. If both are empty, listening_to is
				// formatted with an empty string.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listeningText = item.uri;
				}
			}
		}

		// The result always passes through the listening_to format, so it is never empty even when
		// the item is null.
		return getString(com.mivorio.dev516441.app480089.R.string.listening_to, listeningText);
	}

	/**
	 * Second step of setting a sound: makes sure external storage can be written, then calls
	 * setRingtone. The second argument is the list position chosen in the context menu. The
	 * pending fields keep both values so onRequestPermissionsResult or the rationale dialog can
	 * finish the job later.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		// Without the permission, either a rationale dialog is shown first or the system prompt is
		// raised directly; in both cases the result arrives in onRequestPermissionsResult under
		// the same request code.
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE; any
						// other button abandons the request the same way cancel does.
						switch (which) {
						case -2:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;

						case -1:
							// The stored request code (1, 2 or 3) becomes the permission request
							// code, which lets onRequestPermissionsResult tell the sound types
							// apart.
							ActivityCompat.requestPermissions(Radio106787.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									pendingRequestCode);
							break;

						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				};

				String permissionRequest = getString(com.mivorio.dev516441.app480089.R.string.file_save_permission_request);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(permissionRequest, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
		} else {
			// Permission is already granted, so the request code maps straight to the
			// RingtoneManager type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM.
			switch (requestCode) {
			case 1:
				setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			// Once the synchronous path has run, nothing remains pending.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Final step of a track info fetch, called with the item and its metadata, or with
	 * MediaResult.empty() when there is none. The fetch state is cleared at once, and the dialog
	 * work is posted to the main thread because the caller may be a task callback.
	 */
	private void showTrackInfo(final AudioItem item, final MediaResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(3) builds a fresh one with a fresh cancel listener.
					removeDialog(3);
					// The fields must be filled before showDialog(2), because onPrepareDialog
					// copies them into the view during that call.
					applyTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Scroll is reset to 0 beforehand so a new item's description opens at the
					// top.
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to this screen's playlist and to the service's playlist, which may
	 * be the same object. The mode is stored under "PLAYLIST_MODE", where getPlaylistMode reads it
	 * back. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		// commit writes synchronously, so getPlaylistMode called right after sees the new value.
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the repeat mode through the service's setter and directly on this screen's playlist,
	 * then stores its name under "REPEAT_MODE". The toast follows the same rule as in
	 * setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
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

	/**
	 * Turns a metadata result into dialog text. With real data, the title gets the stream's
	 * current song title after a blank line, and the stream section lists status, current and
	 * unique listeners, peak, maximum and bitrate, one per line. Otherwise only the item title is
	 * used and the stream section stays empty, which hides it.
	 */
	private void applyTrackInfo(AudioItem item, MediaResult result) {
		String shoutcastText;
		// MediaResult.empty() is compared by reference, so the shared empty result counts as no
		// data.
		if (result != null && result != MediaResult.empty()) {
			// The platform line separator is used between the lines of the dialog text.
			String lineEnding = System.getProperty("line.separator");
			// For item title "Radio X" and song title "Tune", the title becomes "Radio X", a blank
			// line, then "Tune"; an empty song title leaves just "Radio X".
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + lineEnding + lineEnding + result.getSongTitle()
					: item.title;
			// Any non-zero status shows metadata_status_online, and 0 shows offline.
			shoutcastText = getString(result.status != 0
					? com.mivorio.dev516441.app480089.R.string.metadata_status_online
					: com.mivorio.dev516441.app480089.R.string.metadata_status_offline)
					+ lineEnding
					+ getString(com.mivorio.dev516441.app480089.R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
					+ lineEnding
					+ getString(com.mivorio.dev516441.app480089.R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))
					+ lineEnding
					+ getString(com.mivorio.dev516441.app480089.R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))
					+ lineEnding
					+ getString(com.mivorio.dev516441.app480089.R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always reset to empty here, so onPrepareDialog hides those
		// three sections for every freshly fetched result.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or an
	 * outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Swaps play and pause. Pause is shown only when playing and the service is on this screen's
	 * playlist. Both buttons are looked up lazily because the controls stub may not have been
	 * inflated when the fields were first read.
	 */
	private void updateControls(boolean isPlaying) {
		boolean showPause = (isPlaying && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev516441.app480089.R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev516441.app480089.R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Fixed feature switches of this screen type
	private static boolean showsSeekBar() {
		return false;
	}

	/**
	 * True when the cache service is bound, the name is non-empty, and the cache service's path
	 * for that name exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null uri counts as not new, which makes onPrepareDialog show an empty result for a live
	 * stream without a uri.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * First step of setting a sound when the app cannot yet write system settings. It asks for
	 * confirmation, then opens the system page that grants write-settings access for this package.
	 * onActivityResult picks up the result under request code 50 and continues with the storage
	 * step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case -2:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;

				case -1:
					// A Uri with the package: scheme points the settings screen at this package.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};

		String permissionRequest = getString(com.mivorio.dev516441.app480089.R.string.write_settings_permission_request);
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(permissionRequest, listener, cancelListener);
	}

	/**
	 * Static bridge into the private showTrackInfo, callable with any instance from within the
	 * package.
	 */
	static void showStreamInfo(Radio106787 radio, AudioItem item, MediaResult result) {
		radio.showTrackInfo(item, result);
	}

	/**
	 * Static helper that resets the dialog scroll offset of the given instance and returns the
	 * value written, 0.
	 */
	static int resetTrackInfoScroll(Radio106787 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Static helper that clears the pending track info item and returns null.
	 */
	static AudioItem clearTrackInfoItem(Radio106787 radio) {
		radio.pendingTrackInfoItem = null;
		return null;
	}

	/**
	 * Static helper that clears the running track info task and returns null.
	 */
	static TrackInfoTask clearTrackInfoTask(Radio106787 radio) {
		radio.trackInfoTask = null;
		return null;
	}

	// Hands the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A null service or null playlist makes this a no-op. When the service has no playlist at
		// all, the new one is handed over without copying any state.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.init() runs before any playlist comparison.
				Playlist.init();
				// If the service already holds this screen's old playlist, the index step is
				// skipped and only the playback state is copied.
				if (!servicePlaylist.matches((Object) playlist)) {
					// A service busy with an unrelated playlist is left alone, and nothing is
					// handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it points at the item the service
					// reports as current. Otherwise the current item is searched in the new
					// playlist, first as an item and then by uri. For example, a track moved from
					// index 4 to index 7 by an expansion ends up selected at 7.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or any other invalid index leaves the new playlist's own
					// selection unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes the service's playback state so the rows draw the right
				// play or pause status.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Empty or null messages are ignored. The lazily created Toast is updated in place.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean showsCurrentTime() {
		return true;
	}

	/**
	 * Tints the controls with the toolbar's text color. A textColor of -1 means the color is read
	 * from the toolbar_theme attribute; if that attribute resolves to no theme, listTextColor
	 * keeps its previous value.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, com.mivorio.dev516441.app480089.R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				listTextColor = textColor;
			}
		} else {
			listTextColor = textColor;
		}
		// The accent color starts as the text color and is replaced by the theme's accent color
		// when a toolbar theme is available.
		accentColor = listTextColor;
		int themeResId = ThemeUtils.getThemeResId(this, com.mivorio.dev516441.app480089.R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), listTextColor);
		}
		// The play, pause and stop icons are tinted with SRC_IN, so only their opaque pixels take
		// the color. The title and time labels get the same color as text.
		ImageView playView = (ImageView) findViewById(com.mivorio.dev516441.app480089.R.id.play);
		if (playView != null) {
			playView.setColorFilter(listTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(com.mivorio.dev516441.app480089.R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(listTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(com.mivorio.dev516441.app480089.R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(listTextColor);
		}
		TextView timeView = (TextView) findViewById(com.mivorio.dev516441.app480089.R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(listTextColor);
		}
		ImageView stopView = (ImageView) findViewById(com.mivorio.dev516441.app480089.R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(listTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position holds an
	 * item, the item is not a live stream, and, for ringtones only, the device has a telephone.
	 * Each failure shows its own long toast and returns. On success, SetRingtoneService receives
	 * the item, the playlist folder and the type, and reports back through the RINGTONE_SET or
	 * ERROR broadcast.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					// A live stream has no fixed file to use as a sound, so it is refused, with
					// the sound type named in the message.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(com.mivorio.dev516441.app480089.R.string.unable_to_set_live_stream,
										ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only TYPE_RINGTONE needs a telephone; notification and alarm sounds are
					// allowed on devices without one.
					if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(com.mivorio.dev516441.app480089.R.string.unable_to_set_no_external_storage,
						ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks up the time label on first use and does nothing while it is missing, so callers need
	 * no null checks.
	 */
	private void setCurrentTime(String str) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.mivorio.dev516441.app480089.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(str);
		}
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * Selects the track locally, then starts it through the service. Nothing happens unless the
	 * adapter has an item at that index and the service reference exists. setAutoPlay(false) is
	 * applied before the PLAY intent is sent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter check also filters out positions that the displayed list does not have, even
		// though the index was already written into the playlist.
		if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The intent names the service's own play action and class, with the track index as an
			// extra.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Nulling the title view makes updatePlaybackUi fetch and set the new now-playing
			// text, since it only sets the title when this field is null.
			trackTitleView = null;
			// Without a live binding, the play intent itself is used to bind, and the UI update is
			// left to onServiceConnected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String str) {
		// The text is remembered even when the view is missing, so it can be saved and restored.
		statusText = str;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.mivorio.dev516441.app480089.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(str);
		}
	}

	/**
	 * Constant switches for this screen: the cache-related calls get false, and getRepeatMode
	 * gives OFF, which the playlist manager handlers apply to every newly loaded or expanded list.
	 */
	private static boolean isCacheEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps a RingtoneManager type to its display name: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or
	 * TYPE_ALARM (4).
	 */
	private String ringtoneTypeName(int type) {
		String name = "";
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(com.mivorio.dev516441.app480089.R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(com.mivorio.dev516441.app480089.R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			name = getString(com.mivorio.dev516441.app480089.R.string.ringtone);
			break;

		default:
			// Any other value throws, for example 3 gives IllegalArgumentException "Invalid type:
			// 3".
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return name;
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager service to expand the playlist from the resource arrays and save
	 * the result. A template playlist with the path, source, saved shuffle mode and repeat OFF is
	 * published through the manager's static holder before the EXPAND intent goes out. The loading
	 * indicator is shown and stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
	 * it.
	 */
	private void loadPlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106787.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio106787_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio106787/radio_playlist_36";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The template is passed through the static holder rather than the intent, so it must be
		// set before startService.
		Radio106787_PlaylistManager.setCurrentPlaylist(expander.build());
		// Only resource ids travel in the intent; the manager service resolves the arrays itself.
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID",
				com.mivorio.dev516441.app480089.R.array.Radio106787_track_files);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID",
				com.mivorio.dev516441.app480089.R.array.Radio106787_track_titles);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.mivorio.dev516441.app480089.R.array.Radio106787_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.mivorio.dev516441.app480089.R.array.Radio106787_track_types);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106787_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Binds the playlist to the list, restores the saved scroll row, then performs any pending
	 * auto-play. The adapter is created on the first call and only given the new playlist
	 * afterwards, so row views are reused.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// Returns early while the list view is missing; onCreate sets it before any playlist can
		// arrive.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					com.mivorio.dev516441.app480089.R.layout.audio_list_row_radio106787));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The saved row is applied on every refresh.
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			boolean currentIsPlayingPlaylist;
			// The auto-play rule matches onServiceConnected: start only if the service is stopped,
			// or paused on another playlist. autoPlayTrack is cleared whenever it was set, and
			// autoPlayPending is cleared only once a playlist and service were both present to act
			// on it.
			if (autoPlayTrack >= 0) {
				currentIsPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentIsPlayingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no auto-play request there is nothing left to do.
				if (!autoPlayPending) {
					return;
				}
				currentIsPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentIsPlayingPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Mode preferences live in a private file named after AudioActivity; any screen opening that
	 * name reads and writes the same values.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the saved shuffle mode from preferences. If none is saved, it uses the playlist's
	 * mode, then the service's, then SEQUENTIAL. For example, with no saved value, no playlist and
	 * no service, the result is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant.
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreScrollPosition() {
		// getPreferences uses a private file named after this activity class, so the saved row
		// does not mix with other screens. The row defaults to 0 when nothing was saved.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row plus the playlist's state and current index. It runs in
	 * onPause and before a refresh, so restoreScrollPosition returns to the same place.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listScrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example with an empty list or a single row
			// taller than the screen; 0 is stored instead.
			if (listScrollPosition == -1) {
				listScrollPosition = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listScrollPosition);
					if (playlist != null) {
						// Assumes playlist.state is non-null whenever a playlist exists.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Stops the blink ticks and forces the time label visible, so it cannot stay hidden if
	 * blinking stops in its invisible phase.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Central check used throughout: true only when the service exists and its playlist is the
	 * same playlist as this screen's.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23, write-settings access needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Sets the seek bar, if one is in the layout, and the time label back to zero.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.mivorio.dev516441.app480089.R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * A null TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, typical of devices
	 * without cellular radio, returns false.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or absent storage does not.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view shows the loading indicator.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// Applied once the options menu provides the refresh item
			pending = true;
		}
		progressStartPending = pending;
	}

	/**
	 * Collapses the loading indicator if the menu exists, and always drops a deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Updates title, time and play or pause only while the service plays this screen's playlist.
	 * When playing, it schedules one progressUpdater tick a second later, which keeps itself
	 * going.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			// Without a current track the time reads "0:00", and the title is left as it is.
			if (audioService.hasCurrentTrack()) {
				// The title is only set when the cached view is null, which playTrack and onStop
				// arrange deliberately.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}
			// The buttons follow the service's playing flag even when no track is current.
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Asks the playlist manager service to write the current playlist to its JSON file. The
	 * playlist goes through the static holder, so it is set before the intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106787.PlaylistManager.action.SAVE", null,
				this, Radio106787_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106787_playlist.json");
		Radio106787_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The info entry is offered only when the row has an item; otherwise a generic
				// header is used.
				menu.add(6, position, 0, com.mivorio.dev516441.app480089.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.mivorio.dev516441.app480089.R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a telephone, matching the check in setRingtone.
			if (ringtoneAllowed && isPhoneAvailable())
				menu.add(1, position, 0, com.mivorio.dev516441.app480089.R.string.audio_context_menu_ringtone);
			if (notificationSoundAllowed)
				menu.add(2, position, 0, com.mivorio.dev516441.app480089.R.string.audio_context_menu_notification_sound);
			if (alarmSoundAllowed)
				menu.add(3, position, 0, com.mivorio.dev516441.app480089.R.string.audio_context_menu_alarm_sound);
			if (shareAllowed) {
				menu.add(4, position, 0, com.mivorio.dev516441.app480089.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev516441.app480089.R.string.Radio106787_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev516441.app480089.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;

		default:
			break;
		}

		// The superclass still sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == com.mivorio.dev516441.app480089.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The track sent is the playlist's current index, 0 without a playlist;
					// getCurrentIndex can be -1, as the share handler checks.
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
					// Play also carries the player type as an extra, unlike playTrack.
					playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == com.mivorio.dev516441.app480089.R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == com.mivorio.dev516441.app480089.R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == com.mivorio.dev516441.app480089.R.id.prev) {
				// When another playlist is playing, previous and next only move the selection here
				// and redraw all rows, so the other session is not disturbed.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			} else if (viewId == com.mivorio.dev516441.app480089.R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
			} else if (viewId == com.mivorio.dev516441.app480089.R.id.indicator_shuffle) {
				// The toggle reads the mode through getPlaylistMode, so a saved preference wins
				// over the playlist field.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(com.mivorio.dev516441.app480089.R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(com.mivorio.dev516441.app480089.R.string.audio_shuffle_is_off));
			} else if (viewId == com.mivorio.dev516441.app480089.R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
				// there is no playlist. For example, ALL_TRACKS becomes OFF with the repeat_is_off
				// toast.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(com.mivorio.dev516441.app480089.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(com.mivorio.dev516441.app480089.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(com.mivorio.dev516441.app480089.R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info: remembers the item and opens the progress dialog; onPrepareDialog(3) then
		// starts the fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
		// Setting a sound first needs write-settings access and then storage access. Groups 1, 2
		// and 3 become request codes 1, 2 and 3, and the position travels as the second argument.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings())
					requestStoragePermissionAndSet(1, position);
				else
					requestWriteSettingsPermission(1, position);
			}
			break;

		case 2:
			if (notificationSoundAllowed) {
				if (canWriteSettings())
					requestStoragePermissionAndSet(2, position);
				else
					requestWriteSettingsPermission(2, position);
			}
			break;

		case 3:
			if (alarmSoundAllowed) {
				if (canWriteSettings())
					requestStoragePermissionAndSet(3, position);
				else
					requestWriteSettingsPermission(3, position);
			}
			break;

		// Share builds the same text as buildListeningText; an empty text falls back to
		// listening_to with the app name.
		case 4:
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String listeningText = buildListeningText(audioItem);
						String shareText = listeningText.length() == 0
								? getString(com.mivorio.dev516441.app480089.R.string.listening_to,
										AppInfo.getAppName(this, themeColor))
								: listeningText;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		// Download and then play: a PLAY intent for this row is wrapped in a PendingIntent that
		// the cache download fires when done. The intent carries the playlist id, the manager's
		// action prefix and a second PendingIntent that reloads the saved playlist, so the service
		// can find the list even if this screen is gone.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Fresh request codes from IdGenerator keep the two PendingIntents distinct,
					// since PendingIntents that differ only in extras would otherwise be treated
					// as the same one.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
							Radio106787_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
					}
					// The load intent points at the same JSON file that savePlaylist writes.
					Intent loadIntent = Radio106787_PlaylistManager.createLoadIntent(this, "Radio106787_playlist.json");
					playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					// Flags 0 create a mutable PendingIntent.
					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoPlayIntent != null) {
						// The download goes straight to the bound cache service when possible and
						// falls back to a DOWNLOAD intent carrying the same uri and autoplay data.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Plain download without auto-play, with the same bound or intent fallback. Live streams
		// and non-downloadable items are skipped.
		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.requestDownload(audioItem.uri);
					}
				}
			}
			break;

		// Cancelling needs the bound cache service; without it this does nothing.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		// Both groups just play the row, the same as a tap.
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop apply only to the row that is current in the playlist the service is
		// playing; for any other row they do nothing.
		case 16:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		// Resets a row's saved progress to 0. For the row currently playing in this playlist,
		// playback is stopped first and auto-play disabled. For any other row, the reset needs the
		// bound cache service. The rows are redrawn only if something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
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

		// Deletes the row's cached file, through the bound service or a DELETE intent.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteCache(audioItem.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Local broadcasts stay inside this app's process; onStart registers the receivers on this
		// manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.mivorio.dev516441.app480089.R.string.Radio106787_activity_title);
		// The control bar is inflated into its stub here, which is why the button fields are
		// looked up only after this block.
		ViewStub stub = (ViewStub) findViewById(com.mivorio.dev516441.app480089.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.mivorio.dev516441.app480089.R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id given in the radio_controls
			// layout.
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(com.mivorio.dev516441.app480089.R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(com.mivorio.dev516441.app480089.R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = ((ImageButton) findViewById(com.mivorio.dev516441.app480089.R.id.stop));
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = ((RecyclerView) findViewById(com.mivorio.dev516441.app480089.R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved once; -1 marks it unset.
		if (themeColor == -1) {
			themeColor = AppInfo.getAppNameResId(this);
		}
		boolean gettingTrackInfo;
		// Restores dialog, status and loading-indicator state after recreation; on a fresh start
		// all of it keeps its defaults.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress counts as getting track info even if the dialog itself was not
			// showing.
			if (pendingTrackInfoItem != null) {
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
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Both extras use defaults when absent: -1 for the auto-play track and false for the
			// notification flag.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of track 0 is requested only on a first launch that is not from a
		// notification; a recreated activity (non-null bundle) never auto-plays from here.
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		// If the manager is not already loading, this screen decides how to obtain the playlist.
		if (!Radio106787_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					com.mivorio.dev516441.app480089.R.array.Radio106787_track_types,
					com.mivorio.dev516441.app480089.R.array.Radio106787_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A cached playlist older than a day is reloaded
				long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
				Intent loadIntent = new Intent("com.mivorio.dev516441.app480089.Radio106787.PlaylistManager.action.LOAD",
						null, this, Radio106787_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
						"Radio106787_playlist.json");
				loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
				// The result arrives later as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
				// triggers loadPlaylist.
				startService(loadIntent);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with no broadcast round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio106787/radio_playlist_36";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						com.mivorio.dev516441.app480089.R.array.Radio106787_track_files,
						com.mivorio.dev516441.app480089.R.array.Radio106787_track_titles,
						com.mivorio.dev516441.app480089.R.array.Radio106787_track_descriptions,
						com.mivorio.dev516441.app480089.R.array.Radio106787_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// The manager is already working. A fresh start recomputes expandability; a recreated
			// activity keeps the restored values.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						com.mivorio.dev516441.app480089.R.array.Radio106787_track_types,
						com.mivorio.dev516441.app480089.R.array.Radio106787_track_files);
			}
			if (Radio106787_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this,
				(LinearLayout) findViewById(com.mivorio.dev516441.app480089.R.id.contentAdLayout));
		// "window" is the WINDOW_SERVICE name. The rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes the tint come from the toolbar theme until onToolbarSwatchReady supplies a
		// color.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields.
			trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev516441.app480089.R.layout.audio_track_info,
					null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							// Closing the dialog clears the flag, so it is neither saved nor
							// reopened after recreation.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(com.mivorio.dev516441.app480089.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog aborts the fetch and removes the dialog. This only
			// happens when a task exists; otherwise the dialog just closes.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev516441.app480089.R.menu.radio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(com.mivorio.dev516441.app480089.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.mivorio.dev516441.app480089.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.mivorio.dev516441.app480089.R.id.share);
		}
		// Once refreshItem is captured, showRefreshAction can expand it directly.
		if (refreshNeeded) {
			refreshItem = menu.findItem(com.mivorio.dev516441.app480089.R.id.refresh);
			if (progressStartPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(com.mivorio.dev516441.app480089.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this,
				(LinearLayout) findViewById(com.mivorio.dev516441.app480089.R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode mode2;

		switch (item.getItemId()) {
		// This screen only reports that there is no current track.
		case com.mivorio.dev516441.app480089.R.id.goto_current_track:
			Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case com.mivorio.dev516441.app480089.R.id.refresh:
			// The list position is saved first, so the refresh after expansion returns to the same
			// row.
			saveListPosition();
			loadPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case com.mivorio.dev516441.app480089.R.id.repeat_mode_all:
			if (playlist != null) {
				mode2 = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode2, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case com.mivorio.dev516441.app480089.R.id.repeat_mode_off:
			if (playlist != null) {
				mode2 = Playlist.RepeatMode.OFF;
				setRepeatMode(mode2, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case com.mivorio.dev516441.app480089.R.id.repeat_mode_single:
			if (playlist != null) {
				mode2 = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode2, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		// Share prefers what the service is playing, ignoring the no_track placeholder and
		// appending the item's uri when allowed; this happens whenever the service has a current
		// track, from any playlist. Without one, the playlist's current item is described. An
		// empty result falls back to the app name.
		case com.mivorio.dev516441.app480089.R.id.share:
			String shareText = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(com.mivorio.dev516441.app480089.R.string.no_track))) {
					shareText = getString(com.mivorio.dev516441.app480089.R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.shouldShareUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Only reached with a valid current index, so buildListeningText gets an actual
				// item.
				shareText = buildListeningText(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(com.mivorio.dev516441.app480089.R.string.listening_to,
						AppInfo.getAppName(this, themeColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;

		case com.mivorio.dev516441.app480089.R.id.shuffle_mode_off:
			mode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(mode, null);
			handled = false;
			break;

		case com.mivorio.dev516441.app480089.R.id.shuffle_mode_on:
			mode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(mode, null);
			handled = false;
			break;

		case com.mivorio.dev516441.app480089.R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configurationChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Nothing is filled unless the flag is set and the view exists, so a dialog shown without
		// data keeps its old contents.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.title_text);
				if (titleView != null) {
					// An empty title shows the track_has_no_title string instead.
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(com.mivorio.dev516441.app480089.R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.artist_heading);
				View line = trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.album_heading);
				line = trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.year_heading);
				line = trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.shoutcast_heading);
				line = trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.description_heading);
				line = trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView
						.findViewById(com.mivorio.dev516441.app480089.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Only the description section restores the saved scroll offset.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(com.mivorio.dev516441.app480089.R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling right away would be clamped to the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Without a pending item, the error runnable is posted instead of starting any task.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams query stream metadata unless the uri matches lastBadHtml, in which
				// case an empty result is shown at once.
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						Radio106787StreamInfoListener listener = new Radio106787StreamInfoListener(this, item);
						StreamInfoTask2 task = new StreamInfoTask2(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, MediaResult.empty());
					return;
				}
				// Files bundled as assets are read through a file descriptor; every other item is
				// fetched by uri with StreamInfoTask.
				pendingTrackInfoItem = item;
				Radio106787TrackInfoListener listener2 = new Radio106787TrackInfoListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener2);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String folderPath = playlist != null ? playlist.folder : null;
						// The asset path joins the playlist folder and the uri, for example folder
						// "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder uses
						// the uri alone.
						String path = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + uri : uri;
						// openFd throws IOException for a missing asset and also for assets stored
						// compressed in the package.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						// On failure, the fetch state is cleared and a fallback runnable for the
						// item is posted to the main thread.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Radio106787TrackInfoFallback(this, item));
						}
						return;
					}
				}
				StreamInfoTask task2 = new StreamInfoTask(listener2);
				trackInfoTask = task2;
				task2.execute(new String[] { item.uri });
				return;
			}
			if (mainHandler != null) {
				mainHandler.post(new Radio106787TrackInfoError(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// An empty grantResults, which happens when the request is interrupted, counts as
			// denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, 2);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are reset on restart only for expandable playlists.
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
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is parcelled only while a fetch is pending; on restore its presence alone marks
		// a fetch in progress.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Read again on each start, so a preference changed elsewhere applies when the screen
		// returns.
		streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
			// The START action with player type 3 is sent through the bind intent;
			// BIND_AUTO_CREATE creates the service if it is not running.
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// The filter covers the five service broadcasts AudioServiceReceiver handles;
		// CATEGORY_DEFAULT is added to match how the broadcasts are tagged.
		if (audioServiceReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev516441.app480089.Radio106787.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev516441.app480089.Radio106787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev516441.app480089.Radio106787.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev516441.app480089.Radio106787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev516441.app480089.Radio106787.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		// Updates the controls from whatever service reference is already held. The first time
		// there is none, and onServiceConnected does the update instead.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio106787_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The audio binding is released only if it completed; both flags reset so the next onStart
		// binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Unbound unconditionally, matching the unconditional bind in onStart.
		unbindService(cacheConnection);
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
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarBackgroundColor) {
		if (statusBarColor != -1) {
			toolbarColor = statusBarColor;
			LinearLayout controlsView = (LinearLayout) findViewById(com.mivorio.dev516441.app480089.R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(toolbarBackgroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev516441.app480089.R.layout.audio_main);
	}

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
	 * Reacts to the playlist manager service. LOADED and EXPANDED take the manager's playlist,
	 * give it repeat OFF and the saved shuffle mode, sync it to the service and redraw the list.
	 * NOT_LOADED starts an expansion from resources. An ERROR with ERROR_EXPANDING status hides
	 * the loading indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app480089.Radio106787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced, so it compares against the old
				// list: true when the service has no playlist or is on the same one.
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The loaded playlist is read from the manager's static holder; a null there
				// leaves the screen unchanged.
				Playlist tempPlaylist = Radio106787_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before refreshList, so a pending auto-play sees the
					// new list in the service.
					syncServicePlaylist(playlist);
					refreshList();
					// A freshly loaded list is written straight back to its file; the expansion
					// path saves through the SAVE_AFTER_EXPANDING extra instead.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					showsSeekBar();
					showsCurrentTime();
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheEnabled();
				}
				return;
			}
			// No saved playlist was usable, so the list is expanded from the resources instead.
			if ("com.mivorio.dev516441.app480089.Radio106787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadPlaylist();
				return;
			}
			// Same handling as LOADED, without saving or blinking; the loading indicator is hidden
			// afterwards even when no playlist was published.
			if ("com.mivorio.dev516441.app480089.Radio106787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist tempPlaylist = Radio106787_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				hideRefreshAction();
				return;
			}
			// Only ERROR broadcasts reach the status check; PLAYLIST_SAVED needs no handling.
			if (!"com.mivorio.dev516441.app480089.Radio106787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev516441.app480089.Radio106787.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Mirrors the service's playback broadcasts into the controls. Every broadcast is ignored
	 * unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist())
				return;
			if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException if the STATE extra is missing.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				// Preparing already shows the pause button and resets progress before playback
				// actually starts.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updateControls(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					resetProgress();
					updateControls(false);
					stopBlinking();
					// A stop clears the title unless it already shows no_track; for example "Song
					// X" becomes "", and "No track" stays.
					if (statusText != null
							&& !statusText.equals(getString(com.mivorio.dev516441.app480089.R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Playing restarts the position updates and shows a steady time label.
				case Playing:
					showsSeekBar();
					showsCurrentTime();
					updatePlaybackUi();
					updateControls(true);
					stopBlinking();
					break;

				// Paused keeps the last position on screen and blinks it.
				case Paused:
					updateControls(false);
					startBlinking();
					break;

				default:
					break;
				}

				// Every state change redraws all rows so each row's play state indicator stays
				// current.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Positions come from the SEEK_POSITION extra, 0 when it is absent.
			if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
					return;
				}
				showsCurrentTime();
				int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
				setCurrentTime(formatTime(position));
				return;
			}
			if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String text = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text is blanked while the service is
				// stopped and the title does not already read no_track, so a late update cannot
				// bring back a stopped track's name.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(com.mivorio.dev516441.app480089.R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(com.mivorio.dev516441.app480089.R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// TRACK_CHANGED needs no handling here; ERROR puts its message in the title when
			// present.
			if (!"com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Owning activity, set before execute; all state is read through it on the background
		 * thread.
		 */
		Radio106787 activity;

		/**
		 * Runs off the main thread and returns whether any cache entry changed. With a service,
		 * each row's downloaded flag is checked against its file, queued downloads are started if
		 * auto-download is on, stale playing or streaming states are set to STOPPED, and the
		 * current item gets STREAMING, PLAYING or PAUSED. Without a service, only the downloaded
		 * flags are checked. The loops stop early once cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Read once before the loop so every row uses the same settings.
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Whether the service is on this playlist decides which row, if any, counts as
					// the current one.
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist the current item is the empty item, and playingPlaylist
					// being false already excludes every row from the current-item branch.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean matchesCurrentItem = trackItem.isSameAs(currentItem);
							// Rows without a cache entry skip reconciliation but can still receive
							// a playing state below.
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A row marked downloaded whose file is gone, or whose cache
								// storage is unavailable, is marked not downloaded. For example, a
								// deleted file turns downloaded true into false and sets changed.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued rows are requested only when auto-download is on and the
								// track is a downloadable non-stream.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(trackItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !matchesCurrentItem)) {
									// A row still marked playing or streaming that is no longer
									// the current item of the active playlist is set to STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row gets STREAMING or PLAYING from the service's flags,
							// or PAUSED; in any other state it is left as it is.
							if (playingPlaylist && matchesCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// The no-service pass only reconciles the downloaded flags; the continue
					// statements skip rows that need no write, so changed is set only when
					// something was written.
					int trackCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// The boolean is boxed as the task result and unboxed in onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list view is checked because the task can finish after the list was torn down.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
