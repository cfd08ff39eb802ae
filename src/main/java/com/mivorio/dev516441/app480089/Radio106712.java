/*
 * Shows a playlist of radio and audio tracks with play, pause, stop, previous and next controls,
 * and lets the user share a track, set it as a ringtone, notification or alarm sound, or view its
 * stream or file info. onStart binds AudioService for playback and AudioCacheService for
 * downloads, and registers three local broadcast receivers; onStop saves the playlist, unbinds
 * both services and unregisters the receivers. The playlist either comes from
 * Radio106712_PlaylistManager, which is driven by LOAD, EXPAND and SAVE service intents and
 * answers with broadcasts, or is built directly from resource arrays in onCreate. Both the service
 * connection and setupAdapter reconcile the activity's playlist with the service's playlist and
 * consume a one-shot auto-play request. Track info runs from a context menu item, through a
 * progress dialog whose prepare step starts a background task, to a listener that calls
 * showTrackInfo, which shows the info dialog.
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
 * Audio player with playlist
 */
public class Radio106712 extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener {
	private static boolean enabled = true;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
	 * can be reached, passing the key "material".
	 */
	private static MivorioActivity.ParentChecker sharedHelper =
			new MivorioActivity.ParentChecker();

	/**
	 * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * these values.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These request codes serve both as the ActivityCompat.requestPermissions code and as the
	 * switch key in requestRingtonePermission and onRequestPermissionsResult, where 1, 2 and 3 map
	 * to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
	 */
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_ALARM = 3;

	/**
	 * Toolbar swatch background, set by onToolbarSwatchReady and painted onto the player controls
	 * layout.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; it is saved in the instance state and compared against the
	 * no_track string before the title is blanked.
	 */
	private String statusText;
	/**
	 * Set in playbackConnection.onServiceConnected and cleared in onDestroy; nearly every use
	 * checks it for null first because binding is asynchronous.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop so it doesn't keep
	 * working on a stopped activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog; onCreateDialog inflates it, onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's ScrollView; it is saved and restored so the
	 * description stays where the user left it across recreation.
	 */
	int trackInfoScrollY;

	/**
	 * Texts shown in the info dialog; they are kept in fields so they can be saved in the Bundle
	 * and shown again after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched. When it is saved as non-null, onCreate treats track info
	 * as still in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask pendingInfoTask;
	/**
	 * Compared by isNewBadUrl; a live stream whose URL equals it skips the network fetch. It is
	 * saved under the key "LastBad7Html".
	 */
	volatile String lastBadUrl;

	/**
	 * True when the playlist resources can be expanded by the playlist manager; it decides whether
	 * onStop saves the playlist and whether onRestart resets ads.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request to start track 0. It is true only on a fresh launch that didn't come from a
	 * notification, and it is cleared by whichever of onServiceConnected or setupAdapter consumes
	 * it first.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner should be shown once the options menu item exists; it is
	 * saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item entirely.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is shown; the OK button and cancel clear it, and
	 * onPrepareDialog fills nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. It may be replaced by the service's own instance when both
	 * describe the same list.
	 */
	private Playlist playlist;
	private PendingTask cacheConnectionHolder;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet set; onCreate replaces it with AppInfo.getAppNameResId and share text later
	 * passes it to AppInfo.getAppName.
	 */
	int themeColor = -1;

	/**
	 * -1 in either field means no permission flow is pending. pendingPermissionType holds the
	 * playlist position passed as checkedItem, which the permission callbacks pass on to
	 * setRingtoneFromItem.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionType = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Initial colours; applyThemeColor, which onCreate calls, overwrites both before any control
	 * is tinted.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * serviceBound is set by the connection callback; serviceBinding marks a bind already
	 * requested, so onStart doesn't request a second one while the first is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Gate the context menu entries and their handlers. Ringtone, notification and alarm start
	 * disabled; share starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;

	/**
	 * Visibility that the next blink step applies to the time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * A no-argument Handler uses the Looper of the thread that creates it, which for an activity
	 * is the main thread; results from background tasks are posted through it so dialogs are
	 * touched only on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 when there is none; it takes
	 * precedence over autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrackIndex = -1;

	/** Keep reference to audio service once bound */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Unwraps the service from the binder's serviceRef and then reconciles playlists. If the
		// service already holds a list that is the same as ours, the activity adopts the service's
		// instance so both share one current index and state; if the service holds no list or an
		// empty one, the service is given ours. A one-shot auto-play request is then served.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update UI if service is active
			updatePlaybackUi();

