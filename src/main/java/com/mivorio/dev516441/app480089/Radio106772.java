/*
 * Shows a fixed list of radio tracks and drives playback of it through a bound AudioService, while
 * a bound AudioCacheService tracks each track's download and play state. The playlist comes either
 * straight from resource arrays or, when it is expandable, from a saved JSON file that
 * Radio106772_PlaylistManager loads or rebuilds and reports back through local broadcasts. onStart
 * binds both services and registers the receivers, and onStop undoes each of those steps and saves
 * the playlist. The service connection callbacks reconcile the activity's Playlist with the one
 * the service already holds, and the control bar and list follow the service's broadcasts.
 * Per-track context menus start track-info lookups through managed dialogs, set system sounds
 * after a chain of permission prompts, share text and issue cache commands.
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
 * Implements the click listener for the control-bar buttons and both PlaylistAdapter callbacks, so
 * the adapter sends row taps to onTrackClick and long-press menus to onCreateTrackMenu.
 */
public class Radio106772 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings.
     * onActivityResult matches on it, and it stays apart from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Codes 1 to 3 are both the permission request codes and the sound kind.
     * setSoundWithPermission passes its type straight through as the request code, and
     * onRequestPermissionsResult maps 1 to the ringtone, 2 to the notification sound and 3 to the
     * alarm sound.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_ALARM_SOUND = 3;

    /**
     * Ids for the legacy showDialog API. Showing DIALOG_GETTING_INFO_PROGRESS starts the lookup
     * inside onPrepareDialog, and DIALOG_TRACK_INFO displays its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO_PROGRESS = 3;

    /**
     * Menu.FIRST is 1, so this group id is 6. That keeps it apart from the groups FIRST to FIRST+3
     * used for the sound and share entries, and from FIRST+10 to FIRST+18 handled in
     * onContextItemSelected.
     */
    private static final int TRACK_INFO_GROUP = Menu.FIRST + 5;

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list scroll position is
     * kept separately, in the activity's own getPreferences file.
     */
    private static final String DEFAULT_PREFS_FILENAME = "com.mivorio.dev516441.app480089.AudioActivity";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Null until audioServiceConnection connects, and set back to null in onDestroy, so nearly
     * every use is null-checked. The disconnect callback does not clear it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection. CacheSyncTask also reads it from its worker thread.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created afresh on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track-info fields are package-private. onSaveInstanceState saves them and onCreate
     * restores them, so an open info dialog survives recreation of the activity.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so that a write from another thread is seen here. isNewBadHtml compares a
     * stream URI against it, and it is persisted under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays mark the playlist as expandable. It selects loading from the
     * JSON file in onCreate, saving in onStop and the ad reset in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification. It is consumed once, by
     * whichever of onServiceConnected or setupTrackList first finds both a playlist and a bound
     * service.
     */
    private boolean autoPlayFirst;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null when the refresh item was removed or the menu is not built yet. In that case
     * startRefresh records the request in progressWhenActionReady instead of expanding the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh that started before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once the item exists. It is saved across recreation.
     */
    private boolean progressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It becomes true only
     * for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. Its OK button and cancel clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * May be replaced by the service's own instance when both describe the same list, so that
     * index and state changes are shared with the service.
     */
    private Playlist playlist;
    private PendingTask pendingTask;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved. onCreate fills it with the app-name resource id used by the share
     * fallbacks.
     */
    int appId = -1;

    /**
     * Remember which sound kind and which row are waiting while permission prompts are open. -1
     * means nothing is pending, and every outcome resets both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a quick second message replaces the text of the first instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors keep this initial value until applyToolbarColor derives them from the toolbar
     * theme or the swatch color.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested stops onStart from issuing a second bindService while one is pending, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate both the menu entries and their handlers. With the values set here,
     * onCreateTrackMenu adds the share entry but none of the three sound entries.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * The visibility that the next blink tick will apply to the time text.
     */
    private boolean blinkVisible = false;

    /**
     * Built on the main thread when the activity is constructed, so runnables posted to it run on
     * the UI thread. Track-info results are moved there through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, where -1 means none. It takes
     * priority over autoPlayFirst and is cleared after one use.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Binding callbacks for AudioService. The connected callback is where the activity's playlist
     * and the service's playlist are reconciled and any pending auto-play runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to its service, and get() on that reference yields the
            // AudioService instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            isPositionTrackingEnabled();
            updatePlaybackUi();

            // When the service is already paused on this playlist, the time text starts blinking
            // so the paused state shows at once.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            // Reconciliation needs a loaded playlist. If it is still loading, setupTrackList
            // performs the same auto-play step later.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // The service holds nothing, so it takes this activity's playlist.
                // isCachingEnabled returns false, so auto-play is switched off.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                } else {
                    // The service already holds an equivalent list, so the activity adopts the
                    // service's instance and points the adapter at it, and both then share the
                    // current index and state. If the service holds a different playlist, it is
                    // left untouched.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                isCachingEnabled();
                // Auto-play only fires when the service is idle: stopped, or paused on some other
                // playlist. Reopening this screen therefore never interrupts this playlist's own
                // playback.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying())) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Both flags are cleared whether or not playback started, so auto-play is
                    // tried at most once per launch.
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else {
                    if (autoPlayFirst) {
                        if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying())) {
                            playTrack(0);
                        }
                        autoPlayFirst = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. Connecting selects the shared cache file, passes
     * the activity-specific file to mergeAndDelete and starts the background sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared file is selected before mergeAndDelete runs, and the sync task starts
            // only after both calls, so it reads the state that results from them.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio106772_cache.dat");
            isCachingEnabled();
            // The task reads activity fields directly through this reference and needs
            // audioCacheService to be non-null. That is why it is started only here, once the
            // cache service is bound.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio106772.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
            isCachingEnabled();
        }
    };

    /**
     * Each tick applies blinkVisible to the time text and then flips it. Starting from false, the
     * first tick hides the text, the second shows it, and so on. stopBlink makes the text visible
     * again when blinking ends.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the position display and reposts itself every 1000 ms, but only while the service
     * reports playing. Pausing or stopping therefore ends the loop, and updatePlaybackUi restarts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // With a seek bar the loop posts itself on the seek bar. Without one it updates
                // only the text and posts itself on currentTimeText.
                if (seekBar != null) {
                    int curms = audioService.getPosition();
                    // getPosition returns -1 when no position is known. The text then shows 0:00,
                    // and the seek bar is handed that -1 as it is.
                    if (curms != -1) {
                        seekBar.setProgress(curms);
                        setTimeText(formatTime(curms));
                    } else {
                        seekBar.setProgress(curms);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isPositionTrackingEnabled();
                int curms = audioService.getPosition();
                if (curms != -1) {
                    setTimeText(formatTime(curms));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeText.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for a track. The title is followed by a bracket holding artist, album and
     * year joined by ", ", skipping empty parts. For example, title Song, artist A, no album and
     * year 1999 give "Song (A, 1999)". With only a year it gives "Song (1999)". When the title is
     * empty, the URI is used instead. The result is always wrapped in the listening_to format
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // No bracket is added when artist, album and year are all empty, so a bare title
                // stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = trackTitle + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text += year;
                        }
                    } else {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    trackTitle = text + ")";
                }
                if (audioItem.shouldShareUri()) {
                    // trackTitle is never empty on this branch, so a single space always separates
                    // it from the appended URI.
                    nowPlayingText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
                } else {
                    nowPlayingText = trackTitle;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // An item that is null, or has neither a title nor a URI, still passes through the format
        // string with an empty argument.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * First step of setting a system sound. It stores the pending kind and row, then checks the
     * storage permission. If the permission is missing, it either shows a rationale whose OK
     * button requests it, or requests it directly. Either way it returns, and
     * onRequestPermissionsResult continues using pendingPosition. If the permission is already
     * granted, it maps the kind to a RingtoneManager type and calls setSound at once.
     */
    private void setSoundWithPermission(final int type, int position) {
        pendingType = type;
        pendingPosition = position;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both buttons of this dialog reach the same listener, so the switch on which
                // decides between requesting the permission and dropping the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType doubles as the request code, which is how
                                        // onRequestPermissionsResult knows which sound kind to
                                        // set.
                                        ActivityCompat.requestPermissions(Radio106772.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        return;
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            // The pending fields stay set on this path, because the permission result needs
            // pendingPosition.
            return;
        }

        // Kind 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other kind
        // sets nothing, but the pending fields are still cleared below.
        switch (type) {
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_NOTIFICATION_SOUND:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_ALARM_SOUND:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Receives a finished lookup, possibly from a background task's callback. The task and item
     * references are cleared at once, and the dialog work is posted to the main thread because
     * dialogs must be handled there.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult mediaResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instance rather than just hiding
                    // it, so the next showDialog for it builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_INFO_PROGRESS);
                    setTrackInfo(item, mediaResult);
                    // A new result always opens scrolled to the top. Only a restored dialog reuses
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The mode is applied to the activity's playlist and to the service's playlist, which may be
     * two different objects, and is then stored under PLAYLIST_MODE. getShuffleMode reads that key
     * first. A null or empty message applies the mode silently, which is how the options menu
     * calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // The service's playlist is looked up separately because it is only the same object once
        // the activity has adopted it.
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        // commit writes synchronously, so a getShuffleMode call right after this already sees the
        // new value.
        SharedPreferences prefs = getPlayerPrefs();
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

    /**
     * The repeat mode goes to the service through its setter and onto the activity's playlist, and
     * is stored under REPEAT_MODE. As with shuffle, a null or empty message suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPrefs();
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

    /**
     * Fills the fields shown by the info dialog. When the result is not MediaResult.empty(), the
     * title gets the current song appended after two line separators, for example "Station", a
     * blank line, then "Song". The status text gets five lines: online or offline, depending on
     * whether status is non-zero, then current and unique listeners, peak, maximum and bitrate.
     */
    private void setTrackInfo(AudioItem item, MediaResult mediaResult) {
        String shoutcastText;
        if (mediaResult != null && mediaResult != MediaResult.empty()) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = mediaResult.getSongTitle().length() > 0
                    ? item.title + eol + eol + mediaResult.getSongTitle()
                    : item.title;
            shoutcastText = getString(mediaResult.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners,
                            mediaResult.currentListeners, mediaResult.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners,
                            mediaResult.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners,
                            mediaResult.maxListeners) + eol +
                    getString(R.string.metadata_bitrate,
                            mediaResult.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections for any result set through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds and shows a two-button prompt. Both OK and Cancel go to okListener, which tells them
     * apart by the which argument. Back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        Dialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the pause button only when isPlaying is true and the service holds this activity's
     * playlist. In every other case the play button shows. The buttons are looked up lazily,
     * because onStop does not clear these references but they may still be unset.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playlistPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fixed to false for this screen, so none of its callers enables seeking.
     */
    private static boolean isSeekingEnabled() {
        return false;
    }

    /**
     * Returns false when the cache service is unbound or the name is null or empty. Otherwise it
     * checks the file on disk at the path the service gives for that name. CacheSyncTask calls it
     * from its worker thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A URI counts as new when it is non-null and differs from lastBadHtml. While lastBadHtml is
     * null, any non-null URI is new, which sends live streams down the metadata-fetch path in
     * onPrepareDialog.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Delegates to TimeFormatter, which is also used directly by updatePlaybackUi.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * From Android M onwards, changing system sounds needs the write-settings permission, which
     * the user grants on a system screen rather than through a runtime dialog. OK opens that
     * screen for this app's package under REQUEST_WRITE_SETTINGS, and onActivityResult resumes the
     * flow from the pending fields. Any other answer drops the request.
     */
    private void requestWriteSettings(final int type, int position) {
        pendingType = type;
        pendingPosition = position;
        String prompt = getString(R.string.write_settings_permission_request);

        showPermissionDialog(prompt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Static entry points that let other classes act on a given instance. The reset and clear
     * helpers return the value they just stored, so a caller can use them inside an expression.
     */
    static void showStreamInfo(Radio106772 activity, AudioItem item, MediaResult mediaResult) {
        activity.showTrackInfo(item, mediaResult);
    }

    static int resetTrackInfoScroll(Radio106772 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106772 activity) {
        activity.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106772 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    // Keeps the current track position when the loaded playlist replaces the one in the service
    private void mergePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service without losing the playing track. When the
        // service holds a different object, but one describing the same list, the playing item's
        // index is carried over into the new list. When the service holds an unrelated list, it
        // keeps it and the method returns early. When the service has no playlist, the new one is
        // handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // The service already holding the very playlist the activity had skips the index
                // search. The new list still receives the state and replaces it below.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted while it still points at the service's
                    // current item. Otherwise the item is searched for in the new list, first as
                    // an object and then by URI. For example, index 3 holding a different track
                    // than the current one, whose URI sits at 5 in the new list, gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the UI and later saves
                // see it as paused or playing.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then
     * reused for every message.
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

    private static boolean isPositionTrackingEnabled() {
        return true;
    }

    /**
     * A titleColor of -1 means no color was supplied, so the text color of the toolbar theme is
     * used. If that theme is missing, iconColor keeps its previous value. The accent color is
     * derived from the icon color through the same theme. The icon color tints the play, pause and
     * stop icons and colors the title and time text.
     */
    private void applyToolbarColor(int titleColor) {
        if (titleColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                iconColor = titleColor;
            }
        } else {
            iconColor = titleColor;
        }
        accentColor = iconColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setSound(final int position, final int type) {
        // The checks run in this order: storage mounted, playlist present, valid row, not a live
        // stream, and a phone radio present for ringtones only. Each failure ends with its own
        // toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without a phone
                        // radio. Only the ringtone kind needs telephony.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The work is done by SetRingtoneService, which receives the item, the
                            // playlist folder and the RingtoneManager type. Its result comes back
                            // as a broadcast to SetRingtoneReceiver.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily, so the method works before and after onStop.
     */
    private void setTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Starts a row's track. It marks the row as current, takes the item from the adapter, hands
     * the playlist to the service with auto-play off, and sends a play command carrying the track
     * index. Nothing happens when the adapter yields no item or the service is not bound yet.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, so position is expected to be an adapter position that
        // matches the playlist index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null
                ? adapter.getItem(position)
                : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing this reference makes updatePlaybackUi fetch and show the new track's title,
            // because it sets the title only when the reference is null.
            trackTitleText = null;

            // If the service is not bound yet, the same play intent is used to bind, and the UI is
            // refreshed later in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitle(String text) {
        // Kept in statusText so that onSaveInstanceState can store the title and onCreate can
        // restore it.
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Fixed to false, so every setAutoPlay(isCachingEnabled()) call here switches the service's
     * auto-play off.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Always returns radio_event: Radio in lower case followed by _event.
     */
    private static String getEventName() {
        String activityType = "Radio";
        String name = activityType;
        name = name.toLowerCase();
        name += "_event";
        return name;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. The
     * result arrives later as a PLAYLIST_EXPANDED broadcast, or as an ERROR broadcast that stops
     * the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106772.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio106772_PlaylistManager.class);

        // The expander's output is registered as the manager's current playlist before the service
        // starts, so the expand action has a base list to work on.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio106772/radio_playlist_23";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio106772_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio106772_track_files);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio106772_track_titles);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio106772_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio106772_track_types);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
                "Radio106772_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager saves the result itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylistFile.
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Shows the refresh spinner, or defers it until the menu exists.
        startRefresh();
    }

    /**
     * Attaches the playlist to the list. The adapter is created the first time and only receives
     * the new playlist afterwards, and the saved scroll position is reapplied. Then the same
     * one-time auto-play rule as in onServiceConnected runs, because either the playlist load or
     * the service binding may finish last.
     */
    private void setupTrackList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter receives this activity for its click and menu callbacks and uses the per-row
        // layout for this screen.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio106772);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play needs both a playlist and a bound service. It fires only when the service
            // is stopped, or paused on another playlist.
            if (autoPlayTrackIndex >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayFirst = false;
            } else {
                if (autoPlayFirst) {
                    autoPlayFirst = false;

                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                        playTrack(0);
                    }
                }
            }
        }
    }

    /**
     * All shuffle and repeat settings live in this one named private file.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(DEFAULT_PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in this order: the saved preference, the activity's playlist, the
     * service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                // The saved text must be a ShuffleMode constant name, as setShuffleMode writes it.
                // valueOf throws IllegalArgumentException for any other text.
                mode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved, the list scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, so the list reopens at the same place. It also stores
     * the playlist's state name and current index. Nothing is written when the layout manager is
     * null.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlink() {
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();
            // The text is made visible again because blinking may have stopped on a hidden tick.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds a list equal to this activity's, even if it is paused or
     * stopped. Receivers and buttons use it to ignore playback that belongs to other lists.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android M no runtime grant exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Rewinds the seek bar, if present, and the time text to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, yields false and blocks ringtone setting.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * When the refresh item exists, expanding its action view shows progress now. Otherwise the
     * flag asks onCreateOptionsMenu to call this method again once the item exists.
     */
    private void startRefresh() {
        boolean startProgressNow;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressNow = false;
        } else {
            startProgressNow = true;
        }
        progressWhenActionReady = startProgressNow;
    }

    /**
     * Collapses the spinner and drops any deferred request, so a later menu build does not restart
     * it.
     */
    private void stopRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenActionReady = false;
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Brings the control bar in line with the service, but only when the service is bound and
     * holds this playlist. It is called on connect, on start, after loads and on the Playing
     * state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // The title is fetched only when the cached view reference is null. playTrack and
                // onStop clear that reference to force a refresh.
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int curms = audioService.getPosition();
                String curtime = "0:00";
                // A position of -1 shows as 0:00.
                if (curms != -1) {
                    curtime = TimeFormatter.format(curms);
                }
                setTimeText(curtime);
                // The once-a-second updater is started only while the service is playing, and it
                // stops itself when playback ends.
                if (audioService.isPlaying() && currentTimeText != null) {
                    currentTimeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through a static setter before the SAVE service starts, because
     * the intent carries only the file name.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app480089.Radio106772.PlaylistManager.action.SAVE",
                null, this, Radio106772_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
                "Radio106772_playlist.json");
        Radio106772_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackId) {
        // The track index is used as each entry's item id and the action is encoded in its group
        // id. onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(trackId)) {
            AudioItem audioItem = playlist.getItem(trackId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_GROUP, trackId, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(Menu.FIRST, trackId, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(Menu.FIRST + 1, trackId, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(Menu.FIRST + 2, trackId, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(Menu.FIRST + 3, trackId, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String screenName = getString(R.string.Radio106772_activity_title);
        return screenName;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Radio";
        return activityType;
    }

    /**
     * Returns false, so this screen does not take on a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Possible parent activity class names, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether the material parent can be reached from here.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns from the system write-settings screen. The result code is not used; the permission
     * itself is re-checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Continues with the storage-permission step only if a sound request is still
                    // pending. If settings are still not writable, the request is dropped.
                    if (pendingType != -1 && pendingPosition != -1) {
                        setSoundWithPermission(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                break;
        }

        // The parent always sees the result as well, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts its current index, or 0 when there is no
     * playlist. Stop and pause send service actions. Prev and next move the service when it holds
     * this playlist; otherwise they only move the list's current row and redraw it, without
     * playing anything.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only the selection moves here. The adapter is notified so the highlighted
                    // row follows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode first, so it follows the last choice even
                // before the playlist has loaded.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or an unset mode counts as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
            }
        }
    }

    /**
     * Dispatches a track menu choice. The item id is the track index, and the group id selects the
     * action. An id of -1, or an unknown group, goes to the parent; every matched group returns
     * true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Only the item is stored here. Showing the progress dialog makes onPrepareDialog
            // start the lookup.
            case TRACK_INFO_GROUP: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO_PROGRESS);
                    }
                }
                break;
            }
            // Setting a sound needs two permissions in a row: write-settings first, through the
            // system screen, then storage, through setSoundWithPermission.
            case Menu.FIRST:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE, id);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE, id);
                    }
                }
                break;
            case Menu.FIRST + 1:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            case Menu.FIRST + 2:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_WRITE_ALARM_SOUND, id);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_ALARM_SOUND, id);
                    }
                }
                break;
            case Menu.FIRST + 3: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // An empty text falls back to "listening to" with the app name.
                            if (nowPlayingText.length() == 0) {
                                String appName = AppInfo.getAppName(this, appId);
                                nowPlayingText = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Downloads a track and plays it afterwards. The play command the cache service fires
            // on completion carries the index, playlist id, manager prefix and title, plus a
            // nested PendingIntent that reloads the saved playlist file.
            case Menu.FIRST + 10: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Live streams and items that cannot be downloaded are skipped silently.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. The
                        // platform reuses an existing PendingIntent whose intent and request code
                        // match, ignoring extras, so a fixed code could deliver another track's
                        // extras.
                        int requestCode = IdGenerator.next();
                        Playlist thisPlaylist = playlist;

                        String title = audioItem.title;
                        Intent alarmIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null,
                                this, AudioService.class);
                        alarmIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", id);
                        alarmIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null) {
                            alarmIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID",
                                    thisPlaylist.id);
                        }
                        alarmIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio106772_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            alarmIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                        }

                        // Pending intent for loading the current playlist
                        Intent loadPlaylistIntent =
                                Radio106772_PlaylistManager.createLoadIntent(this,
                                        "Radio106772_playlist.json");
                        alarmIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        // With flags 0, an existing matching PendingIntent would be returned as it
                        // is. The fresh request code avoids that match.
                        PendingIntent newPendingIntent = PendingIntent.getService(this,
                                requestCode, alarmIntent, 0);
                        if (newPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes as a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false, true, newPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", newPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download without auto-play. It goes directly to the service when bound, or as
            // a DOWNLOAD intent with AUTOPLAY false.
            case Menu.FIRST + 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case Menu.FIRST + 12: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups FIRST+13 and FIRST+14 both play the chosen track.
            case Menu.FIRST + 13:
            case Menu.FIRST + 14:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case Menu.FIRST + 15: {
                if (audioService != null && playlist != null) {
                    // Pause, and stop below, act only when the service holds this playlist and the
                    // chosen row is its current track.
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (playlistIsPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case Menu.FIRST + 16: {
                if (audioService != null && playlist != null) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (playlistIsPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // Resets a track's stored progress to 0. If the row is the one playing, playback stops
            // first.
            case Menu.FIRST + 17: {
                if (audioService != null && playlist != null) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    boolean deletedCurrentTrack = false;
                    if (playlistIsPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                        }
                        deletedCurrentTrack = true;
                    } else if (audioCacheService != null) {
                        // For a row that is not playing, the reset needs the bound cache service.
                        // Without it nothing changes and no redraw happens.
                        audioCacheService.setItemProgress(playlist.getItemUri(id), 0);
                        deletedCurrentTrack = true;
                    }
                    if (deletedCurrentTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes a track's cached copy, directly when the cache service is bound or through a
            // DELETE intent otherwise.
            case Menu.FIRST + 18: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev516441.app480089.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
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
        return true;
    }

    /**
     * Builds the screen. The control bar is inflated before its buttons are looked up, then the
     * playlist is either built synchronously from resources or requested from the playlist
     * manager. Saved state is restored before the playlist is requested, because it affects the
     * maximum age asked for.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by onStart and onStop to register and unregister the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio106772_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated control bar keeps the root id of its own layout,
            // which onToolbarSwatchReady looks up as music_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // A list without a fixed size and a linear manager. saveListPosition and
        // restoreListPosition work through this manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }

        // Restores the info dialog contents, the title text and the refresh flags after
        // recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a fresh launch. Recreation and launches from a notification
        // leave the current playback alone.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, this call decides how the playlist arrives.
        // When a load is already running, for example after a rotation, the earlier request's
        // broadcast will deliver the playlist.
        if (!Radio106772_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio106772_track_types,
                    R.array.Radio106772_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. It becomes 0 when a track-info dialog is showing or
                // pending.
                long maxAgePlaylistMillisecs = 86400000L;
                if (showingTrackInfo || trackInfoItem != null) {
                    maxAgePlaylistMillisecs = 0L;
                }

                // The saved JSON is requested from the manager. It answers with PLAYLIST_LOADED,
                // or with PLAYLIST_NOT_LOADED, which triggers an expansion.
                Intent loadPlaylistIntent = new Intent(
                        "com.mivorio.dev516441.app480089.Radio106772.PlaylistManager.action.LOAD",
                        null, this, Radio106772_PlaylistManager.class);
                loadPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
                        "Radio106772_playlist.json");
                loadPlaylistIntent.putExtra(
                        "com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgePlaylistMillisecs);
                startService(loadPlaylistIntent);
            } else {
                // Not expandable: the playlist is built at once from the four resource arrays,
                // with repeat off and the stored shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio106772/radio_playlist_23";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Radio106772_track_files,
                        R.array.Radio106772_track_titles,
                        R.array.Radio106772_track_descriptions,
                        R.array.Radio106772_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                setupTrackList();
            }
        } else {
            // Only a fresh start recomputes the flags. A recreated activity keeps the values
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio106772_track_types,
                        R.array.Radio106772_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress for an expansion already running in the manager.
            if (Radio106772_PlaylistManager.isExpanding(this)) {
                // Start progress indicator in the ActionView
                startRefresh();
            }
        }

        // Makes the hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Applies theme colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs. The contents of the info dialog are filled later, in
     * onPrepareDialog, on each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing by OK or by cancel clears showingTrackInfo, so the dialog is
                            // not restored after recreation.
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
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
            case DIALOG_GETTING_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // The lookup duration is unknown, so the dialog shows a spinner rather than a
                // percentage.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup and discards this dialog. If no task
                        // is running, the cancel leaves the state alone.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO_PROGRESS);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Pins share as an always-visible action with its own icon, or removes it.
        if (showShareAction) {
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

        // The refresh item is kept only for expandable playlists. A spinner deferred by
        // startRefresh starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // The service reference is dropped here, and the connection callbacks set it again on the
        // next bind.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items need a loaded playlist. The shuffle items apply the
     * mode but leave done false, so the parent also receives them. Refresh saves the list position
     * before rebuilding the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        switch (item.getItemId()) {
            // The options menu sets repeat and shuffle silently by passing a null message.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Always shows the no_current_track message and marks the item handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                done = true;
                break;
            // The share text comes from the service when it has a current track, leaving out its
            // no_track text and appending the URI if the item allows it. Otherwise it comes from
            // the playlist's current row, and finally falls back to the app name.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText formats the playlist's current item here.
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    String appName = AppInfo.getAppName(this, appId);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                done = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                done = true;
                break;
            default:
                break;
        }
        // Items left unhandled, and the two shuffle items, also reach the parent.
        return done || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position current whenever the screen leaves the
        // foreground.
        saveListPosition();
        retainingForConfigChange = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills each section; for
     * the progress dialog it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                TextView text;
                View heading;

                // Artist, album, year, status text and description follow the same rule: each
                // one's heading, divider and text show only when its value is non-empty, and are
                // otherwise gone.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable, so it runs after
                        // layout has measured the new text; scrolling earlier would have nothing
                        // to move.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO_PROGRESS) {
            // The lookup depends on the item kind. A live stream gets its metadata fetched only
            // when isNewBadHtml accepts its URI, and otherwise shows at once with an empty result.
            // An asset is read through its file descriptor. Anything else goes through
            // StreamInfoTask.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio106772StreamInfoListener listener = new Radio106772StreamInfoListener(this, item);
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, MediaResult.empty());
                    return;
                }
                // Keeping the item set while the task runs lets onSaveInstanceState store it, so a
                // recreated activity can start the lookup again.
                trackInfoItem = item;
                Radio106772TrackInfoListener listener = new Radio106772TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        // An asset path is relative to the playlist's folder when one is set. For
                        // example, the folder f and the URI a.mp3 give f/a.mp3.
                        String assetFilePath = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            assetFilePath = assetFolder + "/" + assetFilePath;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetFilePath);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Radio106772TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }
            // No item to look up: an error runnable is posted to the main thread instead.
            if (mainHandler != null) {
                mainHandler.post(new Radio106772TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean done = super.onPrepareOptionsMenu(menu);

        return done;
    }

    /**
     * Completes the storage-permission step using the position saved in pendingPosition. An empty
     * results array means the request was cancelled, so nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes passed to the parent
        // and denials.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Resets the ad manager when an expandable playlist's screen comes back from being stopped.
     */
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
        // Set only when the activity is being kept for a configuration change. onPause clears it.
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a lookup is pending or in progress.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is shown. Otherwise the last stored
        // value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers. onStop reverses every step, so the
     * two methods must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The cache service is bound on every start and unbound unconditionally in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound only if no binding exists or is pending. The START action and
        // player type travel on the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks register each receiver once per start. onStop unregisters them and sets
        // them back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106772.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106772.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106772.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Has no effect until the service is bound, because updatePlaybackUi requires it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinding does not trigger onServiceDisconnected, so the flag is cleared by hand.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        // An expandable playlist is saved on stop, unless the manager is already saving.
        if (playlistExpandable) {
            if (!Radio106772_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }
        // cancel(true) interrupts the worker, and its loop checks isCancelled between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed binding is undone here. Both flags are reset so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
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

        // Dropping these view references makes the next use look them up again. A null
        // trackTitleText also makes updatePlaybackUi refresh the title.
        trackTitleText = null;
        seekBar = null;

        // Also drops any deferred spinner request.
        stopRefresh();
    }

    /**
     * A swatch of -1 means none was found, so the control bar keeps its background. The title
     * color is passed on, with -1 meaning that theme colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * The screen uses the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR results sent after setSound starts SetRingtoneService.
     */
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
     * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's and is merged into the service. A load that finds nothing triggers an expansion,
     * and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app480089.Radio106772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // previous list. It is true when the service is empty or already on that list.
                boolean playlistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // A loaded list always starts with repeat off and the stored shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio106772_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: merging keeps the playing index, setupTrackList redraws
                    // and may auto-play, and saving stores the merged list.
                    mergePlaylist(playlist);
                    setupTrackList();
                    savePlaylistFile();
                    // A service that was idle or on the old list takes the new instance, so later
                    // index changes are shared.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekingEnabled();
                    isPositionTrackingEnabled();
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev516441.app480089.Radio106772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from resources, and
                // PLAYLIST_EXPANDED follows.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app480089.Radio106772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio106772_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    setupTrackList();
                    // Same hand-over as for a loaded list, without saving, because the expand
                    // request already asked the manager to save.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                stopRefresh();
            } else if ("com.mivorio.dev516441.app480089.Radio106772.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app480089.Radio106772.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus constant name. Only ERROR_EXPANDING changes
                // anything here.
                String status = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_EXPANDING:
                            stopRefresh();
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
            isCachingEnabled();
        }
    }

    /**
     * Follows the service's broadcasts. It ignores all of them while the service holds another
     * list, so another screen's playback never changes this control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name, which valueOf turns back into the
                // constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and a zeroed clock, before any
                    // audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        // When playback stops, the title is cleared, unless it already shows the
                        // no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing restarts the once-a-second updater through updatePlaybackUi and ends
                    // any blinking.
                    case Playing:
                        isSeekingEnabled();
                        isPositionTrackingEnabled();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and blinks the time text.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so the current track's row reflects the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // POSITION_CHANGED moves the seek bar, if present, and the time text to the position
            // carried in SEEK_POSITION.
            if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                isPositionTrackingEnabled();
                int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track text. A non-empty text is blanked while the
                // service is stopped, unless the title already shows no_track. For example, a late
                // update with stopped playback and the title Song leaves the title empty.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // An ERROR broadcast with a message shows that message in the title line.
            if (!"com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the service's
     * playback, on a worker thread. Each playlist item that has a record gets its downloaded flag
     * corrected. When the service is bound, queued items may be downloaded, stale playing marks
     * are cleared, and the current track is marked as playing, streaming or paused. The result
     * says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. The task reads the activity's fields through
         * it from the worker thread.
         */
        Radio106772 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean didSync = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during the run takes effect on
                // the next sync.
                boolean alwaysKeepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownloadOnPlay = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is compared instead.
                    // isCurrentTrackItem is only acted on together with isPlaylistTrack.
                    boolean isPlaylistTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem = isPlaylistTrack
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Checking isCancelled on each item lets onStop's cancel end the loop between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filepath = audioItem.uri;
                            boolean isCurrentTrackItem = audioItem.isSameAs(currentTrackItem);
                            if (activity.audioCacheService.hasItem(filepath)) {
                                CacheItem item = activity.audioCacheService.getItem(filepath);
                                // A downloaded flag survives only when files are kept and the file
                                // is present; otherwise it is cleared.
                                if (item.downloaded) {
                                    if (!(alwaysKeepFiles && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService
                                                .setItemDownloaded(filepath, false);
                                        didSync = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record that is not flagged becomes flagged when
                                    // files are kept and the file exists. Otherwise its state
                                    // returns to NONE. Either way the change counts as a sync.
                                    if (alwaysKeepFiles && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService
                                                .setItemDownloaded(filepath, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(filepath, CacheItem.CacheState.NONE);
                                    }
                                    didSync = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above, so the branches below still see the earlier state.
                                CacheItem.CacheState current_state = item.state;
                                // With auto-download on, a QUEUED record is requested again, but
                                // only for downloadable items that are not live streams.
                                if (autoDownloadOnPlay
                                        && current_state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else {
                                    // A record marked PLAYING or STREAMING that is no longer the
                                    // service's current track on this list is set to STOPPED.
                                    boolean wasPlaying = current_state == CacheItem.CacheState.PLAYING
                                            || current_state == CacheItem.CacheState.STREAMING;
                                    if (wasPlaying && (!isPlaylistTrack || !isCurrentTrackItem)) {
                                        activity.audioCacheService
                                                .setItemStatus(filepath, CacheItem.CacheState.STOPPED);
                                        didSync = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged while stopped.
                            if (isPlaylistTrack && isCurrentTrackItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setItemStatus(filepath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(filepath, CacheItem.CacheState.PLAYING);
                                    }
                                    didSync = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setItemStatus(filepath, CacheItem.CacheState.PAUSED);
                                    didSync = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-file checks run. No playback
                    // marks change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filepath = audioItem.uri;
                            if (activity.audioCacheService.hasItem(filepath)) {
                                CacheItem item = activity.audioCacheService.getItem(filepath);
                                if (item.downloaded) {
                                    if (alwaysKeepFiles && activity.cachedFileExists(item.fileName)) {
                                        // A downloaded item whose file is kept and present needs
                                        // no change and does not count as a sync.
                                        continue;
                                    }
                                    activity.audioCacheService
                                            .setItemDownloaded(filepath, false);
                                } else {
                                    // Records that are neither flagged nor DOWNLOADED are left
                                    // alone.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (alwaysKeepFiles && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService
                                                .setItemDownloaded(filepath, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(filepath, CacheItem.CacheState.NONE);
                                    }
                                }
                                didSync = true;
                            }
                        }
                    }
                }
            }

            // Boxed to a Boolean for onPostExecute.
            return didSync;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after the worker finishes. The rows are redrawn only when the task
         * was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean didSync = (Boolean) result;

            if (!isCancelled() && didSync && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
