/*
 * Runs a radio-style audio screen that builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, stop, previous and next requests to a bound AudioService by starting it
 * with action intents. onStart binds the player and cache services and registers local broadcast
 * receivers whose callbacks keep the track title, elapsed-time text, play/pause buttons and list
 * rows in step with the player; onStop saves an expandable playlist and undoes each binding and
 * registration. A playlist manager service loads, expands and saves the playlist in the background
 * and reports back by broadcast, after which the new playlist is synchronised with the player's
 * current track and state. Per-track context menus set ringtones through a write-settings and
 * storage-permission chain, share text, show track info fetched by background tasks and manage
 * cached downloads, while CacheSyncTask reconciles cache records with files on disk and with the
 * player.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

public class Radio106784 extends MivorioActivity
implements View.OnClickListener,
	PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.TrackMenuListener {

	/**
	 * Keys in the named preferences returned by getPrefs; the shuffle and repeat modes are stored
	 * under them as enum names and read back with valueOf.
	 */
	static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Asset path given to the playlist expander when the playlist is built from resources, both in
	 * onCreate and in reloadPlaylist.
	 */
	static final String PLAYLIST_RESOURCE_PATH = "Radio106784/radio_playlist_34";
	/**
	 * File the playlist manager service loads from and saves to; the same name goes into LOAD,
	 * EXPAND and SAVE requests and into the load intent attached to download-and-play.
	 */
	static final String PLAYLIST_FILENAME = "Radio106784_playlist.json";
	/**
	 * Per-screen cache file that cacheConnection merges into the shared cache file the cache
	 * service selects on connect.
	 */
	static final String CACHE_FILENAME = "Radio106784_cache.dat";

	/**
	 * Parallel string-array resources with one entry per track; Playlist.isExpandable checks the
	 * types and files, and the expander or manager service reads all four by index.
	 */
	static final int PLAYLIST_FILES_RES_ID = R.array.Radio106784_track_files;
	static final int PLAYLIST_TITLES_RES_ID = R.array.Radio106784_track_titles;
	static final int PLAYLIST_DESCRIPTIONS_RES_ID = R.array.Radio106784_track_descriptions;
	static final int PLAYLIST_TYPES_RES_ID = R.array.Radio106784_track_types;

	/**
	 * getEventName lower-cases this and appends a suffix, so "Radio" becomes "radio_event".
	 */
	static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Radio";

	/**
	 * Playlist shown in the list; replaced when the manager broadcasts a loaded or expanded
	 * playlist, and swapped for the service's own instance on connect when both describe the same
	 * playlist.
	 */
	private Playlist playlist;

	/**
	 * Set from the binder in playerConnection and cleared in onDestroy; most controls do nothing
	 * while it is null.
	 */
	private AudioService audioService;
	/**
	 * Set to true when the activity hands over a non-configuration instance and back to false in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * serviceBound is true between onServiceConnected and unbinding; serviceBinding is set before
	 * bindService so onStart and playTrack do not start a second bind while one is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Cache service reference from cacheConnection; when it is null, download and delete actions
	 * fall back to start-service intents to AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private PendingTask cacheListener;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Toast toast = null;


	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Background reconciliation started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Ringtone request code (1 ringtone, 2 notification, 3 alarm) and track index carried across
	 * permission dialogs and system callbacks; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences, so the STREAM default only holds before the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * autoPlayPending is true only on a fresh launch that did not come from a notification;
	 * autoPlayTrackIndex comes from the "AutoPlayTrack" extra and is -1 when absent. Whichever of
	 * playerConnection or refreshPlaylistAdapter first runs with both playlist and service present
	 * consumes them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrackIndex = -1;

	/**
	 * Feature switches read when the track context menu is built and again when its items are
	 * chosen; the three sound options start off, share starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;

	/**
	 * True when the track resources must be expanded by the manager service rather than built in
	 * place; saved across recreation and deciding whether onStop saves the playlist and onRestart
	 * resets ads.
	 */
	private boolean playlistExpandable;

	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;

	private static boolean enabled = true;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent
	 * activity can be reached.
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

	/**
	 * Colours used until applyToolbarTheme resolves the toolbar theme; textColor is applied to the
	 * player controls.
	 */
	private int textColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * Resolves the control text colour, then tints the play, pause and stop images and colours the
	 * title and time text. A colorHint of -1 means no swatch colour: the text colour is read from
	 * the toolbar theme if one is set, otherwise the current textColor stays. Each view is looked
	 * up and null-checked because the controls come from an inflated ViewStub.
	 */
	private void applyToolbarTheme(int colorHint) {
		if (colorHint == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				colorHint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				textColor = colorHint;
			}
		} else {
			textColor = colorHint;
		}
		// The tint defaults to the text colour and becomes the theme's accent colour when a
		// toolbar theme exists, with textColor as the fallback argument.
		tintColor = textColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(textColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);

		if (stopButton != null) {
			stopButton.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * progressPending records a refresh-spinner request made before the options menu item existed,
	 * consumed by onCreateOptionsMenu; needRefresh decides whether the refresh item is kept at
	 * all. Both survive recreation through the saved state.
	 */
	private boolean progressPending;
	private boolean needRefresh;

	/**
	 * Polls the service position and reschedules itself every 1000 ms while the service reports
	 * playing, so the loop ends on its own once playback pauses or stops. A position of -1 is
	 * shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (audioService != null) {

				// With a seek bar, the bar also gets the position and carries the repeat post;
				// otherwise the time view, which setTimeText has just looked up, carries it.
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText( formatTime(position) );
					} else {
						seekBar.setProgress(position);
						setTimeText( "0:00" );
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}

				hasTimeDisplay();
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText( formatTime(position) );
				} else {
					setTimeText( "0:00" );
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Each tick toggles the elapsed-time text, so paused playback shows a blinking time; starting
	 * from false the first tick hides it and sets the flag to true. The audio receiver starts it
	 * on Paused and stops it on the other states, forcing the view visible again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;


	/**
	 * Validates in order that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream, and a phone exists when the type is a ringtone; each failure
	 * shows a long toast and stops. Notification and alarm sounds skip the phone check. Otherwise
	 * SetRingtoneService is started with the item, its folder and the type, and reports back
	 * through SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String name = getRingtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, name);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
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
			String name = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, name);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the code and index in fields so the dialog listeners and onRequestPermissionsResult,
	 * which run later, can find them. Without storage-write permission it either explains first
	 * and requests on OK, or requests directly; with permission already granted it sets the sound
	 * now and clears the pending values.
	 */
	private void requestRingtonePermission(int requestCode, int pendingItemId) {

		pendingRequestCode = requestCode;
		this.pendingItemId = pendingItemId;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user asynchronously; the permission is
				// requested once the user confirms.

				showConfirmDialog( getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:

										// Reads the field set at the top rather than the
										// parameter, because this listener runs after the method
										// has returned.
										ActivityCompat.requestPermissions(
												Radio106784.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);

										break;

									case DialogInterface.BUTTON_NEGATIVE:

										// Declining or dismissing resets both pending values, so a
										// later onRequestPermissionsResult or onActivityResult
										// finds nothing to act on.
										pendingRequestCode = -1;
										Radio106784.this.pendingItemId = -1;
										break;
									default:
										pendingRequestCode = -1;
										Radio106784.this.pendingItemId = -1;
										break;

								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

								pendingRequestCode = -1;
								Radio106784.this.pendingItemId = -1;

							}
						});

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

				// The callback method gets the result of the request.
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case 1:
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			this.pendingItemId = -1;
		}
	}

	/**
	 * Asks the user before opening the system screen where this package can be allowed to modify
	 * settings. The screen is started with request code 50, and onActivityResult continues to
	 * requestRingtonePermission with the stored code and index if the grant was given.
	 */
	private void requestWriteSettingsPermission(int requestCode, int pendingItemId) {

		pendingRequestCode = requestCode;
		this.pendingItemId = pendingItemId;

		showConfirmDialog( getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								Uri uri = Uri.parse("package:com.mivorio.dev516441.app480089");
								intent.setData(uri);
								startActivityForResult(intent, 50);

								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								Radio106784.this.pendingItemId = -1;
								break;

							default:
								pendingRequestCode = -1;
								Radio106784.this.pendingItemId = -1;
								break;

						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						pendingRequestCode = -1;
						Radio106784.this.pendingItemId = -1;

					}
				});

	}

	/**
	 * From API 23 changing system settings needs a per-app grant, queried here; earlier versions
	 * have no such grant and get true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			return android.provider.Settings.System.canWrite(this);
		}

		return true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Code 50 is the one requestWriteSettingsPermission uses. The chain only continues when both
	 * pending values are set; if the grant is still missing both are cleared so a later request
	 * starts clean.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					requestRingtonePermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Gives the user-facing name for a RingtoneManager type for toast messages; any other type
	 * throws IllegalArgumentException, and the position of the default case in the switch does not
	 * affect this.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
	}

	private static String getEventName() {
		return ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Fixed traits of this screen: not playlist-only, has a time display, shows now-playing text,
	 * playlist not editable (so false is what setAutoPlay receives on connect), and repeat OFF
	 * whenever a loaded playlist is adopted.
	 */
	private static boolean isPlaylistOnly() {
		return false;
	}

	private static boolean hasTimeDisplay() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	private static boolean isPlaylistEditable() {
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the cache service gives for it; CacheSyncTask calls this from its background thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio106784_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE_FOR_ANALYTICS;
	}

	/**
	 * Play hands the shown playlist to the service and starts its play action at the playlist's
	 * current index, or 0 without a playlist. Previous and next go to the service only while it
	 * holds this playlist; otherwise they just move the playlist's index and redraw the rows, or
	 * toast when there is no playlist. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Player type 3 is set on the service and sent as an extra by every playback
				// request from this screen.
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
				startService(intent);

				String eventName = getEventName();
				String description = getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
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
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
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
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// A missing playlist or null repeat mode counts as OFF, so the first tap then turns on
			// single-track repeat.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Negative indices are ignored; any other index goes to playTrack.
	 */
	@Override
	public void onTrackClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		String eventName = getEventName();
		String description = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		Playlist playlist = this.playlist;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhone()) {
				menu.add(AUDIO_CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(AUDIO_CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(AUDIO_CONTEXT_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(AUDIO_CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set when the menu was built; -1 means the item did not
		// come from a track menu and goes to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case AUDIO_CONTEXT_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						// Kept in a field so onPrepareDialog can start the info lookup for it, and
						// so onSaveInstanceState can carry it across recreation.
						pendingItem = playlistItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case AUDIO_CONTEXT_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Below API 23 canWriteSettings is true and the flow goes straight to the
					// storage step; otherwise the write-settings grant is asked for first and
					// onActivityResult continues to the storage step.
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case AUDIO_CONTEXT_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case AUDIO_CONTEXT_GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case AUDIO_CONTEXT_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem playlistItem = this.playlist.getItem(position);
						if (playlistItem != null) {
							String text = buildTrackText(playlistItem);
							// Falls back to naming the app when no track text was built.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, iconResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
			// Downloads the track and starts playback when done. The play request is wrapped in a
			// PendingIntent with a fresh IdGenerator request code, so with flags 0 it is not
			// matched to an earlier one carrying other extras. It carries the playlist id, the
			// manager's action prefix, the title if non-empty, and a PendingIntent that reloads
			// the playlist file. Live streams and non-downloadable items are skipped.
			case AUDIO_CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = playlistItem.title;
						Intent playIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
								Radio106784_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
						}
						Intent loadIntent = Radio106784_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {
							// With a bound cache service the download is queued directly with the
							// autoplay intent; otherwise the same request goes as a DOWNLOAD start
							// intent with AUTOPLAY true.
							if (audioCacheService != null) {
								audioCacheService.download(playlistItem.uri, false, true, pendingPlay);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", playlistItem.uri);
								downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same checks as download-and-play, but the request carries AUTOPLAY false and no play
			// intent.
			case AUDIO_CONTEXT_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", playlistItem.uri);
							downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.requestDownload(playlistItem.uri);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it this does nothing.
			case AUDIO_CONTEXT_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						audioCacheService.cancelDownload(playlistItem.uri);
					}
				}
				break;
			case AUDIO_CONTEXT_GROUP_PLAY:
			case AUDIO_CONTEXT_GROUP_PLAY_TRACK:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track; autoplay is turned off first.
			case AUDIO_CONTEXT_GROUP_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case AUDIO_CONTEXT_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resets the stored playback progress of a track to 0. If it is the track the service
			// is on, playback stops first; rows are redrawn only when something changed, which
			// requires either that case or a bound cache service.
			case AUDIO_CONTEXT_GROUP_CLEAR:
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
			// Removes the track's cached file, directly through the bound cache service or through
			// a DELETE start intent.
			case AUDIO_CONTEXT_GROUP_DELETE:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", playlistItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCache(playlistItem.uri);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Names of activities the base class may treat as this screen's parent, read from a
	 * string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared resolver with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Inflates the radio controls into their ViewStub before looking up the buttons, because the
	 * buttons live in that layout. Then restores saved state, decides autoplay, and gets a
	 * playlist in one of three ways: wait for a load already running in the manager, ask the
	 * manager to load an expandable playlist, or build one synchronously from resources. Ads,
	 * volume stream, rotation and toolbar colours come last, once the views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio106784_activity_title);
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			int layout = R.layout.radio_controls;
			controls.setLayoutResource(layout);
			// -1 is View.NO_ID, so the inflated root keeps the id set in its own layout.
			controls.setInflatedId(-1);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Cached in fields so onClick registration here and updatePlayPauseButtons later use the
		// same views.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not change the list's own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (iconResId == -1) {
			iconResId = AppInfo.getAppNameResId(this);
		}

		// Set when an info lookup was in progress at save time; it makes an expandable playlist
		// load below use a maximum age of 0.
		boolean needPendingItem = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needPendingItem = true;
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

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A recreated activity has a saved state, so rotation does not restart playback, and a
		// launch from the notification leaves the current playback alone.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// A load already running, for example one started by the previous instance, is not
		// repeated. On a fresh start expandability is recomputed; the spinner is requested if the
		// manager is expanding.
		if (Radio106784_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					PLAYLIST_TYPES_RES_ID,
					PLAYLIST_FILES_RES_ID);
				needRefresh = playlistExpandable;
			}
			if (Radio106784_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
				PLAYLIST_TYPES_RES_ID,
				PLAYLIST_FILES_RES_ID);
			if (playlistExpandable) {
				// A day, 86,400,000 ms, is the normal maximum age; 0 is passed instead while track
				// info is showing or pending.
				long maxAgeMilliSecs;
				if (showingTrackInfo || needPendingItem) {
					maxAgeMilliSecs = 0L;
				} else {
					maxAgeMilliSecs = 86400000L;
				}
				needRefresh = true;
				
				Intent loadIntent = new Intent("com.mivorio.dev516441.app480089.Radio106784.PlaylistManager.action.LOAD", null, this, Radio106784_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
				startService(loadIntent);
			} else {
				// Resource-only playlist: built immediately with the stored shuffle mode and
				// repeat OFF, and tagged with this class name as its owner.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_RESOURCE_PATH;
				Playlist.PlaylistExpander resources = expander.fromResources(this,
							PLAYLIST_FILES_RES_ID,
							PLAYLIST_TITLES_RES_ID,
							PLAYLIST_DESCRIPTIONS_RES_ID,
							PLAYLIST_TYPES_RES_ID);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.ownerClassName = this.getClass().getName();
				playlist = resources.build();
				refreshPlaylistAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Applied last so the controls inflated above exist; -1 means no swatch colour yet.
		applyToolbarTheme(-1);

	}

	/**
	 * Context-menu group ids, one per action; onContextItemSelected switches on them, and the item
	 * id always carries the track position.
	 */
	static final int AUDIO_CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	static final int AUDIO_CONTEXT_GROUP_DOWNLOAD = 12;
	static final int AUDIO_CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	static final int AUDIO_CONTEXT_GROUP_PLAY = 14;
	static final int AUDIO_CONTEXT_GROUP_PLAY_TRACK = 15;
	static final int AUDIO_CONTEXT_GROUP_PAUSE = 16;
	static final int AUDIO_CONTEXT_GROUP_STOP = 17;
	static final int AUDIO_CONTEXT_GROUP_CLEAR = 18;
	static final int AUDIO_CONTEXT_GROUP_DELETE = 19;

	static final int AUDIO_CONTEXT_GROUP_RINGTONE = 1;
	static final int AUDIO_CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	static final int AUDIO_CONTEXT_GROUP_ALARM_SOUND = 3;
	static final int AUDIO_CONTEXT_GROUP_SHARE = 4;
	static final int AUDIO_CONTEXT_GROUP_TRACK_INFO = 6;

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
	 * counts as having a phone.
	 */
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Publishes a freshly built playlist, with the stored shuffle mode and repeat OFF, as the
	 * manager's current playlist, then asks the manager to expand it from the resource arrays and
	 * save it afterwards. The spinner stays until PlaylistManagerReceiver gets PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING status.
	 */
	private void reloadPlaylist() {
		Intent loadIntent = new Intent("com.mivorio.dev516441.app480089.Radio106784.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio106784_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_RESOURCE_PATH;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio106784_PlaylistManager.setCurrentPlaylist(expander.build());

		loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_FILES_RES_ID);
		loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLES_RES_ID);
		loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PLAYLIST_DESCRIPTIONS_RES_ID);
		loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TYPES_RES_ID);
		loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);
		showRefreshMenu();
	}

	/**
	 * Attaches an adapter the first time and swaps the playlist into it later, then scrolls to the
	 * saved row. If the service is also bound, pending autoplay is consumed: the explicit index,
	 * otherwise track 0, plays only when the service is stopped, or paused on another playlist.
	 * Consuming an explicit index also clears autoPlayPending, so track 0 is not played later as
	 * well.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106784));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach it, and both OK and cancel clear
	 * showingTrackInfo. Cancelling the progress dialog cancels the lookup task and removes the
	 * dialog, so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills the title and shows
	 * each optional field with its heading and divider only when non-empty, hiding all three
	 * otherwise. For the progress dialog it starts the lookup matching the pending item.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title is replaced by the "no title" string.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				View areaView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (areaView != null) {
						areaView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (areaView != null) {
						areaView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				areaView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (areaView != null) {
						areaView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (areaView != null) {
						areaView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				areaView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (areaView != null) {
						areaView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (areaView != null) {
						areaView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				areaView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (areaView != null) {
						areaView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (areaView != null) {
						areaView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				areaView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (areaView != null) {
						areaView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its text;
							// the offset is the one saved before recreation or 0.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (areaView != null) {
						areaView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

			}
		} else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams use StreamInfoTask2 unless their URL equals lastBadHtml, in which
				// case the dialog opens at once without stream metadata.
				if (item.type.isLiveStream()) {
					boolean newTrackUrl = isNewTrackUrl(item.uri);
					if (newTrackUrl) {
						this.pendingItem = item;
						Radio106784StreamInfoListener streamListener = new Radio106784StreamInfoListener(this, item);
						StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
						pendingTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, MediaResult.empty());
					}
					return;
				}
				pendingItem = item;
				Radio106784TrackInfoListener infoListener = new Radio106784TrackInfoListener(this, item);
				// Assets are read through a file descriptor; other items are looked up remotely by
				// URI with StreamInfoTask.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(infoListener);
					pendingTask = task;
					try {
						String fileName = item.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						// Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or
						// empty folder uses the uri alone.
						String path = audioFolder != null && !"".equals(audioFolder) ? (audioFolder + "/" + fileName) : fileName;
						AssetFileDescriptor afd = getAssets().openFd(path);
						task.execute(new AssetFileDescriptor[]{afd});
						return;
					} catch (IOException e) {
						// On failure the pending state is cleared and the fallback is posted, so
						// it runs on the main thread after onPrepareDialog returns.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Radio106784TrackInfoFallback(this, item));
						}
						return;
					}
				}
				StreamInfoTask remoteTask = new StreamInfoTask(infoListener);
				pendingTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}

			// Reached only when there is no pending item to look up; an error runnable is posted
			// instead.
			if (handler != null) {
				handler.post(new Radio106784TrackInfoError(this));
			}
		}
	}

	/**
	 * Package-visible so the info listener classes can reach it through the static helpers below.
	 */
	AudioItem pendingItem;
	/**
	 * Created with the activity on the main thread, so runnables posted to it update the UI there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 unless onCreate gets a default display to read the rotation from.
	 */
	private int rotation = -1;

	/**
	 * -1 until onCreate fills it from AppInfo; the share fallbacks use it to name the app.
	 */
	int iconResId = -1;

	boolean showingTrackInfo;
	TrackInfoTask pendingTask;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	static void showStreamInfo(Radio106784 radio, AudioItem item, MediaResult result) {
		radio.showTrackInfo(item, result);
	}

	/**
	 * Helpers for the info listener classes; the clear helpers reset one field and return null,
	 * the scroll helper returns 0.
	 */
	static int resetTrackInfoScroll(Radio106784 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearTrackInfoItem(Radio106784 radio) {
		radio.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio106784 radio) {
		radio.pendingTask = null;
		return null;
	}

	/**
	 * Clears the pending task and item at once, then on the main thread removes the progress
	 * dialog, builds the dialog text and shows the info dialog. With metadata the title becomes
	 * the item title, a blank line and the song title, e.g. "Morning" and "Song A" give
	 * "Morning\n\nSong A"; the stream block lists online or offline status, listeners, peak,
	 * maximum and bitrate, one per line. Artist, album and year are blanked, so those rows are
	 * hidden.
	 */
	private void showTrackInfo(final AudioItem item, final MediaResult result) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast;
					// MediaResult.empty() is compared by identity; that value, or null, means no
					// stream metadata.
					if (result != null && result != MediaResult.empty()) {
						String lineSep = System.getProperty("line.separator");
						String streamName = result.getSongTitle();
						if (streamName.length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcast = new StringBuilder()
								.append(getString(result.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline)).append(lineSep)
								.append(getString(R.string.metadata_current_listeners,
										Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSep)
								.append(getString(R.string.metadata_peak_listeners,
										Integer.valueOf(result.peakListeners))).append(lineSep)
								.append(getString(R.string.metadata_max_listeners,
										Integer.valueOf(result.maxListeners))).append(lineSep)
								.append(getString(R.string.metadata_bitrate,
										Integer.valueOf(result.bitrate))).toString();
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackUrl(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null URL; otherwise true unless the URL equals the one stored in lastBadHtml,
	 * which is restored from saved state.
	 */
	private boolean isNewTrackUrl(String trackUrl) {
		boolean result = trackUrl != null && !trackUrl.equals(lastBadHtml);
		return result;
	}




	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Builds share text, always wrapped in the "listening to" string. Without a title the URI is
	 * used; with one, any of artist, album and year are added in parentheses, e.g. "T", "A" and
	 * "2001" give "T (A, 2001)", and album with year give "T (B, 2001)". The URI is appended after
	 * a space when the item allows sharing it; a null item yields the wrapper around an empty
	 * string.
	 */
	private String buildTrackText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder builder = new StringBuilder();
					builder.append(title);
					builder.append(" (");
					if (hasArtist) {
						builder.append(artist);
						if (hasAlbum) {
							builder.append(", ");
							builder.append(album);
						}
						if (hasYear) {
							builder.append(", ");
							builder.append(year);
						}
					} else if (hasAlbum) {
						builder.append(album);
						if (hasYear) {
							builder.append(", ");
							builder.append(year);
						}
					} else {
						if (hasYear) {
							builder.append(year);
						}
					}
					builder.append(")");
					title = builder.toString();
				}
				if (item.shouldShareUri()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}


	/**
	 * Pins the share action with its icon or removes it, and keeps the refresh item only when
	 * needRefresh is set. A spinner requested before the menu existed is shown now through the
	 * remembered progressPending flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem many = menu.findItem(R.id.share);
			if (many != null) {
				many.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (many != null) {
					many.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					many.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes in the base class's three-argument overload with false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles the options menu; any item not marked handled here, including the two shuffle items
	 * and repeat items without a playlist, is also passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isMenuItemSelected = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				isMenuItemSelected = true;
				break;
			// Prefers the service's now-playing text unless it is the "no track" placeholder, then
			// appends the current item's URI if shareable; without a current service track it
			// builds text from the playlist's current item, and if everything is empty it names
			// the app.
			case R.id.share: {
					String shareText = "";
					if (audioService != null && audioService.hasCurrentTrack()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, title);
						}
						AudioItem item2 = audioService.getCurrentItem();
						if (item2 != null && item2.shouldShareUri()) {
							if (shareText.length() > 0) {
								shareText = shareText + " ";
							}
							shareText = shareText + item2.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = buildTrackText(playlist.getCurrentItem());
					}
					if (shareText.length() == 0) {
						shareText = getString(R.string.listening_to, AppInfo.getAppName(this, iconResId));
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(shareIntent);
					isMenuItemSelected = true;
				}
				break;
			case R.id.refresh:
				// The visible row is saved first so restoreListPosition returns to it when the
				// expanded playlist is attached.
				saveListPosition();
				reloadPlaylist();

				String eventName = getEventName();
				String description = getActivityTitleForAnalytics();

				isMenuItemSelected = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isMenuItemSelected = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isMenuItemSelected = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isMenuItemSelected = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isMenuItemSelected = true;
				}
				break;
			default:
				break;
		}
		return isMenuItemSelected || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ones requestRingtonePermission uses; a grant sets the matching sound
	 * for the stored track. The pending values are cleared after every code, including those
	 * handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);

				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);

				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);

				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemId = -1;

	}

	/**
	 * Ads are reset on restart only for expandable playlists.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back, under the same names. The info dialog's scroll offset
	 * is captured from the live view only while the dialog shows; otherwise no offset is written
	 * and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Scrolls to the row stored under "listIndex" in the activity's private preferences, or row 0
	 * when nothing is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, plus the playlist's state name
	 * and current index. commit writes synchronously, so the values are stored before pause
	 * finishes.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();

		retainingInstance = false;

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Binds the player with a START action unless already bound or binding, and binds the cache
	 * service on every start to match the unconditional unbind in onStop. Each receiver is
	 * registered only while its field is null, and onStop nulls it again. updateProgressUi does
	 * nothing until the player connects.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);



		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106784.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev516441.app480089.Radio106784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev516441.app480089.Radio106784.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev516441.app480089.Radio106784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev516441.app480089.Radio106784.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateProgressUi();
	}

	/**
	 * Shows the spinner by expanding the refresh item's action view; when the item does not exist
	 * yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, stops the cache sync,
	 * unbinds both services and unregisters all three receivers. The title and seek bar views are
	 * dropped so they are looked up again after the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio106784_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);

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

		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	/**
	 * Cancels any running track-info lookup and drops the service reference before the base class
	 * finishes.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True whenever the bound service holds the same playlist as this screen, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause shows: pause only while playing this screen's playlist, play
	 * in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		boolean isPlayingThisPlaylist = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Does nothing until the service is bound or while it holds another playlist. The title is
	 * reloaded only when trackTitleView is null, as after onStop or playTrack; playback also
	 * starts the once-a-second progress loop.
	 */
	private void updateProgressUi() {
		AudioService as = audioService;
		if (as == null) {
			return;
		}

		if (isPlayingCurrentPlaylist()) {
			if (as.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(as.getNowPlayingText());
				}
				int position = as.getPosition();
				setTimeText( position != -1 ? TimeFormatter.format(position) : "0:00");
				if (as.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText( "0:00" );
			}
			boolean isPlaying = as.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so onSaveInstanceState can still store
	 * it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * On connect, takes the service from the binder, refreshes the controls and starts blinking if
	 * this playlist is paused. It then reconciles playlists: an empty service playlist receives
	 * this one, while a matching one replaces this screen's instance so the list shows the
	 * service's current index and state. Finally pending autoplay is consumed with the same rules
	 * as refreshPlaylistAdapter.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			hasTimeDisplay();
			updateProgressUi();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist == null || audioService == null) {
				return;
			}
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(isPlaylistEditable());
			} else if (playlist.isSamePlaylist(servicePlaylist)) {
				playlist = servicePlaylist;
				audioService.playerType = 3;
				audioService.setAutoPlay(isPlaylistEditable());
				isPlaylistEditable();
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}
			isPlaylistEditable();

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

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Selects the shared cache file, merges this screen's cache file into it, then starts
	 * CacheSyncTask against this activity; the task needs the bound service it reads here.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			ServiceBinder binder = (ServiceBinder) arg1;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(CACHE_FILENAME);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio106784.this;
			cacheTask.execute();
			isPlaylistEditable();

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheListener = null;
			isPlaylistEditable();
		}
	};


	/**
	 * Sets the playlist's index first so the playlist handed to the service already points at the
	 * chosen track; the index changes even when nothing is sent. Playback starts only if the
	 * adapter has an item there and the service is bound. The title view is cleared so
	 * updateProgressUi reloads the title, and an unbound service is bound with the same play
	 * intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		AudioService as = audioService;
		if (item != null && as != null) {
			as.setPlaylist(playlist);
			as.playerType = 3;
			as.setAutoPlay(false);

			Intent intent = new Intent(as.getPlayAction(), null, this, as.getClass());
			intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			this.trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgressUi();
			}

		}
	}


	/**
	 * Every broadcast is ignored while the service holds another playlist. STATE_CHANGED parses
	 * the state with valueOf, which throws for an unknown name, and sets seek bar, time, buttons,
	 * blinking and title for each state before redrawing the rows. Position changes update the
	 * time, and errors replace the title with the message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				AudioService as = audioService;
				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText( "0:00" );
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Stopping clears the title unless it already shows the "no track"
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						isPlaylistOnly();
						hasTimeDisplay();
						updateProgressUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (as != null) {
							setTrackTitle(as.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility( View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText( "0:00" );
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0, which formatTime shows as the start of
					// the track.
					int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText( formatTime(position) );
				} else {
					hasTimeDisplay();
					int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
					setTimeText( formatTime(position) );
				}
			} else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String text = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" placeholder; non-empty text while the service
				// is stopped is blanked unless the title already shows the placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isPlaylistEditable();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies manager results. LOADED and EXPANDED adopt the manager's playlist with repeat OFF
	 * and the stored shuffle mode, sync it with the service and rebind the adapter; only LOADED
	 * saves it back, and only EXPANDED hides the spinner. NOT_LOADED falls back to expanding from
	 * resources, and an ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev516441.app480089.Radio106784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: true when the service exists and either
				// holds no playlist or holds one matching the old playlist.
				boolean same = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					same = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio106784_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					savePlaylist();

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isPlaylistOnly();
					hasTimeDisplay();
					updateProgressUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
					isPlaylistEditable();
				}

			} else if ("com.mivorio.dev516441.app480089.Radio106784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				reloadPlaylist();
			} else if ("com.mivorio.dev516441.app480089.Radio106784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean same = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					same = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio106784_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isPlaylistEditable();
				}

				hideRefreshMenu();
			} else if ("com.mivorio.dev516441.app480089.Radio106784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev516441.app480089.Radio106784.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	// Carries the service's current track and playback state over to a freshly loaded playlist
	private void syncPlaylistWithService(Playlist playlist) {
		// When the service's playlist does not match this screen's but describes the same list,
		// the current index is taken from the service playlist if its item there is the service's
		// current item; otherwise the current item is searched in the new playlist, first as an
		// item, then by URI. Example: service index 4 no longer holds the playing item, which is
		// found at 2, so 2 becomes current. A service playlist for a different list returns early
		// without handing the new one over.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				if (!servicePlaylist.matches((Object) this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrackIndex = playlist.indexOf(item);
							if (currentTrackIndex == -1) {
								currentTrackIndex = playlist.indexOf(item.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the playlist's own current index
					// unchanged.
					if (playlist.isValidIndex(currentTrackIndex)) {
						playlist.setCurrentIndex(currentTrackIndex);
					}
				}
				playlist.state = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
	 * request starts; only the file name travels in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106784.PlaylistManager.action.SAVE", null, this, Radio106784_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio106784_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * A stored preference wins; without one the mode comes from the playlist, then the service,
	 * then SEQUENTIAL. A stored name that ShuffleMode does not define makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String modeName = getPrefs().getString(PREF_PLAYLIST_MODE, null);
		if (modeName != null) {
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			mode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}


	/**
	 * Applied to both this screen's and the service's playlist so current playback follows at
	 * once, then stored; a null or empty toast text, as from the options menu, shows nothing.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist audioServicePlaylist =	audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getPrefs();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}

	}


	/**
	 * The service is told through setRepeatMode, this screen's playlist is updated directly, and
	 * the mode is stored under PREF_REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}

	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means no swatch colour; otherwise the controls area gets the toolbar colour as
	 * background. The text colour is reapplied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorHint, int toolbarTextColor) {
		if (colorHint != -1) {
			toolbarColor = colorHint;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(toolbarTextColor);


	}
	/**
	 * Named preferences for shuffle and repeat modes, separate from the per-activity preferences
	 * that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * One Toast is created and then reused, so repeated mode changes replace the shown text
	 * instead of queuing new toasts.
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

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button argument;
	 * dismissing with back or an outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private int toolbarColor;
	/**
	 * Last title text set; saved and restored so the title survives recreation.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton stopButton;
	private ImageButton pauseButton;
	private View trackInfoView;

	/**
	 * Contents of the track info dialog, filled by showTrackInfo and restored from saved state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	volatile String lastBadHtml;

	// Reconciles the playlist's cache states with the cache service and the player
	final class CacheSyncTask extends AsyncTask {
		Radio106784 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist the current item is AudioItem.empty(), so no row counts
					// as current.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A stopped player leaves the current track's record as it is.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the downloaded flags are reconciled; records that
					// already agree with the disk are skipped.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Rows are redrawn on the main thread only when a record changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
