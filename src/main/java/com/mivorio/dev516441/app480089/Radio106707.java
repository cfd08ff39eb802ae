/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * turns play, pause, stop, skip and per-track menu choices into start intents for a bound audio
 * service. onStart binds the audio and cache services and registers three local broadcast
 * receivers. onStop saves an expandable playlist, cancels the cache task, unbinds the services and
 * unregisters the receivers, so these bindings are meant to live only between the two calls.
 * Loading and expanding the playlist happen in a separate playlist manager service. Its result
 * broadcasts replace currentPlaylist, sync it with the service's list and refresh the adapter.
 * Track details come from async info tasks that fill the trackInfo fields; the info dialog renders
 * those fields, and they are kept across recreation in the saved-instance bundle.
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
 * Listens for clicks on the control buttons and also acts as the adapter's track-click and
 * track-menu listener. PlaylistAdapter rows call onTrackClick and onCreateTrackMenu with their row
 * index. That index then becomes the item id of every context menu entry, and
 * onContextItemSelected reads it back from there.
 */
public class Radio106707 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Key under which saveListIndex stores the first fully visible row in the activity's own
     * preferences and restoreListIndex reads it back. The next two keys store the playlist's state
     * name and its current index beside it.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. They let the info
     * dialog and its text, the refresh-progress flags, the expandable flag and the status line
     * survive recreation.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
     * DIALOG_GETTING_TRACK_INFO is the spinner shown while an info task runs; showTrackInfo
     * removes it and shows DIALOG_TRACK_INFO in its place.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The first three codes double as the sound type. setSoundWithPermission passes its type
     * straight through as the permission request code, and onRequestPermissionsResult maps 1, 2 or
     * 3 back to a RingtoneManager type. Code 50 is only the request code for the system
     * write-settings screen.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. onContextItemSelected switches on the group and treats the item id
     * as the track index. It also handles the literal groups 11 to 19 besides these named ones.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * File the playlist manager loads from and saves to. The load in onCreate, expandPlaylist,
     * savePlaylist and the deferred-play load intent all use it.
     */
    private static final String DEFAULT_PLAYLIST_FILE = "Radio106707_playlist.json";
    /**
     * Local broadcast actions from the audio service that AudioServiceReceiver listens for, plus
     * the extra that carries an error message for the title line.
     */
    private static final String AUDIO_ERROR = "com.mivorio.dev516441.app480089.broadcast.ERROR";
    private static final String STATE_CHANGED = "com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED";
    private static final String ERROR_MESSAGE = "com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE";

    private static final String CATEGORY_AUDIO = "Radio";

    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Text last shown in the title line. setTrackTitle keeps it up to date even when no title view
     * exists, so onSaveInstanceState can save it and onCreate can show it again.
     */
    private String statusText;
    /**
     * Player service instance, set in onServiceConnected and cleared in onDestroy. The play, pause
     * and stop intents take their action names and target class from it, so each sender checks it
     * for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service instance, set when cacheConnection connects. The context menu's download,
     * queue and delete actions fall back to start intents for AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reconciliation task started on each cache service connection and cancelled in onStop.
     */
    private Radio106707.PlaylistCacheTask cacheTask;
    private View trackInfoView;
    /**
     * Content of the track info dialog. showTrackInfo fills it and onPrepareDialog reads it; it is
     * saved and restored with the instance state, so a recreated dialog shows the same text at the
     * same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is pending: onSaveInstanceState
     * then saves the item, and onCreate treats it as a pending info request.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNotLastBad compares an item's uri against this. When they are equal, the live stream info
     * fetch is skipped and an empty result is shown instead. volatile makes a write from one
     * thread visible to reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service has to expand. It
     * decides whether onCreate loads through the service, whether onStop saves, and whether
     * onRestart resets ads.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that was not started from a notification. The first place that
     * has both a playlist and a bound service, onServiceConnected or refreshPlaylistView, plays
     * track 0 and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view shows progress. It is null until the options
     * menu is built, and stays null when no refresh action is needed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress that arrived before refreshItem existed;
     * onCreateOptionsMenu acts on it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. Both of the dialog's dismiss paths clear
     * it, and onSaveInstanceState saves it so the dialog can be brought back.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. When it describes the same list as the service's, it can be
     * swapped for the service's own instance, and the adapter and service then share one object.
     */
    private Playlist currentPlaylist;
    private PendingTask pendingTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id of the app name used in fallback share text; -1 until onCreate resolves it.
     */
    int appInfoId = -1;
    /**
     * Sound type and track index carried across the permission dialogs and the write-settings
     * screen. -1 means no request is pending, and the grant, deny and cancel paths all reset both.
     */
    private int permissionType = -1;
    private int itemPosition = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control icons and texts until applyThemeColors replaces it from the theme or
     * from the toolbar's contrast colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBindRequested stops onStart from binding a second time while a bind is still in
     * flight. onStop resets both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Feature switches for the track context menu; of the four, only share starts enabled.
     * onCreateTrackMenu checks them when building entries and onContextItemSelected checks them
     * again when handling one.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick to show or hide the elapsed time while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Handler bound to the looper of the thread that constructs the activity, which is the main
     * thread. Info results are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It takes priority
     * over autoPlayOnStart and is used at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service. On connect it refreshes the controls, restarts the pause
     * blink if needed, reconciles this screen's playlist with the service's, and then runs any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds the service in serviceRef. The null checks below allow for get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Brings the title, time and buttons up to date as soon as the service is available.
            updatePlayback();

            // If the service holds this playlist but is paused, the time label starts blinking
            // again. A fresh binding receives no Paused broadcast that would otherwise start it.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service playlist is seeded with this screen's list and auto-play is
                // turned off, so the first play press has a list to work from.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service does not have a playlist yet
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Service has a playlist; are they the same list?
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        // Yes, make our current playlist the same as the service's
                        currentPlaylist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track requested by the launching intent plays only when the service is idle.
                // && binds tighter than ||, so the test is: stopped, or paused while on another
                // playlist. For example, a stopped service plays the track, while one paused on
                // this list does not; the request is used up either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying()) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying()) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects the shared cache file, merges this
     * screen's own cache file into it, and starts the reconciliation task. Because the task starts
     * here, cacheService is already set when doInBackground reads it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio106707_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Radio106707.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The pending task reference is dropped together with the connection.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible; BlinkController controls the
     * timing. The Paused state starts it, and Preparing, Playing and Stopped stop it and force the
     * label back to visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                final boolean on = blinkOn;
                timeCurrentView.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !on;
            }
        }
    });

    /**
     * Polls the service position and writes it to the seek bar, if one was found, and to the time
     * label. It reposts itself one second later only while isPlaying() is true, so a pause or stop
     * ends the loop at the next tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 means the service has no position; the label shows 0:00 and the bar gets
                    // the -1 as it came.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106707_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return CATEGORY_AUDIO; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionType != -1 && itemPosition != -1) {
                    setSoundWithPermission(permissionType, itemPosition);
                }
            }
            else {
                permissionType = -1;
                itemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands the service this playlist, so the index sent in the intent
                // refers to the right list. With no playlist the index sent is 0.
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, it moves to the previous track itself.
            // Otherwise only the local current index changes and the adapter redraws, and nothing
            // starts playing.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist != null) {
                currentPlaylist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Next mirrors prev: the service moves the track when it holds this list, otherwise
            // the local playlist advances with the MANUAL reason.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, persists the choice
            // and shows a message naming the new mode.
            if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                // again. With no playlist, or no mode set, the cycle starts from OFF, so the first
                // tap selects ONE_TRACK.
                Playlist.RepeatMode mode = currentPlaylist != null && currentPlaylist.repeatMode != null
                        ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch(mode) {
                    case OFF:
                        // Go to Repeat One
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        // Go to Repeat All
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info remembers the item and shows the progress dialog; onPrepareDialog then
            // starts the matching info task.
            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_RINGTONE:
                // Ringtone, notification and alarm share one path. With write-settings access they
                // go straight to the storage permission check; otherwise they first ask for
                // settings access. The type 1, 2 or 3 and the index are remembered for the return
                // trip.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                // Share sends plain text built from the item's title, album, artist, year and
                // possibly its uri. If that text comes out empty, the app name is shared in the
                // listening_to phrase instead. A missing item or playlist shows an error Toast
                // instead.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildTrackText(audioItem);
                            if (shareText.length() == 0) {
                                String appName = AppInfo.getAppName(this, appInfoId);
                                shareText = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: {
                // Download the item and play it once it is ready
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    // Live streams and items not marked downloadable are ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        PendingIntent result = null;
                        // The play intent is wrapped in a PendingIntent for the cache service to
                        // fire once the download finishes. PendingIntents with equal intents and
                        // the same request code are treated as one, and extras do not count toward
                        // that equality, so a fresh IdGenerator code keeps this track's extras
                        // from being merged into another's.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX", Radio106707_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                        }

                        // The play intent also carries the playlist id, the manager's action
                        // prefix, and a PendingIntent that asks the manager to load the default
                        // playlist file.
                        Intent loadIntent = Radio106707_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST_FILE);
                        PendingIntent loadResult = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT", loadResult);
                        result = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (result != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise a DOWNLOAD start intent carries the same uri, the
                            // auto-play flag and the completion intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, result);
                            } else {
                                Intent download = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", result);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent means no intent could be produced, so the user
                            // is told that the audio service could not start.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Queue a download
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        // Queueing goes through the bound service when there is one, otherwise
                        // through a DOWNLOAD start intent with auto-play off.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Remove from the download queue
                if ((currentPlaylist != null) && (cacheService != null)) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            // Groups 14 and 15 both play the chosen row and record the analytics event.
            case 15: {
                // Play
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause
                Intent intent;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track. A menu on any other row does nothing.
                if ((audioService != null) && (currentPlaylist != null)
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop
                Intent intent;
                if ((audioService != null) && (currentPlaylist != null)
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Reset the playback position
                if ((audioService != null) && (currentPlaylist != null)) {
                    // When the row is the service's current track, playback stops first and then
                    // the cache service's stored progress for the item's uri is set to 0. Any
                    // other row needs only the cache service; without it nothing changes and the
                    // list is not redrawn.
                    boolean changed = false;
                    boolean isPlayingItem = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
                    if (isPlayingItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getItemUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getItemUri(index), 0);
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
            case 19: {
                // Delete the cached file
                if (currentPlaylist != null) {
                    // Delete uses the bound cache service when there is one, otherwise a DELETE
                    // start intent with the item's uri.
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        Intent intent;
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio106707_activity_title);

        // Use stub to replace music player stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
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

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to the adapter's contents never change the
        // list's own size, so it can skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appInfoId == -1) {
            appInfoId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when the info dialog was showing or an info fetch was under way. Below, it
        // sets the playlist load's maximum age to 0 instead of 24 hours.
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // A saved item means a fetch was in progress when the activity was destroyed.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // Restoring the status text writes it straight back to the title view.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }

        // Process received intent
        boolean startedFromNotification = false;
        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            // A missing extra gives -1, which means no track requested.
            autoPlayTrack = receivedIntent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = receivedIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 applies only to a fresh launch (no saved state) that did not come
        // from the notification. A rotation, for example, recreates the activity with a bundle, so
        // it does not restart playback.
        autoPlayOnStart = savedInstanceState == null && !startedFromNotification;

        // When the manager's isLoading reports true, no playlist is built or loaded here; only the
        // expandable flag and the refresh progress are set up.
        boolean customPlaylist = Radio106707_PlaylistManager.isLoading(this);

        if (!customPlaylist) {
            // Static playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio106707_track_types,
                    R.array.Radio106707_track_files);

            // Expandable playlists are loaded by the manager service from the saved file. Their
            // maximum age is 24 × 3600 × 1000 = 86,400,000 ms, or 0 when an info dialog or fetch
            // is being restored.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !showingTrackInfo && !trackInfoPending ? 24 * 3600 * 1000 : 0;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app480089.Radio106707.PlaylistManager.action.LOAD", null, this, Radio106707_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else {
                // Otherwise the playlist is built right here from the four resource arrays, with
                // repeat off and the saved shuffle mode, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio106707/radio_playlist_11";
                Playlist.PlaylistExpander expander = builder
                        .fromResources(this,
                                R.array.Radio106707_track_files,
                                R.array.Radio106707_track_titles,
                                R.array.Radio106707_track_descriptions,
                                R.array.Radio106707_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                currentPlaylist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is worked out again; after recreation it was
            // already read from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio106707_track_types, R.array.Radio106707_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is still expanding, refresh progress is shown now, or deferred until
            // the menu exists.
            if (Radio106707_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        // getDefaultDisplay can return null, in which case rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Colours start from the theme; onToolbarSwatchReady can repaint them later with the
        // toolbar's contrast colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch(dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog stops the running task and removes the dialog, so
                // the next request builds a new one. With no task running, cancel leaves the item
                // and dialog in place.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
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
        boolean selected = false;
        final int id = item.getItemId();

        if(id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            selected = true;
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            selected = true;
        }
        else if (id == R.id.refresh) {
            saveListIndex();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            selected = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                selected = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                selected = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                selected = true;
            }
        }
        else if (id == R.id.share) {
            String shareText = "";
            // Share
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.shouldShareUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            }
            else {
                AudioItem audioItem = null;

                if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    audioItem = currentPlaylist.getCurrentItem();
                    shareText = buildTrackText(audioItem);
                }
            }

            if (shareText.length() == 0) {
                String appName = AppInfo.getAppName(this, appInfoId);
                shareText = getString(R.string.listening_to, appName);
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            selected = true;
        }

        if (!selected) {
            selected = super.onOptionsItemSelected(item);
        }

        return selected;
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Content is written only while showingTrackInfo is true and the dialog's view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        View line = trackInfoView.findViewById(R.id.album_line);
                        TextView text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        View line = trackInfoView.findViewById(R.id.year_line);
                        TextView text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        View line = trackInfoView.findViewById(R.id.description_line);
                        TextView text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                // The saved offset is applied in a post on the scroll view's queue
                                // instead of at once. It is the value from onSaveInstanceState, or
                                // 0 for a newly shown dialog.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams use StreamInfoTask2, unless the uri equals lastBadHtml, in which
                // case an empty result is shown at once. Bundled assets read their metadata from
                // an asset descriptor, and every other item uses StreamInfoTask on its uri.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNotLastBad(item.uri)) {
                            trackInfoItem = item;
                            Radio106707StreamInfoListener trackInfoListener = new Radio106707StreamInfoListener(this, item);
                            StreamInfoTask2 streamTask = new StreamInfoTask2(trackInfoListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else {
                            MediaResult showResult = MediaResult.empty();
                            showTrackInfo(item, showResult);
                        }
                    } else {
                        // Podcast
                        trackInfoItem = item;
                        Radio106707TrackInfoListener trackInfoListener = new Radio106707TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            // Asset
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = assetTask;
                            AssetFileDescriptor metadataFD;
                            try {
                                String assetName = item.uri;
                                String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    // "example/" + "name" becomes "example/name"
                                    assetName = assetFolder + "/" + assetName;
                                }

                                // openFd throws IOException for a missing asset, and for one
                                // stored compressed. The catch clears the task and item and posts
                                // the fallback runnable to the handler.
                                metadataFD = getAssets().openFd(assetName);
                                assetTask.execute(metadataFD);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio106707TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // A missing item posts the error runnable instead of showing anything while
                    // the dialog is still being prepared.
                    if (handler != null) {
                        handler.post(new Radio106707TrackInfoError(this));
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
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionType = -1;
        itemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are reset on restart only when the playlist is expandable.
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent intent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(STATE_CHANGED);
            intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
            intentFilter.addAction(AUDIO_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106707.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106707.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106707.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106707.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Does nothing until onServiceConnected sets audioService; that callback then calls it
        // again.
        updatePlayback();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio106707_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The cache connection is unbound unconditionally, matching the unconditional bind in
        // onStart.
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
    protected void onToolbarSwatchReady(int backgroundColor, int contrastColor) {
        // Change the LinearLayout color as well
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = currentPlaylist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Static entry points for the info listener classes; each one reads or writes the activity's
     * package-private state.
     */
    static void showStreamInfo(Radio106707 radio, AudioItem item, MediaResult result) {
        radio.showTrackInfo(item, result);
    }

    /**
     * Returns the value just stored, 0.
     */
    static int resetTrackInfoScroll(Radio106707 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106707 activity) {
        activity.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106707 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Clears the pending task and item straight away, then on the handler's thread swaps the
     * progress dialog for the info dialog. A non-empty result adds the song title under the item
     * title and builds the listener and bitrate summary; an empty one shows only the item title
     * and description.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // MediaResult.empty() is compared by reference, so only that very object
                    // counts as empty.
                    if (result != null && result != MediaResult.empty()) {
                        final String sep = System.getProperty("line.separator");
                        // For example, item title "Station" and song title "Track" give "Station",
                        // two line separators, then "Track"; an empty song title leaves just
                        // "Station".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + sep + sep + result.getSongTitle() : item.title;
                        // A status of 0 reads as offline and any other value as online, followed
                        // by the listener counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + sep
                                + getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners)
                                + sep
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + sep
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + sep
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNotLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Builds a fresh playlist from resources, stores it as the manager's last playlist, and asks
     * the manager to expand it using the four resource array ids, saving the result to the default
     * file. Completion arrives as PLAYLIST_EXPANDED or ERROR, and either one hides the progress
     * shown here.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev516441.app480089.Radio106707.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio106707_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio106707/radio_playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Radio106707_PlaylistManager.setLastPlaylist(playlist);

        loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106707_track_files);
        loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106707_track_titles);
        loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106707_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106707_track_types);
        loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
        loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        showRefreshAction();
    }

    private SharedPreferences getPrefs() {
        // The preference file name is fixed, so anything that opens it shares the PLAYLIST_MODE
        // and REPEAT_MODE values.
        return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Order of preference: the saved PLAYLIST_MODE value, then the current playlist's mode,
        // then the service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the
        // stored name is not an enum constant.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, restores the saved
     * scroll row, then runs any pending auto-play if the service is bound. Here the idle test
     * compares playlists directly, and autoPlayOnStart is cleared only after one of the two
     * auto-play branches has run.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio106707));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListIndex();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean samePlaylist = currentPlaylist.isSamePlaylist(servicePlaylist);

                // Plays when the service is stopped, or paused on a different playlist. For
                // example, a service paused on this same list plays nothing, but the request is
                // still used up.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean samePlaylist = currentPlaylist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            else {
                // Nothing pending: return without touching autoPlayOnStart.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    private void restoreListIndex() {
        // Reads the row that saveListIndex stored in the activity's own preferences
        // (getPreferences), defaulting to 0, and scrolls to it.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListIndex() {
        // Stores the first completely visible row, or 0 when no row is fully visible, plus the
        // playlist's state name and current index. commit writes synchronously on the calling
        // thread.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (currentPlaylist != null) {
                        String stateName = currentPlaylist.state.name();
                        editor.putString(PLAYER_STATE, stateName);
                        editor.putInt(CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml, true otherwise. Callers pass an item uri.
     */
    private boolean isNotLastBad(String html) {
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    private boolean cacheFileExists(String fileName) {
        // True only with a bound cache service and a non-empty name whose path from getFilePath
        // exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds the same playlist as this screen, whatever its playback
        // state. A paused or stopped service on this list also counts.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTimeText(String text) {
        // Looks the time label up lazily and caches it; does nothing if the layout lacks one.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // bundle.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showMessage(String message) {
        // One Toast is reused and its text replaced, so a new message does not queue behind a
        // second Toast object.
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

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void savePlaylist() {
        // The playlist reaches the manager through its static setLastPlaylist slot; the SAVE
        // intent itself carries only the file name.
        Intent saveIntent = new Intent("com.mivorio.dev516441.app480089.Radio106707.PlaylistManager.action.SAVE", null,
                this, Radio106707_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
        Radio106707_PlaylistManager.setLastPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    // Brings the new playlist in line with the one the audio service is using
    private void syncWithService(Playlist playlist) {
        // When the service holds a list of the same playlist but it does not match
        // currentPlaylist, the new list's index is pointed at the track the service is on. It then
        // takes the service's state and is installed in the service. If the service is on a
        // different playlist, the method returns without replacing it. With no service list, the
        // new list is simply installed.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only if its item is the service's
                    // current item. Otherwise the new list is searched for that item, then for its
                    // uri. For example, service index 4 with a different current item found at 6
                    // in the new list sets the index to 6; a result of -1 leaves the index
                    // unchanged.
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.state = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Checks external storage, validates the index, refuses live streams and refuses ringtones on
     * devices without telephony. Then it hands the item, the playlist folder and the
     * RingtoneManager type to SetRingtoneService. Each refusal is reported in a long Toast.
     */
    private void setAsSound(int itemPosition, int soundType) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null) {
            AudioItem audioItem = null;

            if (currentPlaylist.isValidIndex(itemPosition)) {
                audioItem = currentPlaylist.getItem(itemPosition);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", audioItem);
                    String audioFolder = currentPlaylist.folder;
                    intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                    intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // The runtime check exists only from Android 6.0 (M); on earlier versions this method
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Second gate after write-settings: WRITE_EXTERNAL_STORAGE. If it is granted, the sound is set
     * at once and the pending state cleared. If not, the permission is requested with the sound
     * type as request code, first showing a rationale dialog when the system asks for one;
     * declining or cancelling that dialog clears the pending state.
     */
    private void setSoundWithPermission(int intentTypeExtra, int itemPosition) {
        permissionType = intentTypeExtra;
        this.itemPosition = itemPosition;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio106707.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionType);
                                        break;
                                    default:
                                        permissionType = -1;
                                        Radio106707.this.itemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionType = -1;
                                Radio106707.this.itemPosition = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        intentTypeExtra);
            }
        }
        else {
            switch (intentTypeExtra) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionType = -1;
            this.itemPosition = -1;
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means there
        // is no phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request, then explains it and opens the system's manage-write-settings screen for
     * this package. onActivityResult picks up from PERMISSION_REQUEST_WRITE_SETTINGS. The negative
     * button and cancel clear the pending state.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemPosition) {
        this.permissionType = permissionType;
        this.itemPosition = itemPosition;

        DialogInterface.OnClickListener dialogClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                Radio106707.this.permissionType = -1;
                                Radio106707.this.itemPosition = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Radio106707.this.permissionType = -1;
                Radio106707.this.itemPosition = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                dialogClickListener, cancelListener);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both OK and Cancel; the callers tell them apart by BUTTON_POSITIVE.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private String getSoundTypeName(int soundType) {
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        String name;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Moves the local cursor first. Then, if the adapter has an item at that index and the service
     * is known, it installs this playlist in the service and sends a play intent for the index.
     * The cached title view is dropped so the title is rewritten. When not bound, it rebinds with
     * the same intent; otherwise it refreshes the controls.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayback();
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and the current playlist, stores it under REPEAT_MODE,
        // and shows the message if there is one.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = repeatMode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Writes the mode to both the local playlist object and the service's, which may be the
        // same object, and stores it as PLAYLIST_MODE, the value getShuffleMode reads first.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows the progress. If the menu is not built
        // yet, the request is stored and onCreateOptionsMenu applies it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            // Show the progress once the menu item exists
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // The deferred flag is cleared even when no item exists, so a later menu build does not
        // show stale progress.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayback() {
        // Acts only when the service holds this playlist. It takes the title from the service only
        // when no title view is cached, shows the position or 0:00, starts the one-second poll
        // while playing, and sets the buttons to match.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();

                String timeText = "0:00";
                if (currentPosition != -1) {
                    timeText = TimeFormatter.format(currentPosition);
                }
                setTimeText(timeText);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play and pause are shown in turn: pause only while the service is playing this playlist.
        // For example, when the service is playing another list, play stays visible and pause is
        // hidden.
        boolean isPlayingAndCurrentPlaylist = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingAndCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingAndCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColors(int themeColor) {
        // -1 means take the text colour of the toolbar theme; any other value is used as is. The
        // secondary colour is the theme's accent derived from the primary. The play, pause and
        // stop icons and the title and time texts are tinted with the primary colour.
        if (themeColor == -1) {
            // Use default selection color (theme-specific)
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private String buildTrackText(AudioItem item) {
        // Builds "title (album, artist, year)" from the parts that are present, then appends the
        // uri when the item allows sharing it; with no title, the uri alone is used. For example,
        // title "News", album "Live", artist "Ann" and no year give "News (Live, Ann)". The result
        // is then wrapped in listening_to.
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                nowPlaying = title;

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                if (item.shouldShareUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            }
            else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }


    /**
     * Off the main thread, reconciles the cache service's record for each playlist track with the
     * files on disk and with what the service is playing. It reads the activity's fields directly
     * and loops by index up to the size read once at the start. onPostExecute redraws the list
     * when any record changed.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {
        Radio106707 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist playlist = activity.currentPlaylist;
            boolean didUpdate = false;

            if (playlist != null && activity.cacheService != null) {
                // With caching disabled, cacheExists is false for every item, so every downloaded
                // record is cleared.
                boolean cacheFeatureEnabled = CacheSettings.isCacheEnabled();
                boolean queueFeatureEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentIsAudioList = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service is on another list, currentItem is AudioItem.empty().
                    // isCurrent has no effect in that case, because every later check that uses it
                    // also requires currentIsAudioList.
                    AudioItem currentItem = currentIsAudioList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.currentPlaylist.size();
                    // Be sure to use index instead of iterator
                    // to avoid ConcurrentModificationException
                    for (int index = 0; index < trackCount && !this.isCancelled(); ++index) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            final String audioUrl = audioItem.uri;

                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            // Check to see if a cached track still exists
                            if (activity.cacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                                // A record flagged downloaded whose file is gone gets unflagged. A
                                // record in the DOWNLOADED state that is not flagged gets flagged
                                // if its file exists, and is reset to NONE if not.
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = cacheFeatureEnabled
                                            && activity.cacheFileExists(cacheItem.fileName);
                                    if (!cacheExists) {
                                        // Removed/deleted
                                        activity.cacheService.setItemDownloaded(audioUrl, false);
                                        didUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = cacheFeatureEnabled
                                            && activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheExists) {
                                        activity.cacheService.setItemDownloaded(audioUrl, true);
                                    }
                                    else {
                                        // Reset the downloaded status
                                        activity.cacheService.setItemStatus(audioUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    didUpdate = true;
                                }

                                CacheItem.CacheState audioStatus = cacheItem.state;
                                // Queued records restart their download when auto-download is on.
                                // PLAYING or STREAMING records for tracks the service is not
                                // playing become STOPPED.
                                if (queueFeatureEnabled && audioStatus == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                }
                                else if ((audioStatus == CacheItem.CacheState.PLAYING
                                        || audioStatus == CacheItem.CacheState.STREAMING)
                                        && (!currentIsAudioList || !isCurrent)) {
                                    activity.cacheService.setItemStatus(audioUrl,
                                            CacheItem.CacheState.STOPPED);
                                    didUpdate = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state. In any other state the continue skips it and
                            // its record is left unchanged.
                            if (currentIsAudioList && isCurrent) {
                                CacheItem.CacheState currentStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        currentStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        currentStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    currentStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(audioUrl, currentStatus);
                                didUpdate = true;
                            }
                        }
                    }

                }
                else {
                    // Audio service not running
                    // Clean up
                    int trackCount = activity.currentPlaylist.size();
                    // Without the service only the file checks run; queue and playback states are
                    // left alone.
                    for (int index = 0; index < trackCount && !this.isCancelled(); ++index) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            final String audioUrl = audioItem.uri;
                            if (activity.cacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = cacheFeatureEnabled
                                            && activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheExists) {
                                        continue;
                                    }
                                    // Removed/deleted
                                    activity.cacheService.setItemDownloaded(audioUrl, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean cacheExists = cacheFeatureEnabled
                                            && activity.cacheFileExists(cacheItem.fileName);
                                    if (cacheExists) {
                                        activity.cacheService.setItemDownloaded(audioUrl, true);
                                    }
                                    else {
                                        // Reset the downloaded status
                                        activity.cacheService.setItemStatus(audioUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                didUpdate = true;
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return didUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean didUpdate) {
            if (!isCancelled() && didUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's last
     * playlist with repeat off and the saved shuffle mode, sync it with the service and redraw.
     * NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app480089.Radio106707.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A playlist was successfully retrieved
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio106707_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncWithService(currentPlaylist);

                    refreshPlaylistView();
                    // A freshly loaded playlist is saved straight back to the default file.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    updatePlayback();

                    // Restarts the pause blink when the newly installed list is the service's and
                    // it is paused.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev516441.app480089.Radio106707.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app480089.Radio106707.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio106707_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncWithService(currentPlaylist);

                    refreshPlaylistView();

                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev516441.app480089.Radio106707.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app480089.Radio106707.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCode = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from the service's broadcasts, but only while the service holds
         * this playlist; broadcasts about another list are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                // Not this playlist
                return;
            }

            if (STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, the pause button, a steady time label and a
                    // zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            // Move to start
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    case Playing:
                        updatePlayback();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        // Stopped looks up the seek bar if needed, zeroes the position, shows
                        // play, stops the blink, and blanks the title unless it already shows the
                        // no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            // Move to start
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is written to the bar, when one exists, and
                // to the label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped, unless the title already shows no_track. For example, a
                // stopped service with the title "Station" ends up with an empty title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                boolean hasText = nowPlaying != null && nowPlaying.length() != 0;
                if (!hasText) {
                    String fallbackText = getString(R.string.no_track);
                    nowPlaying = fallbackText;
                }

                if (hasText) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if (AUDIO_ERROR.equals(action)) {
                // A non-null error message replaces the title line.
                String message = intent.getStringExtra(ERROR_MESSAGE);
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
