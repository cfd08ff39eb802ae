/*
 * Runs a radio-station screen: it lists a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and tracks cached downloads through a bound AudioCacheService. The playlist
 * is either built at once from embedded resource arrays or loaded and expanded by
 * Radio106706_PlaylistManager; the manager hands the result back through its static current
 * playlist and local broadcasts that PlaylistManagerReceiver handles. Playback state comes back
 * the same way through AudioServiceReceiver, which updates the title, elapsed time and play/pause
 * buttons. Per-track context actions (cache, track info, share, set as sound) go through
 * permission checks or background info tasks. onStart binds the services and registers the
 * receivers; onStop undoes both, so most service-dependent paths do nothing while audioService or
 * cacheService is still null.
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-menu listener, so the PlaylistAdapter reports taps and long-presses straight back into
 * playTrack and onCreateTrackMenu.
 */
public class Radio106706 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackMenuListener {

    // ************************************************************************
    // Constants
    // ************************************************************************

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Track info is a two-step managed dialog: DIALOG_GET_TRACK_INFO shows a spinner while a task
     * fetches metadata, then DIALOG_TRACK_INFO shows the result built by showTrackInfoDialog.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Each code is used both as the runtime-permission request code and as the pending action, and
     * each maps to one RingtoneManager type in checkStoragePermissionThenSet and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Kept apart from the three sound codes because it identifies the return from the system
     * write-settings screen in onActivityResult, not a runtime-permission result.
     */
    private static final int REQUEST_CODE_SETTINGS_PERMISSION = 50;

    /**
     * Context-menu group ids; the menu item id carries the playlist position, so
     * onContextItemSelected switches on the group and reads the row from getItemId.
     * onCreateTrackMenu adds only the track-info, sound and share groups, while the handler
     * dispatches every group listed here.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_PLAY_FROM_CACHE = 11;
    private static final int CONTEXT_CACHE = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY_FROM_STREAM = 14;
    private static final int CONTEXT_START = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REFRESH = 18;
    private static final int CONTEXT_DELETE_FROM_CACHE = 19;

    // ************************************************************************
    // Static data
    // ************************************************************************

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // ************************************************************************
    // Instance data
    // ************************************************************************

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created each time the cache service connects and cancelled in onStop, so no reconciliation
     * pass outlives the binding.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Restored into the description scroll view after layout, so a rotated dialog reopens at the
     * same place; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content, kept in fields and in the saved state so the
     * managed dialog can be rebuilt after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while an info fetch is pending for this item; it is saved as "GettingTrackInfo", so
     * a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so cancelling the spinner or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri that is compared against a live stream's uri before fetching its info; when they are
     * equal the fetch is skipped and the dialog opens with an empty result. It survives recreation
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is managed by the playlist manager service rather than built locally;
     * it decides whether onStop saves the playlist and whether onRestart resets ads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; refreshPlaylistView or
     * onServiceConnected use it once to start track 0 and then clear it.
     */
    private boolean initialAutoPlay;
    /**
     * Set when the activity is being recreated for a configuration change and cleared again in
     * onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show the refresh progress view that arrived before the options menu
     * existed; onCreateOptionsMenu honours it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the refresh item stays in the options menu; it is saved and restored with
     * the instance state.
     */
    private boolean refreshNeeded;

    /**
     * True while the track-info dialog is on screen; its buttons clear it and onSaveInstanceState
     * uses it to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingTask pendingLoadTask;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means unresolved; onCreate fills it with the app-name resource id used in the fallback
     * share text.
     */
    int shareIconRes = -1;
    /**
     * permissionRequestCode holds which sound action is waiting on a permission and
     * pendingSoundType holds the playlist position it applies to; -1 in either means nothing is
     * pending, and every exit from the permission flow resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingSoundType = -1;
    private int toolbarColor;
    private String statusText;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track index requested through the launching intent's "AutoPlayTrack" extra, -1 when none; it
     * wins over initialAutoPlay and is cleared once used.
     */
    private int autoPlayTrack = -1;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBindRequested stops onStart
     * from issuing a second bind while the first connection is still pending, and both are reset
     * together in onStop.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context-menu entries and their handlers, so an entry turned off
     * here is neither offered nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flip state for the blink: each run shows or hides the elapsed-time view and inverts this
     * flag.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Blinks the elapsed time while playback is paused; it is started on the Paused state and
     * stopped on Stopped, Preparing and Playing, each of which also forces the view back to
     * visible so it never stays hidden.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Created on the activity's thread, so work posted from task callbacks runs on the UI thread
     * where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * One toast is reused so that quick repeated shuffle or repeat toggles replace the message
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyToolbarTheme: from the theme in onCreate, or from the
     * swatch text colour in onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Records the display rotation at creation.
     */
    private int lastRotation = -1;

    // ************************************************************************
    // Default implementation of interface android.view.View.OnClickListener
    // ************************************************************************