			// A paused service on this list means the time text should blink, just as it does
			// after a Paused broadcast.
			if (audioService != null && isPlayingCurrentTrack()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				// Start blinking time
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist audioServiceList = audioService.getPlaylist();
				if (audioServiceList != null && audioServiceList.size() != 0) {
					// Audio service has a list: use it if it is the same list
					if (playlist.isSamePlaylist(audioServiceList)) {
						playlist = audioServiceList;
						// Every path that hands this activity's playlist to the service sets the
						// player type to 3, the same value the PLAYER_TYPE extras carry, and turns
						// off the service's own auto-play.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter playlistAdapter =
								(PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(audioServiceList);
						}
					}
				} else {
					// Have no list from audio service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Do we have a track to auto-play?
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentTrack()) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				// Same rule for the first-launch default: start track 0 unless the service is
				// busy.
				if (autoPlayPending) {
					// Start playing track 0
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentTrack()) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioService is kept, so later calls still reach the last instance; only the bound
			// flag changes.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service selects the shared cache file, merges this screen's own cache
	 * file into it, and then starts a fresh CacheSyncTask. The task's activity field must be set
	 * before execute because doInBackground reads every value through it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio106712_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio106712.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnectionHolder = null;
		}
	};

	/** Toggles the current time text to make it blink */
	private BlinkController progressBlinker =
			new BlinkController(new Runnable() {
				// Each run flips the time text between visible and invisible; startBlinking and
				// stopBlinking drive the BlinkController that calls it repeatedly.
				@Override
				public final void run() {
					// Toggle text visibility
					if (currentTimeText != null) {
						currentTimeText.setVisibility(blinkVisible ?
								View.VISIBLE
								: View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});

	/** Updates seek bar and time text once a second while playing */
	private Runnable progressUpdater = new Runnable() {
		// The service reports -1 when it has no position, and that case shows "0:00". The runnable
		// reposts itself one second later only while the service is playing, so pausing or
		// stopping ends the loop. It reposts on the seek bar when one exists and on the time text
		// otherwise.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				int progress = audioService.getPosition();
				if (progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeText.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/** Convert AudioItem to share text */
	private String buildTrackTitle(AudioItem item) {
		// Builds the share text for an item. A title "Song" with artist "A", no album and year
		// "1999" gives "Song (A, 1999)". An empty or null title falls back to the URI alone, with
		// no details and no appended URL. A null item yields an empty body. The result is always
		// passed through the listening_to format string.
		String text = "";
		if (item != null) {
			text = item.title;
			if (text == null || text.length() <= 0) {
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Commas appear only between parts that are present: artist and album without a
				// year gives "(A, B)", and a year alone gives "(1999)".
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}
					text += ")";
				}
				// Items that allow it get their URI appended after a single space, for example
				// "Song (A) http-stream-uri".
				if (item.shouldShareUri()) {
					// Append URL
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/** Request permission to save file, then set the ringtone */
	private void requestRingtonePermission(int requestCode, int checkedItem) {
		// Both values are stored before anything else because the rationale dialog and
		// onRequestPermissionsResult finish the job later and read them back.
		pendingRequestCode = requestCode;
		pendingPermissionType = checkedItem;
		// Storage write permission is needed before the ringtone service can save a file. When the
		// system says a rationale should be shown, a confirm dialog comes first and only OK
		// actually requests the permission. Otherwise it is requested directly, and either way the
		// outcome arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// No permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show dialog, then request permission
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Radio106712.this,
												new String[] { Manifest.permission
														.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									// Cancel and any other button abandon the pending operation,
									// so a later result can't act on stale values.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingPermissionType = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPermissionType = -1;
							}
						};
				showPermissionDialog(getString(R.string
						.file_save_permission_request), listener,
						cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission
								.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission granted: perform operation
			switch (requestCode) {
				case PERMISSIONS_REQUEST_RINGTONE:
					setRingtoneFromItem(checkedItem, RingtoneManager
							.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_NOTIFICATION:
					setRingtoneFromItem(checkedItem, RingtoneManager
							.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_ALARM:
					setRingtoneFromItem(checkedItem, RingtoneManager
							.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Clears the pending fetch and then does all view work through the handler, because it can be
	 * called from info task listeners via showStreamInfo. It removes the progress dialog, builds
	 * the title and stream status text, and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final MediaResult result) {
		pendingInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				/** Show track info dialog */
				@Override
				public final void run() {
					Radio106712.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					String NEW_LINE = System.getProperty("line.separator");
					String metadata;
					// An empty result is recognised by identity with the object
					// MediaResult.empty() returns; only a real result contributes a song title and
					// listener figures.
					if (result != null && result != MediaResult.empty()) {
						metadata = result.getSongTitle();
						// The stream's current song follows the item title after a blank line, for
						// example "Station", an empty line, then "Artist - Song".
						if (metadata.length() > 0) {
							trackInfoTitle = item.title + NEW_LINE
									+ NEW_LINE + metadata;
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status selects the online text. The current and unique
						// listeners, peak, maximum and bitrate lines follow, each ended by the
						// platform line separator.
						trackInfoShoutcast =
								getString(result.status != 0 ?
										R.string.metadata_status_online
										: R.string
										.metadata_status_offline) + NEW_LINE
								+ getString(R.string
										.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) + NEW_LINE
								+ getString(R.string.metadata_peak_listeners,
								result.peakListeners) + NEW_LINE
								+ getString(R.string.metadata_max_listeners,
								result.maxListeners) + NEW_LINE
								+ getString(R.string.metadata_bitrate,
								result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// This path never fills artist, album or year, so onPrepareDialog hides those
					// sections; only the title, stream status and description can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// A newly fetched info dialog starts at the top instead of at a scroll offset
					// left over from an earlier item.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Package-level static access for other classes, such as info task listeners, to this
	 * activity's state. The clear and reset helpers return the value they store.
	 */
	static void showStreamInfo(Radio106712 radio, AudioItem item, MediaResult result) {
		radio.showTrackInfo(item, result);
	}

	static int resetTrackInfoScroll(Radio106712 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearTrackInfoItem(Radio106712 radio) {
		radio.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio106712 radio) {
		radio.pendingInfoTask = null;
		return null;
	}

	/** Update shuffle mode */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String toastText) {
		// Applied both to the activity's list and to the service's list, which may be a separate
		// object, and then persisted under PLAYLIST_MODE, which getShuffleMode reads first on
		// later calls.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		} else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so a getShuffleMode call right after this already
				// sees the new mode.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/** Update repeat mode */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String toastMessage) {
		// Notify audio service
		if (audioService != null) {
			// The service is told through its own setter, while the local list only gets the
			// field; the mode is also persisted under REPEAT_MODE.
			audioService.setRepeatMode(repeatMode);
		}

		// Update playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/** Show a confirmation dialog before asking for a permission */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener that tells them apart by the which argument; dismissing
		// with back or a touch outside goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/** Show play or pause control */
	private void updateControlButtons(boolean playing) {
		// Pause shows only while playing and while the service's list is this one; otherwise play
		// shows. The buttons are looked up lazily and cached in fields.
		boolean showPause = playing && isPlayingCurrentTrack();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/** Check whether a cached file exists on disk */
	private boolean hasLocalFile(String fileName) {
		// Needs a bound cache service to resolve the file path; a null or empty name, or no
		// service, counts as no file.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean isNewBadUrl(String url) {
		// True for any non-null URL that differs from lastBadUrl; a null URL gives false.
		return url != null && !url.equals(lastBadUrl);
	}

	/** Ask user to allow writing system settings */
	private void requestWriteSettingsPermission(int requestCode, int checkedItem) {
		// Unlike the storage permission, writing system settings is granted on a system settings
		// screen. OK opens it for this package with request code 50, and onActivityResult then
		// resumes the flow with the stored pending values.
		pendingRequestCode = requestCode;
		pendingPermissionType = checkedItem;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
								Radio106712.this.startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				});
	}

	/** Update playlist being used by audio service, keeping its position */
	private void syncAudioServicePlaylist(Playlist newPlaylist) {
		// Installs a new playlist in the service while keeping the service's playback position.
		// When the service's list doesn't match the activity's list and isn't the same playlist as
		// the new one, the service is left untouched. Otherwise the current index carries over,
		// the service state is copied, and the new list is installed.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.init();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only when the item at that index is the
					// item the service is actually playing. Otherwise the playing item is looked
					// up in the new list, first as an item and then by URI. If it isn't found the
					// index stays -1 and the new list's current index is left unchanged.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied so list rows can show the right state without waiting for the next
				// service broadcast.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/** Show auto-dismissing toast */
	private void showToast(String toastText) {
		// One Toast is created and reused, and only its text changes, so quick successive messages
		// reuse that one toast instead of creating new ones.
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/** Apply toolbar text color and derived accent color to the player controls */
	private void applyThemeColor(int textColor) {
		// -1 means use the text colour from the toolbar theme. The accent colour is then derived
		// from the same theme, falling back to the text colour when no theme is set. Only the text
		// colour tints the play, pause and stop icons and the title and time texts.
		if (textColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R
					.attr.toolbar_theme);
			if (themeId != 0) {
				this.toolbarTextColor = ThemeUtils
						.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			this.toolbarTextColor = textColor;
		}

		this.toolbarAccentColor = this.toolbarTextColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.toolbarAccentColor = ThemeUtils
					.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
							this.toolbarTextColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.toolbarTextColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.toolbarTextColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/** Start the service that sets the item as ringtone, notification or alarm sound */
	private void setRingtoneFromItem(int position, int type) {
		// Checks run in a fixed order, each ending with a long toast: storage mounted, playlist
		// present, valid position, not a live stream, and for TYPE_RINGTONE a telephony-capable
		// device. Only then is SetRingtoneService started with the item, the playlist folder and
		// the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// hasTelephony answers true when there is no TelephonyManager, so only a
					// device reporting PHONE_TYPE_NONE is refused a ringtone; notification and
					// alarm sounds skip this check.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The time view is found lazily because onStop doesn't clear it and the controls are inflated
	 * from a stub.
	 */
	private void setTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/** Start playing the track at the given position */
	private void playTrack(int position) {
		// Update currently playing index
		if (playlist != null) {
			// The index is set first so the list handed to the service already points at the
			// chosen track. Nothing is sent unless the adapter has an item at that position and
			// the service is bound.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null
				&& audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// The service receives its play action with the track index as an extra.
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX",
					position);
			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi look the view up again and
			// rewrite the title, since it only sets the title when this field is null.
			trackTitleView = null;

			// When not yet bound, the same intent is bound; the UI update then happens in
			// onServiceConnected instead of here.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			// Update UI
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(String text) {
		// Kept in a field because it is saved in the instance state and compared against no_track
		// by the broadcast handlers.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/** Convert RingtoneManager.TYPE_* to display text */
	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types have display names; any other value throws
		// IllegalArgumentException, and callers here pass only those three.
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	private static String getPlaybackEventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/** Ask the playlist manager to expand the built-in playlist */
	private void loadPlaylist() {
		// The built playlist is registered with the manager through its static setter before the
		// EXPAND intent starts, and the resource array ids tell the manager what to expand. With
		// SAVE_AFTER_EXPANDING set, the manager saves to the JSON file itself. The result comes
		// back as a PLAYLIST_EXPANDED broadcast, which hides the refresh spinner shown here.
		Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106712.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio106712_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio106712/radio_playlist_16";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio106712_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio106712_track_files);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio106712_track_titles);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio106712_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio106712_track_types);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106712_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshIndicator();
	}

	private void setupAdapter() {
		// Creates the adapter the first time and afterwards only swaps its playlist, then restores
		// the saved scroll row. The one-shot auto-play follows the same rule as
		// onServiceConnected: play if the service is stopped, or paused on another list. Here the
		// list check compares against the service's list directly.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this,
					playlist, R.layout
					.audio_list_row_radio106712));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				// Auto-play indicated track unless the service is busy with this list
				boolean isPlayingCurrentList =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService
						.isPaused() && !isPlayingCurrentList) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (!autoPlayPending) {
				// Nothing is pending, so autoPlayPending stays false and the method ends.
				return;
			} else {
				// Auto-play first track if not already playing
				boolean isPlayingCurrentList =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService
						.isPaused() && !isPlayingCurrentList) {
					playTrack(0);
				}
			}
			// Reached after either branch, so an explicit index also cancels the track 0 request.
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
		// getPreferences, the activity-private file that holds the list scroll row.
		return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", MODE_PRIVATE);
	}

	/** Return playlist shuffle mode */
	private Playlist.ShuffleMode getShuffleMode() {
		// Order of precedence: stored preference, then the activity's playlist, then the service,
		// then SEQUENTIAL. A stored name that isn't a ShuffleMode constant makes valueOf throw
		// IllegalArgumentException.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", null);
			if (modeName != null) {
				shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
			}
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService
					!= null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreScrollPosition() {
		// Row 0 is the default, so a first visit starts at the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void savePosition() {
		if (layoutManager != null) {
			// NO_POSITION, for example with an empty list or no fully visible row, is saved as 0
			// so restoreScrollPosition always gets a valid row. The player state name and current
			// index are stored alongside it.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						// Save player state and position
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/** Stop blinking the current time */
	private void stopBlinking() {
		// The blinker may stop while the text is hidden, so visibility is forced back on.
		if (progressBlinker != null && currentTimeText != null) {
			progressBlinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/** Check whether the audio service is playing this playlist */
	private boolean isPlayingCurrentTrack() {
		// Compares only the playlists: true when the service is bound and holds the same playlist
		// as this activity, whichever track is current.
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Check status of permission to write to settings */
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check for writing settings, so it counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/** Reset seek bar and time text */
	private void resetProgress() {
		// Clears both the seek bar and the time text, looking up the seek bar lazily because
		// onStop sets it to null.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/** Check telephony state */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Check external storage state */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Show refresh progress, or remember to show it once the menu item exists */
	private void showRefreshIndicator() {
		// When the menu hasn't been created yet, progressWhenReady records the request and
		// onCreateOptionsMenu expands the item later.
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		progressWhenReady = pending;
	}

	/** Clear refresh progress */
	private void hideRefreshIndicator() {
		// Also clears the deferred request, so a later menu creation won't start the spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/** Start blinking the current time */
	private void startBlinking() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	/** Show current state of player */
	private void updatePlaybackUi() {
		// Does nothing unless the service is playing this list. The title is rewritten only when
		// the cached title view is null, which is the case after onStop or playTrack. While
		// playing, the one-second progress loop is started from here.
		if (audioService != null && isPlayingCurrentTrack()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeText != null) {
					currentTimeText.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	/** Ask the playlist manager to save the playlist */
	private void savePlaylist() {
		// The manager receives the list through its static setter and then saves it to the same
		// JSON file that loading reads.
		Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106712.PlaylistManager.action.SAVE", null,
				this, Radio106712_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106712_playlist.json");
		Radio106712_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Handle click on track */
	@Override
	public final void onTrackClick(int position) {
		// Play selected track
		if (position < 0) {
			// Negative positions, such as RecyclerView.NO_POSITION, which is -1, are ignored.
			return;
		}

		playTrack(position);
		getPlaybackEventName();
		getActivityTitleForAnalytics();
	}

	/** Handle row long-click */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the row position; onContextItemSelected decodes both.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string
						.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check setRingtoneFromItem
			// makes.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/** Returns the name of the current screen */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio106712_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Class names of the parent activities */
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Result of the write settings screen */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent Data) {
		// 50 is the code requestWriteSettingsPermission launches the settings screen with. When
		// the permission is now granted and a request is pending, the flow continues to the
		// storage permission step.
		if (requestCode == 50) {
			// No result code: check current state
			if (canWriteSettings()) {
				// Got permission
				if (pendingRequestCode != -1 && pendingPermissionType != -1) {
					requestRingtonePermission(pendingRequestCode,
							pendingPermissionType);
				}
			} else {
				// No permission
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, Data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		Intent intent;

		// Play gives the service this list and its current index, or 0 without a list. Pause and
		// stop just send the service action. Previous and next go through the service only when it
		// is playing this list; otherwise they move the local cursor and redraw the rows, leaving
		// playback untouched.
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						intent = new Intent(audioService.getPlayAction(), null,
								this,
								audioService.getClass());
						intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE",
								3);
						startService(intent);
						getPlaybackEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(),
								null, this, audioService
								.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(),
								null, this, audioService
								.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					if (isPlayingCurrentTrack()) {
						intent = new Intent(audioService.getPreviousAction(),
								null, this, audioService
								.getClass());
						startService(intent);
					} else if (playlist != null) {
						// Move to previous track without
						// affecting audio player UI
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingCurrentTrack()) {
						intent = new Intent(audioService.getNextAction(),
								null, this, audioService
								.getClass());
						startService(intent);
					} else if (playlist != null) {
						// Move to next track without
						// affecting audio player UI
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;

				// getShuffleMode prefers the stored preference, so the toggle flips whatever mode
				// was last persisted.
				case R.id.indicator_shuffle:
					// Switch between shuffle modes
					if (getShuffleMode() == Playlist.ShuffleMode
							.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Switch between repeat modes
					Playlist.RepeatMode repeatMode =
							playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no row, so it goes straight to the superclass; otherwise the
		// group id selects the action and the item id is the playlist position.
		int id = item.getItemId();
		if (id != -1) {
			int group = item.getGroupId();
			Intent intent = null;
			switch (group) {
				case 6:
					// Show track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// The item is stored before showDialog, because onPrepareDialog reads
							// pendingItem to start the fetch.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case 1:
					if (ringtoneAllowed) {
						// When writing settings isn't allowed yet, that is requested first;
						// onActivityResult then continues into the storage permission step with
						// the same pending values.
						if (canWriteSettings()) {
							requestRingtonePermission(PERMISSIONS_REQUEST_RINGTONE, id);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, id);
						}
					}
					break;

				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(PERMISSIONS_REQUEST_NOTIFICATION, id);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, id);
						}
					}
					break;

				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(PERMISSIONS_REQUEST_ALARM, id);
						} else {
							requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, id);
						}
					}
					break;

				case 4:
					// Share
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String messageText = buildTrackTitle(audioItem);
								// Falls back to a message built from the app name when the track
								// text is empty.
								if (messageText.length() == 0) {
									messageText = getString(R.string
											.listening_to, AppInfo.getAppName(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, messageText);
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

				default: {
					// Operation applies to a track
					boolean logEvent = false;
					switch (group) {
						// Groups 11 to 19 act on the track at the item id position; any other
						// group goes to the superclass.
						case 11:
							// Download and play when ready
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(id);
								if (audioItem != null && audioItem.isDownloadable()
										&& !audioItem.type.isLiveStream()) {
									// PendingIntents that differ only in extras are matched as the
									// same token, so each gets a fresh request code to keep this
									// track's index, title and load intent distinct.
									int requestCode = IdGenerator.next();
									String autoPlayTitle = audioItem.title;
									Intent playIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY",
											null, this, AudioService.class);
									playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", id);
									playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
									if (playlist != null) {
										playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID",
												playlist.id);
									}
									playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
											Radio106712_PlaylistManager.getActionPrefix());
									if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
										playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE",
												autoPlayTitle);
									}
									Intent loadIntent = Radio106712_PlaylistManager.createLoadIntent(this,
											"Radio106712_playlist.json");
									// Gives the service a way to reload this playlist from its
									// JSON file before playing.
									playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
									PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
											playIntent, 0);
									if (autoPlayIntent != null) {
										// A bound cache service takes the download directly;
										// otherwise the service is started with a DOWNLOAD action
										// that carries the same auto-play intent.
										if (audioCacheService != null) {
											audioCacheService.download(audioItem.uri, false, true,
													autoPlayIntent);
										} else {
											// Let the cache service download and auto-play
											Intent downloadIntent = new Intent(
													"com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI",
													audioItem.uri);
											downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY",
													true);
											downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT",
													autoPlayIntent);
											startService(downloadIntent);
										}
										logEvent = true;
									} else {
										Toast.makeText(this,
												R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
									}
								}
							}
							break;

						case 12:
							// Add selected item to cache
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(id);
								if (audioItem != null && audioItem.isDownloadable()
										&& !audioItem.type.isLiveStream()) {
									// Adding to the cache starts the service with a DOWNLOAD
									// action, without auto-play, when it isn't bound.
									if (audioCacheService == null) {
										Intent downloadIntent = new Intent(
												"com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI",
												audioItem.uri);
										downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY",
												false);
										startService(downloadIntent);
									} else {
										audioCacheService.requestDownload(audioItem.uri);
									}
								}
							}
							break;

						case 13:
							// Remove selected item from cache
							if (playlist != null && audioCacheService != null) {
								AudioItem audioItem = playlist.getItem(id);
								if (audioItem != null) {
									audioCacheService.cancelDownload(audioItem.uri);
								}
							}
							break;

						// Both groups play the chosen track.
						case 14:
						case 15:
							playTrack(id);
							logEvent = true;
							break;

						case 16:
							// Pause and stop act only when the row is the current item of the list
							// the service is playing.
							if (audioService != null && playlist != null
									&& playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(id)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass()));
							}
							break;

						case 17:
							if (audioService != null && playlist != null
									&& playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(id)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getStopAction(), null, this,
										audioService.getClass()));
							}
							break;

						case 18:
							// Resets the saved progress of the item to 0. If it is the track now
							// playing, playback stops first; without a cache service, only that
							// stop happens, and the rows redraw only when something changed.
							if (audioService != null && playlist != null) {
								boolean haveUpdate = false;
								if (playlist.isSamePlaylist(audioService.getPlaylist())
										&& playlist.isCurrentIndex(id)) {
									// Stop the current track first
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									audioService.stopPlayback();
									if (audioCacheService != null) {
										audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
									}
									haveUpdate = true;
								} else if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
									haveUpdate = true;
								}

								if (haveUpdate) {
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
							break;

						case 19:
							// Delete selected item from disk
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(id);
								if (audioItem != null) {
									// Deleting uses the bound cache service when there is one, and
									// otherwise starts the service with a DELETE action.
									if (audioCacheService == null) {
										Intent deleteIntent = new Intent(
												"com.mivorio.dev516441.app480089.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI",
												audioItem.uri);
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

					// Only the play paths, groups 11, 14 and 15, set this flag.
					if (logEvent) {
						getPlaybackEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
			}

			// Every group handled here consumes the menu item.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio106712_activity_title);

		// Add a controller for the MediaPlayer at runtime
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub. An inflated id of NO_ID keeps the id
		// given in the inflated layout; if nothing inflates, the stub is hidden.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once and cached, and onClick routes them by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The recycler is required by the layout; it is used without a null check here and by
		// later list updates.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getAppNameResId(this);
		}

		// Pick up state
		boolean restoringTrackInfo;
		// A saved pendingItem also counts as restoring track info, so the loader below is not
		// given its normal maximum age.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString
					("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean
					("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Get possible track index from launch intent
		boolean fromNotification;
		Intent intent = getIntent();
		if (intent != null) {
			// A launch from a notification suppresses the default track 0 auto-play, but an
			// explicit AutoPlayTrack index is still honoured.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager isn't already loading, an expandable list is requested from the JSON
		// file with a maximum age of 86,400,000 ms, which is 24 × 60 × 60 × 1000. That age drops
		// to 0 when track info is showing or being restored. A non-expandable list is built here
		// straight from the resource arrays and shown at once.
		if (!Radio106712_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Radio106712_track_types,
							R.array.Radio106712_track_files);
			if (playlistExpandable) {
				// Tell loader to update playlist
				needRefresh = true;
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;

				Intent loadIntent = new Intent("com.mivorio.dev516441.app480089.Radio106712.PlaylistManager.action.LOAD",
						null, this, Radio106712_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
						"Radio106712_playlist.json");
				loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				// Build playlist from the track resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio106712/radio_playlist_16";
				Playlist.PlaylistExpander tracks = builder.fromResources(this,
						R.array.Radio106712_track_files,
						R.array.Radio106712_track_titles,
						R.array.Radio106712_track_descriptions,
						R.array.Radio106712_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				setupAdapter();
			}
		} else {
			// The manager is already busy, so expandability is recomputed only on a fresh start;
			// after recreation the restored flags are kept.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Radio106712_track_types,
								R.array.Radio106712_track_files);
			}

			// Show refresh progress while expanding
			if (Radio106712_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}

		// Make the hardware media control buttons change the music volume
		// (rather than the ringtone/call volume).
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad loads into the content ad layout again from onDelayedAdLoad.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService
				(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Applies the theme's default colours until onToolbarSwatchReady supplies the swatch
		// colours.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog's view is inflated once and kept in trackInfoView. The progress dialog
		// is removed after each use, so both onCreateDialog and onPrepareDialog run again for the
		// next item.
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
						null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							/** Clear flag on button clicks */
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK and on cancel keeps the dialog from
								// being shown again after recreation.
								Radio106712.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Radio106712.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(
						getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					/** Let user cancel getting track info */
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running task and removes the
						// dialog, so the next request builds a fresh one.
						if (pendingInfoTask != null) {
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingItem = null;
							Radio106712.this.removeDialog(
									DIALOG_GETTING_TRACK_INFO);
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

	/** Create menus */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is either pinned to the action bar with its own icon or removed
		// altogether.
		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Use custom icon
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists, and a spinner requested before the
		// menu existed is started now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshIndicator();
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
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running info task is cancelled so it can't post a dialog to a destroyed activity.
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingItem = null;
		// Dropping the service reference makes callbacks that arrive late see no service.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Save current position, then expand playlist again
				savePosition();
				loadPlaylist();
				getPlaybackEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat all songs
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				// Turn off repeat
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				// Repeat current song
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				String trackDescription = "";
				// Share text comes from the service's now-playing text unless it equals no_track,
				// with the item URI appended when allowed. Without a current service track it
				// comes from buildTrackTitle of the playlist's current item, and the app name is
				// the last fallback.
				if (audioService != null &&
						audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						trackDescription = getString(R.string
								.listening_to, nowPlaying);
					}

					// If item has a URL, append it
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.shouldShareUri()) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += audioItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					trackDescription = buildTrackTitle(playlist.getCurrentItem());
				}

				String messageText = trackDescription.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor))
						: trackDescription;

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
						messageText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// Shuffle is off: play tracks in sequential order
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						null);
				// Both shuffle items return false, so the superclass also sees them after the mode
				// is stored.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				// Shuffle is on: play tracks in random order
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService
							.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		// Unhandled items fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving in onPause means the scroll row and player state are stored before the activity
		// can be stopped or killed.
		savePosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Each section, whether artist, album, year, stream status or description, shows its
		// heading, divider line and text together only when its text is non-empty, and hides all
		// three otherwise. A missing title shows track_has_no_title instead.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Exit if not showing
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				// Show track info
				TextView view;
				View heading;
				View line;

				view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(
						R.id.description_heading);
				line = trackInfoView.findViewById(R.id
						.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R
										.id.scrollview);
						if (scrollView != null) {
							// Restore saved scroll position
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0,
											Radio106712.this
													.trackInfoScrollY);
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
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// A live stream is queried over the network unless its URL equals lastBadUrl, in
				// which case the empty result is shown at once. An asset is read from the APK, and
				// any other item is fetched from its URI. Every task is stored in pendingInfoTask
				// so it can be cancelled.
				if (pendingItem != null) {
					// Get track info
					AudioItem item = pendingItem;

					if (item.type.isLiveStream()) {
						if (isNewBadUrl(item.uri)) {
							pendingItem = item;

							// Get info from stream
							StreamInfoTask2 task = new StreamInfoTask2(
									new Radio106712StreamInfoListener(this, item));
							pendingInfoTask = task;
							task.execute(new String[] { item.uri });
							return;
						}
						// Already processed bad URL: supply empty result
						showTrackInfo(item, MediaResult.empty());
						return;
					}

					pendingItem = item;
					Radio106712TrackInfoListener completionListener =
							new Radio106712TrackInfoListener(this, item);

					if (item.isAsset()) {
						// Use local file
						AssetInfoTask task = new AssetInfoTask(
								completionListener);
						pendingInfoTask = task;
						try {
							String fileName = item.uri;
							String playlistDirectory = playlist != null ? playlist.folder : null;
							// With playlist folder "radio" and file "a.mp3" the asset path is
							// "radio/a.mp3"; a null or empty folder uses the file name alone.
							String path = playlistDirectory != null && !"".equals(playlistDirectory)
									? playlistDirectory + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						} catch (IOException e) {
							e.printStackTrace();
							pendingInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio106712TrackInfoFallback(this, item));
							}
							return;
						}
					}

					// Use remote URL
					StreamInfoTask task = new StreamInfoTask(
							completionListener);
					pendingInfoTask = task;
					task.execute(new String[] { item.uri });
					return;
				}
				// No item to get info for
				if (handler != null) {
					handler.post(new Radio106712TrackInfoError(this));
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/** Handle permissions request result */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only the first grant result is checked, since a single permission was requested.
		// pendingPermissionType carries the playlist position. Both pending values are cleared
		// afterwards whatever the outcome.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionType,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSIONS_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionType,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSIONS_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] ==
						PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionType,
							RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	/** Refresh ads if playlist is expandable */
	@Override
	protected void onRestart() {
		super.onRestart();

		// The ad state is reset on restart only when the playlist is expandable.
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
		// Marks a configuration change in progress; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Everything needed to rebuild the info dialogs, the refresh menu and the title is written
		// here and read back in onCreate.
		super.onSaveInstanceState(savedInstanceState);

		// Save whether showing track info
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		// TextView does not keep its text, so save the status text
		savedInstanceState.putString("StatusText", statusText);
	}

	/** Bind to the audio service and register receivers */
	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read again on each start, so changes made elsewhere take
		// effect.
		playbackSource = PodcastPreferences.getPlayerType(this);

		// The START intent brings the audio service up with player type 3; the bound flag arrives
		// later in onServiceConnected.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent launchIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.START",
					null, this, AudioService.class);
			launchIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
			bindService(launchIntent, playbackConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop; its connection
		// starts the cache sync.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Listen for player update broadcasts
		if (audioServiceReceiver == null) {
			// State, title, position, track and error broadcasts from the audio service all go to
			// AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		// Listen for SetRingtoneService events
		if (setRingtoneReceiver == null) {
			// Success and error broadcasts from the ringtone service.
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}

		// Listen for playlist loader events
		if (playlistManagerReceiver == null) {
			// Loaded, not-loaded, saved, expanded and error broadcasts from the playlist manager.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev516441.app480089.Radio106712.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app480089.Radio106712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app480089.Radio106712.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app480089.Radio106712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app480089.Radio106712.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}

		// Show current state of player
		updatePlaybackUi();
	}

	/** Save playlist, unbind service and unregister receivers */
	@Override
	public void onStop() {
		super.onStop();

		// The list is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Radio106712_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The sync task is cancelled before unbinding so it doesn't keep using the cache service.
		unbindService(cacheConnection);
		cacheBound = false;
		// The playback service is unbound only if the bind completed; both flags are reset so the
		// next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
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
		// These views are cleared so they are looked up again on the next start, and the title is
		// rewritten then.
		trackTitleView = null;
		seekBar = null;
		hideRefreshIndicator();
	}

	/** Apply toolbar swatch colors to the player controls */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// -1 means no background colour was found, so only the text colour is applied.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout playerLayout = (LinearLayout) findViewById(R.id
					.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Broadcast handler */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/** Broadcast handler */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On PLAYLIST_LOADED, whether the service is idle or on the same list is decided
			// before the playlist field changes. The manager's list is adopted with repeat reset
			// to OFF and shuffle taken from getShuffleMode, then synced to the service, shown and
			// saved.
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app480089.Radio106712.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean isPlayingCurrentList = false;
				if (audioService != null) {
					// A service with no list counts as the same list, so it is handed the loaded
					// one.
					isPlayingCurrentList = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio106712_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update playlist being used by audio service
					syncAudioServicePlaylist(playlist);

					setupAdapter();
					savePlaylist();

					if (isPlayingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null
							&& isPlayingCurrentTrack()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						// Start blinking time
						startBlinking();
					}
				}
				return;
			}
			// No saved list could be loaded, so the built-in list is expanded from resources.
			if ("com.mivorio.dev516441.app480089.Radio106712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand built-in playlist
				loadPlaylist();
				return;
			}
			// Handled like PLAYLIST_LOADED but without saving here, since expansion was requested
			// with SAVE_AFTER_EXPANDING; the refresh spinner is hidden even when no list came
			// back.
			if ("com.mivorio.dev516441.app480089.Radio106712.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isPlayingCurrentList = false;
				if (audioService != null) {
					isPlayingCurrentList = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio106712_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update playlist being used by audio service
					syncAudioServicePlaylist(playlist);

					setupAdapter();

					if (isPlayingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshIndicator();
				return;
			}
			// Only the ERROR broadcast reaches this block, and only an ERROR_EXPANDING status
			// hides the spinner. An unknown status name makes valueOf throw
			// IllegalArgumentException.
			if (!"com.mivorio.dev516441.app480089.Radio106712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev516441.app480089.Radio106712.PlaylistManager.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra(
						"com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
				if (name != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(name);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/** Broadcast handler */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Broadcast handler */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts about other playlists are ignored, so another screen's playback never
			// changes this screen's controls.
			String action = intent.getAction();
			if (!isPlayingCurrentTrack()) {
				return;
			}
			if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
				// State update
				String state = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws if the STATE extra is missing or is not a PlaybackState
				// name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Stopping resets progress, shows play, stops the blink, and blanks the title
					// unless it already reads no_track.
					case Stopped:
						resetProgress();

						// Show play control
						updateControlButtons(false);
						stopBlinking();
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						// Show pause control
						updateControlButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Show play control
						updateControlButtons(false);
						// Blink progress
						startBlinking();
						break;
					default:
						break;
				}

				// Update state of list item(s)
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
				// Advance progress UI
				if (seekBar != null) {
					// The position extra defaults to 0, which shows as the start of the track.
					int progress = intent.getIntExtra(
							"com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
					return;
				}
				int progress = intent.getIntExtra(
						"com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(progress));
				return;
			}
			if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Show current track title
				String trackTitle = intent.getStringExtra(
						"com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no_track text. A real title is blanked while the
				// service is stopped, unless the status already reads no_track.
				if (trackTitle != null && trackTitle.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				} else {
					trackTitle = getString(R.string.no_track);
				}
				setTrackTitle(trackTitle);
				return;
			}
			// Only the ERROR action reaches here, and its message, when present, replaces the
			// title.
			if (!"com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/** Bring cache states of playlist items in line with files and playback */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Runs off the main thread and reads everything through the activity field, which must be
		 * set before execute. It brings each item's cache flags in line with the files on disk and
		 * with the service's playback, and reports whether anything changed.
		 */
		Radio106712 activity;

		@Override
		protected final Boolean doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean haveUpdate = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				final boolean useAppCache = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service holds another list, playingItem is the empty item, so the
					// loop compares each row against that empty item rather than against any real
					// track.
					boolean sameList =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = sameList
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						// Checked on every item so the cancel from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean samePlaying = item.isSameAs(playingItem);

							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A downloaded flag without a real file, or with the app cache
								// disabled, is cleared. A DOWNLOADED state without the flag gets
								// the flag when the file exists, or is reset to NONE when it
								// doesn't.
								if (cacheItem.downloaded) {
									// Fix inconsistent state
									boolean reallyHaveFile = useAppCache
											&& activity.hasLocalFile(cacheItem.fileName);
									if (!reallyHaveFile) {
										activity.audioCacheService.setItemDownloaded(url, false);
										haveUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Fix inconsistent state
									boolean reallyHaveFile = useAppCache
											&& activity.hasLocalFile(cacheItem.fileName);
									if (reallyHaveFile) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
									haveUpdate = true;
								}

								// Get (possibly updated) state
								CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, an item left QUEUED is requested again,
								// provided it is downloadable and not a live stream.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									// Queue download again
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!sameList || !samePlaying)) {
									// Item shows it is playing but is not
									activity.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.STOPPED);
									haveUpdate = true;
								}
							}

							// The item the service is playing gets STREAMING or PLAYING according
							// to how the service plays it, or PAUSED; a stopped service leaves it
							// unchanged.
							if (sameList && samePlaying) {
								// Track that is playing
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.PLAYING);
									}
									haveUpdate = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url,
											CacheItem.CacheState.PAUSED);
									haveUpdate = true;
								}
							}
						}
					}
				} else {
					// No audio service: just check downloaded files
					int trackCount = activity.playlist.size();
					// Without the audio service only the file checks run; no playback states are
					// touched.
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (useAppCache && activity.hasLocalFile(cacheItem.fileName)) {
										// A downloaded item whose file is really present needs no
										// change and doesn't count as an update.
										continue;
									}
									activity.audioCacheService.setItemDownloaded(url, false);
								} else {
									// Items that are neither flagged downloaded nor in the
									// DOWNLOADED state are skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (useAppCache && activity.hasLocalFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
								}
								haveUpdate = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return haveUpdate;
		}

		@Override
		protected final void onCancelled() {
		}

		/** Refresh list if any state changed */
		@Override
		protected final void onPostExecute(Boolean result) {
			// Runs on the main thread; the list is redrawn only when the task wasn't cancelled and
			// reported a change.
			boolean haveUpdate = result;
			if (!isCancelled() && haveUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity
						.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
