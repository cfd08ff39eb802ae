/*
 * Runs a radio playlist screen that shows the tracks in a RecyclerView, drives a bound
 * AudioService through start intents, and keeps per-track download state in step with a bound
 * AudioCacheService. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved by Radio106307_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. Playback changes reach the screen through AudioServiceReceiver
 * broadcasts and a self-rescheduling one-second progress runnable. Both services are bound and all
 * receivers registered in onStart and released in onStop, so service and receiver fields are
 * usable only between those calls. Track info dialogs, sharing and ringtone setting are started
 * from the options and per-track context menus.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Serves as the click listener for the player buttons and as both track click and track
 * context-menu listener for the PlaylistAdapter, which receives this instance three times in
 * refreshPlaylistView.
 */
public class Radio106307 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarSwatchColor;
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy;
	 * onServiceDisconnected leaves it in place and only resets serviceBound, so every use
	 * null-checks it instead.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Null until the cache connection completes; the download, queue and delete menu actions fall
	 * back to starting AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task is created on each cache connection and cancelled in onStop, so at most one sync
	 * belongs to a started activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated once by onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll position from it.
	 */
	private View trackInfoView;

	/**
	 * The trackInfo* fields hold the text of the info dialog; showTagInfo or applyTrackInfo fills
	 * them, onPrepareDialog renders them, and they survive recreation through the saved-state
	 * bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set before showDialog(3), read by onPrepareDialog(3) to
	 * start the fetch, cleared when results arrive or the progress dialog is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * Whichever fetch task is running for the progress dialog, kept so cancelling the dialog or
	 * destroying the activity can interrupt it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URL of the last live stream whose info fetch reported error code -3 or -1; a request for
	 * that same URL skips the network and shows empty stream info.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the playlist is handled through Radio106307_PlaylistManager (load, expand and
	 * save) rather than built synchronously from resources; it decides whether onStop saves the
	 * playlist and whether onRestart resets ads.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch not opened from a notification; consumed by whichever of
	 * onServiceConnected or refreshPlaylistView first finds both a playlist and a service.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView playlistView;
	protected LinearLayoutManager listLayoutManager;

	/**
	 * Refresh action of the options menu, or null while the menu is not built or has no refresh
	 * entry.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a showRefreshMenu call made before the menu existed so onCreateOptionsMenu can
	 * replay it; saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the refresh action stays in the options menu; set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Reset to null when the cache service disconnects.
	 */
	private PendingTask cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Resolved in onCreate and passed to AppInfo.getAppName to build the fallback share text.
	 */
	int themeId = -1;
	/**
	 * Together with pendingRingtoneType this carries a ringtone request across the permission
	 * dialogs: the request code is the context menu group (1, 2 or 3), -1 means nothing pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name this holds the playlist position of the chosen track, because the context
	 * menu passes the position as the second argument of requestWriteSettingsPermission and
	 * setRingtoneAfterPermission.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;
	private int toolbarTextColor = -536870913;
	private int toolbarBackgroundColor = -536870913;
	/**
	 * serviceBound tracks a live connection while serviceBindRequested stops onStart from issuing
	 * a second bind while the first is still pending; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags decide which entries onCreateTrackMenu adds; ringtone, notification and alarm
	 * start off so those entries stay hidden unless a flag is set true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Visibility the next blink tick applies to the time view; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; dialog and toast
	 * work from fetch callbacks goes through it.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none; when set it takes precedence
	 * over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder carries a reference to the service; audioService is null-checked below
			// because get() can yield null.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			// AudioServiceReceiver ignores broadcasts until audioService is known, so the controls
			// are brought up to date here as soon as the service arrives.
			updateNowPlayingUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			// Reconciles playlists: if the service already holds a non-empty playlist with the
			// same identity, its instance is adopted so index and state are shared; if the service
			// holds nothing, ours is handed over; a different non-empty service playlist is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// The condition reads stopped OR (paused AND not this playlist), so running
				// playback of this playlist is never restarted; the flags are cleared either way
				// so auto play fires at most once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist()) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// Fresh-launch auto play starts from the first track under the same condition.
				if (autoPlayPending) {
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist()) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Order matters: the shared cache file is selected first, then the per-activity cache
			// file is merged into it and deleted, and only then does the sync task start reading
			// the service's items.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio106307_cache.dat");
			// The task reads its activity field in doInBackground, so the field is assigned before
			// execute.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio106307.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	// Toggles the elapsed time on and off while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// currentTimeView is found lazily by setTimeText, so ticks before that lookup change
			// nothing.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows the service position every second; it posts itself again only while the service
	 * reports playing, so the loop ends by itself after a pause or stop and updateNowPlayingUi
	 * restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int i = audioService.getPosition();
					// getPosition returns -1 when no position is known; the time then reads
					// "0:00".
					if (i != -1) {
						seekBar.setProgress(i);
						setTimeText(TimeFormatter.format(i));
					} else {
						// The -1 still reaches setProgress, which ProgressBar clamps to its
						// minimum.
						seekBar.setProgress(i);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
					return;
				}
				// Without a seek bar only the text is updated and the next tick is posted on the
				// time view instead.
				int i = audioService.getPosition();
				if (i != -1) {
					setTimeText(TimeFormatter.format(i));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(this, 1000L);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio106307_activity_title);
	}

	/**
	 * Passing -1 means "take the text color from the toolbar theme"; any other value is used as
	 * the text color directly. When no toolbar theme is set and -1 is passed, the previous text
	 * color stays.
	 */
	private void applyThemeColors(int toolbarTextOverride) {
		if (toolbarTextOverride == -1) {
			int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeIndex != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeIndex));
			}
		} else {
			toolbarTextColor = toolbarTextOverride;
		}
		// The background color defaults to the text color and is replaced by the theme's accent
		// color only when a toolbar theme exists.
		toolbarBackgroundColor = toolbarTextColor;
		int themeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeIndex != 0) {
			toolbarBackgroundColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeIndex), toolbarTextColor);
		}

		// SRC_IN keeps each icon's shape and replaces its color with the toolbar text color.
		final ImageView btnPlay = (ImageView) this.findViewById(R.id.play);
		if (btnPlay != null) {
			btnPlay.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView btnPause = (ImageView) this.findViewById(R.id.pause);
		if (btnPause != null) {
			btnPause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarTextColor);
		}
		final TextView currentTime = (TextView) this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarTextColor);
		}
		final ImageView btnStop = (ImageView) this.findViewById(R.id.stop);
		if (btnStop != null) {
			btnStop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio106307_activity_title);
		// The stub is swapped for the radio controls layout; with NO_ID as inflated id the
		// inflated root keeps its own id, and a failed inflate hides the stub.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Only play, pause and stop get this activity as click listener here; onClick routes every
		// control by view id.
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
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(listLayoutManager);

		// Resolved once; a recreated instance starts again at -1 and resolves it anew.
		if (themeId == -1) {
			themeId = AppInfo.getAppNameResId(this);
		}

		boolean restoredShowingTrackInfo;
		// A non-null pendingTrack means an info fetch was running at save time, so it counts as
		// showing track info for the cache-age choice below.
		if (savedInstanceState != null) {
			restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredShowingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				restoredShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the now-playing line and also puts it back into statusText through
			// setTrackTitle.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoredShowingTrackInfo = false;
		}
		boolean skipAutoPlay = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			skipAutoPlay = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto play only on first creation and not from a notification; for example after a
		// rotation savedInstanceState is non-null, so this is false.
		this.autoPlayPending = savedInstanceState == null && !skipAutoPlay;

		// When the manager is idle, an expandable playlist is requested asynchronously and
		// answered by PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts; otherwise the playlist is
		// built right here and shown at once.
		if (!Radio106307_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio106307_track_types, R.array.Radio106307_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;

				// A cached playlist is reused for a day unless track info is being restored.
				long maxAge = !showingTrackInfo && !restoredShowingTrackInfo ? 86400000L : 0L;

				final Intent refreshIntent = new Intent("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.action.LOAD", null, this, Radio106307_PlaylistManager.class);
				refreshIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106307_playlist.json");
				refreshIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				this.startService(refreshIntent);
			} else {
				// The non-expandable playlist comes straight from the resource arrays, with the
				// saved shuffle mode and repeat off.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio106307/radio_playlist_0";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio106307_track_files,
						R.array.Radio106307_track_titles,
						R.array.Radio106307_track_descriptions,
						R.array.Radio106307_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaybackOrder();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = this.getClass().getName();
				this.playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			// A load already in progress keeps its result coming by broadcast; flags are only
			// recomputed on a fresh start, and a running expansion shows the refresh progress,
			// deferred until the menu exists.
			if (savedInstanceState == null) {
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio106307_track_types, R.array.Radio106307_track_files);
			}
			if (Radio106307_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// "window" is the window service name; the rotation is recorded once at creation.
		final Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's text color.
		applyThemeColors(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress shown
	 * while info is fetched; the platform calls this once per id and onPrepareDialog on every
	 * show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int i) {
								// Clearing the flag on OK or cancel keeps the dialog from being
								// reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling interrupts the fetch and removes the dialog so the next
						// showDialog(3) builds it fresh; nothing happens if no task is recorded.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Action flag 2 shows the share item always as a toolbar icon; otherwise the entry is
		// removed.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry is kept only for expandable playlists, and progress requested before
		// the menu existed is started now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshMenu();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Interrupts any running info fetch and drops references before the activity goes away.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh: {
				// The scroll position is saved first so the rebuilt list returns to it;
				// loadPlaylistFromResources then asks the manager to re-expand and save the
				// playlist.
				saveListState();
				loadPlaylistFromResources();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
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
			case R.id.share: {
				// Share text prefers the service's now-playing text, ignoring the no_track
				// placeholder, plus the item URI when the item allows sharing it; without a
				// current service track it describes the playlist's selected item, and an empty
				// result falls back to "listening to" plus the app name.
				String statusText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						statusText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUri()) {
						if (statusText.length() > 0) {
							statusText = statusText + " ";
						}
						statusText = statusText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					statusText = describeTrack(playlist.getCurrentItem());
				}

				if (statusText.length() == 0) {
					String appName = AppInfo.getAppName(this, themeId);
					statusText = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", statusText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop goes to the service as a start intent carrying the service's own stop
					// action and class.
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position, player state and current index are written on every pause so the list
		// can return to them.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * For id 2, each optional section (artist, album, year, trackInfoShoutcast, description) shows
	 * its heading, divider and text only when its text is non-empty, and hides all three
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title string instead.
					titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
							this.trackInfoTitle :
							getString(R.string.track_has_no_title));
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View lineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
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

				View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (descText != null) {
						descText.setText(this.trackInfoDescription);
						descText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until the description has been laid out,
							// because ScrollView clamps scrollTo to the current content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// For id 3, the fetch path depends on the item: live streams ask for stream info,
			// asset tracks read tags from the app's assets, others read tags from the URI; no
			// pending item removes the dialog and shows an error toast.
			final AudioItem item = this.pendingTrack;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A URL equal to the last failed one, or a null URL, skips the fetch and shows
					// the dialog with empty stream info.
					if (isNewFailedUrl(item.uri)) {
						this.pendingTrack = item;
						StreamInfoTask2.ResultListener streamListener = new StreamInfoTask2.ResultListener() {
							@Override
							public void onResult(MediaResult streamInfo) {
								postTrackInfo(item, streamInfo);
							}

							@Override
							public void onError(String url, int code) {
								// Only codes -3 and -1 record the URL, so other failures are
								// retried next time.
								if (code == -3 || code == -1) {
									lastBadUrl = url;
								}
							}
						};
						StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
						metadataTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}
					postTrackInfo(item, MediaResult.empty());
					return;
				}
				this.pendingTrack = item;
				TrackInfoListener mediaListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						showTagInfo(item, info);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(mediaListener);
					metadataTask = assetInfoTask;
					try {
						String trackUrl = item.uri;
						String folder = playlist.folder;
						// Asset tracks live under the playlist folder when one is set, for example
						// folder "music" and uri "track.mp3" open "music/track.mp3"; an empty or
						// null folder uses the uri alone.
						String trackPath = folder != null && !"".equals(folder) ? folder + "/" + trackUrl : trackUrl;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackPath) });
						return;
					} catch (IOException e) {
						// When the asset cannot be opened the dialog still appears, with empty tag
						// fields, posted so it runs after the current prepare call.
						e.printStackTrace();
						metadataTask = null;
						this.pendingTrack = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									showTagInfo(item, null);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask mediaInfoTask = new StreamInfoTask(mediaListener);
				metadataTask = mediaInfoTask;
				mediaInfoTask.execute(new String[] { item.uri });
				return;
			}
			// Posted so the dialog is removed after the current show call has finished.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						Toast.makeText(Radio106307.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] strArr, int[] iArr) {
		// Request codes are the context menu groups; they map to ringtone types 1 to 1, 2 to 2 and
		// 3 to 4, and only act when the first result is 0, which is PERMISSION_GRANTED.
		switch (requestCode) {
			case 1:
				if (iArr.length > 0 && iArr[0] == 0) {
					setRingtoneFromItem(pendingRingtoneType, 1);
				}
				break;
			case 2:
				if (iArr.length > 0 && iArr[0] == 0) {
					setRingtoneFromItem(pendingRingtoneType, 2);
				}
				break;
			case 3:
				if (iArr.length > 0 && iArr[0] == 0) {
					setRingtoneFromItem(pendingRingtoneType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, strArr, iArr);
				break;
		}
		// The pending request is cleared for every code, granted or not.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.reset();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		// Only written when a fetch is running, so onCreate reads null otherwise.
		if (pendingTrack != null) {
			b.putParcelable("GettingTrackInfo", pendingTrack);
		}
		b.putString("LastBad7Html", lastBadUrl);
		b.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live only while the info dialog is open; otherwise the key is
		// omitted and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				b.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		b.putString("TrackInfoTitle", trackInfoTitle);
		b.putString("TrackInfoAlbum", trackInfoAlbum);
		b.putString("TrackInfoArtist", trackInfoArtist);
		b.putString("TrackInfoYear", trackInfoYear);
		b.putString("TrackInfoShoutcast", trackInfoShoutcast);
		b.putString("TrackInfoDescription", trackInfoDescription);
		b.putBoolean("StartProgressWhenActionReady", startProgressPending);
		b.putBoolean("NeedRefreshAction", needRefresh);
		b.putBoolean("PlaylistIsExpandable", playlistExpandable);
		b.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The cache service is bound on every start and unbound in every stop; its connection
		// callback runs the sync task.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		streamType = PodcastPreferences.getPlayerType(this);
		// Extra value 3 is the player type this screen always passes to AudioService.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if not already present and unregistered and nulled in
		// onStop, so repeated starts never register twice.
		if (audioReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
			iFilter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
			iFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, iFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
			iFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, iFilter);
			}
		}
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unbinding the cache service first; the playlist is saved for expandable lists unless the
		// manager is already saving one.
		unbindService(cacheConnection);
		cacheBound = false;
		if (playlistExpandable && !Radio106307_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The playback connection is released only when connected; both flags are reset so the
		// next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping cached views makes setTrackTitle and resetProgress look them up again, and
		// makes updateNowPlayingUi refresh the title on the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the one used to open the write-settings screen; on return, a granted
		// permission continues to the storage step with the pending request, otherwise the request
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setRingtoneAfterPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no swatch color; the text color is passed on, where -1 again selects the theme
		// color.
		if (backgroundColor != -1) {
			toolbarSwatchColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onClick(View view) {
		Intent actionIntent;
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		// Play hands the playlist to the service and starts the play action at the playlist's
		// current index, or 0 without a playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				actionIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				actionIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
				startService(actionIntent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
			return;
		}
		if (viewId == R.id.pause) {
			if (audioService != null) {
				actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(actionIntent);
			}
			return;
		}
		if (viewId == R.id.stop) {
			if (audioService != null) {
				actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(actionIntent);
			}
			return;
		}
		// When the service plays this playlist, previous and next go to the service; otherwise
		// only the local selection moves and the rows are redrawn, without starting playback.
		if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(actionIntent);
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter2 = playlistView.getAdapter();
				if (adapter2 != null) {
					adapter2.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// Shuffle toggles between sequential and shuffle and shows a toast naming the new mode.
		if (viewId == R.id.indicator_shuffle) {
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			return;
		}
		if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
			// repeat mode counts as OFF, so the first tap then selects ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the flag and a device with telephony.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int menuId = item.getGroupId();
		switch (menuId) {
			case 1: {
				// Groups 1 to 3 first need permission to write system settings: without it a
				// dialog explains and can open the settings page, with it the flow goes straight
				// to the storage permission step.
				if (ringtoneEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(1, position);
					} else {
						setRingtoneAfterPermission(1, position);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(2, position);
					} else {
						setRingtoneAfterPermission(2, position);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(3, position);
					} else {
						setRingtoneAfterPermission(3, position);
					}
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						AudioItem playListItem = playlist.getItem(position);
						if (playListItem == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							// Share text comes from describeTrack, with "listening to" plus the
							// app name as fallback.
							String description = describeTrack(playListItem);
							if (description.length() == 0) {
								String appName = AppInfo.getAppName(this, themeId);
								description = getString(R.string.listening_to, appName);
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", description);
						}
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			}
			case 6: {
				if (playlist != null) {
					AudioItem playListItem = playlist.getItem(position);
					if (playListItem != null) {
						// The progress dialog's prepare step reads pendingTrack and starts the
						// fetch, so it is set before showDialog(3).
						pendingTrack = playListItem;
						showDialog(3);
					}
				}
				break;
			}
			default: {
				switch (menuId) {
					case 11: {
						if (playlist != null) {
							AudioItem cacheItem = playlist.getItem(position);
							// Downloads exclude live streams and items that are not downloadable.
							if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
								// Each PendingIntent gets a fresh request code from IdGenerator,
								// so it is not merged with an earlier PendingIntent built from an
								// equal intent.
								final int requestCode = IdGenerator.next();
								final Playlist fPlaylist = playlist;
								final String ctitle = cacheItem.title;
								// The autoplay intent starts the play action for this position
								// once the download completes, carrying the playlist id, manager
								// prefix, optional title and a nested PendingIntent that reloads
								// the playlist through the manager.
								Intent apIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this, AudioService.class);
								apIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);
								apIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
								if (fPlaylist != null) {
									apIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", fPlaylist.id);
								}
								apIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX", Radio106307_PlaylistManager.getActionPrefix());
								if (ctitle != null && !ctitle.isEmpty()) {
									apIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", ctitle);
								}
								Intent managerIntent = Radio106307_PlaylistManager.createLoadIntent(this, "Radio106307_playlist.json");
								apIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
								PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, apIntent, 0);
								if (autoPlayIntent != null) {
									// With the cache service bound the download is requested
									// directly; otherwise the service is started with a DOWNLOAD
									// intent carrying the same autoplay data.
									if (audioCacheService != null) {
										audioCacheService.download(cacheItem.uri, false, true, autoPlayIntent);
									} else {
										Intent acIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										acIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", cacheItem.uri);
										acIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
										acIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", autoPlayIntent);
										startService(acIntent);
									}
									analyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}
					case 12: {
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
								// Queues a download without autoplay, by intent while the cache
								// service is unbound.
								if (audioCacheService == null) {
									Intent acIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									acIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item2.uri);
									acIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
									startService(acIntent);
								} else {
									audioCacheService.requestDownload(item2.uri);
								}
							}
						}
						break;
					}
					case 13: {
						// Cancelling needs the bound cache service; otherwise nothing happens.
						if (playlist != null && audioCacheService != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								audioCacheService.cancelDownload(item2.uri);
							}
						}
						break;
					}
					case 14:
					case 15: {
						playTrackAt(position);
						analyticsEventName();
						getActivityTitleForAnalytics();
						break;
					}
					case 16: {
						// Pause and stop act only when the row is the service's current track in
						// this playlist.
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
						break;
					}
					case 17: {
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
						break;
					}
					case 18: {
						// Resets a track's stored progress to 0; for the track now playing it also
						// stops playback, and the rows are redrawn only when something changed.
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
								RecyclerView.Adapter adapter = this.playlistView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}
					case 19: {
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								if (audioCacheService == null) {
									Intent acIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
									acIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item2.uri);
									startService(acIntent);
								} else {
									audioCacheService.deleteCache(item2.uri);
								}
							}
						}
						break;
					}
					default: {
						return super.onContextItemSelected(item);
					}
				}
				break;
			}
		}
		return true;
	}

	private boolean isNewFailedUrl(String htmlUrl) {
		// True only for a non-null URL that differs from the last failed one.
		return htmlUrl != null && !htmlUrl.equals(this.lastBadUrl);
	}

	private boolean isCachedFilePresent(String fileName) {
		// Needs the bound cache service to resolve the file path; a null or empty file name counts
		// as absent.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private static String analyticsEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		// The adapter is created once and later only given the new playlist, then the saved scroll
		// position is restored.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106307));
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		// Auto play is checked here as well as in onServiceConnected because playlist and service
		// arrive in either order; whichever arrives second triggers it, under the same
		// stopped-or-paused-elsewhere rule.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an explicit track or a pending auto play the method ends here.
				if (!autoPlayPending) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist matches a different identity, the service is left untouched;
		// for the same identity the index follows the service's current item, keeping the
		// selection on the playing track.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the service index no longer points at the playing item, the item is
					// searched in the new list by item and then by URI; for example, a playing
					// item that moved from index 4 to 2 leaves the new list on 2, and a missing
					// one keeps the new list's own index.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
				// Whenever the service has a playlist, its playback state is copied before the new
				// list is handed over.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void playTrackAt(int position) {
		// The local index moves first; playback starts only when the adapter has an item at that
		// position and the service exists.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);
			startService(intent);

			// Nulling the cached title view makes updateNowPlayingUi write the new track's title.
			trackTitleView = null;
			// When not connected, the same play intent is used to bind, and onServiceConnected
			// refreshes the controls later.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// The index is read from the activity's own preferences, with 0 when none was saved.
			int index = prefs.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		if (listLayoutManager != null) {
			// -1 means no item is fully visible, stored as 0; commit writes synchronously.
			int position = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylistToFile() {
		final Intent saveIntent = new Intent("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.action.SAVE", null, this, Radio106307_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106307_playlist.json");
		// The intent carries only the file name, so the playlist itself is handed to the manager
		// through its static setter before the service starts.
		Radio106307_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void loadPlaylistFromResources() {
		final Intent refreshIntent = new Intent("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio106307_PlaylistManager.class);
		// The manager receives a bare playlist with path and settings plus the resource array ids,
		// expands it, saves it afterwards, and answers with PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio106307/radio_playlist_0";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio106307_PlaylistManager.setCurrentPlaylist(expander.build());

		refreshIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106307_track_files);
		refreshIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106307_track_titles);
		refreshIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106307_track_descriptions);
		refreshIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106307_track_types);

		refreshIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106307_playlist.json");
		refreshIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);
		showRefreshMenu();
	}

	private Playlist.ShuffleMode getPlaybackOrder() {
		// The saved preference wins, then the local playlist, then the service, then SEQUENTIAL; a
		// saved name that is not a ShuffleMode constant makes valueOf throw.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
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

	private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message) {
		// Both the local and the service playlist get the mode and the choice is persisted, so
		// later loads pick it up through getPlaybackOrder.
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
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service, the local playlist and the preferences all receive the new mode; the toast
		// is shown only for a non-empty message.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void setTrackTitle(String title) {
		// The text is kept in statusText even when no view exists, so it is saved and restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing this playlist; exactly one of play and pause is
		// visible.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopTimeBlink() {
		// The time view is forced visible so a blink stopped in its hidden phase does not leave
		// the time hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the MEDIA_MOUNTED state of external storage.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * itemIndex is a playlist position and ringtoneType 1, 2 or 4; the request is refused with a
	 * toast when storage is not mounted, the item is a live stream, or a ringtone is asked for on
	 * a device without telephony.
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			final String label = ringtoneTypeLabel(ringtoneType);
			final String message = getString(R.string.unable_to_set_no_external_storage, label);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					final String label = ringtoneTypeLabel(ringtoneType);
					final String message = getString(R.string.unable_to_set_live_stream, label);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else if (!isPhoneCapable() && ringtoneType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		// A missing TelephonyManager counts as capable; phone type 0, PHONE_TYPE_NONE, does not.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Builds "title (artist, album, year)" with only the non-empty parts, for example title
	 * "Song", artist "A", year "1999" gives "Song (A, 1999)"; the URI is appended when the item
	 * allows sharing it, a missing title falls back to the URI, and the result is wrapped in the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String trackDesc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean included = artist != null && artist.length() > 0;
				boolean included2 = album != null && album.length() > 0;
				boolean included3 = year != null && year.length() > 0;
				if (included || included2 || included3) {
					String details = title + " (";
					if (included) {
						details = details + artist;
						if (included2) {
							details = details + ", " + album;
						}
						if (included3) {
							details = details + ", " + year;
						}
					} else if (included2) {
						details = details + album;
						if (included3) {
							details = details + ", " + year;
						}
					} else if (included3) {
						details = details + year;
					}
					title = details + ")";
				}
				if (item.shouldShareUri()) {
					trackDesc = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					trackDesc = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackDesc = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDesc);
	}

	private boolean canWriteSettings() {
		// Before API 23 writing system settings needs no runtime grant.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		// The pending request is recorded first because the answer arrives later in
		// onActivityResult.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		String msg = this.getString(R.string.write_settings_permission_request);
		showChoiceDialog(msg,
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					// -2 is the negative button and -1 the positive one; positive opens the system
					// page for this package with request code 50, anything else clears the
					// request.
					switch (which) {
						case -2:
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
						case -1:
						{
							Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
							startActivityForResult(writeSettingsIntent, 50);
							break;
						}
						default:
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	/**
	 * Second permission step: without storage permission it asks, showing a rationale dialog first
	 * when the platform recommends one; the answer arrives in onRequestPermissionsResult under the
	 * same request code.
	 */
	private void setRingtoneAfterPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String msg = this.getString(R.string.file_save_permission_request);
				showChoiceDialog(msg,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							switch (which) {
								case -2:
								{
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
								case -1:
									ActivityCompat.requestPermissions(Radio106307.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
									break;
								default:
								{
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		// With storage permission already granted the ringtone is set at once, mapping groups 1,
		// 2, 3 to types 1, 2, 4, and the pending request is cleared.
		switch (requestCode) {
			case 1:
				setRingtoneFromItem(ringtoneType, 1);
				break;
			case 2:
				setRingtoneFromItem(ringtoneType, 2);
				break;
			case 3:
				setRingtoneFromItem(ringtoneType, 4);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	private void showChoiceDialog(String message,
			DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener handles both buttons and tells them apart by the button value.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private String ringtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case 4:
			{
				return getString(R.string.alarm_sound);
			}
			case 1:
			{
				return getString(R.string.ringtone);
			}
			case 2:
			{
				return getString(R.string.notification_sound);
			}
			default:
			{
				// Only types 1, 2 and 4 have labels; any other value throws.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
	}

	private void showRefreshMenu() {
		// Expands the refresh action when the menu item exists; otherwise the pending flag lets
		// onCreateOptionsMenu do it later.
		final boolean needStart = this.refreshItem != null;
		if (needStart) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
		}
		startProgressPending = !needStart;
	}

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

	private void hideRefreshMenu() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		// Clears the pending flag too, so a recreated menu does not show progress again.
		startProgressPending = false;
	}

	private void updateNowPlayingUi() {
		// Acts only when the service plays this playlist; the title is written only when the title
		// view is not cached yet, and the progress loop is started while playing.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int i = audioService.getPosition();
				setTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void showTagInfo(AudioItem trackInfoItem, TrackInfo info) {
		// Tag fields become empty when info is null; title and description come from the playlist
		// item and the progress dialog is removed before the info dialog opens.
		removeDialog(3);
		pendingTrack = null;
		trackInfoTitle = trackInfoItem.title;
		trackInfoArtist = info != null ? info.artist : "";
		trackInfoAlbum = info != null ? info.album : "";
		trackInfoYear = info != null ? info.year : "";
		trackInfoShoutcast = "";
		trackInfoDescription = trackInfoItem.description;
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		metadataTask = null;
		showDialog(2);
	}

	private void postTrackInfo(final AudioItem trackInfoItem, final MediaResult streamInfo) {
		// Task references are cleared at once, while dialog changes are posted to the main thread.
		metadataTask = null;
		pendingTrack = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					applyTrackInfo(trackInfoItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewFailedUrl(trackInfoItem.uri);
				}
			});
		}
	}

	private void applyTrackInfo(AudioItem trackInfoItem, MediaResult op) {
		String summary;
		// MediaResult.empty() is compared by identity and treated like missing data, giving the
		// item title and an empty summary.
		if (op != null && op != MediaResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title is appended after two line separators, for example "Station"
			// and "Song" give "Station", a blank line, then "Song".
			trackInfoTitle = op.getSongTitle().length() > 0
					? trackInfoItem.title + lineSeparator + lineSeparator + op.getSongTitle()
					: trackInfoItem.title;
			// The summary has five lines: online when status is non-zero, current and unique
			// listeners, peak, maximum and bitrate.
			summary = new StringBuilder()
					.append(getString(op.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(op.currentListeners), Integer.valueOf(op.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(op.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(op.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(op.bitrate))).toString();
		} else {
			trackInfoTitle = trackInfoItem.title;
			summary = "";
		}
		trackInfoShoutcast = summary;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackInfoItem.description;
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
	 * Applies playlist manager results: loaded or expanded playlists replace the local one, a
	 * failed load falls back to expanding from resources, and an expansion error hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's playlist
				// with the old local one; a service without a playlist also counts.
				boolean isCurrentService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				// A loaded playlist always gets repeat OFF and the saved shuffle mode, is synced
				// to the service, shown, and saved back to file.
				Playlist loadedPlaylist = Radio106307_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylistToFile();
					if (isCurrentService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
				return;
			}
			if ("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadPlaylistFromResources();
				return;
			}
			if ("com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load but without saving, because the expand request already asked the
				// manager to save afterwards.
				boolean isCurrentService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Radio106307_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (isCurrentService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshMenu();
				return;
			}
			if (!"com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev516441.app480089.Radio106307.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// An unknown status name makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Stopping blanks the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so their indicators follow playback.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}
			if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; while stopped, new text blanks a
				// title that is not the placeholder.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			if (!"com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Radio106307 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// With both playlist and cache service, each track that has a cache entry is
			// reconciled: a downloaded flag without a file (or with caching disabled) is cleared,
			// and a DOWNLOADED state without the flag is flagged if the file exists or reset to
			// NONE.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another playlist playing, the empty item makes isSameAs match no track.
					AudioItem currentItem = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Cancellation is checked on each track so onStop's cancel ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued tracks are requested for download only when auto download
								// is on and the track is downloadable and not live.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlayingThis || !isCurrent)) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING, PLAYING or PAUSED from the
							// service; when the service is neither playing nor paused its state is
							// left as is.
							if (isPlayingThis && isCurrent) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(key, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the downloaded flag and file presence are
					// reconciled.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.hasItem(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(key, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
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
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