    @Override
    public void onClick(final View view) {
        // Dispatches by view id; the play, pause and stop paths do nothing until the AudioService
        // connection has set audioService.
        if (view != null) {
            final int view_id = view.getId();
            if (view_id == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist is handed to the service before the play intent, so
                    // the service plays this list; the index is the playlist's current one, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent service_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    service_intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    service_intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                    startService(service_intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (view_id == R.id.pause) {
                if (audioService != null) {
                    final Intent service_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service_intent);
                }
            }
            else if (view_id == R.id.stop) {
                if (audioService != null) {
                    final Intent service_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service_intent);
                }
            }
            else if (view_id == R.id.prev) {
                // If the service is playing this playlist the service changes track; otherwise
                // only the local cursor moves and the list is redrawn to highlight the new row,
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    final Intent service_intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(service_intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter recycler_view_adapter = recyclerView.getAdapter();
                    if (recycler_view_adapter != null) {
                        recycler_view_adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (view_id == R.id.next) {
                // Same split as previous: the service advances when it plays this list, otherwise
                // the local cursor moves with a MANUAL reason and nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    final Intent service_intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service_intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter recycler_view_adapter = recyclerView.getAdapter();
                    if (recycler_view_adapter != null) {
                        recycler_view_adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (view_id == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL turns shuffle on and any other mode turns it off;
                // the current mode comes from getShuffleState, so a saved preference counts first.
                if (getShuffleState() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (view_id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist or a null mode the
                // current mode counts as OFF, so the first tap selects ONE_TRACK; setRepeatMode
                // still updates the service and preferences.
                Playlist.RepeatMode repeat_mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat_mode) {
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
    }

    // ************************************************************************
    // Default implementation of interface PlaylistAdapter.TrackClickListener
    // ************************************************************************

    @Override
    public void onTrackClick(final int position) {
        // Negative positions, such as a row that is no longer bound, are ignored before any
        // playlist index is changed.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // ************************************************************************
    // Default implementation of interface PlaylistAdapter.TrackMenuListener
    // ************************************************************************

    @Override
    public void onCreateTrackMenu(ContextMenu menu, final int position) {
        // Rows outside the playlist get no menu; every entry carries the row position as its item
        // id so onContextItemSelected can find the track.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audio_item = playlist.getItem(position);
            if (audio_item != null) {
                // A row whose item is null gets a generic header and no track-info entry.
                menu.setHeaderTitle(audio_item.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since isPhoneCapable is false on devices
            // reporting no phone type.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // ************************************************************************
    // Context menu selection
    // ************************************************************************

    @Override
    @SuppressWarnings("deprecation")
    public boolean onContextItemSelected(final MenuItem menu_item) {
        boolean handle;
        // A position of -1 is not a track row, so the item goes to the superclass instead of the
        // switch.
        int position = menu_item.getItemId();
        if (position != -1) {
            handle = true;
            int group_id = menu_item.getGroupId();
            Intent service_intent;

            switch (group_id) {
            // Each sound action first needs permission to write system settings and then storage
            // permission: with the first granted it goes straight to the storage check, otherwise
            // an explanation dialog sends the user to the settings screen and onActivityResult
            // resumes the chain.
            case CONTEXT_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(REQUEST_CODE_RINGTONE, position);
                    }
                    else {
                        requestSettingsPermission(REQUEST_CODE_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_SET_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(REQUEST_CODE_NOTIFICATION, position);
                    }
                    else {
                        requestSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
                    }
                }
                break;

            case CONTEXT_SET_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(REQUEST_CODE_ALARM, position);
                    }
                    else {
                        requestSettingsPermission(REQUEST_CODE_ALARM, position);
                    }
                }
                break;

            case CONTEXT_PAUSE:
                // Pause applies only when the service is playing this playlist and the chosen row
                // is its current track; any other row is ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    service_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service_intent);
                }
                break;

            case CONTEXT_STOP:
                // Stop follows the same rule as pause: only the current row of the playlist the
                // service is playing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    service_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service_intent);
                }
                break;

            case CONTEXT_REFRESH:
                // Restarting the current row stops playback and resets its cached progress to 0;
                // any other row only has its progress reset. If the cache service is not bound,
                // the current row is still stopped but no progress is reset. The list is redrawn
                // only when something changed.
                if (audioService != null && playlist != null) {
                    boolean sync_items = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        sync_items = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        sync_items = true;
                    }
                    if (sync_items) {
                        final RecyclerView.Adapter recycler_view_adapter = recyclerView.getAdapter();
                        if (recycler_view_adapter != null) {
                            recycler_view_adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_PLAY_FROM_CACHE:
                if (playlist != null) {
                    final AudioItem audio_item = playlist.getItem(position);
                    // Only downloadable, non-live items can be played from cache.
                    if (audio_item != null && audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
                        // Fresh ids from IdGenerator keep each PendingIntent distinct, because
                        // PendingIntents whose request code and intent match (extras are ignored)
                        // would otherwise be reused with old extras.
                        final int pending_intent_id = IdGenerator.next();
                        final Playlist _playlist = playlist;
                        final String title = audio_item.title;
                        // The play intent the cache service receives as the autoplay action
                        // carries the row index, player type, playlist id, manager prefix and
                        // title, plus a nested PendingIntent that starts the playlist manager's
                        // load of the same JSON file.
                        final Intent play_intent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this, AudioService.class);
                        play_intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);
                        play_intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                        if (_playlist != null) {
                            play_intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", _playlist.id);
                        }
                        play_intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX", Radio106706_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            play_intent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                        }
                        service_intent = Radio106706_PlaylistManager.createLoadIntent(this, "Radio106706_playlist.json");
                        play_intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
                                             PendingIntent.getService(this, IdGenerator.next(), service_intent, 0));
                        final PendingIntent pending_intent;
                        pending_intent = PendingIntent.getService(
                            this, pending_intent_id, play_intent, 0);
                        if (pending_intent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts the service with the same uri and autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audio_item.uri, false, true, pending_intent);
                            }
                            else {
                                final Intent intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audio_item.uri);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", pending_intent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_PLAY_FROM_STREAM:
            // Streaming and plain start both just play the row through playTrack.
            case CONTEXT_START:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; there is no intent fallback here, unlike
                // delete and cache.
                if (playlist != null && cacheService != null) {
                    final AudioItem audio_item = playlist.getItem(position);
                    if (audio_item != null) {
                        cacheService.cancelDownload(audio_item.uri);
                    }
                }
                break;

            case CONTEXT_DELETE_FROM_CACHE:
                if (playlist != null) {
                    final AudioItem audio_item = playlist.getItem(position);
                    if (audio_item != null) {
                        // Deletes the cached copy directly when bound, otherwise through a DELETE
                        // intent that starts the cache service.
                        if (cacheService != null) {
                            cacheService.deleteCache(audio_item.uri);
                        }
                        else {
                            final Intent intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audio_item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_CACHE:
                if (playlist != null) {
                    final AudioItem audio_item = playlist.getItem(position);
                    // Queues a download without autoplay, with the same downloadable and non-live
                    // test as play-from-cache.
                    if (audio_item != null && audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audio_item.uri);
                        }
                        else {
                            final Intent intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audio_item.uri);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audio_item = playlist.getItem(position);
                    if (audio_item != null) {
                        // Only records the item; showDialog then runs onPrepareDialog for
                        // DIALOG_GET_TRACK_INFO, which starts the matching info task.
                        trackInfoItem = audio_item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_SHARE:
                if (shareEnabled) {
                    Intent share_intent = null;
                    if (playlist != null) {
                        final AudioItem audio_item = playlist.getItem(position);
                        if (audio_item != null) {
                            // Shares text built from the row's metadata; when it comes back empty
                            // the app name is shared instead.
                            String now_playing_text = buildNowPlayingText(audio_item);
                            if (now_playing_text.length() == 0) {
                                now_playing_text = getString(R.string.listening_to, AppInfo.getAppName(this, shareIconRes));
                            }
                            share_intent = new Intent(Intent.ACTION_SEND);
                            share_intent.setType("text/plain");
                            share_intent.putExtra(Intent.EXTRA_TEXT, now_playing_text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share_intent != null) {
                        startActivity(share_intent);
                    }
                }
                break;

            default:
                // Groups not listed here are left to the superclass.
                handle = super.onContextItemSelected(menu_item);
                break;
            }
        }
        else {
            handle = super.onContextItemSelected(menu_item);
        }
        return handle;
    }

    // ************************************************************************
    // Overridden methods of Activity
    // ************************************************************************

    @Override
    public void onActivityResult(int request_code, int result_code, Intent data) {
        // Returning from the write-settings screen: the result code is ignored and the permission
        // is checked again. If it was granted the stored action and position resume at the storage
        // check; if not, the pending action is dropped.
        if (request_code == REQUEST_CODE_SETTINGS_PERMISSION) {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingSoundType != -1) {
                        checkStoragePermissionThenSet(permissionRequestCode, pendingSoundType);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingSoundType = -1;
                }
        }
        super.onActivityResult(request_code, result_code, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle saved_state) {
        // Order matters here: the base creation runs first, because the lookups below find views
        // in the content layout.
        super.onCreate(saved_state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio106706_activity_title);

        View view;
        ViewStub view_stub;

        // The transport controls are inflated into the music_controls stub; setInflatedId(-1)
        // (View.NO_ID) leaves the inflated layout's own id in place, and the button lookups must
        // come after inflation.
        view_stub = (ViewStub) findViewById(R.id.music_controls);
        if (view_stub != null) {
            view_stub.setLayoutResource(R.layout.radio_controls);
            view_stub.setInflatedId(-1);
            view = view_stub.inflate();
            if (view == null) {
                view_stub.setVisibility(View.GONE);
            }
        }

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


        // The layout is assumed to contain the recycler view, since it is used without a null
        // check here and later.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio106706.this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the field is already set when the same instance runs this again.
        if (shareIconRes == -1) {
            shareIconRes = AppInfo.getAppNameResId(this);
        }

        boolean track_info_showing;
        if (saved_state != null) {
            // track_info_showing also becomes true when an info fetch was pending; it is used only
            // to choose the playlist cache age below.
            track_info_showing = saved_state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = track_info_showing;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = saved_state.getString("LastBad7Html");
            trackInfoItem = (AudioItem) saved_state.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                track_info_showing = true;
            }
            trackInfoTitle = saved_state.getString("TrackInfoTitle");
            trackInfoAlbum = saved_state.getString("TrackInfoAlbum");
            trackInfoArtist = saved_state.getString("TrackInfoArtist");
            trackInfoYear = saved_state.getString("TrackInfoYear");
            trackInfoShoutcast = saved_state.getString("TrackInfoShoutcast");
            trackInfoDescription = saved_state.getString("TrackInfoDescription");
            trackInfoScrollY = saved_state.getInt("TrackInfoScrollY", 0);
            statusText = saved_state.getString("StatusText");
            // Restores the last track title shown so the controls are not blank before the service
            // reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = saved_state.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = saved_state.getBoolean("NeedRefreshAction");
            playlistExpandable = saved_state.getBoolean("PlaylistIsExpandable");
        }
        else {
            track_info_showing = false;
        }

        // Get any intent parameters

        boolean from_notification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // A notification launch or a recreated instance must not restart playback, which is
            // why initialAutoPlay below needs both no saved state and no notification flag.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            from_notification = intent.getBooleanExtra("fromNotification", false);
        }
        initialAutoPlay = saved_state == null && !from_notification;
        // If the manager is idle, a playlist with expandable track types is requested from the
        // manager service, and the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast; otherwise the playlist is built at once from the resource arrays and shown.
        if (!Radio106706_PlaylistManager.isLoading(this)) {
            // Does the app have tracks that need expanding?
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio106706_track_types, R.array.Radio106706_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Start the intent service to load the playlist
                long max_age_millisecs = 0;
                // A saved playlist may be up to one day old (1000 × 60 × 60 × 24 = 86,400,000 ms);
                // while track info is showing or being fetched the age passed is 0.
                if (!showingTrackInfo && !track_info_showing) {
                    max_age_millisecs = 1000 * 60 * 60 * 24;
                }
                Intent service_intent = new Intent("com.mivorio.dev516441.app480089.Radio106706.PlaylistManager.action.LOAD", null, this, Radio106706_PlaylistManager.class);
                service_intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106706_playlist.json");
                service_intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
                startService(service_intent);
            }
            else {
                // Create the playlist from the embedded assets
                Playlist.PlaylistExpander playlist_builder = new Playlist.PlaylistExpander(this);
                playlist_builder.path = "Radio106706/radio_playlist_10";
                playlist_builder = playlist_builder.fromResources(this,
                                   R.array.Radio106706_track_files,
                                   R.array.Radio106706_track_titles,
                                   R.array.Radio106706_track_descriptions,
                                   R.array.Radio106706_track_types);
                // Locally built playlists always start with the saved shuffle mode and repeat OFF.
                playlist_builder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlist_builder.shuffleMode = getShuffleState();
                playlist_builder.repeatMode = Playlist.RepeatMode.OFF;
                playlist_builder.ownerClassName = getClass().getName();
                playlist = playlist_builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The service needs to manage the playlist
            if (saved_state == null) {
                // Does the app have embedded tracks?
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio106706_track_types, R.array.Radio106706_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio106706_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of how the device is being held

        final WindowManager window_manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = window_manager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the theme

        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // A new info view is inflated each time the dialog is created; closing it with OK or
            // cancel clears showingTrackInfo so a saved state does not reopen it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { showingTrackInfo = false; }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }})
                .create();
                    break;

        case DIALOG_GET_TRACK_INFO:
            final ProgressDialog progress_dialog = new ProgressDialog(this);
            dialog = progress_dialog;
            progress_dialog.setMessage(getString(R.string.getting_track_info));
            progress_dialog.setIndeterminate(true);
            // Cancelling the spinner cancels the fetch, drops the pending item and removes the
            // managed dialog; it does this only when a task is running.
            progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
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
        MenuInflater menu_inflater = getMenuInflater();
        menu_inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share menu item

        MenuItem menu_item;
        // Sharing is pinned to the action bar when enabled and removed from the menu otherwise.
        if (shareMenuEnabled) {
            menu_item = menu.findItem(R.id.share);
            if (menu_item != null) {
                menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menu_item != null) {
                    menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menu_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Refresh menu item

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base three-argument overload, which gets the inflater and the menu.
        return super.onCreateOptionsMenu(menu_inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops the task from calling back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // There is no jump target here, so the user only gets a toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            // The shuffle cases leave handled false, so the item is also passed to the superclass.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            // The repeat choices act only when a playlist exists, which differs from the repeat
            // indicator button.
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

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.refresh:
            // Saves the scroll position first, then asks the manager to rebuild the playlist and
            // shows the spinner.
            savePlaybackState();
            startPlaylistLoad();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.stop:
            // Stop audio playback
            if (audioService != null) {
                Intent service_intent;
                service_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service_intent);
            }
            handled = true;
            break;

        case R.id.share:
            // Share what is playing now
            String now_playing_text = "";
            // Share text prefers the service's now-playing text, skipping the "no track"
            // placeholder and appending the item's uri when it allows sharing. Without a current
            // track it uses the local current item, and if that is empty too it shares the app
            // name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    now_playing_text = getString(R.string.listening_to, title);
                }
                final AudioItem audio_item = audioService.getCurrentItem();
                if (audio_item != null && audio_item.shouldShareUri()) {
                    if (now_playing_text.length() > 0) {
                        now_playing_text += " " + audio_item.uri;
                    }
                    else {
                        now_playing_text = audio_item.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                now_playing_text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (now_playing_text.length() == 0) {
                now_playing_text = getString(R.string.listening_to, AppInfo.getAppName(this, shareIconRes));
            }

            final Intent share_intent = new Intent(Intent.ACTION_SEND);
            share_intent.setType("text/plain");
            share_intent.putExtra(Intent.EXTRA_TEXT, now_playing_text);
            startActivity(share_intent);
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreScrollPosition can return to it.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Each optional field (artist, album, year, shoutcast, description) shows its heading,
            // divider and text when the string is non-empty and hides all three when it is empty
            // or null.
            if (showingTrackInfo && trackInfoView != null) {
                TextView header_text_view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (header_text_view != null) {
                    header_text_view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                final View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                final View artist_line = trackInfoView.findViewById(R.id.artist_line);
                final TextView artist_text_view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (artist_text_view != null) {
                        artist_text_view.setText(trackInfoArtist);
                        artist_text_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (artist_text_view != null) {
                        artist_text_view.setVisibility(View.GONE);
                    }
                }

                final View album_heading = trackInfoView.findViewById(R.id.album_heading);
                final View album_line = trackInfoView.findViewById(R.id.album_line);
                final TextView album_text_view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.VISIBLE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    if (album_text_view != null) {
                        album_text_view.setText(trackInfoAlbum);
                        album_text_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.GONE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.GONE);
                    }
                    if (album_text_view != null) {
                        album_text_view.setVisibility(View.GONE);
                    }
                }

                final View year_heading = trackInfoView.findViewById(R.id.year_heading);
                final View year_line = trackInfoView.findViewById(R.id.year_line);
                final TextView year_text_view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.VISIBLE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    if (year_text_view != null) {
                        year_text_view.setText(trackInfoYear);
                        year_text_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.GONE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }
                    if (year_text_view != null) {
                        year_text_view.setVisibility(View.GONE);
                    }
                }

                final View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast_text_view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_text_view != null) {
                        shoutcast_text_view.setText(trackInfoShoutcast);
                        shoutcast_text_view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.GONE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.GONE);
                    }
                    if (shoutcast_text_view != null) {
                        shoutcast_text_view.setVisibility(View.GONE);
                    }
                }

                final View description_heading = trackInfoView.findViewById(R.id.description_heading);
                final View description_line = trackInfoView.findViewById(R.id.description_line);
                final TextView description_text_view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    if (description_text_view != null) {
                        description_text_view.setText(trackInfoDescription);
                        description_text_view.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be clamped to the old content height.
                        final ScrollView scroll_view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll_view != null) {
                            scroll_view.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll_view.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }
                    if (description_text_view != null) {
                        description_text_view.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_GET_TRACK_INFO:
            // Chooses a task by item type. Live streams use StreamInfoTask2 unless their uri
            // equals lastBadHtml, in which case the dialog opens with an empty result. Assets use
            // AssetInfoTask on a file descriptor, and other items use StreamInfoTask. Each path
            // records the task so it can be cancelled.
            final AudioItem audio_item = trackInfoItem;
            if (audio_item != null) {
                if (audio_item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audio_item.uri)) {
                        trackInfoItem = audio_item;
                        final Radio106706StreamInfoListener listener2 = new Radio106706StreamInfoListener(this, audio_item);
                        final StreamInfoTask2 task2 = new StreamInfoTask2(listener2);
                        trackInfoTask = task2;
                        task2.execute(new String[] { audio_item.uri });
                    }
                    else {
                        showTrackInfoDialog(audio_item, MediaResult.empty());
                    }
                }
                else {
                    trackInfoItem = audio_item;
                    final Radio106706TrackInfoListener listener = new Radio106706TrackInfoListener(this, audio_item);
                    if (audio_item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            final String uri_string = audio_item.uri;
                            final String track_folder = playlist != null ? playlist.folder : null;
                            String asset_path;
                            // The asset path is the playlist folder plus the uri: folder "radio"
                            // and uri "a.mp3" give "radio/a.mp3", while a null or empty folder
                            // leaves "a.mp3".
                            asset_path = track_folder != null && !"".equals(track_folder) ? track_folder + "/" + uri_string : uri_string;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(asset_path) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio106706TrackInfoFallback(this, audio_item));
                            }
                        }
                    }
                    else {
                        final StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { audio_item.uri });
                    }
                }
            }
            else {
                // With no item to look up (for example an empty state after recreation), an error
                // runnable is posted instead.
                if (handler != null) {
                    handler.post(new Radio106706TrackInfoError(this));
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
    public void onRequestPermissionsResult(int request_code,
                                           String[] permissions,
                                           int[] grant_results) {
        boolean permission_granted;
        // An empty grant array means the request was cancelled; pendingSoundType holds the row
        // position saved before the request.
        switch (request_code) {
        case REQUEST_CODE_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            permission_granted = (grant_results.length > 0
                && grant_results[0] == PackageManager.PERMISSION_GRANTED);
            if (permission_granted) {
                setItemAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_CODE_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            permission_granted = (grant_results.length > 0
                && grant_results[0] == PackageManager.PERMISSION_GRANTED);
            if (permission_granted) {
                setItemAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_CODE_ALARM:
            // If request is cancelled, the result arrays are empty.
            permission_granted = (grant_results.length > 0
                && grant_results[0] == PackageManager.PERMISSION_GRANTED);
            if (permission_granted) {
                setItemAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(request_code, permissions, grant_results);
            break;
        }
        // Whatever the outcome, the pending action is cleared so a later result cannot apply it
        // again.
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are reset on restart only for manager-loaded playlists.
        if (playlistExpandable) {
            AdManager.reset();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle saved_state) {
        super.onRestoreInstanceState(saved_state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The pending item is saved only while a fetch is running, which is how onCreate tells
        // that track info was in progress.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the view only while the dialog is showing; otherwise
        // the last value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll_view = trackInfoView.findViewById(R.id.scrollview);
            if (scroll_view != null) {
                trackInfoScrollY = scroll_view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The AudioService is bound once per start, and serviceBindRequested blocks a second bind
        // before the first connects; the cache service is bound on every start and unbound on
        // every stop.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent service_intent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
            service_intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            bindService(service_intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Receivers are registered on the local broadcast manager in onStart and unregistered in
        // onStop; the null checks pair each registration with one unregistration.
        if (audioServiceReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
            intent_filter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent_filter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
            intent_filter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
            intent_filter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intent_filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            intent_filter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intent_filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106706.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent_filter.addAction("com.mivorio.dev516441.app480089.Radio106706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent_filter.addAction("com.mivorio.dev516441.app480089.Radio106706.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent_filter.addAction("com.mivorio.dev516441.app480089.Radio106706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent_filter.addAction("com.mivorio.dev516441.app480089.Radio106706.PlaylistManager.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intent_filter);
            }
        }

        // This usually returns early because the service is not connected yet; onServiceConnected
        // calls it again once it is.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A manager-loaded playlist is saved on stop unless the manager is already saving one.
        if (playlistExpandable && !Radio106706_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding both services and unregistering the receivers here balances onStart, so the
        // next start binds and registers afresh.
        unbindService(cacheConnection);
        cacheBound = false;
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the cached views makes refreshPlaybackUi set the title again on the next start
        // and stops progressUpdater from updating the seek bar.
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int new_window_color, int new_toolbar_text_color) {
        // 0xFFFFFFFF means no swatch colour, so the controls keep their background; the text
        // colour is applied either way.
        if (new_window_color != 0xFFFFFFFF) {
            toolbarColor = new_window_color;
            final LinearLayout controls_view = (LinearLayout) findViewById(R.id.music_controls);
            if (controls_view != null) {
                controls_view.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(new_toolbar_text_color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activity_type = "Radio";
        return activity_type;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activity_title = getString(R.string.Radio106706_activity_title);
        return activity_title;
    }

    // ************************************************************************
    // Misc. methods
    // ************************************************************************

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio" .toLowerCase() + "_event";
    }

    /**
     * These static helpers let other classes in the package reach this activity's track-info
     * state: show a result, reset the scroll, or clear the pending item and task.
     */
    static void showStreamInfo(Radio106706 radio, AudioItem audio_item, MediaResult media_result) {
        radio.showTrackInfoDialog(audio_item, media_result);
    }

    static int resetTrackInfoScroll(Radio106706 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106706 activity) {
        activity.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106706 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    private void applyToolbarTheme(int new_toolbar_text_color) {
        // 0xFFFFFFFF (also -1) selects the toolbar theme's text colour and leaves accentColor
        // unchanged when the theme has no toolbar style; any other value is used directly.
        if (new_toolbar_text_color == 0xFFFFFFFF) {
            int style_resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (style_resid != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style_resid));
            }
        }
        else {
            accentColor = new_toolbar_text_color;
        }

        // secondaryColor falls back to accentColor and is replaced by the toolbar theme's accent
        // colour when one exists.
        secondaryColor = accentColor;
        int style_resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (style_resid != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, style_resid), accentColor);
        }

        // Tints play, pause and stop and colours the title and elapsed-time text with the accent
        // colour; missing views are skipped.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text_view = (TextView) findViewById(R.id.track_title);
        if (text_view != null) {
            text_view.setTextColor(accentColor);
        }

        text_view = (TextView) findViewById(R.id.time_current);
        if (text_view != null) {
            text_view.setTextColor(accentColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are present: title "Song" with
     * album "A" and year "1999" gives "Song (A, 1999)", and a title alone gives "Song". The uri is
     * appended after a space when the item allows it. An item without a title uses only its uri,
     * and the result is always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(final AudioItem audio_item) {
        String now_playing_text = "";
        if (audio_item != null && audio_item.title != null && audio_item.title.length() > 0) {
            final String track = audio_item.title;
            final String album = audio_item.album;
            final String artist = audio_item.artist;
            final String year = audio_item.year;
            final boolean have_album = album != null && album.length() > 0;
            final boolean have_artist = artist != null && artist.length() > 0;
            final boolean have_year = year != null && year.length() > 0;
            if (have_album || have_artist || have_year) {
                now_playing_text = track + " (";
                if (have_album) {
                    now_playing_text += album;
                    if (have_artist) {
                        now_playing_text += ", " + artist;
                    }
                    if (have_year) {
                        now_playing_text += ", " + year;
                    }
                }
                else if (have_artist) {
                    now_playing_text += artist;
                    if (have_year) {
                        now_playing_text += ", " + year;
                    }
                }
                else if (have_year) {
                    now_playing_text += year;
                }
                now_playing_text += ")";
            }
            else {
                now_playing_text = track;
            }
            if (audio_item.shouldShareUri()) {
                if (now_playing_text.length() > 0) {
                    now_playing_text += " ";
                }
                now_playing_text += audio_item.uri;
            }
        }
        else if (audio_item != null && audio_item.uri != null && audio_item.uri.length() > 0) {
            now_playing_text = audio_item.uri;
        }
        now_playing_text = getString(R.string.listening_to, now_playing_text);
        return now_playing_text;
    }

    /**
     * Stores the action and row before asking, because the permission answer arrives later in
     * onRequestPermissionsResult. Without storage permission it shows an explanation first when
     * Android says one is due, otherwise it asks at once; with permission it sets the sound now
     * and clears the pending state.
     */
    private void checkStoragePermissionThenSet(int request_code, int position) {
        permissionRequestCode = request_code;
        pendingSoundType = position;
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why this app needs the permission.

                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button requests the permission; the default and
                            // negative cases both drop the pending action.
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Radio106706.this,
                                                                  new String[] {
                                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingSoundType = -1;
                        }
                    }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[] {
                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  request_code);
            }
        } else {
            // Permission has already been granted
            switch (request_code) {
            case REQUEST_CODE_RINGTONE:
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_CODE_NOTIFICATION:
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_ALARM:
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Write-settings access cannot be asked for with a runtime prompt, so after the explanation
     * the positive button opens the system screen for this package, and onActivityResult picks up
     * the result.
     */
    private void requestSettingsPermission(int request_code, int position) {
        permissionRequestCode = request_code;
        pendingSoundType = position;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Send the user to the settings screen to ask for permission
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                        startActivityForResult(intent, REQUEST_CODE_SETTINGS_PERMISSION);
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingSoundType = -1;
                }
            }
        );
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener ok_listener,
                                      DialogInterface.OnCancelListener cancel_listener) {
        // Both buttons use the same click listener, which tells them apart by the which value;
        // back or outside taps go to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, ok_listener)
            .setNegativeButton(android.R.string.cancel, ok_listener)
            .setOnCancelListener(cancel_listener)
            .create()
            .show();
    }

    private void showToast(String message) {
        // Empty or null messages are skipped; otherwise the shared toast is reused.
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

    // Structural methods

    private void refreshPlaylistView() {
        // The adapter is created on the first call and later only given the new playlist, so row
        // state and the listeners stay attached.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter recycler_view_adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio106706
                );
                recyclerView.setAdapter(recycler_view_adapter);
            }
            else {
                final PlaylistAdapter recycler_view_adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (recycler_view_adapter != null) {
                    recycler_view_adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            // Autoplay runs only when both the playlist and the service exist; otherwise
            // onServiceConnected does it. An explicit track wins over initial autoplay, and
            // playback starts only if the service is stopped or paused on another playlist, so a
            // paused session of this playlist is not restarted.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (initialAutoPlay) {
                    boolean same_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
                        playTrack(0);
                    }
                }
                else {
                    // Without an autoplay request this returns before clearing initialAutoPlay,
                    // which is already false on this path.
                    return;
                }
                initialAutoPlay = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared across audio screens by name, unlike getPreferences, which is private to this
        // activity.
        return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleState() {
        Playlist.ShuffleMode next_shuffle_mode = null;
        final SharedPreferences prefs = getPrefs();
        // The saved preference wins; then the local playlist, then the service, then SEQUENTIAL.
        // Enum valueOf throws IllegalArgumentException for a stored name that is not a mode.
        final String saved_mode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved_mode != null) {
            next_shuffle_mode = Playlist.ShuffleMode.valueOf(saved_mode);
        }
        if (next_shuffle_mode == null) {
            if (playlist != null) {
                next_shuffle_mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                next_shuffle_mode = audioService.getShuffleMode();
            }
            else {
                next_shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return next_shuffle_mode;
    }

    private void restoreScrollPosition() {
        // Reads the "listIndex" written by savePlaybackState; the default 0 scrolls to the top.
        SharedPreferences shared_prefs = getPreferences(Context.MODE_PRIVATE);
        if (shared_prefs != null) {
            int list_index = shared_prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(list_index);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the current list position
            int first_position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first_position == -1) {
                first_position = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first_position);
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
     * Checks, in order, mounted external storage, a valid row, a non-live item and, for ringtones
     * only, telephony; each failure shows its own toast. A passing item goes to SetRingtoneService
     * with the playlist folder and the sound type.
     */
    private void setItemAsSound(int position, int sound_type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem audio_item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (audio_item != null) {
                    if (audio_item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound_type)),
                                       Toast.LENGTH_LONG)
                            .show();
                    }
                    else if (isPhoneCapable() || sound_type != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", audio_item);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", sound_type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound_type)),
                           Toast.LENGTH_LONG)
                .show();
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean can_write_settings;
        // Before Android 6.0 the write-settings permission is granted at install, so it counts as
        // held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can_write_settings = Settings.System.canWrite(this);
        }
        else {
            can_write_settings = true;
        }
        return can_write_settings;
    }

    private boolean isPhoneCapable() {
        final TelephonyManager phone_manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as capable; only a reported PHONE_TYPE_NONE blocks
        // ringtones.
        boolean capable = phone_manager == null || phone_manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return capable;
    }

    private static boolean isExternalStorageMounted() {
        boolean available = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return available;
    }

    private void expandRefreshAction() {
        // If the refresh item does not exist yet, the request is kept in startProgressWhenReady
        // and onCreateOptionsMenu expands the item later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isDifferentFromLastBad(String playlist) {
        // A null uri counts as not different, so no fetch is started for it.
        boolean different_from_last_bad = playlist != null && !playlist.equals(lastBadHtml);
        return different_from_last_bad;
    }

    private void showTrackInfoDialog(final AudioItem audio_item, final MediaResult media_result) {
        // Clears the task and item first so a state save from here on does not record a fetch as
        // pending.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posted to the UI-thread handler because this can be reached from task callbacks; the
            // spinner is removed before the result dialog is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcast_info = "";
                    // With no result, or the shared empty one, only the item title is shown.
                    // Otherwise the song title goes under the station name with a blank line
                    // between, e.g. "Station" + separator + separator + "Song", followed by online
                    // status, listener counts, peak, maximum and bitrate.
                    if (media_result == null || media_result == MediaResult.empty()) {
                        trackInfoTitle = audio_item.title;
                    }
                    else {
                        final String line_separator = System.getProperty("line.separator");
                        final String status_text;
                        if (media_result.getSongTitle().length() > 0) {
                            status_text = audio_item.title + line_separator + line_separator + media_result.getSongTitle();
                        }
                        else {
                            status_text = audio_item.title;
                        }
                        trackInfoTitle = status_text;
                        shoutcast_info = getString(
                                media_result.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + line_separator
                                + getString(
                                R.string.metadata_current_listeners,
                                media_result.currentListeners,
                                media_result.uniqueListeners)
                                + line_separator
                                + getString(
                                R.string.metadata_peak_listeners,
                                media_result.peakListeners)
                                + line_separator
                                + getString(
                                R.string.metadata_max_listeners,
                                media_result.maxListeners)
                                + line_separator
                                + getString(
                                R.string.metadata_bitrate,
                                media_result.bitrate);
                    }

                    trackInfoShoutcast = shoutcast_info;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows, and
                    // the scroll is reset for new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audio_item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(audio_item.uri);
                }
            });
        }
    }

    // Hands the given playlist to the audio service, keeping the current track in step
    private void syncServicePlaylist(Playlist new_playlist) {
        // If the service holds another list that differs from both the activity's playlist and the
        // new one, it is left alone. If its list only matches the new one by identity, the current
        // track is taken over: first the service playlist's index, if it still points at the item
        // being played, otherwise the played item found in the new list by item and then by uri.
        // The service's state is copied across and the new list handed to the service.
        if (audioService != null && new_playlist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.init();
                if (!service_playlist.matches(this.playlist)) {
                    if (!service_playlist.isSamePlaylist(new_playlist)) {
                        return;
                    }
                    int current_track = service_playlist.getCurrentIndex();
                    if (current_track == -1 || !AudioItem.areSame(service_playlist.getItem(current_track), audioService.getCurrentItem())) {
                        AudioItem audio_item = audioService.getCurrentItem();
                        if (audio_item != null) {
                            current_track = new_playlist.indexOf(audio_item);
                            if (current_track == -1) {
                                current_track = new_playlist.indexOf(audio_item.uri);
                            }
                        }
                        else {
                            current_track = -1;
                        }
                    }
                    if (new_playlist.isValidIndex(current_track)) {
                        new_playlist.setCurrentIndex(current_track);
                    }
                }
                new_playlist.state = audioService.getState();
            }
            audioService.setPlaylist(new_playlist);
            audioService.playerType = 3;
        }
    }

    // Playlist static factory methods

    private void startPlaylistLoad() {
        // The manager builds from a template playlist that is passed through its static current
        // playlist, not through the intent, so setCurrentPlaylist must run before the EXPAND
        // service starts. The result comes back as PLAYLIST_EXPANDED or ERROR.
        Intent service_intent = new Intent("com.mivorio.dev516441.app480089.Radio106706.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio106706_PlaylistManager.class);
        final Playlist.PlaylistExpander playlist_builder = new Playlist.PlaylistExpander(this);
        playlist_builder.path = "Radio106706/radio_playlist_10";
        playlist_builder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlist_builder.shuffleMode = getShuffleState();
        playlist_builder.repeatMode = Playlist.RepeatMode.OFF;
        playlist_builder.ownerClassName = getClass().getName();
        Radio106706_PlaylistManager.setCurrentPlaylist(playlist_builder.build());
        service_intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106706_track_files);
        service_intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106706_track_titles);
        service_intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106706_track_descriptions);
        service_intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106706_track_types);
        service_intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106706_playlist.json");
        service_intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service_intent);

        expandRefreshAction();
    }

    private void savePlaylist() {
        // The playlist is handed over statically before the SAVE intent, the same way as for
        // expansion.
        Intent service_intent = new Intent("com.mivorio.dev516441.app480089.Radio106706.PlaylistManager.action.SAVE", null, this, Radio106706_PlaylistManager.class);
        service_intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106706_playlist.json");
        Radio106706_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service_intent);
    }

    // Playback helper methods

    private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String message) {
        // Applied to the local playlist and to the service's copy, which can be different objects,
        // and saved so getShuffleState picks it up next time.
        if (playlist != null) {
            playlist.shuffleMode = shuffle_mode;
        }
        final Playlist service_playlist;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        }
        else {
            service_playlist = null;
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = shuffle_mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle_mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeat_mode, String message) {
        // Saved under "REPEAT_MODE", but the playlist builders and the manager receivers here set
        // OFF instead of reading it back.
        if (audioService != null) {
            audioService.setRepeatMode(repeat_mode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat_mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat_mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void playTrack(int position) {
        // The local index is set even when the service is not yet connected, so the row is
        // highlighted; playback needs both the adapter's item and the service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter recycler_view_adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audio_item = (recycler_view_adapter != null
            ? recycler_view_adapter.getItem(position)
            : null);
        if (audio_item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent service_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service_intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);
                startService(service_intent);
                // Clearing the cached title view makes refreshPlaybackUi fetch the new now-playing
                // text.
                trackTitleView = null;
                // When the service is not yet bound, the play intent is also used to bind, and the
                // UI refresh waits for onServiceConnected.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(service_intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void refreshPlaybackUi() {
        // Only the playlist the service is playing updates the controls. Position -1 shows "0:00",
        // and while playing progressUpdater is scheduled a second later.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int current_position = audioService.getPosition();
                setCurrentTimeText(current_position != -1 ? TimeFormatter.format(current_position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so it can be saved and restored with
        // the instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updateControls(boolean playing) {
        // Pause shows only while playing this playlist and play shows otherwise; the two buttons
        // are never visible together.
        boolean playing_current_playlist = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing_current_playlist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing_current_playlist ? View.VISIBLE : View.GONE);
        }
    }

    private String getSoundTypeName(int sound_type) {
        int string_id;
        switch (sound_type) {
        case RingtoneManager.TYPE_RINGTONE:
            string_id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            string_id = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            string_id = R.string.alarm_sound;
            break;

        default:
            // Only the three RingtoneManager types used by the sound actions are accepted.
            throw new IllegalArgumentException("Invalid type: " + sound_type);
        }
        return getString(string_id);
    }

    // ************************************************************************
    // Inner classes
    // ************************************************************************

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's service reference may yield null, which the checks below handle.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                // A session that was already paused resumes blinking when the activity reconnects.
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist other_playlist = audioService.getPlaylist();
                // When the service holds the same playlist, the activity adopts the service's
                // object so both share one cursor and state; a null or empty service playlist is
                // given the activity's instead. After that the same autoplay rules as
                // refreshPlaylistView run once.
                if (other_playlist != null && other_playlist.size() != 0) {
                    if (playlist.isSamePlaylist(other_playlist)) {
                        playlist = other_playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter recycler_view_adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (recycler_view_adapter != null) {
                            recycler_view_adapter.setPlaylist(other_playlist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialAutoPlay = false;
                }
                else if (initialAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                        playTrack(0);
                    }
                    initialAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The shared cache file is selected and this screen's own cache file is merged into it
            // before the sync task runs against the combined records.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Initialize cache system

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio106706_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio106706.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoadTask = null;
        }
    };

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself once a second only while the service is playing, so pausing or
            // stopping ends the loop. With a seek bar the bar is updated and used for posting;
            // without one only the time text is updated, and position -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int current_position = audioService.getPosition();
                    if (current_position != -1) {
                        seekBar.setProgress(current_position);
                        setCurrentTimeText(TimeFormatter.format(current_position));
                    }
                    else {
                        seekBar.setProgress(current_position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int current_position = audioService.getPosition();
                if (current_position != -1) {
                    setCurrentTimeText(TimeFormatter.format(current_position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Whether the service plays this playlist (or has none) is captured before the
            // playlist is replaced, because the comparison needs the old object.
            if ("com.mivorio.dev516441.app480089.Radio106706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean playing_current_playlist = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle_mode = getShuffleState();

                Playlist new_playlist = Radio106706_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {
                    // The loaded playlist always gets repeat OFF and the saved shuffle mode before
                    // it is synced to the service, shown and saved again.
                    playlist = new_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playing_current_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        // Restarts the blink when the reloaded list is the one the paused service
                        // holds.
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev516441.app480089.Radio106706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available, so a full expansion is requested instead.
                startPlaylistLoad();
            }
            else if ("com.mivorio.dev516441.app480089.Radio106706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playing_current_playlist = audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle_mode = getShuffleState();

                Playlist new_playlist = Radio106706_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {
                    playlist = new_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playing_current_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                collapseRefreshAction();
            }
            else if (!"com.mivorio.dev516441.app480089.Radio106706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev516441.app480089.Radio106706.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error collapses the spinner; other statuses are ignored.
                String status = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlist_status = PlaylistStatus.valueOf(status);
                    switch (playlist_status) {
                    case ERROR_EXPANDING:
                        collapseRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, so this screen's
            // controls follow only its own list.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                final String new_state_string = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws NullPointerException when the STATE extra is absent and
                // IllegalArgumentException for an unknown name.
                final AudioService.PlaybackState new_state = AudioService.PlaybackState.valueOf(new_state_string);
                switch (new_state) {
                case Stopped:
                    // Stopped resets the seek bar and time, stops the blink and shows the time
                    // again, and clears the title unless it is already the "no track" placeholder.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updateControls(false);
                    if (blinkHelper != null && currentTimeView != null) {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updateControls(true);
                    if (blinkHelper != null && currentTimeView != null) {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    refreshPlaybackUi();
                    updateControls(true);
                    if (blinkHelper != null && currentTimeView != null) {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    updateControls(false);
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                    break;

                default:
                    break;
                }
                // Every state change redraws the list so the playing row's indicator follows the
                // new state.
                final RecyclerView.Adapter recycler_view_adapter = recyclerView.getAdapter();
                if (recycler_view_adapter != null) {
                    recycler_view_adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                // Missing positions default to 0, which shows as the start time.
                if (seekBar != null) {
                    final int current_position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(current_position);
                    setCurrentTimeText(TimeFormatter.format(current_position));
                }
                else {
                    final int current_position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(current_position));
                }
            }
            else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" placeholder; a text that arrives after
                // stopping is blanked unless the title already shows the placeholder.
                if (track != null && track.length() != 0) {
                    if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        track = "";
                    }
                }
                else {
                    track = getString(R.string.no_track);
                }
                setTrackTitle(track);
            }
            else if (!"com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                // Errors replace the track title with the message; TRACK_CHANGED does not reach
                // this branch.
                final String error_message = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    setTrackTitle(error_message);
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
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Runs once per cache connection to bring the cache records into line with files on disk and,
     * when the audio service is bound, with what is playing. It reads the owner's fields in the
     * background and returns whether any row changed, so onPostExecute redraws the list once.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio106706 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            int i;
            int count;
            boolean playing;
            boolean is_playing_item;
            boolean adapter_item_changed;
            CacheItem.CacheState cache_state;

            boolean sync_items = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cache_enabled = CacheSettings.isCacheEnabled();
                boolean auto_download = CacheSettings.isAutoDownloadEnabled();
                AudioCacheService cache_service = owner.cacheService;
                if (owner.audioService != null) {
                    playing = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared against, so
                    // no row counts as the playing item.
                    final AudioItem current_audio_item = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    sync_items = false;
                    count = owner.playlist.size();
                    // The loop stops early once cancel has been called from onStop.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        adapter_item_changed = false;
                        AudioItem audio_item = owner.playlist.getItem(i);
                        if (audio_item != null) {
                            String file_url = audio_item.uri;
                            is_playing_item = audio_item.isSameAs(current_audio_item);
                            if (cache_service.hasItem(file_url)) {
                                CacheItem cache_item = cache_service.getItem(file_url);
                                // A record flagged downloaded whose file is missing, or whose
                                // cache is disabled, is unflagged. A record in DOWNLOADED state
                                // without the flag gets the flag when the file exists and state
                                // NONE when it does not. Both changes mark the row for redraw.
                                if (cache_item.downloaded) {
                                    boolean file_exists = cache_enabled
                                        && owner.cacheService != null
                                        && cache_item.fileName != null
                                        && cache_item.fileName.length() > 0
                                        && new File(cache_service.getFilePath(cache_item.fileName)).exists();
                                    if (!file_exists) {
                                        cache_service.setItemDownloaded(file_url, false);
                                        adapter_item_changed = true;
                                    }
                                }
                                else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean file_exists = cache_enabled
                                        && owner.cacheService != null
                                        && cache_item.fileName != null
                                        && cache_item.fileName.length() > 0
                                        && new File(cache_service.getFilePath(cache_item.fileName)).exists();
                                    if (file_exists) {
                                        cache_service.setItemDownloaded(file_url, true);
                                    }
                                    else {
                                        cache_service.setItemStatus(file_url, CacheItem.CacheState.NONE);
                                    }
                                    adapter_item_changed = true;
                                }
                                cache_state = cache_item.state;
                                // Queued items are downloaded when auto-download is on. A row
                                // still marked PLAYING or STREAMING that is not the current item
                                // is set to STOPPED.
                                if (auto_download && cache_state == CacheItem.CacheState.QUEUED) {
                                    if (audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
                                        cache_service.requestDownload(audio_item.uri);
                                    }
                                }
                                else if ((
                                        cache_state == CacheItem.CacheState.PLAYING
                                        || cache_state == CacheItem.CacheState.STREAMING)
                                    && (!playing || !is_playing_item)) {
                                    cache_service.setItemStatus(file_url, CacheItem.CacheState.STOPPED);
                                    adapter_item_changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playing && is_playing_item) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cache_service.setItemStatus(file_url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cache_service.setItemStatus(file_url, CacheItem.CacheState.PLAYING);
                                    }
                                    adapter_item_changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    cache_service.setItemStatus(file_url, CacheItem.CacheState.PAUSED);
                                    adapter_item_changed = true;
                                }
                            }
                        }
                        // Once any row changes the result stays true; later unchanged rows do not
                        // reset it.
                        if (adapter_item_changed) {
                            sync_items = adapter_item_changed;
                        }
                    }
                }
                else {
                    // With no audio service only the downloaded-file checks run; rows that need no
                    // change skip ahead through continue, so only changed rows set the redraw
                    // flag.
                    sync_items = false;
                    count = owner.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        adapter_item_changed = false;
                        AudioItem audio_item = owner.playlist.getItem(i);
                        if (audio_item != null) {
                            String file_url = audio_item.uri;
                            if (cache_service.hasItem(file_url)) {
                                CacheItem cache_item = cache_service.getItem(file_url);
                                if (cache_item.downloaded) {
                                    boolean file_exists = cache_enabled
                                        && owner.cacheService != null
                                        && cache_item.fileName != null
                                        && cache_item.fileName.length() > 0
                                        && new File(cache_service.getFilePath(cache_item.fileName)).exists();
                                    if (!file_exists) {
                                        cache_service.setItemDownloaded(file_url, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean file_exists = cache_enabled
                                        && owner.cacheService != null
                                        && cache_item.fileName != null
                                        && cache_item.fileName.length() > 0
                                        && new File(cache_service.getFilePath(cache_item.fileName)).exists();
                                    if (file_exists) {
                                        cache_service.setItemDownloaded(file_url, true);
                                    }
                                    else {
                                        cache_service.setItemStatus(file_url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                adapter_item_changed = true;
                            }
                        }
                        if (adapter_item_changed) {
                            sync_items = adapter_item_changed;
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cache_service = owner.cacheService;
            }
            return sync_items;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean sync_items) {
            // A cancelled pass or one with no changes leaves the list as it is.
            if (!isCancelled() && sync_items && owner.recyclerView != null) {
                final RecyclerView.Adapter recycler_view_adapter = owner.recyclerView.getAdapter();
                if (recycler_view_adapter != null) {
                    recycler_view_adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
