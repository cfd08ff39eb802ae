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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-menu listener. Lifecycle order matters: onCreate sets up recyclerView and the playlist
 * request, onStart binds services and registers receivers, and the service connection callbacks
 * then finish syncing and any pending auto-play.
 */
@SuppressWarnings("unused")
public class Radio106774
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    // ContextMenu group values
    private static final int PLAY_PLAYLIST = 14;
    /**
     * Each of these values is used as a menu item's group id, while the item id carries the
     * playlist position, so onContextItemSelected can recover both the action and the track from
     * one MenuItem.
     */
    private static final int PLAY_ONE = 15;
    private static final int PAUSE_PLAYBACK = 16;
    private static final int STOP_PLAYBACK = 17;
    private static final int RESET_PLAYBACK = 18;
    private static final int STREAM_IT = 11;
    private static final int SAVE_IT = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int DELETE_CACHED_FILE = 19;
    /**
     * TRACK_INFO is tested before the switch in onContextItemSelected, so its value only has to
     * differ from the other group values.
     */
    private static final int TRACK_INFO = 6;
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    private static final int SHARE_TRACK = 4;
    // Dialogs
    private static final int VIEW_TRACK_INFO_DIALOG = 2;
    /**
     * Ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog; the framework
     * caches each created dialog by this id until removeDialog drops it.
     */
    private static final int PROGRESS_DIALOG = 3;
    // Permission requests
    private static final int SET_RINGTONE_PERMISSION = 1;
    private static final int SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int SET_ALARM_SOUND_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult checks it before resuming a pending sound change.
     */
    private static final int ACTIVITY_RESULT_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean enabled = true;
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created and started each time the cache service connects, and cancelled and cleared in
     * onStop.
     */
    private PlaylistCacheTask playlistCacheTask;
    private View infoView;
    /**
     * The track-info fields below are package-private so the static helpers further down can reset
     * them. All of them except trackInfoTask and infoView are written to the saved state and read
     * back in onCreate.
     */
    int infoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri by isNewHtml; a live stream whose uri equals this value skips the
     * network fetch and shows empty metadata instead. Marked volatile so a write from one thread
     * is seen by the others.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed either by
     * setupAdapter or by the audio service connection, whichever finds both the playlist and the
     * service present.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * refreshPending remembers a showRefresh request made before the options menu existed;
     * needRefresh decides whether the refresh item is kept in the menu at all.
     */
    private boolean refreshPending;
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheRequest cacheRequest;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int appInfoId = -1;
    /**
     * Both stay at -1 when no ringtone, notification or alarm request is waiting for a permission
     * or settings result; any cancel, denial or completion puts them back to -1.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int textColor = 0xdfffffff;// default to light
    private int accentColor = 0xdfffffff;// default to light
    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
     * time while a connection is still pending; serviceBound is set only once the callback
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateTrackMenu adds, and the matching cases in
     * onContextItemSelected check them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is played
     * once and reset to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only holds a reference to the service, so audioService may come back
            // null; every later use here checks it first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            // When the service is paused on this playlist, stopBlink starts the blink timer so the
            // elapsed time flashes while paused.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }

            // Sync the playlist with what's in the Audio Service, then handle any pending auto-play.
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                // Three cases: if the service has no playlist or an empty one, it takes this one;
                // if it already holds the same playlist, this activity adopts the service's
                // instance so the current index and state are shared; any other playlist in the
                // service is left alone and keeps playing.
                if (service_playlist == null || service_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(service_playlist)) {
                    // Replacing the field with the service's object and then giving it to the
                    // adapter keeps the list rows and the service in step on one Playlist
                    // instance.
                    playlist = service_playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(service_playlist);
                    }
                }

                // An explicit track from the intent wins over the generic pending auto-play, which
                // starts at track 0.
                if (autoPlayTrack >= 0) {
                    // && binds tighter than ||, so this reads: service stopped, or service paused
                    // on some other playlist. For example, paused on this very playlist gives true
                    // || false, that is false only if not stopped, so the user's paused position
                    // is not replaced.
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist()) {
                        playTrack(autoPlayTrack);
                    }
                    // Reset whether or not playback started, so the auto-play request fires at
                    // most once per launch.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist()) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the last reference, which
            // updatePlaybackUi in onStart may still use before a new connection arrives.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // selectFile runs before mergeAndDelete and both run before PlaylistCacheTask starts,
            // so the task reads item states from the selected file with the merged data already in
            // it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio106774_cache.dat");
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheRequest is cleared together with the binding, so nothing keeps a request that
            // points at a disconnected service.
            cacheRequest = null;
        }
    };
    /**
     * Each tick shows or hides the time text by the current blinkVisible and then flips it.
     * Starting from false, the first tick hides the text and the second shows it again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text from the service position and posts itself again 1000
     * ms later while the service is playing; once playback stops, the next run does not repost,
     * which ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads "0:00" and
                    // the seek bar is given -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    // Without a seek bar, timeText carries the repeat post instead, so the loop
                    // goes on with either view.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeText.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Static entry points that let code holding only the activity reference show a result or clear
     * the track-info state. Each clearing helper returns the value it stored, 0 or null, so a
     * caller can use it in an assignment.
     */
    static void showStreamInfo(Radio106774 activity, AudioItem item, MediaResult info) {
        activity.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Radio106774 activity) {
        activity.infoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106774 activity) {
        activity.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106774 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Lower-casing the literal yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // An out-of-range position leaves the menu empty. Each item added below uses position as
        // its item id, which onContextItemSelected reads back as the track index.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Setting a ringtone is offered only on devices that report a phone radio; setRingtone
        // checks the same thing again.
        if (ringtoneAllowed && isPhoneDevice()) {
            menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the share text for one item. With a title it appends the metadata found in
     * parentheses, for example title "Song", artist "A", year "1999" and no album gives "Song (A,
     * 1999)"; a shareable item then gets a space and its uri. Without a title the uri alone is
     * used. A null item leaves an empty string, and the result is always passed through the
     * listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String res = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    // Artist and album together are joined with a comma, and year follows
                    // whichever of them is present; year alone fills the parentheses by itself.
                    if (hasArtist && hasAlbum) {
                        title += artist + ", " + album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }
                    title += ")";
                }
                if (item.shouldShareUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                res = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    res = item.uri;
                }
            }
        }
        res = getString(R.string.listening_to, res);
        return res;
    }

    /**
     * Records the request first so it can be resumed after an asynchronous permission answer.
     * There are three paths: show a rationale dialog and ask on OK, ask at once with type as the
     * request code, or, when storage access is already granted, set the sound now and clear the
     * pending values.
     */
    private void setSoundWithPermission(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingType rather than the parameter, because this
                                // listener runs later, after the field has been set above.
                                ActivityCompat.requestPermissions(Radio106774.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                showRationaleDialog(getString(R.string.file_save_permission_request), onClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio106774.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the permission code to the RingtoneManager type; any other code falls through
            // and only clears the pending values.
            switch (type) {
                case SET_RINGTONE_PERMISSION:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_PERMISSION:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_PERMISSION:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    // See whether the correct cached file exists
    private static boolean isFileStored(Radio106774 activity, String fileName) {
        boolean stored = false;
        if (activity.audioCacheService != null
                && fileName != null
                && fileName.length() > 0) {
            String path = activity.audioCacheService.getFilePath(fileName);
            File file = new File(path);
            stored = file.exists();
        }
        return stored;
    }

    /**
     * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = false;
        if (html != null && !html.equals(lastBadHtml)) {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * Clearing the task and item first means a cancel of the progress dialog finds nothing to
     * cancel and a state save no longer stores "GettingTrackInfo". The dialog work is posted to
     * the handler, which was created on the main thread with the activity, so it runs there
     * whatever thread calls this method.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog also drops the cached progress dialog, so the next
                    // showDialog(PROGRESS_DIALOG) goes through onCreateDialog and onPrepareDialog
                    // again, and onPrepareDialog is what starts a new fetch.
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(VIEW_TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on this activity's playlist and on the service's playlist, which may be a
     * different object. It stores the enum name under "PLAYLIST_MODE", where getShuffleMode reads
     * it back, using commit so the write is done before the method returns. A null or empty
     * message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                sp.shuffleMode = mode;
            }
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // User feedback
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode through the service first and then to the local playlist, and stores its
     * enum name under "REPEAT_MODE". A toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the new mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // User feedback
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * With metadata, the title becomes the item title, two line breaks and the stream's song
     * title, and the stream block lists the online or offline status, listener counts and bitrate
     * on separate lines. Without it, only the item title is kept and the block is empty. Artist,
     * album and year are always blanked, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, MediaResult info) {
        // The empty result is told apart by reference to MediaResult.empty(), not by its contents.
        if (info != null && info != MediaResult.empty()) {
            String br = System.getProperty("line.separator");
            trackTitle = (info.getSongTitle().length() > 0 ? item.title + br + br + info.getSongTitle() : item.title);
            // Info from SHOUTcast stream
            String mark = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
            mark += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br;
            mark += getString(R.string.metadata_peak_listeners, info.peakListeners) + br;
            mark += getString(R.string.metadata_max_listeners, info.maxListeners) + br;
            mark += getString(R.string.metadata_bitrate, info.bitrate);
            trackShoutcast = mark;
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * One listener is attached to both buttons; it tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showRationaleDialog(String message,
                                     DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Toggle the visibility of the play and pause controls.
     */
    private void updateControls(boolean show) {
        // Pause is shown only while the service is playing this playlist; in every other case play
        // is shown. The buttons are looked up lazily because onStop does not keep them in sync.
        show = show && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses a single Toast, so a new message replaces the text of the one on screen instead of
     * queuing a second toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio106774.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means no color was supplied, so the text color is taken from the theme in the
     * toolbar_theme attribute; if that attribute resolves to 0, the previous textColor stays. The
     * result tints the play, pause and stop icons with SRC_IN and colors the title and time text.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = toolbarTextColor;
        }

        accentColor = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 (M) the permission is granted at install, so the check is skipped and true is
     * returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * On OK, opens the system write-settings screen for this package; its result returns through
     * onActivityResult with ACTIVITY_RESULT_WRITE_SETTINGS_PERMISSION, which resumes
     * setSoundWithPermission with the pending values saved here.
     */
    private void requestWriteSettings(int type, int itemId) {
        pendingType = type;
        pendingItemId = itemId;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                        startActivityForResult(intent, ACTIVITY_RESULT_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        showRationaleDialog(getString(R.string.write_settings_permission_request), onClickListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Brings a freshly loaded or expanded playlist into line with the one the service holds, then
     * gives it to the service. If the service holds a different playlist that is not the same list
     * either, it returns without touching the service. Otherwise it finds the service's current
     * track in the new object and copies the service's playback state into it.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist currentService = audioService.getPlaylist();
        if (currentService != null) {
            Playlist.init();

            // The comparison is made against the field rather than the parameter; both receivers
            // assign the field just before calling, so they are the same object there.
            if (!currentService.matches((Object) this.playlist)) {
                if (!currentService.isSamePlaylist(playlist)) {
                    return;
                }

                // Find the current track of the Audio Service in the new playlist
                int currentIndex = currentService.getCurrentIndex();
                // The index is looked up again when the service has none, or when its item at that
                // index is not the track the service is actually playing; the lookup tries the
                // item and then its uri.
                if (currentIndex == -1 || !AudioItem.areSame(currentService.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        currentIndex = playlist.indexOf(item);
                        if (currentIndex == -1) {
                            currentIndex = playlist.indexOf(item.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                // A failed lookup leaves -1, which is not a valid index, so the new playlist keeps
                // its own current index.
                if (playlist.isValidIndex(currentIndex)) {
                    playlist.setCurrentIndex(currentIndex);
                }
            }

            playlist.state = audioService.getState();
        }

        // Reached also when the service has no playlist at all, in which case the new one is
        // simply installed.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
    }

    /**
     * A named preferences file holding the shuffle and repeat modes; it is not the per-activity
     * file from getPreferences that saveState and restoreScroll use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist travels through the manager's static slot, not through the intent, so it must
     * be set before startService for the save action to find it.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
                "com.mivorio.dev516441.app480089.Radio106774.PlaylistManager.action.SAVE",
                null,
                Radio106774.this,
                Radio106774_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106774_playlist.json");
        Radio106774_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position and handles any pending auto-play. When the service is not yet connected,
     * autoPlayPending stays set so the connection callback can act on it.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio106774));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();

        // See whether there is an autoplay track. If so, play it. If not, see whether
        // we should just play the first track.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Same rule as in the connection callback: play when stopped, or when paused on a
                // different playlist.
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Order of precedence: the saved "PLAYLIST_MODE" preference, then the playlist's mode, then
     * the service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name
     * matches no constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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

    /**
     * Scrolls to the "listIndex" saved by saveState, or to the top when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int scrollPos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's state name and current index. Nothing is stored before layoutManager exists.
     */
    private void saveState() {
        if (layoutManager != null) {
            int value = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (value == RecyclerView.NO_POSITION) {
                value = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", value);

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
     * Stops the blink timer and forces the time text visible, so it is never left hidden in the
     * middle of a blink.
     */
    private void startBlink() {
        if (blinkTimer != null && timeText != null) {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * statusText keeps the last title set, for the saved state and for the Stopped and now-playing
     * checks in AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(time);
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

    /**
     * Sets the playlist index before anything can fail, so even a position with no adapter item
     * moves the current index. Without a service nothing is played. titleText is cleared so
     * updatePlaybackUi, which fetches the title only when that view is null, reads the new title
     * from the service.
     */
    private void playTrack(int position) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is assigned in onCreate and is not null-checked here or in the other
        // handlers that use it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            // Make sure we are starting the current playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    Radio106774.this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);
            startService(playIntent);
            titleText = null;
            // If the service is not bound yet, the same play intent is used to bind it, and the
            // connection callback updates the UI in place of the call below.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelRes);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and a phone radio when the type is a ringtone. For example, choosing Ringtone on a device
     * without telephony shows the Wi-Fi message and starts nothing. When every check passes,
     * SetRingtoneService receives the item, playlist folder and type.
     */
    private void setRingtone(int itemIndex, int type) {
        String errorMessage;
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        errorMessage = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio106774.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            errorMessage = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device as having
     * no phone radio.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before onCreateOptionsMenu has run, refreshItem is null, so the request is kept in
     * refreshPending and applied when the menu is built.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared even without a menu item, so a later menu build does not show a
     * refresh that has already ended.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Starts the blink timer; it is the counterpart of startBlink, which stops it.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing unless the service is on this playlist. The title is fetched only when
     * titleText is null, which happens after playTrack or onStop. While playing, it posts
     * progressRunnable to begin the once-a-second updates.
     */
    private void updatePlaybackUi() {
        if (audioService == null) {
            return;
        }

        if (isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    // start progress updates
                    if (timeText != null) {
                        timeText.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Registers an empty-source playlist description as the manager's current playlist and asks
     * the manager service to fill it from the four resource arrays and save it afterwards. The
     * result comes back as PLAYLIST_EXPANDED or ERROR, and both paths call hideRefresh to end the
     * indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev516441.app480089.Radio106774.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio106774_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio106774/radio_playlist_24";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio106774_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106774_track_files);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106774_track_titles);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106774_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106774_track_types);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106774_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the text color is passed on, where
     * -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio106774_activity_title);

        // The control bar is inflated into the stub. With NO_ID the inflated root keeps the id
        // from its own layout instead of taking the stub's id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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

        // The rest of this class uses recyclerView without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appInfoId == -1) {
            appInfoId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        // Track info counts as in progress if the dialog was showing or a fetch item was saved;
        // this decides the playlist max age below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play applies only to a fresh creation. For example, after a rotation
        // savedInstanceState is non-null, so playback is not restarted; an intent marked
        // fromNotification does not trigger it either.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is idle, an expandable playlist is requested asynchronously with LOAD,
        // and its answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a fixed playlist is
        // built from resources here and shown at once. If the manager is already busy, this
        // activity waits for its broadcast and shows the refresh indicator while an expand is
        // running.
        if (!Radio106774_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio106774_track_types, R.array.Radio106774_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist may be up to one day old, unless track info is being shown
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app480089.Radio106774.PlaylistManager.action.LOAD",
                        null, this, Radio106774_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
                        "Radio106774_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio106774/radio_playlist_24";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio106774_track_files,
                        R.array.Radio106774_track_titles,
                        R.array.Radio106774_track_descriptions,
                        R.array.Radio106774_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            // With saved state the two flags were restored above, so they are worked out again
            // only on a fresh start.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio106774_track_types,
                        R.array.Radio106774_track_files);
            }
            if (Radio106774_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Cast directly from getSystemService; the rotation is stored only when a display is
        // returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Applies theme colors at once; onToolbarSwatchReady can replace them later.
        applyToolbarColor(-1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving scroll position and player state in onPause means they are stored before the
        // activity can be stopped or killed.
        saveState();
        retainingConfig = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The request code is the pendingType chosen in setSoundWithPermission. A grant calls
     * setRingtone directly; a denial, or an empty result from an interrupted request, does
     * nothing. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Cancelling the progress dialog cancels the running fetch and removes the dialog, so
            // the next request builds it and starts a fetch anew.
            case PROGRESS_DIALOG:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            case VIEW_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // infoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog call, so the dialog shows the current field values each time. For
     * the info dialog, each section's heading, line and text are shown only when its text is
     * non-empty and hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case VIEW_TRACK_INFO_DIALOG:
                if (showingTrackInfo && infoView != null) {
                    TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View headingView = infoView.findViewById(R.id.artist_heading);
                    View lineView = infoView.findViewById(R.id.artist_line);
                    textView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = infoView.findViewById(R.id.album_heading);
                    lineView = infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = infoView.findViewById(R.id.year_heading);
                    lineView = infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = infoView.findViewById(R.id.shoutcast_heading);
                    lineView = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = infoView.findViewById(R.id.description_heading);
                    lineView = infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after layout; otherwise the
                            // ScrollView has no height yet and scrollTo has no effect. The saved
                            // position is restored only when a description is present.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Showing the progress dialog starts the fetch for trackInfoItem; the task's listener
            // later calls back to present the result.
            case PROGRESS_DIALOG:
                // Get the media result for this item
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the fetch and is shown
                        // with empty metadata.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            Radio106774StreamInfoListener receiver = new Radio106774StreamInfoListener(this, item);
                            StreamInfoTask2 infoTask = new StreamInfoTask2(receiver);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, MediaResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        Radio106774TrackInfoListener receiver = new Radio106774TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(receiver);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // For example, folder "radio" and uri "a.mp3" open "radio/a.mp3";
                                // a null or empty folder opens "a.mp3" by itself.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio106774TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask infoTask = new StreamInfoTask(receiver);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                } else {
                    // The progress dialog was shown with no item, so an error runnable is posted
                    // instead of a fetch.
                    if (handler != null) {
                        handler.post(new Radio106774TrackInfoError(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The share item is forced into the action bar with its icon, or removed. The refresh item is
     * kept only when the playlist can be refreshed, and a refresh requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Allow share item to show in action bar and get its icon
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the track-info dialog state, the refresh flags and the status text under the keys
     * onCreate reads. The scroll position is taken from the live view only while the info dialog
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration change in progress; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handled items set result to true; otherwise the base class gets the item. The two shuffle
     * items leave result false, so after changing the mode they are passed to the base class as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                // Sends the service's stop action whether or not it is playing this playlist.
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(),
                            null,
                            Radio106774.this,
                            audioService.getClass());
                    startService(playIntent);
                }
                result = true;
                break;
            case R.id.refresh:
                saveState();
                expandPlaylist();
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Radio106774.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            // Prefers the service's now-playing text, unless it equals the "no track" string, with
            // the item uri added when it may be shared; without a current service track it falls
            // back to this playlist's current item. If the text is still empty, it names the app.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = getNowPlayingText(audioItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                result = true;
                break;
            }
            default:
                break;
        }
        return result ? result : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the playlist position set in onCreateTrackMenu; -1 is handed to the base
     * class. Track info stores the item and shows the progress dialog, whose preparation starts
     * the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextItem = item.getItemId();
        if (contextItem == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        if (group == TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(contextItem);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }
        switch (group) {
            // Full path for the sound actions on API 23 and later without write-settings access:
            // rationale dialog, system settings screen, onActivityResult, setSoundWithPermission,
            // storage permission prompt, onRequestPermissionsResult, then setRingtone.
            case SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_RINGTONE_PERMISSION, contextItem);
                    } else {
                        requestWriteSettings(SET_RINGTONE_PERMISSION, contextItem);
                    }
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_NOTIFICATION_SOUND_PERMISSION, contextItem);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION_SOUND_PERMISSION, contextItem);
                    }
                }
                break;
            case SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_ALARM_SOUND_PERMISSION, contextItem);
                    } else {
                        requestWriteSettings(SET_ALARM_SOUND_PERMISSION, contextItem);
                    }
                }
                break;
            case SHARE_TRACK:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(contextItem);
                        if (shareItem != null) {
                            String itemContent = getNowPlayingText(shareItem);
                            if (itemContent.length() == 0) {
                                itemContent = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemContent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Builds a play intent wrapped in a PendingIntent so the cache service can start
            // playback once the download is done. Each PendingIntent gets its own IdGenerator
            // request code, so the play and load intents are kept as distinct PendingIntents.
            case STREAM_IT:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItem);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", contextItem);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio106774_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio106774_PlaylistManager.createLoadIntent(this, "Radio106774_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent requestIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (requestIntent != null) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same request is sent as a DOWNLOAD intent with auto-play extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, requestIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", requestIntent);
                                startService(downloadIntent);
                            }
                            // Analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio106774.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same download without auto-play; only downloadable items that are not live streams
            // are queued.
            case SAVE_IT:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItem);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(contextItem);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case PLAY_ONE:
            case PLAY_PLAYLIST:
                playTrack(contextItem);
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_PLAYBACK:
                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, Radio106774.this, audioService.getClass()));
                }
                break;
            case STOP_PLAYBACK:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, Radio106774.this, audioService.getClass()));
                }
                break;
            // For the current track, playback is stopped and the saved progress is reset to 0; for
            // any other track only the progress is reset, which needs the cache service. The list
            // is redrawn so the row's progress indicator updates.
            case RESET_PLAYBACK:
                if (audioService != null && playlist != null) {
                    boolean shouldRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItem)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(contextItem), 0);
                        }
                        shouldRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(contextItem), 0);
                        shouldRefresh = true;
                    }
                    if (shouldRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged(); // Update the progress indicator
                        }
                    }
                }
                break;
            case DELETE_CACHED_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextItem);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent =
                                    new Intent(
                                            "com.mivorio.dev516441.app480089.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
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

    /**
     * Undoes onStart. It unbinds the cache service, saves an expandable playlist unless a save is
     * already running, cancels the cache task, unbinds the audio service and unregisters the
     * receivers. Nulling each receiver lets onStart register a fresh one next time.
     */
    @Override
    public void onStop() {
        super.onStop();
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if (playlistExpandable && !Radio106774_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cleared so the next updatePlaybackUi and lookups find the views again and refresh the
        // title.
        titleText = null;
        seekBar = null;

        hideRefresh();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load any in-content ads now
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106774_activity_title);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every message unless the service is playing this playlist. After a state change the
     * whole list is redrawn so row indicators follow the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return; // not playing this playlist, so ignore the message
            }

            if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Preparing shows the new title, shows the pause button, stops any blinking
                    // and resets the progress display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        startBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();

                        updateControls(false);
                        startBlink();

                        // If the status text is not set to "No track" then we clear it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        startBlink();
                        break;
                    // Paused shows the play button and starts the blink timer, the opposite of the
                    // other states, which stop it.
                    case Paused:
                        updateControls(false);
                        stopBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekTime = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTime);
                    setTimeText(TimeFormatter.format(seekTime));
                } else {
                    int seekTime = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekTime));
                }

            } else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");

                // An empty text shows the "no track" string; after a stop, any other text is
                // blanked unless "no track" is already shown.
                if ((title == null || title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);

            } else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app480089.Radio106774.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so the service is switched only
                // if it had no playlist or held the same one as before.
                boolean switchMode = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist always starts with repeat off and the saved shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio106774_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist); // Set index and playback state from Audio Service

                    setupAdapter();
                    // Writes the loaded playlist back to its file after syncing.
                    savePlaylistFile();

                    if (switchMode) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopBlink();
                    }
                }

            } else if ("com.mivorio.dev516441.app480089.Radio106774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is built by expanding from resources
                // instead.
                expandPlaylist();

            } else if ("com.mivorio.dev516441.app480089.Radio106774.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean switchMode = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio106774_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist); // Set index and playback state from Audio Service

                    // No save here: the EXPAND request already asked the manager to save after
                    // expanding.
                    setupAdapter();

                    if (switchMode) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefresh();

            } else if ("com.mivorio.dev516441.app480089.Radio106774.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app480089.Radio106774.PlaylistManager.broadcast.ERROR".equals(action)) {
                String result = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // valueOf throws if the status names no PlaylistStatus constant; only
                    // ERROR_EXPANDING needs handling, to end the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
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
            if (!"com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Binds the cache service on every start, which onStop undoes. The audio service is bound with
     * a START intent unless it is already bound or binding. Each receiver is registered only when
     * its field is null, so one instance per start is listening.
     */
    @Override
    public void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev516441.app480089.audio.action.START",
                    null,
                    Radio106774.this,
                    AudioService.class);
            i.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");

            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106774.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app480089.Radio106774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app480089.Radio106774.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev516441.app480089.Radio106774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev516441.app480089.Radio106774.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Uses whatever audioService reference is held; on a restart that is the previous instance
        // until the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onDestroy() {
        // Cancels a running track-info fetch and drops the service reference before the base class
        // tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        switch (id) {
            // Installs this playlist in the service before playing. The index is 0 only when there
            // is no playlist; otherwise it is the playlist's current index, which may be -1.
            case R.id.play:
                if (audioService != null) {
                    // Ensure service has right playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            Radio106774.this,
                            audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Radio106774.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Radio106774.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // While the service plays this playlist, previous and next go through it;
                // otherwise only the local cursor moves and the list is redrawn.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            Radio106774.this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio106774.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            Radio106774.this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio106774.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Toggles between the two modes using the same precedence as getShuffleMode.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast;
                // a missing playlist counts as OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resumes the pending sound request only if write access is now granted and both pending
        // values are set; otherwise it clears them.
        if (requestCode == ACTIVITY_RESULT_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemId != -1) {
                    setSoundWithPermission(pendingType, pendingItemId);
                }
            } else {
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Brings the cache states of the playlist items in line with the stored files and the player
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Runs off the main thread and walks the playlist, making each cache record match the
         * files on disk and the player's state. It returns true if any record changed. The loops
         * stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // AudioItem.empty() stands in when the service is on another playlist, so no
                    // item counts as current.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A record marked downloaded whose file is gone, or that cannot be
                                // used because caching is off, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && isFileStored(Radio106774.this, cacheItem.fileName))) {
                                        audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isFileStored(Radio106774.this, cacheItem.fileName)) {
                                        audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are requested only when auto-download is on; a
                                // PLAYING or STREAMING state on a track that is not currently
                                // playing becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrent)) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isPlaying && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the download flags are reconciled; playback states
                    // are left as they are.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && isFileStored(Radio106774.this, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isFileStored(Radio106774.this, cacheItem.fileName)) {
                                        audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The Boolean is the value doInBackground returned; the list is redrawn only when
            // something changed and the task was not cancelled.
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
