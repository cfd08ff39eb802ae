/*
 * Runs a radio playlist screen: a RecyclerView lists the tracks, and transport buttons and a
 * context menu send intents to AudioService, while a bound AudioCacheService keeps download and
 * cache records. The playlist is either built directly from resource arrays or loaded and expanded
 * by the Radio106768_PlaylistManager service, whose results come back as local broadcasts. The
 * playlist field and the audioService reference are the shared state that nearly every method
 * checks, and playback is reflected in the UI only while isPlayingThisPlaylist holds. onStart
 * binds both services and registers the receivers, and onStop undoes all of that, so
 * service-dependent paths do nothing outside that window. Track info runs as a chain: pendingTrack
 * is set, a progress dialog starts a background fetch, and showTrackInfo swaps in the info dialog.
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
import android.graphics.Color;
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
 * The class is its own view click listener and implements both PlaylistAdapter listener
 * interfaces; refreshPlaylistView hands this activity to the adapter constructor in three argument
 * positions.
 */
public class Radio106768 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set in onCreate. All three receivers are registered through it in onStart and unregistered
     * in onStop, so broadcasts reach this activity only while it is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while its receiver is unregistered. onStart creates and
     * registers a receiver only when its field is null, and onStop nulls the field after
     * unregistering, which keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Null until audioConnection connects and again after onDestroy, which is why almost every use
     * below checks it first.
     */
    private AudioService audioService;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder is unwrapped through serviceRef.get(); the null checks on audioService
            // below cover the case where that call returns null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // onStop reads this flag to decide whether unbindService may be called.
            serviceBound = true;

            // updateProgressDisplay refreshes the title, elapsed time and buttons only when the
            // service is already playing this playlist; the check after it starts the blinking
            // elapsed time when that playback is paused.
            updateProgressDisplay();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // There are three outcomes. An empty service playlist is replaced by ours, a service
            // already on our playlist lends us its instance, and a service on another playlist is
            // left alone so its playback continues.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service does not have a playlist, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Service is playing our playlist, so use its instance.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter must be switched to the same instance, otherwise the list would
                    // keep drawing the old object, whose current index no longer moves with
                    // playback.
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack comes from the launch intent and takes precedence over
                // autoPlayPending. Playback starts only if the service is stopped, or paused on
                // another playlist, so a running track is not interrupted. Both flags are cleared
                // either way, so autoplay fires at most once; refreshPlaylistView holds the same
                // logic for when the playlist arrives after the service. Example: AutoPlayTrack 4
                // with a stopped service plays track 4, then autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here; the audioService reference stays set until
            // onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Set when the cache service connects and cleared in onStop right after unbinding.
     */
    private boolean cacheBound;
    /**
     * Bound in every onStart and unbound in every onStop, so the cache sync below runs again each
     * time the activity becomes visible.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, and mergeAndDelete is then called with this
            // activity's own file name, so the sync task that follows works on the combined state.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio106768_cache.dat");
            // The activity reference is set before execute because doInBackground dereferences it
            // on the worker thread straight away.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio106768.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears pendingTask when the cache service goes away.
            pendingTask = null;
        }
    };

    // Toggles the elapsed time view while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The view may not have been looked up yet, so a tick can pass without effect.
            // blinkVisible is flipped after every applied tick, so successive ticks alternate
            // between VISIBLE and INVISIBLE at whatever interval BlinkController uses.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * These views are looked up lazily with findViewById. onStop nulls seekBar and trackTitleView
     * so the next use fetches them again, and playTrack nulls trackTitleView to force
     * updateProgressDisplay to rewrite the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;

    /**
     * True only when both objects exist and the service's playlist is the same playlist as ours by
     * isSamePlaylist. The receivers, buttons and autoplay all gate on this, so a service busy with
     * another playlist leaves this UI untouched.
     */
    private boolean isPlayingThisPlaylist() {
        return
                ((audioService != null)
                        && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Holds the background colour handed to onToolbarSwatchReady when that colour is not white.
     */
    private int toolbarColor;
    /**
     * 0xdfffffff is ARGB white with alpha 0xdf, which is 223 of 255, about 87% opaque;
     * applyToolbarColor replaces both defaults.
     */
    private int textColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;

    /**
     * Starts as Color.WHITE and is replaced in onCreate by AppInfo.getAppNameResId(this); after
     * that it is only passed to AppInfo.getAppName when fallback share text is built.
     */
    int defaultColor = Color.WHITE;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * serviceBinding stays true from the bindService call until onStop, so onStart does not start
     * a second bind while one is outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the share entry of the track context menu; shareMenuVisible decides in
     * onCreateOptionsMenu whether the toolbar share item is pinned or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blink: when this is true, the next tick makes the time visible.
     */
    private boolean blinkVisible = false;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private PendingTask pendingTask;
    /**
     * Track index requested by the launch intent, or -1 for none. It is consumed once, by
     * whichever of onServiceConnected or refreshPlaylistView first sees both the playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the track arrays describe a playlist that the manager service must expand. It is
     * kept across rotation and decides whether onStop saves the playlist and whether onRestart
     * resets ads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that does not come from a notification; it then asks for track 0
     * once the playlist and the service are both available.
     */
    private boolean autoPlayPending;
    private Playlist playlist;

    // Track info
    private View trackInfoView;
    /**
     * Track info strings are cached here and in saved state so the info dialog can be filled again
     * after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched; non-null means a fetch is in progress. It is saved as
     * a parcelable in onSaveInstanceState.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write made on another thread is seen by the UI thread; isNewUrl skips the
     * stream info fetch for a URL equal to this value.
     */
    volatile String lastBadUrl;

    /**
     * One toast is reused so that a new message replaces the text of the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Display rotation captured in onCreate, or -1 until then.
     */
    private int startRotation = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean configChanging;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106768_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * White means no explicit colour: the toolbar theme's text colour is used when the theme
     * attribute resolves, otherwise textColor keeps its last value. activeColor is the theme
     * accent, with textColor as the fallback. The play, pause and stop icons and the two text
     * views are then tinted with textColor.
     */
    private void applyToolbarColor(int color) {
        if (color == Color.WHITE) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            textColor = color;
        }

        activeColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's alpha shape and paints every visible pixel in textColor.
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
     * Null or empty text is ignored. The toast is created once with empty text and then reused via
     * setText, so rapid calls replace the message rather than stacking toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private String statusText;
    /**
     * statusText keeps the title even when the view is missing; onSaveInstanceState stores it, and
     * the receivers compare it with the no_track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Updates the seek bar and elapsed time once per second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Position -1 means the service has no position, and the time then shows 0:00. The
            // runnable reposts itself one second later only while isPlaying is true, so the loop
            // ends by itself on pause or stop until updateProgressDisplay posts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through a view runs the next tick on the UI thread, where the
                        // views may be touched.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * progressPending remembers that the refresh spinner should appear once the menu exists;
     * refreshPending keeps the refresh item in the menu at all. Both survive recreation through
     * saved state.
     */
    private boolean progressPending;
    private boolean refreshPending;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread even when they are posted from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Asks the manager service to expand the playlist. An expander describing the playlist (path,
     * automatic source, stored shuffle mode, repeat off, owner class) is built and stored through
     * the static setCurrentPlaylist before startService is called. The four resource array ids and
     * the JSON file name go along as extras. The refresh spinner then runs until
     * PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, hides it.
     */
    private void startPlaylistManager() {
        Intent intent = new Intent(
                "com.mivorio.dev516441.app480089.Radio106768.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio106768_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio106768/radio_playlist_20";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio106768_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio106768_track_files);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio106768_track_titles);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio106768_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio106768_track_types);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106768_playlist.json");
        // Saving after expansion is requested from the service here, which is why the
        // PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Nothing happens without a recycler. The adapter is created on first use and afterwards only
     * given the new playlist, and then the stored scroll position is restored. The rest repeats
     * the one-shot autoplay of onServiceConnected for the case where the playlist arrives after
     * the service.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_radio106768);
            recycler.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring here means every playlist swap jumps back to the saved listIndex rather than
        // keeping the current scroll.
        restoreScrollPosition();

        if ((playlist == null) || (audioService == null)) {
            return;
        }

        if (autoPlayTrack >= 0) {
            // A pause on this same playlist is left alone, while a pause on another playlist or a
            // full stop lets autoplay take over.
            boolean isPlaylistUpdate = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistUpdate)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;

        }
        else if (autoPlayPending) {
            boolean isPlaylistUpdate = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistUpdate)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
        // bound, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist's current index is set first so the service can read the right track from the
     * shared instance. The item is looked up through the adapter, and nothing is sent unless both
     * it and the service exist. The play command goes through startService so that playback
     * outlives the binding; if the activity is not bound yet it binds with the same intent,
     * otherwise the display is refreshed at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Requires recycler, which onCreate assigns before any click or service callback.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem trackItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes updateProgressDisplay, which writes the title
            // only when this view is null, show the new track's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressDisplay();
            }
        }

    }

    /**
     * Null views are ignored, and dispatch is by view id. Play, pause and stop need a connected
     * service. Previous and next ask the service to move when it is playing this playlist;
     * otherwise they move the local index and redraw the list, or report that there is no
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int i = view.getId();

        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Play resumes at the playlist's current index, or at 0 when there is no playlist.
                playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        }
        else if (i == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (i == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as shuffled, so a tap from SHUFFLE goes back
            // to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (i == R.id.indicator_repeat) {
            // A missing playlist or an unset mode is treated as OFF, so repeated taps cycle OFF,
            // ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * Codes 1 to 3 serve both as permission request codes and as pendingPermissionType values, so
     * onRequestPermissionsResult can map them straight back to a ringtone type; 50 identifies the
     * write-settings screen in onActivityResult.
     */
    private final static int SAVE_RINGTONE_REQUEST = 1;
    private final static int SAVE_NOTIFICATION_REQUEST = 2;
    private final static int SAVE_ALARM_REQUEST = 3;
    private final static int CHANGE_SETTINGS_REQUEST = 50;

    /**
     * The request type and track index carried across the asynchronous permission round trips; -1
     * in either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;

    /**
     * Stores the request first so the dialog and result callbacks can reach it. With storage
     * permission granted, the ringtone is set at once and the pending values are cleared.
     * Otherwise, when Android says a rationale should be shown, a dialog explains it and OK
     * requests the permission; when no rationale is needed, the request goes out directly. Either
     * way the work continues in onRequestPermissionsResult.
     */
    private void runWithStoragePermission(int requestType, int itemId) {
        pendingPermissionType = requestType;
        pendingItemId = itemId;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is used as the request code so the
                                        // result callback sees the same type that was stored
                                        // above.
                                        ActivityCompat.requestPermissions(Radio106768.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    // Cancel and any other button clear the pending request, so a
                                    // later grant cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }
        // Example: SAVE_NOTIFICATION_REQUEST (2) sets the item as the notification sound; an
        // unknown type does nothing but still clears the pending values.
        switch (requestType) {
            case SAVE_RINGTONE_REQUEST:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case SAVE_NOTIFICATION_REQUEST:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SAVE_ALARM_REQUEST:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * Only a first result of PERMISSION_GRANTED proceeds; an empty grantResults array, which
     * Android delivers when the request is interrupted, counts as a denial. The pending values are
     * cleared after every outcome, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SAVE_RINGTONE_REQUEST: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SAVE_NOTIFICATION_REQUEST: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SAVE_ALARM_REQUEST: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * Records the request and explains why the system write-settings screen is needed. OK opens
     * that screen for this package with CHANGE_SETTINGS_REQUEST, and onActivityResult continues
     * with the storage step; cancel clears the request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemId) {
        pendingPermissionType = requestType;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app rather
                                // than a list of all apps.
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev516441.app480089"));
                                startActivityForResult(intent, CHANGE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a back press or
     * an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * API 23 and later grant write-settings access per app at runtime; older versions always allow
     * it, so the settings screen is skipped there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available. Only PHONE_TYPE_NONE, as on devices
     * without a cellular radio, makes it false; the ringtone entry is offered and set only when
     * this is true.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        int phoneType = TelephonyManager.PHONE_TYPE_NONE;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            phoneType = manager.getPhoneType();
            phoneCapable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return phoneCapable;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or missing storage returns false.
     */
    private static boolean isStorageMounted() {
        boolean storageMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            storageMounted = true;
        }
        return storageMounted;
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and phone capability when the type is a ringtone; each failure shows its own toast. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the type, and it is
     * started with startService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();

        } else if (playlist != null) {
            AudioItem trackItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                trackItem = playlist.getItem(trackIndex);
            }
            if (trackItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (trackItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                setRingtoneIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", trackItem);
                setRingtoneIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtoneIntent);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display labels for error toasts; any other value
     * throws IllegalArgumentException, and every caller in this class passes one of those three.
     */
    private String getTypeLabel(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * A non-empty title gives the full form "title (artist, year, album)", where missing parts and
     * their commas are left out; without a title the result falls back to the URI alone. Example:
     * title Song, no artist, year 1999, album Best gives "Song (1999, Best)"; artist A and album B
     * only gives "Song (A, B)"; no extras gives just "Song". The URI is appended after a space
     * when shouldShareUri is true, and the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem trackItem) {
        String trackDescription = "";
        if ((trackItem != null)
                && (trackItem.title != null) && (trackItem.title.length() > 0)) {
            String persons = trackItem.artist;
            String instruments = trackItem.year;
            String album = trackItem.album;
            boolean hasPersons = persons != null && persons.length() > 0;
            boolean hasInstruments = instruments != null && instruments.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            String detail = trackItem.title;
            if (hasPersons || hasInstruments || hasAlbum) {
                detail += " (";
                if (!hasPersons) {
                    if (hasInstruments) {
                        detail += instruments;
                        if (hasAlbum) {
                            detail += (", " + album);
                        }
                    } else if (hasAlbum) {
                        detail += album;
                    }
                } else {
                    detail += persons;
                    if (hasInstruments) {
                        detail += (", " + instruments);
                    }
                    if (hasAlbum) {
                        detail += (", " + album);
                    }
                }
                detail += ")";
            }
            trackDescription = detail;

            if (trackItem.shouldShareUri()) {
                if (trackDescription.length() > 0) {
                    trackDescription += " ";
                }
                trackDescription += trackItem.uri;
            }
        }
        else if ((trackItem != null) && (trackItem.uri != null) && (trackItem.uri.length() > 0)) {
            trackDescription = trackItem.uri;
        }
        return getString(R.string.listening_to, trackDescription);

    }

    /**
     * Receives fetch results, possibly from a background callback. The task and pending track are
     * cleared at once, and the dialog work is posted to the UI thread. There the progress dialog
     * is removed, the fields are filled, the scroll is reset, and showingTrackInfo is set before
     * showDialog, because onPrepareDialog fills the view only when it is true.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult result) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Forwards to the private showTrackInfo so code outside the class can deliver a result.
     */
    static void showStreamInfo(Radio106768 radio, AudioItem item, MediaResult result) {
        radio.showTrackInfo(item, result);
    }

    /**
     * Resets the info dialog's saved scroll offset and returns the value written, 0.
     */
    static int resetTrackInfoScroll(Radio106768 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * This and clearTrackInfoTask each clear one field and return null, the value they wrote.
     */
    static AudioItem clearTrackInfoItem(Radio106768 radio) {
        radio.pendingTrack = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106768 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * A result counts as present when it is non-null and not the same reference as
     * MediaResult.empty(). The title then gets the current song title after two line separators
     * when that song title is non-empty, and the stream block lists online or offline status,
     * current and unique listeners, peak, maximum and bitrate, one per line; status 0 means
     * offline. Artist, album and year are always blanked so their dialog sections hide, and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, MediaResult result) {
        String shoutcastInfo;
        if ((result != null) && (result != MediaResult.empty())) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = (result.getSongTitle().length() > 0)
                    ? item.title + eol + eol + result.getSongTitle() : item.title;

            shoutcastInfo = getString(result.status != 0
                    ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners,
                            result.maxListeners) + eol +
                    getString(R.string.metadata_bitrate,
                            result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Null is never new. Any other URL is new unless it equals lastBadUrl, so with lastBadUrl null
     * every non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file present at the path
     * the service reports; CacheSyncTask calls this from its worker thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A PLAYLIST_MODE value in the shared preferences takes precedence, and a stored name that is
     * not a ShuffleMode constant makes valueOf throw IllegalArgumentException. Without a stored
     * value, the mode comes from the playlist, then from the service, then defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The local playlist and the service's playlist, often the same instance, both get the mode so
     * the change applies immediately whether or not playback runs. commit writes synchronously, so
     * a following getShuffleMode already reads the new value. Null or empty messages show no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and to the local playlist and stores it under REPEAT_MODE
     * with a synchronous commit; null or empty messages show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The refresh menu item whose action view is expanded as a spinner; it is null before
     * onCreateOptionsMenu runs and whenever the item is removed because refreshPending is false.
     */
    private MenuItem refreshItem;

    /**
     * Returns "radio_event": the lower-cased "Radio" followed by "_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The first fully visible row is stored, with RecyclerView.NO_POSITION (-1, nothing fully
     * visible) stored as 0. The activity-private preferences also get the playlist's state name
     * and current index. The commit is synchronous, so a following restoreScrollPosition reads the
     * new value.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    /**
     * Reads listIndex, which is 0 if it was never saved, and scrolls there; without a layout
     * manager the value is read but not applied.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * A named file separate from the per-activity getPreferences store, so shuffle and repeat
     * modes are shared with any code opening the same name, while scroll positions stay per
     * activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", MODE_PRIVATE);
    }

    /**
     * If the menu item does not exist yet, progressPending remembers the request, and
     * onCreateOptionsMenu shows the spinner once the item is found.
     */
    private void showRefreshAction() {
        boolean pending = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Clears the pending flag even when there is no item, so a later menu creation does not show a
     * stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Forcing VISIBLE matters because the blinker may stop during an invisible phase; nothing
     * happens when the time view was never looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Finds the seek bar on demand, sets it to 0 and shows 0:00; the Stopped state uses this.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Does nothing unless the service plays this playlist. With a current track, the title is
     * written only when trackTitleView is null, the elapsed time is set (0:00 for position -1),
     * and the one-second updater is posted if playing. Without a current track, the time reads
     * 0:00. The buttons are updated in both cases.
     */
    private void updateProgressDisplay() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only while this playlist is playing, and the play button shows
     * otherwise. Example: isPlaying true while the service plays another playlist still shows
     * play, because enableInfo also requires isPlayingThisPlaylist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean enableInfo = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enableInfo) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enableInfo) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The menu item id is set to the track index and the group to the action, so
     * onContextItemSelected recovers both. Nothing is added for an invalid index. Track info needs
     * a non-null item, the ringtone entry also needs a phone-capable device, and each other entry
     * follows its allowed flag.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            final AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(MENU_GROUP_SET_AS_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_SET_AS_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_SET_AS_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids that onContextItemSelected switches on. The values must stay distinct, because the
     * item id carries the track index and the group alone selects the action.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_AS_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_CACHE = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * An item id of -1 is not a track and goes to super, as does any unknown group; every group
     * handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            switch (groupId) {
                // Only marks the track and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            pendingTrack = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // The three sound types share one chain: write-settings access first, then storage
                // permission, then setRingtone. Example: on API 22, canWriteSettings is always
                // true, so a tap goes straight to the storage check.
                case MENU_GROUP_SET_AS_RINGTONE:
                    if (ringtoneAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(SAVE_RINGTONE_REQUEST, itemId);
                        } else {
                            runWithStoragePermission(SAVE_RINGTONE_REQUEST, itemId);
                        }
                    }
                    break;
                case MENU_GROUP_SET_AS_NOTIFICATION:
                    if (notificationAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(SAVE_NOTIFICATION_REQUEST, itemId);
                        } else {
                            runWithStoragePermission(SAVE_NOTIFICATION_REQUEST, itemId);
                        }
                    }
                    break;
                case MENU_GROUP_SET_AS_ALARM:
                    if (alarmAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(SAVE_ALARM_REQUEST, itemId);
                        } else {
                            runWithStoragePermission(SAVE_ALARM_REQUEST, itemId);
                        }
                    }
                    break;
                // Builds a plain-text ACTION_SEND from describeTrack, falling back to a
                // listening_to message with the app name when the text is empty. Toasts report a
                // missing item or a missing playlist, and in those cases no activity starts.
                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null) {
                                String shareText = describeTrack(trackItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // The play command is wrapped in a PendingIntent that is handed to the cache
                // service as the autoplay intent for the download. It carries the track index,
                // player type, playlist id, manager prefix, an optional title, and a second
                // PendingIntent that loads the saved playlist JSON. With the cache service bound,
                // the download is requested directly; otherwise a DOWNLOAD intent with autoplay
                // extras is started.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        // break here leaves the whole switch, so a missing, non-downloadable or
                        // live-stream item reaches return true without anything being done.
                        if ((trackItem == null) || (!trackItem.isDownloadable()) || (trackItem.type.isLiveStream())) {
                            break;
                        }
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // Android returns an existing PendingIntent when the request code and
                        // intent match, which would merge the play commands of different
                        // downloads.
                        int requestId = IdGenerator.next();
                        Playlist localFilePlaylist = playlist;

                        String title = trackItem.title;
                        intent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                        if (localFilePlaylist != null) {
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", localFilePlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio106768_PlaylistManager.getActionPrefix());
                        if ((title != null) && (title.isEmpty() == false)) {
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                        }

                        // Lets the service reload the playlist once the download has finished.
                        Intent loadIntent = Radio106768_PlaylistManager.createLoadIntent(this, "Radio106768_playlist.json");
                        intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        PendingIntent playFileIntent = PendingIntent.getService(this, requestId,
                                intent, 0);

                        if (playFileIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, playFileIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", playFileIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Only downloadable, non-stream items are queued. The bound service is called
                // directly; otherwise a DOWNLOAD intent with AUTOPLAY false is started.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if ((trackItem != null) && trackItem.isDownloadable() && (!trackItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.requestDownload(trackItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                // Play and stream both go through playTrack, which sends the service the track
                // index.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_STREAM:
                    playTrack(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track, so the menu on another row has no effect.
                case MENU_GROUP_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // The current track is stopped before its cache progress is set to 0 through the
                // bound cache service. Any other row is reset only when the cache service is
                // bound. The list is redrawn when a change was made.
                case MENU_GROUP_RESET_CACHE:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy of the item through the bound service or, when the
                // service is unbound, through a DELETE intent.
                case MENU_GROUP_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(trackItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The order of steps matters: the control stub is inflated before the buttons are looked up,
     * and saved state is restored before the playlist is loaded, because the load path reads
     * showingTrackInfo and the pending fetch. Autoplay is armed only for fresh launches. The
     * playlist is either requested from the manager or built from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio106768_activity_title);
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicStub.setInflatedId(View.NO_ID);
            View stubView = musicStub.inflate();
            // If inflation yields no view, the stub is hidden.
            if (stubView == null) {
                musicStub.setVisibility(View.GONE);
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes never resize the list view itself, so RecyclerView can skip a full
        // layout request when items change.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (defaultColor == Color.WHITE) {
            defaultColor = AppInfo.getAppNameResId(this);
        }

        // True when the info dialog was open, or a fetch was in progress, at recreation; it
        // shortens the playlist max age below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title is shown immediately, so the text survives rotation before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean autoStartInfo = false;
        if (intent != null) {
            // -1 means no requested track; a launch that sets fromNotification suppresses
            // autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoStartInfo = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a start from the launcher has no saved state and no notification flag, so
        // autoPlayPending is true; after a rotation there is saved state, so it stays false.
        if ((savedInstanceState != null) || autoStartInfo) {
            autoPlayPending = false;
        } else {
            autoPlayPending = true;
        }

        // Load an expandable playlist through the manager; otherwise build it from resources.
        if (Radio106768_PlaylistManager.isLoading(this) == false) {
            // isExpandable inspects the type and file arrays. An expandable list is loaded by the
            // manager service, and its result arrives through PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio106768_track_types, R.array.Radio106768_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000); the max age drops to 0 when
                // track info was open or pending.
                long staleAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                Intent managerIntent = new Intent("com.mivorio.dev516441.app480089.Radio106768.PlaylistManager.action.LOAD",
                        null, this, Radio106768_PlaylistManager.class);
                managerIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
                        "Radio106768_playlist.json");
                managerIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        staleAge);
                startService(managerIntent);

            } else {
                // A plain resource list is built synchronously from the four track arrays, with
                // the stored shuffle mode and repeat off, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio106768/radio_playlist_20";
                expander = expander.fromResources(this, R.array.Radio106768_track_files, R.array.Radio106768_track_titles,
                        R.array.Radio106768_track_descriptions, R.array.Radio106768_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is already loading, no new request is sent. A fresh start
            // recomputes whether the list is expandable, and a running expansion shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio106768_track_types, R.array.Radio106768_track_files);
                refreshPending = playlistExpandable;
            }

            if (Radio106768_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }

        // Passing white takes the theme text colour path of applyToolbarColor;
        // onToolbarSwatchReady may repaint later.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info view is kept
     * in trackInfoView so onPrepareDialog can fill it, and OK and cancel clear showingTrackInfo so
     * the dialog is not treated as open after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog itemDialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                itemDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(
                                            DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(this);
                itemDialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch with interruption and
                // removes the dialog, so the next request builds a fresh one.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
                itemDialog = super.onCreateDialog(id);
                break;
        }
        return itemDialog;
    }

    /**
     * Runs on every showDialog. The info dialog is filled only while showingTrackInfo is set. Each
     * section (artist, album, year, stream info, description) shows its heading, divider and text
     * when its string is non-empty, and hides all three otherwise. For the progress dialog, this
     * is where the fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if ((id == DIALOG_TRACK_INFO) && showingTrackInfo && (trackInfoView != null)) {
            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

            // An empty or missing title is replaced by the track_has_no_title string.
            String title = trackInfoTitle;
            if ((title == null) || (title.length() == 0)) {
                title = getString(R.string.track_has_no_title);
            }
            if (text != null) {
                text.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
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


            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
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

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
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


            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a post so it runs after the newly set
                    // text has been laid out; scrolling earlier would be limited by the old
                    // content height.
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
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use StreamInfoTask2 unless the URL equals lastBadUrl, in which case
            // empty info is shown at once. Asset items are opened through the asset manager, and
            // other items go to StreamInfoTask by URI. Without a pending track, an error runnable
            // is posted.
            AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingTrack = item;
                        Radio106768StreamInfoListener callback = new Radio106768StreamInfoListener(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, MediaResult.empty());
                    }
                } else {
                    pendingTrack = item;
                    Radio106768TrackInfoListener callback = new Radio106768TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // Example: playlist folder music and uri a.mp3 open music/a.mp3; a
                            // null or empty folder leaves the uri unchanged.
                            String path = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Radio106768TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio106768TrackInfoError(this));
            }
        }
    }

    /**
     * Share is pinned as an action with its icon when shareMenuVisible, and removed otherwise. The
     * refresh item is kept only while refreshPending, and a spinner requested before the menu
     * existed is shown now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Unmatched items leave handled false and reach super; the shuffle cases also leave it false
     * after applying the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
            {
                handled = true;
                saveScrollPosition();
                startPlaylistManager();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;
            case R.id.share: {
                    // Prefers the service's now-playing text unless it equals the no_track string,
                    // adding the item URI when shouldShareUri is true. Otherwise the playlist's
                    // current item is described, and an empty result falls back to the app name.
                    String shareText = "";

                    if ((audioService != null) && audioService.hasCurrentTrack()) {
                        String title = audioService.getNowPlayingText();
                        if ((title != null) && (title.length() > 0) &&
                                !title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }

                        AudioItem item1 = audioService.getCurrentItem();
                        if (item1 != null) {
                            if (item1.shouldShareUri()) {
                                if (shareText.length() > 0) {
                                    shareText += " ";
                                }
                                shareText += item1.uri;
                            }
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = describeTrack(playlist.getCurrentItem());

                    }
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to,
                                AppInfo.getAppName(this, defaultColor));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                handled = true;
                // Only reports that there is no current track.
                Toast.makeText(Radio106768.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the return from the system write-settings screen. Access is checked again because
     * the user may have left without granting it. If access is granted and a request is pending,
     * the storage step continues with the stored type and track; otherwise the pending values are
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHANGE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemId != -1) {
                    runWithStoragePermission(pendingPermissionType, pendingItemId);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position each time the activity leaves the foreground and ends any
     * configChanging mark.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ads are reset on restart only for manager-loaded playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track info fetch, then drops the pending track and the service reference
     * before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A non-white toolbar colour also paints the music control bar. Text and icons then take
     * bodyAccentColor, and if that is white they fall back to the theme text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyAccentColor) {
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(bodyAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys written here must match those read in onCreate. The dialog's scroll offset is read from
     * the live view and written only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the cache service on every start, refreshes the player type, and binds AudioService
     * with a START intent unless it is already bound or binding. The receivers cover playback
     * state, now-playing text, position, track changes and errors, ringtone results, and playlist
     * manager results. The final display update acts only when the service is already known.
     */
    @Override
    public void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106768.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106768.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106768.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateProgressDisplay();
    }

    /**
     * Undoes onStart: unbinds the cache service, saves an expandable playlist unless the manager
     * is already saving, cancels the cache sync, unbinds the audio service if bound, unregisters
     * the receivers, drops cached views and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        unbindService(cacheConnection);
        cacheBound = false;
        if (playlistExpandable && !Radio106768_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist, so playback of another
     * playlist does not change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant; a missing extra makes valueOf
                // throw NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing shows pause, steadies the time and refreshes the display; Paused
                    // shows play and blinks; Stopped resets progress; Preparing shows the new
                    // title and zeroes progress. The list is redrawn for every state so the row
                    // indicators follow.
                    case Playing:
                        updateProgressDisplay();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // Example: a statusText of Song X is cleared to an empty title on stop,
                        // while a title equal to the no_track string is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position reads as 0; without a seek bar, only the time text
                    // changes.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A text arriving while the
                // service is stopped blanks the title, unless the title currently shows no_track.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
                // Not needed in this activity.
            } else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * onReceive has an empty body, so instances react to nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Both recognised actions have empty branches, so ringtone results change nothing on screen.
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
     * Handles the manager's results: loaded and expanded playlists replace the local one, a failed
     * load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app480089.Radio106768.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since afterwards it would
                // compare against the new instance. It is true when the service exists and either
                // has no playlist or has ours. Example: a service with no playlist gives true and
                // receives the new one; a service on another playlist gives false and is left
                // alone.
                boolean isPlaylistUpdate = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // Loaded playlists always restart with repeat off and take the stored shuffle
                // mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio106768_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is written back through savePlaylist with the repeat and
                    // shuffle modes just applied.
                    savePlaylist();

                    if (isPlaylistUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressDisplay();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev516441.app480089.Radio106768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored could be loaded, so a full expansion is requested, which also
                // shows the refresh spinner.
                startPlaylistManager();
            } else if ("com.mivorio.dev516441.app480089.Radio106768.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistUpdate = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio106768_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // There is no savePlaylist here because the expand request already set
                    // SAVE_AFTER_EXPANDING.
                    refreshPlaylistView();

                    if (isPlaylistUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();

            } else if ("com.mivorio.dev516441.app480089.Radio106768.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev516441.app480089.Radio106768.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING has an effect, hiding the spinner; a status name that is
                // not a PlaylistStatus constant makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    // Carries the service's current track and state over to a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds a playlist
        // that matches neither the current field nor, by isSamePlaylist, the new one, it is left
        // untouched and the method returns. Otherwise the current index and playback state are
        // carried over, and the service is given the new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.init();
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the service's current
                    // item; otherwise the current item is searched in the new playlist, first as
                    // an item and then by URI. Example: index -1 with a current item found at
                    // position 5 sets the new list's index to 5. A search result of -1 is applied
                    // only if isValidIndex accepts it.
                    int trackIndex = serviceList.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areSame(
                                    serviceList.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem other = audioService.getCurrentItem();
                        if (other != null) {
                            trackIndex = newPlaylist.indexOf(other);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(other.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied even when the old playlist matched, so the new
                // instance shows playing or paused correctly.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist is stored through the static setter before the SAVE intent starts, together
     * with the JSON file name it is saved under.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106768.PlaylistManager.action.SAVE",
                null, this, Radio106768_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106768_playlist.json");
        Radio106768_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles cache records with the playlist on a worker thread, reading the activity's fields
     * directly. It returns whether any record changed, and onPostExecute redraws the list only in
     * that case.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio106768 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean refreshed = false;
            // Without both a playlist and the cache service, nothing is checked and false is
            // returned.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The current-track checks apply only when the service plays this playlist;
                    // otherwise AudioItem.empty() is used as the comparison item.
                    boolean isPlaylistUpdate = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem previousTrack = isPlaylistUpdate ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on each iteration, so the cancel in onStop ends the
                    // loop between tracks.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String name = track.uri;
                            boolean isCurrentTrack = track.isSameAs(previousTrack);

                            if (activity.cacheService.hasItem(name)) {
                                CacheItem item = activity.cacheService.getItem(name);
                                // A record marked downloaded loses the flag when its file is gone
                                // or when caching is disabled. Example: with caching turned off,
                                // cacheEnabled is false, so exists is false and the flag is
                                // cleared even though the file may still be on disk.
                                if (item.downloaded) {
                                    boolean exists = cacheEnabled && activity.isCachedFileAvailable(item.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(name, false);
                                        refreshed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is repaired: the flag is
                                    // set when the file exists, and otherwise the state goes back
                                    // to NONE.
                                    boolean exists = cacheEnabled && activity.isCachedFileAvailable(item.fileName);
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(name, true);
                                    } else {
                                        activity.cacheService.setItemStatus(name, CacheItem.CacheState.NONE);
                                    }
                                    refreshed = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // With auto-download on, queued tracks that are downloadable and
                                // not live streams are requested again.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record is set to STOPPED unless it is
                                    // the service's current track on this playlist, which clears
                                    // marks left by earlier playback.
                                    if (!isPlaylistUpdate || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(name, CacheItem.CacheState.STOPPED);
                                        refreshed = true;
                                    }
                                }
                            }

                            // The service's current track then gets STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service sets nothing.
                            if (isPlaylistUpdate && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(name, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(name, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(name, CacheItem.CacheState.PAUSED);
                                    refreshed = true;
                                }
                            }
                        }
                    }

                }
                // Update only cache setting status
                else {
                    // Without a service, only the downloaded flag and the DOWNLOADED state are
                    // reconciled, under the same rules as above.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String name = track.uri;
                            if (activity.cacheService.hasItem(name)) {
                                CacheItem item = activity.cacheService.getItem(name);
                                if (item.downloaded) {
                                    boolean exists = cacheEnabled && activity.isCachedFileAvailable(item.fileName);
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(name, false);
                                        refreshed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled && activity.isCachedFileAvailable(item.fileName);
                                    if (exists) {
                                        activity.cacheService.setItemDownloaded(name, true);
                                    } else {
                                        activity.cacheService.setItemStatus(name, CacheItem.CacheState.NONE);
                                    }
                                    refreshed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return refreshed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the task was not cancelled and a
         * record changed.
         */
        @Override
        protected final void onPostExecute(Boolean refresh) {
            if (!isCancelled() && refresh && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
