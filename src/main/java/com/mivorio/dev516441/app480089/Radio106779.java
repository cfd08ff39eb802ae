/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause, stop, previous and next
 * controls, a track-info dialog, and context-menu actions for sharing, caching and ringtones.
 * onCreate either builds the playlist from resource arrays or asks Radio106779_PlaylistManager to
 * load or expand it. onStart binds AudioService and AudioCacheService and registers local
 * broadcast receivers, and onStop undoes both. Whichever of setupList and the player connection
 * runs last hands the playlist to the service and performs any pending auto-play. Broadcasts then
 * drive the UI: AudioServiceReceiver updates title, timer and buttons, and PlaylistManagerReceiver
 * swaps in loaded or expanded playlists.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio106779
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Static checker shared by every instance; isParentReachable passes it this activity and the
     * "material" argument to decide whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker themeChecker;
    private static boolean enabled;

    static {
        enabled = true;
        themeChecker = new MivorioActivity.ParentChecker();
    }
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState reads it
     * from the live view, onCreate restores it, and onPrepareDialog reapplies it after layout.
     * Each new info display resets it to 0, so a fresh dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog (id 2). fillTrackInfo sets them before the dialog is
     * shown, and onPrepareDialog copies them into the view and hides any row whose text is null or
     * empty. They survive recreation through the saved bundle. fillTrackInfo blanks artist, album
     * and year, so after it runs those rows are hidden.
     */
    String trackTitle;
    String albumName;
    String artistName;
    String yearText;
    String shoutcastText;
    String descriptionText;
    /**
     * Item whose info is being fetched. Context-menu group 6 sets it before showDialog(3), and
     * onPrepareDialog reads it to choose a fetch task. It is parcelled on save, and a non-null
     * restored value makes onCreate request the playlist load with a maximum age of 0. It is
     * cleared when the result is shown, on cancel and on destroy.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption, and showTrackInfo drops the reference once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals it gets no network fetch and shows
     * an empty result instead. Volatile makes writes visible across threads. It is persisted under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open. The dialog's OK button and its cancel clear it,
     * onSaveInstanceState stores it, and onPrepareDialog fills the dialog view only when it is
     * set.
     */
    boolean showingTrackInfo;
    /**
     * -1 means unresolved. onCreate replaces it with AppInfo.getAppNameResId, and both share paths
     * pass it to AppInfo.getAppName for the fallback text when no track title is available.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop. playTrack checks it to
     * decide between binding the service and refreshing directly.
     */
    private boolean serviceBound;
    /**
     * Marks that a bind to the player service has been requested, so onStart and playTrack do not
     * issue a second bind while one is pending. onStop resets it together with serviceBound.
     */
    private boolean serviceStarted;
    /**
     * Gates for the context-menu entries. Each flag decides both whether onCreateTrackMenu adds
     * the entry and whether onContextItemSelected acts on it. Of the four, only sharing starts
     * enabled.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;
    /**
     * Whether the playlist comes from the playlist manager rather than being built directly from
     * resource arrays. It chooses between LOAD and a synchronous build in onCreate, enables saving
     * in onStop and enables the ad reset in onRestart. It is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. The first of setupList
     * or onServiceConnected that has both a playlist and a service may play track 0, and then
     * clears this flag.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Set when startProgressIcon runs before the options menu exists; onCreateOptionsMenu replays
     * the start once the refresh item is available.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean needRefresh;
    /**
     * Visibility that the next blink tick applies to the time view; it is flipped on every tick.
     */
    private boolean blinkVisible;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist = null;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
     * precedence over autoPlayPending and is cleared after its single attempt.
     */
    private int autoPlayTrack;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Refresh menu item, kept so the playlist manager's progress can be shown by expanding and
     * collapsing its action view. It is null when the item was removed from the menu.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Pending ringtone request: kind 1, 2 or 3 (ringtone, notification, alarm), the same numbers
     * used as context-menu groups and permission request codes, plus the playlist index it applies
     * to. Both fields hold -1 when nothing is pending. They persist across the settings screen and
     * the permission dialog, and are cleared once the request finishes or is refused.
     */
    private int pendingPermissionRequest;
    private int pendingItemId;
    private PlayerType shuffleSource;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private PendingTask cacheStatus;
    private CacheSyncTask cacheTask;
    /**
     * A single Toast reused by showToast, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast;
    /**
     * Tint for the control icons and texts, plus the toolbar accent derived from it;
     * applyToolbarTheme sets both.
     */
    private int themeColor;
    private int toolbarThemeColor;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkController blinkTask;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity. showTrackInfo and the info fallbacks post through it so dialog work runs there.
     */
    private final Handler handler;
    /**
     * Periodic position refresher; the constructor shows how it reschedules itself.
     */
    private Runnable progressUpdater;
    private int displayRotation;

    public Radio106779() {
        // -1 marks "none" for the pending permission request and item index, and, further below,
        // for the display rotation and the auto-play track.
        this.pendingPermissionRequest = -1;
        this.pendingItemId = -1;
        this.shuffleSource = PlayerType.STREAM;
        this.toast = null;
        this.themeColor = -536870913;
        this.toolbarThemeColor = -536870913;
        this.serviceBound = false;
        this.serviceStarted = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Player connection. On connect it stores the service, refreshes the controls, and
        // reconciles the service's playlist with this one before any pending auto-play.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder carries a reference to the service instance, and its get() result is
                // cast to AudioService.
                Radio106779.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio106779.this.serviceBound = true;
                Radio106779.this.updateFromService();
                // If the service is already paused on this playlist, the time display starts
                // blinking at once instead of waiting for the next state broadcast.
                if (Radio106779.this.audioService != null && Radio106779.this.isPlayingThisPlaylist() && Radio106779.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio106779.this.blinkTask != null) {
                    Radio106779.this.blinkTask.start();
                }
                // Reconciliation needs both a local playlist and a service. A service with no
                // tracks gets this playlist without auto-play. If the service already holds the
                // same playlist, that instance is adopted here and in the adapter, so both share
                // the current index and state. Any other playlist in the service is left alone, so
                // its playback continues.
                if (Radio106779.this.playlist != null && Radio106779.this.audioService != null) {
                    final Playlist v = Radio106779.this.audioService.getPlaylist();
                    if (v == null || v.size() == 0) {
                        Radio106779.this.audioService.setPlaylist(Radio106779.this.playlist);
                        Radio106779.this.audioService.playerType = 3;
                        Radio106779.this.audioService.setAutoPlay(false);
                    } else if (Radio106779.this.playlist.isSamePlaylist(v)) {
                        Radio106779.this.playlist = v;
                        Radio106779.this.audioService.playerType = 3;
                        Radio106779.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio106779.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(v);
                        }
                    }
                    // Auto-play starts only when it would not interrupt anything: the service is
                    // stopped, or paused on a different playlist. Either way both auto-play
                    // markers are cleared so the request is tried once, and the return skips the
                    // generic track-0 auto-play.
                    if (Radio106779.this.autoPlayTrack >= 0) {
                        if (Radio106779.this.audioService.isStopped() || (Radio106779.this.audioService.isPaused() && !Radio106779.this.isPlayingThisPlaylist())) {
                            Radio106779.this.playTrack(Radio106779.this.autoPlayTrack);
                        }
                        Radio106779.this.autoPlayTrack = -1;
                        Radio106779.this.autoPlayPending = false;
                        return;
                    }
                    // Same condition as the requested-track case, but starting from the first
                    // track.
                    if (Radio106779.this.autoPlayPending) {
                        if (Radio106779.this.audioService.isStopped() || (Radio106779.this.audioService.isPaused() && !Radio106779.this.isPlayingThisPlaylist())) {
                            Radio106779.this.playTrack(0);
                        }
                        Radio106779.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio106779.this.serviceBound = false;
            }
        };
        // Cache connection. It points the cache service at "audio_cache.dat" and merges
        // "Radio106779_cache.dat" into it. It then runs CacheSyncTask to bring cache entries in
        // line with the playlist and the files on disk.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio106779.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio106779.this.cacheBound = true;
                Radio106779.this.audioCacheService.selectFile("audio_cache.dat");
                Radio106779.this.audioCacheService.mergeAndDelete("Radio106779_cache.dat");
                // The task reads activity state only through this field, so the field must be set
                // before execute.
                Radio106779.this.cacheTask = new CacheSyncTask();
                Radio106779.this.cacheTask.activity = Radio106779.this;
                Radio106779.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio106779.this.cacheBound = false;
                Radio106779.this.cacheStatus = null;
            }
        };
        // Blink tick: each run flips the time view between visible and invisible. BlinkController
        // is started when playback pauses on this playlist. It is stopped on Playing, Preparing
        // and Stopped, where the view is forced visible again.
        this.blinkTask = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Radio106779.this.currentTimeView != null) {
                    if (Radio106779.this.blinkVisible) {
                        Radio106779.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Radio106779.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Radio106779.this.blinkVisible = !Radio106779.this.blinkVisible;
                }
            }
        });
        // Shows the service position on the seek bar, when one is attached, and in the time text.
        // A -1 position shows "0:00". The runnable reschedules itself 1000 ms later only while the
        // service is playing, so it ends by itself once playback pauses or stops.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio106779.this.audioService != null) {
                    if (Radio106779.this.seekBar != null) {
                        final int c = Radio106779.this.audioService.getPosition();
                        if (c != -1) {
                            Radio106779.this.seekBar.setProgress(c);
                            Radio106779.this.setTimeText(TimeFormatter.format(c));
                        } else {
                            Radio106779.this.seekBar.setProgress(c);
                            Radio106779.this.setTimeText("0:00");
                        }
                        if (Radio106779.this.audioService.isPlaying()) {
                            Radio106779.this.seekBar.postDelayed(this, 1000L);
                        }
                    } else {
                        final int c = Radio106779.this.audioService.getPosition();
                        if (c != -1) {
                            Radio106779.this.setTimeText(TimeFormatter.format(c));
                        } else {
                            Radio106779.this.setTimeText("0:00");
                        }
                        if (Radio106779.this.audioService.isPlaying()) {
                            Radio106779.this.currentTimeView.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Static entry point that lets code outside this class deliver a fetched stream result to the
     * activity's dialog flow.
     */
    static void showStreamInfo(Radio106779 radio, AudioItem item, MediaResult result) {
        radio.showTrackInfo(item, result);
    }

    /**
     * This and the next two helpers each perform one assignment on the given activity and return
     * the value they stored: 0 or null.
     */
    static int resetTrackInfoScroll(Radio106779 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106779 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106779 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Lower-casing "Radio" and appending the suffix yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Compares against the "mounted" state string that Environment reports when external storage
     * is usable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text for an item. With a title, any present artist, album and year are appended
     * in parentheses, separated by ", ". For example, title "Song", artist "A" and year "1999"
     * give "Song (A, 1999)". Without a title the uri is used. The result is wrapped by the
     * listening_to string, so a null item still yields that string with an empty argument.
     */
    private String buildTitle(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Items that ask for their uri to be shared get it appended after a single space;
                // the title is non-empty here, so the space is always added.
                text = item.shouldShareUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Receives a finished info fetch through showStreamInfo. It clears the fetch state right away,
     * then posts the dialog work to the handler so showDialog and removeDialog run on the
     * handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) destroys the progress dialog, so the next showDialog(3) runs
                    // onCreateDialog again. The fields are filled before showDialog(2) because
                    // onPrepareDialog copies them into the view.
                    Radio106779.this.removeDialog(3);
                    Radio106779.this.fillTrackInfo(item, result);
                    Radio106779.this.trackInfoScrollY = 0;
                    Radio106779.this.showingTrackInfo = true;
                    Radio106779.this.showDialog(2);
                    Radio106779.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields from the item and an optional stream result. MediaResult.empty() is
     * compared by identity, so only that exact instance counts as no data. With data, the title
     * becomes the item title, a blank line, then the current song title. The stream text lists
     * status (online when status is non-zero), listeners, peak, maximum and bitrate, one per line.
     */
    private void fillTrackInfo(final AudioItem item, final MediaResult result) {
        String details;
        if (result != null && result != MediaResult.empty()) {
            final String separator = System.getProperty("line.separator");
            this.trackTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
            details = this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
                    + this.getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                    + this.getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                    + this.getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            this.trackTitle = item.title;
            details = "";
        }
        this.shoutcastText = details;
        this.artistName = "";
        this.albumName = "";
        this.yearText = "";
        this.descriptionText = item.description;
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, which may be
     * different objects. It then stores the enum name under "PLAYLIST_MODE", which getPlaylistMode
     * reads back with valueOf. commit writes synchronously. A toast appears only for a non-empty
     * message; the options-menu path passes null.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode: service first, then the local playlist, then "REPEAT_MODE" in
     * preferences. The repeat indicator in onClick picks the next mode from the local playlist's
     * value, so the local update keeps that cycle moving.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument. Dismissing
     * the dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing this screen's playlist, and the play
     * button always takes the opposite visibility. Each button is looked up on first use.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved path exists on
     * disk. CacheSyncTask calls it from its background thread.
     */
    private boolean cacheFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // With no service playlist, the new one is handed over directly. If the service's playlist
        // matches the current local one, the new playlist keeps its own current index. Otherwise
        // the new playlist must be the same playlist as the service's, or nothing changes. Its
        // index is then copied from the service list when that index still points at the service's
        // current item; otherwise it is found by searching for that item, then for its uri.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.init();
                if (!current.matches((Object) this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: index 4 of the service list no longer holds the service's current
                    // item, which sits at position 7 of the new list. indexOf returns 7, and that
                    // becomes the current index. A -1 from both searches leaves the index
                    // unchanged because isValidIndex rejects it.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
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
                // Copying the service's playback state lets the list show the current track as
                // playing or paused.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored and create no toast.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Maps a ringtone type of 1, 2 or 4 to its display name for messages; any other value throws
     * IllegalArgumentException. Callers translate request kind 3 into type 4 before reaching here.
     */
    private String getRingtoneTypeName(final int n) {
        int n2 = 0;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(n2);
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone (type 1) is not requested on a device without
     * phone service. Each failure shows a long toast and stops. On success SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use; onStop does not clear this reference, so it survives
     * restarts.
     */
    private void setTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the index on the local playlist first, so the list reflects it even when nothing plays.
     * Playback needs an adapter item at that index and a service. The playlist is handed over
     * without auto-play, and the play intent carries the index.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the title view makes updateFromService look it up again and rewrite the
            // title, since it sets the title only when this reference is null.
            this.trackTitleView = null;
            // Without a bound service, binding with the same intent leads to the connection
            // callback, which calls updateFromService; when already bound, the refresh happens
            // now.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, 1);
                return;
            }
            this.updateFromService();
        }
    }

    /**
     * Records the text in statusText, which is saved with the instance state and compared with the
     * no_track string by the receivers.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from scratch. The template playlist (path,
     * source, stored shuffle mode, repeat off, owner class) travels through the manager's static
     * setCurrentPlaylist. The intent carries the resource ids of the four parallel track arrays,
     * the file name and the flag to save after expanding. The result arrives as PLAYLIST_EXPANDED
     * or ERROR, and both stop the progress icon started here.
     */
    private void startPlaylistManager() {
        final Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106779.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio106779_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio106779/radio_playlist_29";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio106779_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106779_track_files);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106779_track_titles);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106779_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106779_track_types);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106779_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startProgressIcon();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. After restoring the saved
     * scroll position, it applies the same auto-play rules as onServiceConnected, because either
     * the playlist or the service may be ready last. Without a service it returns early and leaves
     * the markers for the connection callback.
     */
    private void setupList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio106779));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            final boolean a = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !a)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
            this.autoPlayPending = false;
            return;
        }
        if (this.autoPlayPending) {
            final boolean a2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !a2)) {
                this.playTrack(0);
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Mode precedence: the stored "PLAYLIST_MODE", then the local playlist's mode, then the
     * service's mode, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name
     * matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final SharedPreferences prefs = this.getPrefs();
        final String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index that saveListPosition stored under "listIndex", or 0 when nothing was
     * saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1). When a
     * playlist exists, it also stores the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (n == -1) {
                n = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", n);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist. It gates every broadcast handled by AudioServiceReceiver and the play/pause button
     * state.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23; on older versions the check counts as
     * passed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, as on devices without telephony. A missing TelephonyManager
     * is treated as having phone service.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Storage write permission step of a ringtone request. The kind doubles as the permission
     * request code, so onRequestPermissionsResult can finish the right action. When the permission
     * is already granted, the action runs now, mapping kind 3 to type 4, and the pending state is
     * cleared.
     */
    private void requestRingtonePermission(final int pendingPermissionRequest, final int pendingItemId) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingItemId = pendingItemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android suggests a rationale, the explanation dialog comes first. Its positive
            // button (-1) issues the request, and any other button or cancelling drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            case -1: {
                                ActivityCompat.requestPermissions(Radio106779.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio106779.this.pendingPermissionRequest);
                                return;
                            }
                            case -2:
                            default: {
                                Radio106779.this.pendingPermissionRequest = -1;
                                Radio106779.this.pendingItemId = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio106779.this.pendingPermissionRequest = -1;
                        Radio106779.this.pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
            }
        } else {
            switch (pendingPermissionRequest) {
                case 1: {
                    this.setRingtone(pendingItemId, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingItemId, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingItemId, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * Runs when system-settings write access is missing. After confirmation, the system's
     * manage-write-settings screen opens for this package with request code 50. onActivityResult
     * then continues with requestRingtonePermission if access was granted.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingItemId) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingItemId = pendingItemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                        Radio106779.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                    default: {
                        Radio106779.this.pendingPermissionRequest = -1;
                        Radio106779.this.pendingItemId = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio106779.this.pendingPermissionRequest = -1;
                Radio106779.this.pendingItemId = -1;
            }
        });
    }

    /**
     * -1 means derive the color from the theme: the toolbar theme's text color becomes themeColor,
     * and if the theme attribute is missing themeColor keeps its previous value. toolbarThemeColor
     * takes the toolbar theme's accent, falling back to themeColor. The play, pause and stop icons
     * and both texts are then tinted with themeColor.
     */
    private void applyToolbarTheme(int n) {
        if (n == -1) {
            final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                n = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.themeColor = n;
            }
        } else {
            this.themeColor = n;
        }
        this.toolbarThemeColor = this.themeColor;
        final int e = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (e != 0) {
            this.toolbarThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, e), this.themeColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.themeColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Before the options menu exists, it
     * only sets progressStartPending.
     */
    private void startProgressIcon() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressStartPending = pending;
    }

    /**
     * Collapses the action view, if present, and cancels any start still waiting for the menu.
     */
    private void stopProgressIcon() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStartPending = false;
    }

    /**
     * Does nothing unless the service is on this playlist. The title is written only when the
     * title view reference is null, that is, on the first refresh after a lookup reset. The time
     * shows the position or "0:00", and the position updater is scheduled one second later only
     * while playing.
     */
    private void updateFromService() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int c = this.audioService.getPosition();
                String a;
                if (c != -1) {
                    a = TimeFormatter.format(c);
                }
                else {
                    a = "0:00";
                }
                this.setTimeText(a);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist to "Radio106779_playlist.json" through the manager's SAVE action,
     * handing the playlist over through the same static slot used for expanding.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106779.PlaylistManager.action.SAVE", null, this, Radio106779_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106779_playlist.json");
        Radio106779_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onTrackClick(final int n) {
        // Negative positions are ignored; any other position is played through playTrack.
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int index) {
        // The group id encodes the action and the item id encodes the playlist index, and
        // onContextItemSelected decodes both. The info entry is added only for non-null items, and
        // the ringtone entry also requires phone service.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int toolbarTextColor) {
        // A toolbarColor of -1 leaves the controls background unchanged. The text color is always
        // passed on, and there -1 makes applyToolbarTheme use the theme's color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(toolbarTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio106779_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio106779.themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int n, final int n2, final Intent intent) {
        // Request code 50 is the write-settings screen. If access was granted and a request is
        // pending, the flow continues to the storage permission step; otherwise the pending
        // request is dropped.
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingItemId != -1) {
                    this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingItemId);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        // Play hands the local playlist to the service and starts its current index, or 0 without
        // a playlist. Pause and stop send service actions. Previous and next go to the service
        // only when it plays this playlist; otherwise they only move the local selection and
        // redraw the list.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) {
                return;
            }
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int c;
            if (this.playlist != null) {
                c = this.playlist.getCurrentIndex();
            }
            else {
                c = 0;
            }
            intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", c);
            intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            this.startService(intent);
            Radio106779.getEventName();
            this.getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (this.audioService == null) {
                return;
            }
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        else if (id == R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL becomes SHUFFLE, and every other mode becomes SEQUENTIAL.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // An item id of -1 carries no playlist index, so the event goes to the base class. Every
        // group handled below returns true even when its action was skipped.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Info: remembers the item and shows the progress dialog, and onPrepareDialog then
            // starts the fetch.
            case 6: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.trackInfoItem = selected;
                    this.showDialog(3);
                }
                break;
            }
            // Ringtone kinds check settings write access first, then storage permission. Each step
            // can pause for a system dialog and resumes through pendingPermissionRequest and
            // pendingItemId.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Share text comes from buildTitle; an empty result falls back to listening_to with
            // the app name.
            case 4: {
                if (this.shareAllowed) {
                    Intent intent3 = null;
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            final String title = this.buildTitle(selected);
                            final String shareText = title.length() == 0
                                    ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : title;
                            intent3 = new Intent("android.intent.action.SEND");
                            intent3.setType("text/plain");
                            intent3.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent3 != null) {
                        this.startActivity(intent3);
                    }
                }
                break;
            }
            // Download, then play. The play request is wrapped in a PendingIntent carrying the
            // index, player type, playlist id, manager prefix, title, and a nested PendingIntent
            // that reloads the saved playlist file. Each PendingIntent gets its own IdGenerator
            // request code, because intents that differ only in extras would resolve to the same
            // PendingIntent. A bound cache service downloads directly; otherwise the DOWNLOAD
            // action starts it with AUTOPLAY set.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String c = selected.title;
                        final Intent serviceIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", itemId);
                        serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", playlist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX", Radio106779_PlaylistManager.getActionPrefix());
                        if (c != null && !c.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", c);
                        }
                        final Intent loadIntent = Radio106779_PlaylistManager.createLoadIntent(this, "Radio106779_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(selected.uri, false, true, service);
                            }
                            else {
                                final Intent intent2 = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", selected.uri);
                                intent2.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                intent2.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", service);
                                this.startService(intent2);
                            }
                            Radio106779.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, for downloadable non-live items. When the cache service is unbound,
            // this path starts it with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        this.audioCacheService.requestDownload(selected.uri);
                    }
                }
                break;
            }
            // Cancelling a download works only through a bound cache service.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                Radio106779.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only when the service is on this playlist and the chosen row is
            // its current track.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Resets the stored progress to 0. For the current track of the playing playlist,
            // playback is stopped first. The list redraws only if something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter3 = this.recyclerView.getAdapter();
                        if (adapter3 != null) {
                            adapter3.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Cache deletion goes directly through a bound service, or through the DELETE action
            // otherwise.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.audioCacheService == null) {
                            final Intent intent4 = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", selected.uri);
                            this.startService(intent4);
                            break;
                        }
                        this.audioCacheService.deleteCache(selected.uri);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // broadcastManager must exist before onStart registers the receivers.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio106779_activity_title);
        // The control bar is inflated into the stub. An inflated id of -1 (View.NO_ID) lets the
        // inflated layout keep its own root id, and a null inflation result hides the stub.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        // The layout must provide the recycler view, because later code uses it without null
        // checks. setHasFixedSize tells RecyclerView that adapter changes do not alter its own
        // size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAppNameResId(this);
        }
        boolean b = false;
        // Restores the info dialog, status text and menu state; b records whether an info fetch
        // was in progress.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                b = true;
            }
            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.albumName = bundle.getString("TrackInfoAlbum");
            this.artistName = bundle.getString("TrackInfoArtist");
            this.yearText = bundle.getString("TrackInfoYear");
            this.shoutcastText = bundle.getString("TrackInfoShoutcast");
            this.descriptionText = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        boolean booleanExtra = false;
        if (intent != null) {
            // A launch intent may name a track to auto-play. Recreated activities and launches
            // from the notification do not auto-play track 0.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            booleanExtra = intent.getBooleanExtra("fromNotification", false);
        }
        int autoPlayPending = 0;
        if (bundle == null && !booleanExtra) {
            autoPlayPending = 1;
        }
        this.autoPlayPending = (autoPlayPending != 0);
        // When the manager is not already loading, an expandable playlist is requested as a LOAD
        // of the saved file. The maximum age is 86,400,000 ms (24 hours), or 0 when an info dialog
        // or fetch is being restored. The reply comes back through PlaylistManagerReceiver.
        if (!Radio106779_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio106779_track_types, R.array.Radio106779_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long n;
                if (!this.showingTrackInfo && !b) {
                    n = 86400000L;
                }
                else {
                    n = 0L;
                }
                final Intent intent2 = new Intent("com.mivorio.dev516441.app480089.Radio106779.PlaylistManager.action.LOAD", null, this, Radio106779_PlaylistManager.class);
                intent2.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106779_playlist.json");
                intent2.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
                this.startService(intent2);
            }
            else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and bound to the list at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio106779/radio_playlist_29";
                final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio106779_track_files, R.array.Radio106779_track_titles, R.array.Radio106779_track_descriptions, R.array.Radio106779_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.setupList();
            }
        }
        else {
            // While a load is in flight, its broadcast will deliver the playlist. A fresh create
            // still decides whether refresh is offered, and a running expansion shows progress.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio106779_track_types, R.array.Radio106779_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio106779_PlaylistManager.isExpanding(this)) {
                this.startProgressIcon();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int n) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
        // runs before every show. Id 2 is the info dialog, whose inflated view is kept for
        // onPrepareDialog and onSaveInstanceState. Id 3 is the indeterminate progress dialog shown
        // while fetching.
        Dialog create;
        switch (n) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                create = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio106779.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio106779.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                create = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch with interruption, clears the
                // fetch state and removes the dialog, so the next request recreates it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio106779.this.trackInfoTask != null) {
                            Radio106779.this.trackInfoTask.cancel(true);
                            Radio106779.this.trackInfoTask = null;
                            Radio106779.this.trackInfoItem = null;
                            Radio106779.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                create = super.onCreateDialog(n);
                break;
            }
        }
        return create;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The share item is shown as an action with its icon when showShareAction is set, and
        // removed otherwise. The refresh item is kept only when needRefresh is set, and a progress
        // start requested before the menu existed is replayed here.
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                this.startProgressIcon();
            }
        }
        else {
            this.refreshMenuItem = null;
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
        // Cancels any info fetch and drops the service reference before the base class destroys
        // the activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // goto_current_track shows the no_current_track toast. Refresh saves the scroll position
        // first, so setupList can restore it after expansion. Repeat items return false without a
        // playlist, and both shuffle items return false after applying, so those items fall
        // through to the base class.
        boolean b;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.startPlaylistManager();
                Radio106779.getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            // Share prefers the service's now-playing text unless it equals no_track, appending
            // the current item's uri for items that share it. Without a current track in the
            // service, buildTitle of the playlist's current item is used. An empty result falls
            // back to the app name.
            case R.id.share: {
                String concat = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String z = this.audioService.getNowPlayingText();
                    if (z != null && z.length() > 0 && !z.equals(this.getString(R.string.no_track))) {
                        concat = this.getString(R.string.listening_to, z);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (concat.length() > 0) {
                            concat += " ";
                        }
                        concat += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    concat = this.buildTitle(this.playlist.getCurrentItem());
                }
                final String shareText = concat.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : concat;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persisted on every pause, so restoreListPosition finds the latest row when the list is
        // rebuilt.
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        // For id 2, fills each row of the info view. Artist, album, year and stream details each
        // have a heading, a line and a text that share one visibility, VISIBLE only for non-empty
        // text. A row's text is updated only when it is shown.
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle
                            : this.getString(R.string.track_has_no_title));
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                final boolean b = this.artistName != null && this.artistName.length() > 0;
                int visibility2;
                if (b) {
                    visibility2 = View.VISIBLE;
                }
                else {
                    visibility2 = View.GONE;
                }
                if (viewById != null) {
                    viewById.setVisibility(visibility2);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(visibility2);
                }
                if (textView2 != null) {
                    if (this.artistName != null && this.artistName.length() > 0) {
                        textView2.setText(this.artistName);
                    }
                    textView2.setVisibility(visibility2);
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                int visibility3;
                if (this.albumName != null && this.albumName.length() > 0) {
                    visibility3 = View.VISIBLE;
                }
                else {
                    visibility3 = View.GONE;
                }
                if (viewById3 != null) {
                    viewById3.setVisibility(visibility3);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(visibility3);
                }
                if (textView3 != null) {
                    if (this.albumName != null && this.albumName.length() > 0) {
                        textView3.setText(this.albumName);
                    }
                    textView3.setVisibility(visibility3);
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                int visibility4;
                if (this.yearText != null && this.yearText.length() > 0) {
                    visibility4 = View.VISIBLE;
                }
                else {
                    visibility4 = View.GONE;
                }
                if (viewById5 != null) {
                    viewById5.setVisibility(visibility4);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(visibility4);
                }
                if (textView4 != null) {
                    if (this.yearText != null && this.yearText.length() > 0) {
                        textView4.setText(this.yearText);
                    }
                    textView4.setVisibility(visibility4);
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                int visibility5;
                if (this.shoutcastText != null && this.shoutcastText.length() > 0) {
                    visibility5 = View.VISIBLE;
                }
                else {
                    visibility5 = View.GONE;
                }
                if (viewById7 != null) {
                    viewById7.setVisibility(visibility5);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(visibility5);
                }
                if (textView5 != null) {
                    if (this.shoutcastText != null && this.shoutcastText.length() > 0) {
                        textView5.setText(this.shoutcastText);
                    }
                    textView5.setVisibility(visibility5);
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.descriptionText != null && this.descriptionText.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.descriptionText);
                        textView6.setVisibility(View.VISIBLE);
                        // The scroll is posted because the new text is not laid out yet, so an
                        // immediate scrollTo would be limited to the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio106779.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (n == 3) {
            // For id 3, picks a fetch for trackInfoItem. Live streams use StreamInfoTask2 when
            // their uri is new; otherwise an empty result is shown at once. Assets are read by
            // AssetInfoTask from a descriptor opened at folder + "/" + uri, e.g. folder "f" and
            // uri "a.mp3" give "f/a.mp3". Other items use StreamInfoTask, and a null item posts
            // the error runnable.
            final AudioItem b2 = this.trackInfoItem;
            if (b2 != null) {
                if (b2.type.isLiveStream()) {
                    if (this.isNewHtml(b2.uri)) {
                        this.trackInfoItem = b2;
                        final Radio106779StreamInfoListener listener = new Radio106779StreamInfoListener(this, b2);
                        final StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(listener);
                        this.trackInfoTask = streamInfoTask2;
                        streamInfoTask2.execute(new String[] { b2.uri });
                        return;
                    }
                    this.showTrackInfo(b2, MediaResult.empty());
                    return;
                }
                this.trackInfoItem = b2;
                final Radio106779TrackInfoListener listener = new Radio106779TrackInfoListener(this, b2);
                if (b2.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String c = b2.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            c = folder + "/" + c;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(c) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio106779TrackInfoFallback(this, b2));
                        }
                        return;
                    }
                }
                final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[] { b2.uri });
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Radio106779TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        // Request codes 1 to 3 are the ringtone kinds. A result counts as granted only when the
        // first entry equals 0 (PERMISSION_GRANTED), so an empty result array, as after an
        // interrupted request, is a refusal. The pending request is cleared whatever the outcome.
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingItemId, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingItemId, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingItemId, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad reset on restart applies only to expandable playlists.
        if (this.playlistExpandable) {
            AdManager.reset();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise the key is not written, and onCreate falls back to 0.
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.albumName);
        bundle.putString("TrackInfoArtist", this.artistName);
        bundle.putString("TrackInfoYear", this.yearText);
        bundle.putString("TrackInfoShoutcast", this.shoutcastText);
        bundle.putString("TrackInfoDescription", this.descriptionText);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        // Binds the player with a START action unless a bind is already done or pending. The cache
        // service is bound on every start and unbound on every stop. Receivers are created and
        // registered only when null, and onStop unregisters and nulls them, so each start
        // registers one of each. The final refresh can use an audioService reference kept from an
        // earlier connection before the new connection arrives.
        super.onStart();
        this.shuffleSource = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            final Intent intent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            if ((this.setRingtoneReceiver = new SetRingtoneReceiver()) != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev516441.app480089.Radio106779.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev516441.app480089.Radio106779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev516441.app480089.Radio106779.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev516441.app480089.Radio106779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev516441.app480089.Radio106779.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            if ((this.playlistManagerReceiver = new PlaylistManagerReceiver()) != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.updateFromService();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving. The sync task is
        // cancelled, the player is unbound only if connected, and the cache connection is unbound
        // to match the bind in onStart. The title view and seek bar references are cleared so they
        // are looked up again, and the progress icon is collapsed.
        super.onStop();
        if (this.playlistExpandable && !Radio106779_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        this.unbindService(this.cacheConnection);
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopProgressIcon();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's entries with the playlist and the files on disk on a
     * background thread, reading the activity's fields directly. It returns true when any entry
     * changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio106779 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean b = false;
            // Needs a playlist and a bound cache service. Storage readiness and auto-download are
            // read from CacheSettings once per run.
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean storageReady = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is taken from
                    // AudioItem.empty(). samePlaylist also guards the status update at the end of
                    // the loop.
                    final AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(current);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // An entry flagged downloaded whose file is missing, or seen while
                                // caching is disabled, loses the flag. An entry in DOWNLOADED
                                // state without the flag gains it if the file exists; otherwise it
                                // drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        b = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are requested. PLAYING or STREAMING entries that are
                                // not the service's current item are marked STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves that item's status unchanged.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        audioCacheService = this.activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, cacheState);
                                b = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the downloaded-file checks run, and play states are
                    // left untouched.
                    final int count = this.activity.playlist.size();
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                b = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService2 = this.activity.audioCacheService;
            }
            return b;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // Nothing is redrawn after cancellation or when no entry changed.
            final Boolean b = (Boolean) o;
            if (this.isCancelled() || !b) {
                return;
            }
            if (this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio106779.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the state extra is missing or unknown.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Paused shows the play button and starts blinking. Playing refreshes from the
                    // service, shows pause, and stops blinking with the time view left visible.
                    case Paused: {
                        Radio106779.this.updatePlayPauseButtons(false);
                        if (Radio106779.this.blinkTask != null) {
                            Radio106779.this.blinkTask.start();
                            break;
                        }
                        break;
                    }
                    case Playing: {
                        Radio106779.this.updateFromService();
                        Radio106779.this.updatePlayPauseButtons(true);
                        if (Radio106779.this.blinkTask != null && Radio106779.this.currentTimeView != null) {
                            Radio106779.this.blinkTask.stop();
                            Radio106779.this.currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    // Preparing takes the title from the service, already shows the pause button
                    // and resets the timer to "0:00".
                    case Preparing: {
                        if (Radio106779.this.audioService != null) {
                            Radio106779.this.setTrackTitle(Radio106779.this.audioService.getNowPlayingText());
                        }
                        Radio106779.this.updatePlayPauseButtons(true);
                        if (Radio106779.this.blinkTask != null && Radio106779.this.currentTimeView != null) {
                            Radio106779.this.blinkTask.stop();
                            Radio106779.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio106779.this.seekBar != null) {
                            Radio106779.this.seekBar.setProgress(0);
                        }
                        Radio106779.this.setTimeText("0:00");
                        break;
                    }
                    // Stopped resets the seek bar and timer and shows the play button. It also
                    // clears the title unless the title is the no_track text.
                    case Stopped: {
                        if (Radio106779.this.seekBar == null) {
                            Radio106779.this.seekBar = (SeekBar) Radio106779.this.findViewById(R.id.seekbar);
                        }
                        if (Radio106779.this.seekBar != null) {
                            Radio106779.this.seekBar.setProgress(0);
                        }
                        Radio106779.this.setTimeText("0:00");
                        Radio106779.this.updatePlayPauseButtons(false);
                        if (Radio106779.this.blinkTask != null && Radio106779.this.currentTimeView != null) {
                            Radio106779.this.blinkTask.stop();
                            Radio106779.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio106779.this.statusText != null && !Radio106779.this.statusText.equals(Radio106779.this.getString(R.string.no_track))) {
                            Radio106779.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so each row reflects the new state.
                final RecyclerView.Adapter adapter = Radio106779.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (Radio106779.this.seekBar != null) {
                    final int intExtra2 = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    Radio106779.this.seekBar.setProgress(intExtra2);
                    Radio106779.this.setTimeText(TimeFormatter.format(intExtra2));
                }
                else {
                    Radio106779.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0)));
                }
            }
            else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped blanks the title, unless the title currently shows no_track or has never
                // been set.
                String stringExtra2 = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                if (stringExtra2 == null || stringExtra2.length() == 0) {
                    stringExtra2 = Radio106779.this.getString(R.string.no_track);
                }
                else if (Radio106779.this.audioService != null && Radio106779.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio106779.this.statusText != null && !Radio106779.this.statusText.equals(Radio106779.this.getString(R.string.no_track))) {
                    stringExtra2 = "";
                }
                Radio106779.this.setTrackTitle(stringExtra2);
            }
            else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line.
                final String stringExtra3 = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Radio106779.this.setTrackTitle(stringExtra3);
                }
            }
        }
    }

    /**
     * Handles playlist manager broadcasts: loaded and expanded playlists replace the local one, a
     * failed load triggers expansion, and an expansion error stops the progress icon.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app480089.Radio106779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // b is computed before the playlist is replaced. The service takes the new
                // playlist when it has none or already holds the old local one, so a service
                // playing another playlist keeps it.
                boolean b = true;
                if (Radio106779.this.audioService == null
                        || Radio106779.this.audioService.getPlaylist() != null && !Radio106779.this.audioService.getPlaylist().isSamePlaylist(Radio106779.this.playlist)) {
                    b = false;
                }
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistMode = Radio106779.this.getPlaylistMode();
                final Playlist b2 = Radio106779_PlaylistManager.getCurrentPlaylist();
                if (b2 != null) {
                    // A loaded playlist gets repeat OFF and the stored shuffle mode before being
                    // synced with the service, bound to the list and saved.
                    Radio106779.this.playlist = b2;
                    Radio106779.this.playlist.repeatMode = off;
                    Radio106779.this.playlist.shuffleMode = playlistMode;
                    Radio106779.this.syncServicePlaylist(Radio106779.this.playlist);
                    Radio106779.this.setupList();
                    Radio106779.this.savePlaylist();
                    if (b) {
                        Radio106779.this.audioService.setPlaylist(Radio106779.this.playlist);
                        Radio106779.this.audioService.playerType = 3;
                    }
                    Radio106779.this.updateFromService();
                    if (Radio106779.this.audioService != null && Radio106779.this.isPlayingThisPlaylist() && Radio106779.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio106779.this.blinkTask != null) {
                        Radio106779.this.blinkTask.start();
                    }
                }
                return;
            }
            if ("com.mivorio.dev516441.app480089.Radio106779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion.
                Radio106779.this.startPlaylistManager();
                return;
            }
            // Same steps as LOADED but without saving, since the expand request set
            // SAVE_AFTER_EXPANDING. The progress icon stops even when no playlist came back.
            if ("com.mivorio.dev516441.app480089.Radio106779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean b = true;
                if (Radio106779.this.audioService == null
                        || Radio106779.this.audioService.getPlaylist() != null && !Radio106779.this.audioService.getPlaylist().isSamePlaylist(Radio106779.this.playlist)) {
                    b = false;
                }
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistMode = Radio106779.this.getPlaylistMode();
                final Playlist b2 = Radio106779_PlaylistManager.getCurrentPlaylist();
                if (b2 != null) {
                    Radio106779.this.playlist = b2;
                    Radio106779.this.playlist.repeatMode = off;
                    Radio106779.this.playlist.shuffleMode = playlistMode;
                    Radio106779.this.syncServicePlaylist(Radio106779.this.playlist);
                    Radio106779.this.setupList();
                    if (b) {
                        Radio106779.this.audioService.setPlaylist(Radio106779.this.playlist);
                        Radio106779.this.audioService.playerType = 3;
                    }
                }
                Radio106779.this.stopProgressIcon();
                return;
            }
            if ("com.mivorio.dev516441.app480089.Radio106779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.mivorio.dev516441.app480089.Radio106779.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the progress icon, and valueOf throws on an unknown
                // status.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Radio106779.this.stopProgressIcon();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
