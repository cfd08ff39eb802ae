/*
 * Drives a playlist screen that lists tracks in a RecyclerView, controls playback through a bound
 * AudioService, and mirrors that service's state through local broadcasts. In onCreate the
 * playlist is either built at once from resource arrays or requested from
 * Radio106777_PlaylistManager. The manager's PLAYLIST_* broadcasts later swap in the loaded or
 * expanded list. Whichever of playlist arrival and service connection comes last hands the
 * playlist to the service and runs any pending auto-play. The playlist field, audioService and
 * audioCacheService are the shared state every handler reads, and most handlers act on the service
 * only when its playlist is the same as this one. Bindings and receivers are set up in onStart and
 * released in onStop, while track-info lookups, sharing, downloads and ringtone setting hang off
 * the context menu and dialogs.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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

public class Radio106777 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to the playlist manager's results. A loaded or expanded list replaces the playlist
	 * field, is pushed to the service and is rebound to the adapter. A missing stored list
	 * triggers a fresh expansion from resources, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev516441.app480089.Radio106777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// startPlaying is decided against the playlist held before the replacement below.
				// It stays true only when a service is bound and either has no playlist or holds
				// the same one, so the extra setPlaylist call further down is skipped when the
				// service holds a different list.
				boolean startPlaying = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					startPlaying = false;
				}
				// Repeat is reset to OFF on every load, while shuffle comes from getPlaylistMode,
				// which prefers the saved preference over the list's own value.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// In case Prefs have different settings
				final Playlist managerPlaylist = Radio106777_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is updated before the adapter so the new list already carries
					// the service's current track index when the rows are drawn.
					updateServicePlaylist(playlist);

					setupPlaylistAdapter();

					// Writes the freshly loaded list back through the manager's SAVE action under
					// the same JSON file name.
					savePlaylist();

					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// Starts the blinking time display when the service is paused on this
					// playlist, so a list that arrives after a pause shows the same paused look as
					// a Paused broadcast.
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.mivorio.dev516441.app480089.Radio106777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored list was available, so the playlist is rebuilt by expanding the
				// resource arrays. loadPlaylist also starts the refresh spinner, which the
				// EXPANDED or ERROR branch later stops.
				loadPlaylist();
			} else if ("com.mivorio.dev516441.app480089.Radio106777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as the loaded case but without savePlaylist, because loadPlaylist
				// already asked the manager to save after expanding.
				boolean startPlaying = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					startPlaying = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// In case Prefs have different settings
				final Playlist managerPlaylist = Radio106777_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					setupPlaylistAdapter();

					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when the manager has no playlist, so the spinner stops after every
				// expansion result.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev516441.app480089.Radio106777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing for now.
			} else if ("com.mivorio.dev516441.app480089.Radio106777.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING has an effect here.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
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
	 * Mirrors the audio service's broadcasts into the controls. Every broadcast is ignored unless
	 * the service's playlist is the same as this activity's, so playback of another list does not
	 * disturb this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name. A missing extra makes valueOf
				// throw NullPointerException, and an unknown name makes it throw
				// IllegalArgumentException.
				final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
				switch (newState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Preparing counts as playing for the buttons, so Pause is shown while the
						// track starts up.
						updatePlayPauseButtons(true);

						// Stopping the blink can leave the time text in its hidden phase, so
						// visibility is forced back on after each stop.
						if (blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused shows Play and starts the blink, which toggles the time text each
						// time the BlinkController runs its runnable.
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					case Stopped:
						// onStop drops the seek bar reference, so it is looked up again here
						// before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTask != null && timeCurrentView != null) {
							blinkTask.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Compare the last title set to StatusText and if it's something other than No Track,
						// it means the service had an error. Clear the title.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}

						break;
					default:
						break;
				}

				// Redraws every row so the adapter can show the new state on the current track.
				// recyclerView is set in onCreate and is used here without a null check.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent. The same value drives the seek
					// bar and the formatted time text; without a seek bar only the text is
					// updated.
					final int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track string. A non-empty text is
				// still blanked when the service is stopped and the last shown title was something
				// other than no-track, matching the Stopped handling above.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);
			} else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do for a track change.
			} else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist on a background thread and reports
	 * whether anything changed. The activity field must be set before execute. If the playlist or
	 * audioCacheService is null, the task returns false without doing any work.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio106777 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When caching is disabled, fileExists is always false below, so every item
				// flagged as downloaded loses the flag and every DOWNLOADED state falls back to
				// NONE.
				boolean deleteCache = CacheSettings.isCacheEnabled();
				boolean cacheNewTracks = CacheSettings.isAutoDownloadEnabled();

				AudioItem nowPlayingAudioItem = null;
				boolean haveNowPlayingAudioItem = false;
				if (activity.audioService != null) {
					// Do we have a valid "now playing" AudioItem instance?
					haveNowPlayingAudioItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (haveNowPlayingAudioItem) {
						nowPlayingAudioItem = activity.audioService.getCurrentItem();
					} else {
						nowPlayingAudioItem = AudioItem.empty();
					}
					final int trackCount = activity.playlist.size();
					// Checking isCancelled on every pass lets the cancel(true) in onStop end the
					// scan partway through a long list.
					for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String audioUri = audioItem.uri;
							boolean currentlyPlaying = audioItem.isSameAs(nowPlayingAudioItem);
							if (activity.audioCacheService.hasItem(audioUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

								if (cacheItem.downloaded) {
									// An item flagged as downloaded keeps the flag only when
									// caching is on and its non-empty file name resolves, through
									// getFilePath, to a file that exists.
									boolean fileExists = deleteCache && (activity.audioCacheService != null)
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();

									if (!fileExists) {
										activity.audioCacheService.setItemDownloaded(audioUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag is settled one way or
									// the other: a missing file resets the state to NONE, a
									// present file sets the flag, and either way the list is
									// marked changed.
									boolean fileExists = deleteCache && (activity.audioCacheService != null)
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();

									if (!fileExists) {
										activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setItemDownloaded(audioUri, true);
									}
									changed = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items are sent for download only when auto-download is on
								// and the item is downloadable and not a live stream.
								if (cacheNewTracks && itemState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.type.isLiveStream()) {
											activity.audioCacheService.requestDownload(audioItem.uri);
										}
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
										&& (!haveNowPlayingAudioItem || !currentlyPlaying)) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item is set to STOPPED, so a row left over
									// from earlier playback no longer shows as active.
									activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and left as it is in any other
							// service state.
							if (haveNowPlayingAudioItem && currentlyPlaying) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
									activity.audioCacheService.setItemStatus(audioUri, newState);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
									activity.audioCacheService.setItemStatus(audioUri, newState);
									changed = true;
								}
							}
						}
					}
				} else {
					// Sync all files.
					final int trackCount = activity.playlist.size();
					// Without a bound audio service, only the file checks run; play states and
					// queued downloads are left untouched.
					for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String audioUri = audioItem.uri;

							if (activity.audioCacheService.hasItem(audioUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

								if (cacheItem.downloaded) {
									boolean fileExists = deleteCache && (activity.audioCacheService != null)
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();

									if (!fileExists) {
										activity.audioCacheService.setItemDownloaded(audioUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = deleteCache && (activity.audioCacheService != null)
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();

									if (!fileExists) {
										activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
									} else {
										activity.audioCacheService.setItemDownloaded(audioUri, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground. The rows are redrawn only when
			// something changed and the list and its adapter still exist.
			final Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	private static boolean sEnabled = true;
	/**
	 * Static, so a single checker is shared by every instance of the activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		final Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Last swatch colour received in onToolbarSwatchReady; it is also applied as the controls'
	 * background.
	 */
	private int toolbarColor;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAppNameResId. The share paths pass it to
	 * AppInfo.getAppName for their fallback text.
	 */
	int accentColor = -1;
	/**
	 * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingRingtoneType (the list
	 * position) hold a ringtone request across a permission prompt; -1 in either means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Last text passed to setTrackTitle. It is saved with the instance state and compared against
	 * the no-track string when playback stops.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Most handlers check it
	 * for null because binding is asynchronous.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlayerType audioStreamType = PlayerType.STREAM;
	private Toast toast = null;
	private int textColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound is true from connection until onStop. bindRequested keeps onStart and playTrack
	 * from issuing a second bind while the first is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean audioCacheBound;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Created each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	/**
	 * Phase of the blinking time text: the runnable shows the view when this is true, hides it
	 * when false, then flips the flag.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction on the main thread, so the runnables posted by the track-info
	 * flow run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the track-info dialog's text and scroll offset;
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the track whose info is being fetched and infoTask is the running lookup;
	 * both are cleared when the lookup finishes, fails or is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Stored under the LastBad7Html key and compared in isNewUrl. It is volatile, so a write made
	 * on any thread is seen by the next read.
	 */
	volatile String lastBadUrl;
	/**
	 * True while the track-info dialog should be visible. It affects the playlist cache age in
	 * onCreate and decides whether the scroll offset is saved.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	/**
	 * autoPlayTrack is the index from the AutoPlayTrack extra, with -1 meaning none, and
	 * autoPlayPending asks for track 0 on a fresh start. Both are consumed by whichever of
	 * setupPlaylistAdapter or onServiceConnected first runs with both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * playlistExpandable decides whether the list comes from the playlist manager and whether it
	 * is saved in onStop. needRefreshAction keeps the refresh menu item, and
	 * startProgressWhenReady remembers a spinner request made before the menu existed.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Each run toggles the time view between visible and invisible, which produces the paused
	 * blink; the controller decides when the runs happen.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text from the service position and reposts itself every 1000
	 * ms for as long as the service reports playing, so the loop ends by itself after a pause or
	 * stop. A position of -1 shows 0:00.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTask, 1000);
					}
				} else {
					final int progress = audioService.getPosition();
					if (progress != -1) {
						setTimeText(TimeFormatter.format(progress));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressTask, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder and its serviceRef yields the AudioService. The
			// result can be null, which the checks below allow for.
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updateNowPlaying();
			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			// Update in case we loaded the playlist first. If so we need to pass the playlist
			// to the service.
			if (playlist != null && audioService != null) {
				// An empty or missing service playlist takes this one, with auto-play off. A
				// service that already holds the same playlist keeps its own instance, which then
				// replaces the local field and the adapter's list so the rows reflect the
				// service's state.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play starts only when the service is stopped, or is paused on another
				// playlist, so an ongoing session of this list is left alone. The request is
				// dropped after this single attempt either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying())) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			audioCacheBound = true;

			// Both cache-file calls finish before the sync task is created, so the task reads the
			// cache as those calls leave it.
			audioCacheService.selectFile("audio_cache.dat");

			audioCacheService.mergeAndDelete("Radio106777_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio106777.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;

			pendingInfoLoader = null;
		}
	};

	private PendingTask pendingInfoLoader;

	/**
	 * Records the text in statusText even when the title view cannot be found. The view is looked
	 * up lazily because playTrack and onStop drop the reference.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio106777_activity_title);

		// Inflates the controls layout into the stub. NO_ID lets the inflated root keep the id
		// from its own layout, and a null root hides the stub.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(View.NO_ID);
			final View controlsRoot = controls.inflate();
			if (controlsRoot == null) {
				controls.setVisibility(View.GONE);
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

		// The RecyclerView is required: it is used without a null check here and in several
		// handlers.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}

		// Set when track info was being fetched before the activity was recreated.
		boolean trackInfoPending = false;
		// Restores the track-info and UI flags saved by onSaveInstanceState. A parcelled
		// pendingItem means a lookup was running, so it counts as pending track info.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Only autoplay on a fresh start that didn't come from the notification.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// If the manager is not already loading, an expandable list is requested from the manager,
		// while a fixed list is built at once from the resource arrays.
		if (!Radio106777_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio106777_track_types,
					R.array.Radio106777_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The cache age is one day (1000 × 60 × 60 × 24 = 86,400,000 ms) in the normal
				// case and 0 while track info is shown or pending. The value is sent as
				// MAX_AGE_MILLISECS.
				final long expirationMs = (!showingTrackInfo && !trackInfoPending) ? 1000L * 60 * 60 * 24 : 0;

				final Intent iLoad = new Intent("com.mivorio.dev516441.app480089.Radio106777.PlaylistManager.action.LOAD", null,
						this, Radio106777_PlaylistManager.class);
				iLoad.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106777_playlist.json");
				iLoad.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMs);

				this.startService(iLoad);
			} else {
				// The non-expandable list is built synchronously and bound at once; it reaches the
				// service in onServiceConnected, or in setupPlaylistAdapter's auto-play path if
				// the service is already bound.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio106777/radio_playlist_27";
				Playlist.PlaylistExpander filledExpander = expander.fromResources(this,
						R.array.Radio106777_track_files,
						R.array.Radio106777_track_titles,
						R.array.Radio106777_track_descriptions,
						R.array.Radio106777_track_types);
				filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				filledExpander.shuffleMode = getPlaylistMode();
				filledExpander.repeatMode = Playlist.RepeatMode.OFF;
				filledExpander.ownerClassName = getClass().getName();
				playlist = filledExpander.build();
				setupPlaylistAdapter();
			}
		} else {
			// A load is already running, so only the refresh flags are set, and only on a fresh
			// start. The spinner starts if the manager is expanding, and the result arrives
			// through PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				// Start off assuming we have expanders.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio106777_track_types,
						R.array.Radio106777_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio106777_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 selects the theme-derived colour path in applyThemeColor.
		applyThemeColor(-1);
	}

	@Override
	public void onDestroy() {
		// Cancels the running track-info lookup so that no result is delivered after the activity
		// is gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll position and playlist state each time the activity leaves the
		// foreground.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is saved only while a lookup is running; its presence makes onCreate treat
		// track info as pending.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is written only while the dialog is showing. Otherwise no
		// TrackInfoScrollY is saved and onCreate reads the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used to open the write-settings screen in
		// requestWriteSettingsPermission. If the permission is now granted, the stored request is
		// resumed; otherwise it is discarded.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void restoreScrollPosition() {
		// Uses the activity's private preferences; without a saved listIndex, the list scrolls to
		// position 0.
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION (-1) is returned when no row is fully visible, and it is stored as 0.
			int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
				firstVisibleItemIndex = 0;
			}
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemIndex);

					if (playlist != null) {
						// Saved alongside the first visible row: the playlist's state name and
						// current index, written synchronously by commit.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void setupPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and reused; later calls only swap its playlist, so the
		// RecyclerView keeps the same adapter instance across reloads.
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio106777);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Runs after every bind, so a reload returns to the saved row.
		restoreScrollPosition();

		// Pending auto-play runs here only when the service is already bound; otherwise
		// onServiceConnected handles it. With nothing pending the method returns early, and after
		// an attempt autoPlayPending is cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				final boolean samePlaylistPlaying = playlist.isSamePlaylist(
						audioServicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylistPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				final Playlist audioServicePlaylist = audioService.getPlaylist();
				final boolean samePlaylistPlaying = playlist.isSamePlaylist(
						audioServicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylistPlaying)) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The order of precedence is the saved PLAYLIST_MODE preference, then the current playlist,
	 * then the service, then SEQUENTIAL. For example, a stored SHUFFLE wins even when the playlist
	 * says SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences modePreferences = getAudioPreferences();
		final String savedMode = (modePreferences != null) ? modePreferences.getString("PLAYLIST_MODE", null) : null;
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

	/**
	 * Updates both the local and the service playlist so they agree, then persists the mode's
	 * name. shuffleMode must be non-null because name() is called on it.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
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

		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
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
	 * Follows the same pattern for repeat: the service, the local playlist and the REPEAT_MODE
	 * preference are all updated, and a non-empty message is shown as a toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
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
	 * Despite its name, this checks only that the service holds the same playlist as this
	 * activity, not whether anything is playing; it returns false when either side is missing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (audioService == null || playlist == null ||
				playlist.isSamePlaylist(audioService.getPlaylist()) == false) {
			return false;
		}

		return true;
	}

	private boolean canWriteSettings() {
		// Before API 23, writing system settings needs no runtime grant, so the check passes.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Moves the local cursor first, so the playlist handed to the service already points at the
	 * chosen track. The item is looked up through the adapter, and nothing is sent when it is null
	 * or no service is bound.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				audioService.setAutoPlay(false);

				// The play command goes out through startService with the index as an extra, so
				// the service receives it as a started command in addition to the binding.
				final Intent iPlay = new Intent(audioService.getPlayAction(), null,
						Radio106777.this, audioService.getClass());
				iPlay.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
				this.startService(iPlay);

				// Dropping the view reference makes updateNowPlaying, which sets the title only
				// when the reference is null, refresh the title for the new track.
				trackTitleView = null;

				if (!serviceBound) {
					bindRequested = true;
					this.bindService(iPlay, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Requests a fresh expansion of the resource arrays. A bare playlist with the same path and
	 * modes is registered with the manager before the EXPAND intent is sent. The manager is told
	 * to save to the JSON file afterwards, and the result returns as a PLAYLIST_EXPANDED or ERROR
	 * broadcast.
	 */
	private void loadPlaylist() {
		final Intent iExpand = new Intent("com.mivorio.dev516441.app480089.Radio106777.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio106777_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio106777/radio_playlist_27";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio106777_PlaylistManager.setCurrentPlaylist(expander.build());

		iExpand.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio106777_track_files);
		iExpand.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio106777_track_titles);
		iExpand.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio106777_track_descriptions);
		iExpand.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio106777_track_types);
		iExpand.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106777_playlist.json");
		iExpand.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(iExpand);

		startRefreshSpinner();
	}

	/**
	 * The intent carries only the file name; the list itself is passed through setCurrentPlaylist
	 * beforehand.
	 */
	private void savePlaylist() {
		final Intent iSave = new Intent("com.mivorio.dev516441.app480089.Radio106777.PlaylistManager.action.SAVE", null,
				this, Radio106777_PlaylistManager.class);
		iSave.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106777_playlist.json");
		Radio106777_PlaylistManager.setCurrentPlaylist(playlist);
		startService(iSave);
	}

	/**
	 * Hands newPlaylist to the service while keeping the service on the track it is playing. If
	 * the service's list differs from the playlist field and is not the same playlist as
	 * newPlaylist, the method returns and the service keeps its own list.
	 */
	private void updateServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				if (!servicePlaylist.matches((Object)playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is kept when it still points at the service's current
					// item. Otherwise the item is searched for in newPlaylist, first by item and
					// then by uri. For example, if the current item was at index 3 but sits at
					// index 5 in the new list, indexOf returns 5.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// An index of -1, or one outside the new list, leaves newPlaylist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state so the new list reports the same state.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private static String getAnalyticsEventName() {
		// Lower-cases the type name, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Use the activity's title instead of the full name.
		return getString(R.string.Radio106777_activity_title);
	}

	@Override
	public final void onTrackClick(int position) {
		// -1 is the ID passed when a context menu is closed.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-track context menu. Each item's id is the row position and its group is the
	 * action (6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share), which is
	 * how onContextItemSelected reads the choice back.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// Group used for the track info item.
		final int contextMenuTrackInfoCategory = 6;

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(contextMenuTrackInfoCategory, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony, matching the refusal in
			// setRingtoneFromItem on devices without it.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}

		final int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				final Intent iPlay = new Intent(audioService.getPlayAction(), null,
						Radio106777.this, audioService.getClass());
				// Sends the current index, or 0 when there is no playlist, together with player
				// type 3.
				final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				iPlay.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
				iPlay.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);

				this.startService(iPlay);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				final Intent iPause = new Intent(audioService.getPauseAction(), null,
						Radio106777.this, audioService.getClass());
				this.startService(iPause);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				final Intent iStop = new Intent(audioService.getStopAction(), null,
						Radio106777.this, audioService.getClass());
				this.startService(iStop);
			}
		} else if (viewId == R.id.prev) {
			// When the service is playing this list, the service changes track; otherwise only the
			// local cursor moves and the rows are redrawn.
			if (isCurrentPlaylistPlaying()) {
				final Intent iPrevious = new Intent(audioService.getPreviousAction(), null,
						Radio106777.this, audioService.getClass());
				this.startService(iPrevious);
			} else if (playlist != null) {
				playlist.previous();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (viewId == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				final Intent iNext = new Intent(audioService.getNextAction(), null,
						Radio106777.this, audioService.getClass());
				this.startService(iNext);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Switch to/from shuffle.
			final Playlist.ShuffleMode shuffle = getPlaylistMode();

			// Toggles between the two modes based on getPlaylistMode, so a saved preference sets
			// the starting point.
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycle through the repeat states.
			final Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;

			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
			// when the playlist or its mode is missing.
			switch (repeat) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the row position, and -1 goes straight to the superclass. Groups are
		// handled in the switch below, with group 6, track info, handled last.
		final int position = item.getItemId();
		if (position != -1) {
			final int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
					case 1:
						// Ringtone
						if (ringtoneEnabled) {
							// Setting a sound needs the write-settings permission first; without
							// it the request is parked and the user is sent to the system settings
							// screen.
							if (canWriteSettings()) {
								setRingtoneWithPermission(1, position);
							} else {
								requestWriteSettingsPermission(1, position);
							}
						}
						break;
					case 2:
						// Notification sound
						if (notificationSoundEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(2, position);
							} else {
								requestWriteSettingsPermission(2, position);
							}
						}
						break;
					case 3:
						// Alarm sound
						if (alarmSoundEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(3, position);
							} else {
								requestWriteSettingsPermission(3, position);
							}
						}
						break;
					case 4: {
						// Share
						if (shareEnabled) {
							Intent sendIntent = null;
							if (playlist != null) {
								final AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null) {
									// The share text comes from describeItem, falling back to the
									// app-name message when it is empty; nothing is started when
									// the item or the playlist is missing.
									String listeningTo = describeItem(audioItem);
									if (listeningTo.length() == 0) {
										listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
									}

									sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (sendIntent != null) {
								startActivity(sendIntent);
							}
						}
						break;
					}
					case 11: {
						// Download the track and play it once it's cached.
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from IdGenerator,
								// because PendingIntents with equal intents and request codes are
								// shared and extras alone do not tell them apart.
								final int requestCodeInt = IdGenerator.next();

								final Playlist playerPlaylist = playlist;
								final String title = audioItem.title;
								// The play intent carries the index, player type 3, the playlist
								// id, the manager prefix, an optional title and a PendingIntent
								// that reloads the playlist from its JSON file, so it is
								// self-contained when handed to the download request below.
								final Intent iPlay = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this, AudioService.class);
								iPlay.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);
								iPlay.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
								if (playerPlaylist != null) {
									iPlay.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", playerPlaylist.id);
								}
								iPlay.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX", Radio106777_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									iPlay.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
								}

								final Intent iLoadPlaylist = Radio106777_PlaylistManager.createLoadIntent(this, "Radio106777_playlist.json");
								iPlay.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), iLoadPlaylist, 0));

								final PendingIntent piPlay =
										PendingIntent.getService(this, requestCodeInt, iPlay, 0);

								if (piPlay != null) {
									// A bound cache service gets the call directly; otherwise the
									// same request goes out as a DOWNLOAD intent with AUTOPLAY set
									// and the play PendingIntent attached.
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, piPlay);
									} else {
										final Intent iDownload = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										iDownload.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
										iDownload.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
										iDownload.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", piPlay);
										startService(iDownload);
									}

									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}
					case 12: {
						// Download the track without playing it.
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Same two routes as above, but with AUTOPLAY false and no play
								// intent.
								if (audioCacheService == null) {
									final Intent iDownload = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									iDownload.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
									iDownload.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
									startService(iDownload);
								} else {
									audioCacheService.requestDownload(audioItem.uri);
								}
							}
						}
						break;
					}
					case 13: {
						// Cancel the download.
						if (playlist != null && audioCacheService != null) {
							final AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					}
					case 14:
					case 15:
						// Play an item
						playTrack(position);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					case 16:
						// Pause/resume if it's the current track
						if (audioService != null && playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position)) {
							// Acts only when the chosen row is the current track of the service's
							// playlist; the service's pause action decides what happens next.
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							final Intent iPause = new Intent(audioService.getPauseAction(), null,
									Radio106777.this, audioService.getClass());
							this.startService(iPause);
						}
						break;
					case 17:
						// Stop if it's the current track, otherwise do nothing
						if (audioService != null && playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							final Intent iStop = new Intent(audioService.getStopAction(), null,
									Radio106777.this, audioService.getClass());
							this.startService(iStop);
						}
						break;
					case 18: {
						// Stop if it's the current track and reset its cache entry.
						if (audioService != null && playlist != null) {
							// Resets the stored progress for the row to 0, stopping playback first
							// when the row is the one playing. The list is redrawn only when one
							// of these actions ran.
							boolean refreshList = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(position)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								audioService.stopPlayback();

								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
								}
								refreshList = true;
							} else if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
								refreshList = true;
							}

							if (refreshList) {
								// Update all items so the correct one is highlighted.
								final RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}
					case 19: {
						// Delete the cached track
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// Deletion goes directly to a bound cache service, or through a
								// DELETE intent when it is not bound.
								if (audioCacheService == null) {
									final Intent iDelete = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									iDelete.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
									startService(iDelete);
								} else {
									audioCacheService.deleteCache(audioItem.uri);
								}
							}
						}
						break;
					}
					default:
						return super.onContextItemSelected(item);
				}
			} else if (playlist != null) {
				// Track info
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// The item is parked in pendingItem and the progress dialog is shown; the
					// lookup itself starts in onPrepareDialog.
					pendingItem = audioItem;
					showDialog(3);
				}
			}

			// Any handled group, including track info, reports the item as consumed; only the
			// default group defers to the superclass.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Dialog 2 shows the track details and dialog 3 is the progress dialog shown while they
		// are fetched.
		switch (id) {
			case 2:
				// The view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// Closing with OK or by cancelling clears showingTrackInfo, so a later save no
				// longer records the dialog as open.
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the lookup and removes the dialog so it is built fresh
						// next time; with no task running, nothing is done.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;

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

		// Runs each time showDialog is called, so the details and the lookup are refreshed for
		// every showing.
		switch (id) {
			case 2:
				// Each detail section (artist, album, year, shoutcast, description) is shown only
				// when its text is non-empty, heading and divider line included, and is hidden
				// with GONE otherwise. An empty title shows the no-title string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
							titleText.setText(getString(R.string.track_has_no_title));
						} else {
							titleText.setText(trackInfoTitle);
						}
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
						// Hide artist heading and text.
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

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
						// Hide the album heading and text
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

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
						// Hide the year heading and text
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

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
						// Hide the shoutcast heading and text.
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

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting the scroll waits until the text has been laid out, so
								// the saved offset can be reached.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						// Hide the description heading and text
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
				break;
			case 3:
				// Starts the lookup for pendingItem. A live stream whose uri is not lastBadUrl
				// gets a StreamInfoTask2; a repeat of lastBadUrl skips the lookup and shows the
				// details with MediaResult.empty().
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (isNewUrl(audioItem.uri)) {
							pendingItem = audioItem;

							RadioPlayerTrackCallback radioTrackCallback = new RadioPlayerTrackCallback(this, audioItem);

							StreamInfoTask2 streamTask2 = new StreamInfoTask2(radioTrackCallback);
							infoTask = streamTask2;
							streamTask2.execute(new String[]{audioItem.uri});
						} else {
							// Show the track info as-is with a failed Shoutcast status.
							showTrackInfo(audioItem, MediaResult.empty());
						}
						break;
					}

					pendingItem = audioItem;

					RadioPlayerInfoCallback radioInfoCallback = new RadioPlayerInfoCallback(this, audioItem);

					// Assets are opened through AssetManager, prefixed with the playlist folder
					// when there is one: for folder "audio" and uri "track.mp3" the path is
					// "audio/track.mp3".
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(radioInfoCallback);
						infoTask = assetTask;

						try {
							String actualFileName = audioItem.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								actualFileName = assetFolder + "/" + actualFileName;
							}
							AssetManager assetManager = getAssets();
							AssetFileDescriptor descriptor = assetManager.openFd(actualFileName);
							assetTask.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new RadioPlayerTrackRunnable(this, audioItem));
							}
						}
					} else {
						// Other items are looked up by uri with StreamInfoTask.
						StreamInfoTask streamTask = new StreamInfoTask(radioInfoCallback);
						infoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
					}
				} else {
					// With no item to look up, RadioPlayerToastRunnable is posted instead.
					if (handler != null) {
						handler.post(new RadioPlayerToastRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Clears the lookup state at once, then, on the handler, swaps the progress dialog for the
	 * filled details dialog with the scroll reset to the top.
	 */
	private void showTrackInfo(final AudioItem audioItem, final MediaResult result) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * These package-level static helpers give callbacks outside the class access to the dialog
	 * flow and the lookup fields; each reset helper returns the value it cleared to (0 or null).
	 */
	static void showStreamInfo(Radio106777 activity, AudioItem audioItem, MediaResult result) {
		activity.showTrackInfo(audioItem, result);
	}

	static int resetTrackInfoScroll(Radio106777 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearTrackInfoItem(Radio106777 activity) {
		activity.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio106777 activity) {
		activity.infoTask = null;
		return null;
	}

	/**
	 * MediaResult.empty() is compared by reference, so only that exact instance counts as no
	 * result. With a real result whose song title is "Song", an item titled "Radio" becomes
	 * "Radio", two line separators, then "Song"; the shoutcast text lists status, current and
	 * unique listeners, peak, maximum and bitrate on separate lines.
	 */
	private void fillTrackInfo(final AudioItem audioItem, final MediaResult result) {
		String shoutcastText;
		if (result != null && result != MediaResult.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + result.getSongTitle()
					: audioItem.title;
			// A status of 0 shows the offline string; any other value shows online.
			shoutcastText = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
		}
	}

	@Override
	public void onStart() {
		super.onStart();   // Always call the superclass method first
		// The cache service is bound on every start and unbound in onStop, and each connection
		// runs a new cache sync.
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);

		audioStreamType = PodcastPreferences.getPlayerType(this);

		// The audio service bind is issued once per start cycle, and onStop clears both flags so
		// the next start binds again. The START intent carries player type 3.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			final Intent iStart = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null,
					this, AudioService.class);
			iStart.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
			this.bindService(iStart, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and clears it, so registrations do not accumulate across start cycles.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106777.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app480089.Radio106777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app480089.Radio106777.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app480089.Radio106777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app480089.Radio106777.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// audioService still holds the reference from the previous cycle, so the controls can
		// refresh before the new bind completes.
		updateNowPlaying();
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is set only when no title
	 * view is cached; the time comes from the service position, showing 0:00 for -1 or when there
	 * is no current track; and while playing, the progress loop is scheduled one second out.
	 */
	private void updateNowPlaying() {
		if (audioService == null || !isCurrentPlaylistPlaying()) {
			return;
		}

		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			final int progress = audioService.getPosition();
			if (progress != -1) {
				setTimeText(TimeFormatter.format(progress));
			} else {
				setTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				if (timeCurrentView != null) {
					timeCurrentView.postDelayed(progressTask, 1000);
				}
			}
		} else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void setTimeText(final String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Play and Pause are never both visible: Pause shows only when the service is playing this
		// playlist, and Play shows in every other case.
		final boolean currentPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (currentPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (currentPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Teardown mirrors onStart: the cache binding, the sync task, the audio binding and the
		// three receivers are released, cached views are dropped for re-lookup, and the spinner is
		// stopped.
		unbindService(audioCacheConnection);
		audioCacheBound = false;

		// If the playlist is expandable, save it to its persistent JSON file.
		if (playlistExpandable && !Radio106777_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			// Resetting bindRequested lets the next onStart bind again.
			bindRequested = false;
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
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Collapsing the action view hides the spinner; the deferred flag is cleared too, so a menu
	 * built later does not start it again.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * If the menu item does not exist yet, the request is remembered and replayed by
	 * onCreateOptionsMenu. For example, a load started in onCreate sets startProgressWhenReady,
	 * and the spinner appears once the menu is built.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon when showShareAction is set, and
		// removed otherwise.
		if (showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept, and its reference stored for the spinner, only when
		// needRefreshAction is set.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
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
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This entry only shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll position and playlist state before expanding again, so the
				// reloaded list returns to the same row.
				savePlaybackState();
				loadPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				// The share text is built from the service's now-playing text, plus the item uri
				// when the item allows sharing it; otherwise from the local current item through
				// describeItem; otherwise from the app name. For example, now-playing "Song" with
				// a shareable uri gives the listening-to text for "Song", a space, then the uri.
				String listeningTo = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					final String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 &&
							!trackName.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, trackName);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null &&
							audioItem.shouldShareUri()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}

						listeningTo += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem audioItem = playlist.getCurrentItem();
					listeningTo = describeItem(audioItem);
				}

				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(sendIntent);

				handled = true;
				break;
			// The shuffle entries leave handled false, so the superclass also receives them.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent iStop = new Intent(audioService.getStopAction(), null,
							Radio106777.this, audioService.getClass());
					this.startService(iStop);
				}
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Records the request first so the permission result can be matched to it. Without
	 * WRITE_EXTERNAL_STORAGE, the request code (1, 2 or 3) doubles as the permission request code
	 * for onRequestPermissionsResult; with it, the sound is set straight away and the record is
	 * cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		// Check if the WRITE_EXTERNAL_STORAGE permission has been granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted.
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; request the permission once they agree.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses pendingRequestCode as it stands when the button is
										// pressed.
										ActivityCompat.requestPermissions(Radio106777.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case 1:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Parks the request, then asks the user to grant write-settings through the system screen,
	 * opened with request code 50; declining or cancelling clears the parked request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		// Explain why the setting is needed, then send the user to the system settings screen.
		// The result comes back through onActivityResult().
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The data uri names this app's package, so the settings screen
								// opens on its own entry.
								settingsIntent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
								startActivityForResult(settingsIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share okListener, which tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Request codes 1 to 3 map to the ringtone, notification and alarm types and use the
		// position parked in pendingRingtoneType. The parked request is cleared after every
		// result, granted or not.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the listening-to text. With title "Song", artist "Band" and year "1999" but no album,
	 * the text is "Song (Band, 1999)". The uri is appended after a space when shouldShareUri is
	 * true, and an item without a title uses its uri alone.
	 */
	private String describeItem(AudioItem audioItem) {
		String extraDescription = "";

		if (audioItem != null) {
			String trackTitle = audioItem.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				final String trackArtist = audioItem.artist;
				final String trackAlbum = audioItem.album;
				final String trackYear = audioItem.year;
				final boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				final boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				final boolean haveYear = trackYear != null && trackYear.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					String details = trackTitle + " (";
					if (haveArtist) {
						details += trackArtist;
						if (haveAlbum) {
							details += ", " + trackAlbum;
						}
						if (haveYear) {
							details += ", " + trackYear;
						}
					} else if (haveAlbum) {
						details += trackAlbum;
						if (haveYear) {
							details += ", " + trackYear;
						}
					} else if (haveYear) {
						details += trackYear;
					}

					trackTitle = details + ")";
				}

				extraDescription = audioItem.shouldShareUri()
						? (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri
						: trackTitle;
			} else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					extraDescription = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, extraDescription);
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and telephony for the ringtone type only. Each failure shows a toast and stops. The work
	 * itself goes to SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(final int itemIndex, final int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(itemIndex)) {
				audioItem = playlist.getItem(itemIndex);
			}
			if (audioItem != null) {
				// Live streams can't be used as ringtones.
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				// If ringtone, see if we have telephony.
				if (!hasTelephony()) {
					if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}

				final Intent embeddedService = new Intent(this, SetRingtoneService.class);
				embeddedService.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", audioItem);
				embeddedService.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				embeddedService.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(embeddedService);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(final int ringtoneType) {
		final int nameId;
		// Alarm is tested first, then ringtone and notification; any other type, such as 99,
		// throws IllegalArgumentException with the message "Invalid type: 99".
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Resolves the control colour and applies it to the play, pause, stop, title and time views.
	 * -1 derives it from the toolbar theme's text colour, keeping the previous textColor when the
	 * theme attribute is missing; any other value is used as the colour directly.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			// No swatch color yet; derive the control color from the toolbar theme.
			int defaultBackColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (defaultBackColor != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultBackColor));
				textColor = themeColor;
			}
		} else {
			// Make this the button color.
			textColor = themeColor;
		}

		// Always update the tintColor.
		tintColor = textColor;

		// tintColor is recomputed as the theme's accent, with textColor passed in, whenever the
		// toolbar theme attribute exists.
		final int defaultBackColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (defaultBackColor != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, defaultBackColor), textColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView statusView = (TextView)findViewById(R.id.track_title);
		if (statusView != null) {
			statusView.setTextColor(textColor);
		}

		final TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}

		final ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int swatchId) {
		// A colour of -1 leaves the controls' background unchanged. The swatch id is passed on to
		// applyThemeColor either way, where -1 selects the theme-derived path.
		if (color != -1) {
			toolbarColor = color;

			final LinearLayout content = (LinearLayout)findViewById(R.id.music_controls);
			if (content != null) {
				content.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(swatchId);
	}

	/**
	 * A single Toast is reused, so a new message replaces the text of the current one instead of
	 * queuing another toast.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean isNewUrl(final String actualAddress) {
		// True for any non-null address other than lastBadUrl; a null address always counts as not
		// new.
		return actualAddress != null && !actualAddress.equals(lastBadUrl);
	}
}
