/*
 * Runs one radio playlist screen: it shows the playlist in a RecyclerView with play, pause and
 * stop controls, and drives playback through a bound AudioService. The playlist is either built
 * directly from resource arrays or loaded and expanded by Radio106701_PlaylistManager, which
 * answers with local broadcasts that PlaylistManagerReceiver applies to the view and to the
 * service. AudioServiceReceiver turns the service's state, position and text broadcasts into
 * control updates, but only while the service holds this screen's playlist. A bound
 * AudioCacheService supplies download state, which CacheSyncTask reconciles with the files on
 * disk. The context menu opens the track-info dialogs (ids 2 and 3), sets ringtones after a
 * settings and storage permission chain, shares, and manages cached downloads. onStart binds the
 * services and registers the receivers, and onStop undoes each of these, so the two must stay
 * paired.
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
import android.content.res.AssetManager;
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

public class Radio106701 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Name of the shared-preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     * getPlaylistOrder reads it, and setShuffleMode and setRepeatMode write it. It is a different
     * store from the per-activity getPreferences(MODE_PRIVATE) file that saveListPosition uses for
     * listIndex.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev516441.app480089.AudioActivity";

    /**
     * Created once by showToast and then reused, so a new message replaces the text of the visible
     * toast instead of queueing a second one.
     */
    private Toast toast = null;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. It is
     * consumed and cleared by whichever of onServiceConnected or setupPlaylistView first has both
     * a playlist and a service, and it then plays track 0.
     */
    private boolean autoPlayPending;
    private SeekBar seekBar;
    /**
     * Compared against a track URI by isNewInfoUrl to decide whether a live stream's info must be
     * fetched again. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastInfoUrl;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View infoDialogView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    private CacheSyncTask cacheSyncTask;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private String statusText;
    /**
     * Together with pendingPermissionItem, this holds the ringtone menu group (1, 2 or 3) and the
     * playlist index across the write-settings screen and the runtime permission request. -1 means
     * nothing is pending, and every outcome of that flow resets both fields to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Read from PodcastPreferences in onStart. The value sent to AudioService is the separate
     * constant 3, written to audioService.playerType and to the PLAYER_TYPE extras.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private int toolbarTint = 0xDFFFFFFF;
    private int toolbarAccent = 0xDFFFFFFF;
    /**
     * True between onServiceConnected and onStop or a disconnect. bindRequested stops onStart and
     * playTrack from issuing a second bindService while a connection is still pending. onStop
     * clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private static boolean firstRun = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * refreshSpinning records that the refresh animation should run although the menu item does
     * not exist yet. refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item at
     * all. Both survive recreation through the saved instance state.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * Flipped on every tick of blinkTimer, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * Index passed in the "AutoPlayTrack" intent extra, or -1 for none. When set, it takes
     * precedence over autoPlayPending and is cleared together with it after the first attempt to
     * play.
     */
    private int autoPlayTrack = -1;
    int accentColor = -1;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable uses it.
     */
    private static ParentChecker themeChecker = new ParentChecker();

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef.get() may return null, which is why each later use of audioService checks
            // it first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is synced, so at this point isPlaylistActive is false if
            // the service still holds some other list, and the controls stay idle.
            updatePlaybackUi();

            // When the service comes back paused on this playlist, the time display starts
            // blinking at once instead of waiting for the next STATE_CHANGED broadcast.
            if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // If the service has no playlist or an empty one, it takes the activity's list.
                // The autoplay flag is cleared when the list is handed over.
                if ((p == null) || (p.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already holds an equivalent playlist, the activity adopts the
                    // service's instance, so that both share the current index and state, and the
                    // adapter is rebound to it. A different playlist is left in the service
                    // untouched, and this screen then stays inactive.
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // Auto-play starts only when the service is stopped, or is paused on a different
                // playlist, so it never takes over ongoing playback. Example: autoPlayTrack = 2
                // while the service is paused on this same list, so nothing plays, but both flags
                // are still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once bound, this selects the shared cache file and merges the per-activity file
            // "Radio106701_cache.dat" into it. Only then does it start CacheSyncTask, which reads
            // the cache service from its owner.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio106701_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute() because doInBackground reads every value through
            // it.
            cacheSyncTask.owner = Radio106701.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            loaderTask = null;
        }
    };

    /**
     * Each tick toggles the time view's visibility. stopBlinking forces the view back to VISIBLE,
     * because a tick may have left it hidden.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one item: the title, then the artist, album and year that are
     * present in parentheses, then the URI if shouldShareUri allows it. Example: title "Song",
     * artist "A", no album, year "2001" gives "Song (A, 2001)". An item without a title
     * contributes only its URI. A null item contributes an empty string. The result is always
     * passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String status = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                status = trackTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    status += " (";
                    if (hasArtist) {
                        status += artist;
                        if (hasAlbum) {
                            status += ", ";
                            status += album;
                        }
                        if (hasYear) {
                            status += ", ";
                            status += year;
                        }
                    } else {
                        if (hasAlbum) {
                            status += album;
                            if (hasYear) {
                                status += ", ";
                                status += year;
                            }
                        } else if (hasYear) {
                            status += year;
                        }
                    }
                    status += ")";
                }
                if (item.shouldShareUri()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.uri;
                }
            } else {
                String fileUrl = item.uri;
                if ((fileUrl != null) && (fileUrl.length() > 0)) {
                    status = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, status);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores every broadcast while the service holds another playlist, so playback
            // started elsewhere does not move this screen's buttons or progress.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant. valueOf
                // throws for an unknown or null name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and zeroed progress, and it
                    // refreshes the title from the service before the stream actually starts.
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
                    // When stopped, the title is blanked unless it already shows the no_track
                    // text, so a finished track's name does not linger.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Redraws every row so that the adapter's current-track markers follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is looked up lazily by resetProgress and set to null in onStop, so it
                // can be missing here. The time text is updated in either case.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked instead if the
                // service is already stopped and the title currently shows a real track, which
                // matches what the Stopped state does.
                if ((status == null) || (status.length() == 0)) {
                    status = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
            } else if (!"com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                // Error broadcasts replace the title with the service's message. A broadcast
                // without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist, or has one equivalent to the activity's old list, and only then may
                // the new list be handed to the service.
                boolean playerEnabled = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null) {
                        playerEnabled = true;
                    } else if (p.isSamePlaylist(playlist)) {
                        playerEnabled = true;
                    }
                }
                // A loaded playlist always starts with repeat OFF, while shuffle comes from
                // getPlaylistOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist newPlaylist = Radio106701_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters here: first sync with the service (this keeps the
                    // service's current track), then rebuild the list view, then save to the JSON
                    // file, and finally hand the list over if playerEnabled allows it.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    savePlaylist();
                    if (playerEnabled) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources. The result
                // arrives later as PLAYLIST_EXPANDED or ERROR.
                refreshPlaylist();
            } else if ("com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerEnabled = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null) {
                        playerEnabled = true;
                    } else if (p.isSamePlaylist(playlist)) {
                        playerEnabled = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist newPlaylist = Radio106701_PlaylistManager.getCurrentPlaylist();
                // This path does not save, because refreshPlaylist already asked the manager to
                // save after expanding.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    if (playerEnabled) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING affects the UI: it stops the refresh animation. The status
                // extra must name a PlaylistStatus constant, or valueOf throws.
                String statusStr = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Updates the seek bar and time once, then re-posts itself every 1000 ms only while the
     * service reports playing, so the loop ends by itself on pause or stop. A position of -1 means
     * there is none and shows "0:00". When seekBar is null the loop runs through the time view
     * instead.
     */
    private Runnable progressTicker = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands the activity's list to the service, so pressing play
                    // switches the service to this playlist. It starts at the list's current
                    // index, or at 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Radio106701.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio106701.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio106701.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When this list is not the one playing, previous and next only move the local
                // current index and redraw the rows. No playback starts.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio106701.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio106701.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio106701.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio106701.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = getPlaylistOrder();
                // Toggles between SEQUENTIAL and SHUFFLE. Any value other than SEQUENTIAL is
                // treated as on and switches to SEQUENTIAL.
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or mode counts as OFF, so the first press selects ONE_TRACK.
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
    }

    private void updatePlayButtons(boolean playing) {
        // Exactly one of play and pause is visible. The playing argument counts only while this
        // playlist is active, so playback of another list shows the play button here.
        boolean isPlaying = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        if ((audioService != null) && isPlaylistActive()) {
            // The title is copied from the service only when the title view has not been looked up
            // yet. playTrack sets trackTitleView to null to force that refresh.
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");
                // Starts the progressTicker loop when the service is already playing, for example
                // after binding or after onStart.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Forces the view back to VISIBLE because the timer may have stopped on a hidden phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Looks the view up again because onStop sets seekBar to null.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so onSaveInstanceState and the Stopped
        // checks still see the current title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean canWriteSettings() {
        int apiVersion = Build.VERSION.SDK_INT;
        // Below API 23 writing system settings needs no separate grant. From API 23 on it needs
        // the user's approval on the system settings screen.
        if (apiVersion < 23) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    private void requestWriteSettingsPermission(int ringtoneType, int item) {
        // Stores the pending request and opens the system write-settings screen with request code
        // 50. onActivityResult continues the flow from there, and declining or cancelling clears
        // the pending request.
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = item;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // The same listener serves both buttons, and it tells them apart by its which argument.
        // Dismissing the dialog runs onCancel instead.
        new android.support.v7.app.AlertDialog.Builder(Radio106701.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Static access points that act on a given activity instance. Each stores its value in the
     * activity's track-info state and returns that same value (0 or null).
     */
    static void showStreamInfo(Radio106701 radio, AudioItem item, MediaResult result) {
        radio.showTrackInfo(item, result);
    }

    static int resetTrackInfoScroll(Radio106701 activity) {
        activity.infoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106701 activity) {
        activity.pendingTrack = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106701 activity) {
        activity.infoTask = null;
        return null;
    }

    private void showTrackInfo(final AudioItem item, final MediaResult result) {
        // Clearing the task and pending item first makes a later cancel of the progress dialog a
        // no-op. The rest is posted to handler, which was created with the activity, so the
        // dialogs are changed on that thread whatever thread calls this method.
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the progress dialog (id 3) before the info dialog (id 2) is shown.
                    // onPrepareDialog then reads the fields filled in below.
                    removeDialog(3);
                    String task = "";
                    // With a real result, the title gains the stream's song title after a blank
                    // line, and the status text lists online state, current and unique listeners,
                    // peak, maximum and bitrate, one per line. Example: song "X" gives item.title,
                    // two line separators, then "X".
                    if (result != null && result != MediaResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        if ((result.getSongTitle().length() > 0)) {
                            trackTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        task = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = task;
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewInfoUrl(item.uri);
                }
            });
        }
    }

    /**
     * Content of the info dialog. showTrackInfo fills it and onPrepareDialog reads it. It is also
     * saved and restored with the instance state, so a recreated dialog shows the same text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int infoScrollY;
    /**
     * pendingTrack is the item whose info is being fetched, and infoTask is the fetch in progress.
     * Cancelling the progress dialog or onDestroy cancels the task. showingTrackInfo stays true
     * until the info dialog's OK or cancel.
     */
    AudioItem pendingTrack;
    TrackInfoTask infoTask;
    boolean showingTrackInfo;

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // infoDialogView exists only after onCreateDialog has built dialog 2 in this instance.
            // Without it, or once the user has closed the dialog, there is nothing to fill.
            if (!showingTrackInfo || (infoDialogView == null)) {
                return;
            }
            TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
            }
            View heading = infoDialogView.findViewById(R.id.artist_heading);
            View line = infoDialogView.findViewById(R.id.artist_line);
            TextView text = (TextView) infoDialogView.findViewById(R.id.artist_text);
            // Each section has a heading, a divider line and a text view. All three are shown only
            // when the value is non-empty, and all three are hidden otherwise. The album, year,
            // stream-status and description blocks below follow the same pattern.
            if ((trackArtist != null) && (trackArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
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
            heading = infoDialogView.findViewById(R.id.album_heading);
            line = infoDialogView.findViewById(R.id.album_line);
            text = (TextView) infoDialogView.findViewById(R.id.album_text);
            if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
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
            heading = infoDialogView.findViewById(R.id.year_heading);
            line = infoDialogView.findViewById(R.id.year_line);
            text = (TextView) infoDialogView.findViewById(R.id.year_text);
            if ((trackYear != null) && (trackYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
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
            heading = infoDialogView.findViewById(R.id.shoutcast_heading);
            line = infoDialogView.findViewById(R.id.shoutcast_line);
            text = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
            if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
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
            heading = infoDialogView.findViewById(R.id.description_heading);
            line = infoDialogView.findViewById(R.id.description_line);
            text = (TextView) infoDialogView.findViewById(R.id.description_text);
            if ((trackDescription != null) && (trackDescription.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so that it runs after layout, when the
                        // description's height is known. infoScrollY comes from the saved instance
                        // state, or is 0 for a new dialog.
                        scroll.post(new Runnable() {
                            public void run() {
                                scroll.scrollTo(0, infoScrollY);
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
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 is what starts the fetch, so every showDialog(3) begins a new
            // lookup for pendingTrack.
            final AudioItem pending = pendingTrack;
            if (pending != null) {
                if (pending.type.isLiveStream()) {
                    // A live stream is queried only when its URI differs from lastInfoUrl.
                    // Otherwise the dialog opens at once with MediaResult.empty(), which shows
                    // only the title and description.
                    if (isNewInfoUrl(pending.uri)) {
                        pendingTrack = pending;
                        Radio106701StreamInfoListener streamFinished = new Radio106701StreamInfoListener(this, pending);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(streamFinished);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{pending.uri});
                    } else {
                        showTrackInfo(pending, MediaResult.empty());
                    }
                } else {
                    pendingTrack = pending;
                    Radio106701TrackInfoListener fileFinished = new Radio106701TrackInfoListener(this, pending);
                    if (pending.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileFinished);
                        infoTask = assetTask;
                        try {
                            String trackPath;
                            AssetManager assets = this.getAssets();
                            String trackUrl = pending.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "f" and URI "a.mp3" open "f/a.mp3". Without a folder
                            // the URI is used as is.
                            if ((folder == null) || ("".equals(folder))) {
                                trackPath = trackUrl;
                            } else {
                                trackPath = folder + "/" + trackUrl;
                            }
                            AssetFileDescriptor assetFile = assets.openFd(trackPath);
                            assetTask.execute(new AssetFileDescriptor[]{assetFile});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Radio106701TrackInfoFallback(this, pending));
                            }
                        }
                    } else {
                        StreamInfoTask fileTask = new StreamInfoTask(fileFinished);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{pending.uri});
                    }
                }
            } else {
                // A missing pending item, for example after recreation without saved state, posts
                // the error runnable.
                if (handler != null) {
                    handler.post(new Radio106701TrackInfoError(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;

        if (id == 2) {
            // The inflated view is kept in infoDialogView, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
            .create();
        } else if (id == 3) {
            String message;
            progress = new ProgressDialog(this);
            message = getString(R.string.getting_track_info);
            progress.setMessage(message);
            progress.setIndeterminate(true);
            // Cancelling the progress dialog interrupts the fetch and removes the dialog, so the
            // next showDialog(3) builds it again. When no task is running, nothing happens.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }

                }
            });
            dialog = progress;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private boolean isNewInfoUrl(final String url) {
        // Returns false for a null URL. Otherwise it returns true when the URL differs from
        // lastInfoUrl: with lastInfoUrl null, any non-null URL counts as new.
        boolean newUrl = false;
        if (url != null) {
            newUrl = !url.equals(lastInfoUrl);
        }
        return newUrl;
    }

    private boolean isCachedFilePresent(String path) {
        // False while the cache service is unbound or the name is empty. Otherwise the cache
        // service maps the name to a path, which is then checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track position.
    private void syncServicePlaylist(Playlist remote) {
        // Without a service or a new list this does nothing. When the service has no playlist, the
        // new list is handed over directly.
        if ((audioService != null) && (remote != null)) {
            Playlist local = audioService.getPlaylist();
            if (local != null) {
                Playlist.init();
                // If the service's list no longer matches the activity's current list and is not
                // equivalent to the new one either, it returns early and leaves the service's
                // playlist in place.
                if (!local.matches(playlist)) {
                    if (!local.isSamePlaylist(remote)) {
                        return;
                    }
                    // The service's current item is found again in the new list, first as an item
                    // and then by URI. Example: the service plays the item at index 4, and that
                    // item sits at index 6 in the new list, so the new current index is 6. If it
                    // is not found, the index stays as it was.
                    int localIndex = local.getCurrentIndex();
                    if ((localIndex == -1) || (!AudioItem.areSame(local.getItem(localIndex), audioService.getCurrentItem()))) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            localIndex = remote.indexOf(currItem);
                            if (localIndex == -1) {
                                localIndex = remote.indexOf(currItem.uri);
                            }
                        } else {
                            localIndex = -1;
                        }
                    }
                    if (remote.isValidIndex(localIndex)) {
                        remote.setCurrentIndex(localIndex);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's playlist.
                remote.state = audioService.getState();
            }
            audioService.setPlaylist(remote);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int tint) {
        // -1 means no swatch, and the controls' background is left as it is. The tint is applied
        // either way.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(tint);
    }

    private void applyThemeColor(int tint) {
        // A tint of -1 falls back to the text color of the toolbar theme. That tint then colors
        // the play, pause and stop icons and the title and time text.
        if (tint == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themeTint = ThemeUtils.getThemedContext(this, themeId);
                toolbarTint = ThemeUtils.getTextColor(themeTint);
            }
        } else {
            toolbarTint = tint;
        }
        toolbarAccent = toolbarTint;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themeTint = ThemeUtils.getThemedContext(this, themeId);
            toolbarAccent = ThemeUtils.getAccentColor(themeTint, toolbarTint);
        }
        ImageView mPlay = (ImageView) findViewById(R.id.play);
        if (mPlay != null) {
            mPlay.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        mPlay = (ImageView) findViewById(R.id.pause);
        if (mPlay != null) {
            mPlay.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarTint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarTint);
        }
        mPlay = (ImageView) findViewById(R.id.stop);
        if (mPlay != null) {
            mPlay.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen (request 50): if the grant is now present, the
        // storage-permission step follows for the pending item. Otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
                    requestSavePermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestSavePermission(int ringtoneType, int item) {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = item;
        // The second step of the ringtone flow. The runtime request uses ringtoneType (1, 2 or 3)
        // as its request code, so onRequestPermissionsResult can map the answer back to the type.
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");

        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the user sees an explanation first, and the
            // permission request goes out only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio106701.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                        ringtoneType);
            }
        } else {
            // Menu type 3 (alarm) maps to ringtone type 4, the value that getRingtoneTypeName and
            // SetRingtoneService receive. Types 1 and 2 are passed through unchanged.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(item, 1);
                    break;
                case 2:
                    setAsRingtone(item, 2);
                    break;
                case 3:
                    setAsRingtone(item, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the menu types 1 to 3, mapped to ringtone types 1, 2 and 4. Other
        // codes go to super. The pending request is cleared in every case, whether granted or
        // refused.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, 1);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, 2);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106701_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showToast(String message) {
        // Empty or null messages are ignored, so callers can pass null to mean no feedback.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void refreshPlaylist() {
        // Expands the playlist through the manager service. A placeholder list with the current
        // shuffle mode and repeat OFF is published first with setCurrentPlaylist, because the
        // manager works on that static playlist. The resource ids tell it where the files, titles,
        // descriptions and types are.
        Intent refreshPlaylist = new Intent("com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio106701_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio106701/radio_playlist_5";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistOrder();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Playlist localPlaylist = pe.build();
        Radio106701_PlaylistManager.setCurrentPlaylist(localPlaylist);
        refreshPlaylist.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106701_track_files);
        refreshPlaylist.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106701_track_titles);
        refreshPlaylist.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106701_track_descriptions);
        refreshPlaylist.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106701_track_types);
        refreshPlaylist.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106701_playlist.json");
        // Makes the manager save the expanded list to the JSON file itself. The PLAYLIST_EXPANDED
        // handler therefore does not save.
        refreshPlaylist.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshPlaylist);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.action.SAVE", null, this,
                Radio106701_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106701_playlist.json");
        // The manager saves its static current playlist, so this list must be published before the
        // SAVE intent starts.
        Radio106701_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setupPlaylistView() {
        // Before onCreate has set up the RecyclerView there is nothing to bind.
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        // Reuses the existing adapter when there is one, so list state survives a reload.
        // Otherwise it creates the adapter with this activity as its click and menu listener.
        if (recyclerAdapter != null) {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerAdapter;
            audioAdapter.setPlaylist(playlist);
        } else {
            int layoutRowLayout = R.layout.audio_list_row_radio106701;
            recyclerView.setAdapter(new PlaylistAdapter(Radio106701.this, Radio106701.this,
                    Radio106701.this, playlist, layoutRowLayout));
        }
        restoreListPosition();
        // The same auto-play rule as in onServiceConnected: play only when the service is stopped,
        // or is paused on a different playlist. The flags are cleared after the first check either
        // way.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playerEnabled = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerEnabled)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playerEnabled = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerEnabled)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private PendingTask loaderTask;

    private SharedPreferences getAppPreferences() {
        int prefsMode = 0;
        return getSharedPreferences(PREFERENCES_NAME, prefsMode);
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        // Lookup order: saved preference, then the activity's playlist, then the service, then
        // SEQUENTIAL. A saved value must name a ShuffleMode constant, or valueOf throws.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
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

    private void restoreListPosition() {
        // Reads the row index saved by saveListPosition, defaulting to 0, and scrolls there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int prevPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(prevPosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means that no row is fully visible, and it is stored as 0. The playlist's state
            // and current index are written too. commit() writes synchronously, before onPause
            // returns.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        e.putString("playerState", playlist.state.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // The check most control logic relies on: this screen controls playback only while the
        // service holds an equivalent playlist.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean hasTelephony() {
        // Assumes telephony when no TelephonyManager is available. Otherwise a phone type of NONE
        // means no telephony, which blocks ringtone actions.
        boolean hasTelephony = true;
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager != null) {
            hasTelephony = (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    private void playTrack(final int trackIndex) {
        // The local current index is set even when no playable item is found afterwards. The item
        // comes from the adapter, so a null adapter or out-of-range index sends nothing to the
        // service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (recyclerAdapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerAdapter;
            item = playlistAdapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                @SuppressWarnings("rawtypes")
                Class serviceClass = audioService.getClass();
                Intent controlIntent = new Intent(audioService.getPlayAction(), null, Radio106701.this, serviceClass);
                // Sends PLAY with the index to the service and sets trackTitleView to null, so the
                // next updatePlaybackUi copies the service's title. If the service is not bound
                // yet, the same intent is used to bind.
                controlIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
                startService(controlIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(controlIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // A negative position, such as a row that has lost its adapter position, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the row position, and
        // onContextItemSelected reads both back. Group 6 is info, 1 ringtone (also needs
        // telephony), 2 notification, 3 alarm and 4 share, each shown only when its flag allows
        // it.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if( ringtoneAllowed && hasTelephony() ) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if( notificationAllowed ) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if( alarmAllowed ) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if( shareAllowed ) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem theItem) {
        int index = theItem.getItemId();
        // An item id of -1 has no row, so it goes straight to super. Each handled group returns
        // true, and unknown groups go to super.
        if (index != -1) {
            switch( theItem.getGroupId() ) {
                case 6: {
                    // Storing the item and showing dialog 3 starts the fetch, because
                    // onPrepareDialog for id 3 begins the lookup.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            pendingTrack = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1:
                    if( ringtoneAllowed ) {
                        // Ringtone, notification and alarm each go through write settings first on
                        // API 23 and later, then through the storage permission in
                        // requestSavePermission.
                        if (canWriteSettings()) {
                            requestSavePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if( notificationAllowed ) {
                        if (canWriteSettings()) {
                            requestSavePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if( alarmAllowed ) {
                        if (canWriteSettings()) {
                            requestSavePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:    // Share
                    if( shareAllowed ) {
                        Intent shareIntent = null;
                        AudioItem item;
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                // The share text uses the same format as the share menu item. The
                                // app-name fallback is used when the formatted message is empty.
                                String message = buildNowPlayingText(item);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
                case 11: {    // download and play when ready
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        // Download-and-play applies only to downloadable items that are not live
                        // streams. The PLAY intent is wrapped in a PendingIntent that the cache
                        // service fires once the download is ready.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own IdGenerator request code, so the
                            // play and load intents are not merged with earlier PendingIntents
                            // that use the same intent.
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio106701_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                            }
                            // Carries a nested PendingIntent that reloads this playlist from its
                            // JSON file, which the service can fire when it starts from a
                            // download.
                            Intent loadIntent = Radio106701_PlaylistManager.createLoadIntent(this, "Radio106701_playlist.json");
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPending != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // a DOWNLOAD intent carries the same URI and auto-play
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, playPending);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", playPending);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {    // download only
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Download-only follows the same split between a direct call and an
                            // intent, with AUTOPLAY false and no play intent.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.requestDownload(item.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {    // cancel download
                    // Cancel works only through a bound cache service. There is no intent
                    // fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: {    // pause
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing. Any other row does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {    // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {    // reset the track's saved progress
                    if ((playlist != null) && (audioService != null)) {
                        boolean refreshList = false;
                        // For the current track of the active list, playback stops before its
                        // saved progress is zeroed. Other rows are zeroed only through a bound
                        // cache service. The rows are redrawn only when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            refreshList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                                refreshList = true;
                            }
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {    // delete from cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Deletion uses a DELETE intent while the cache service is unbound,
                            // and a direct call otherwise.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCache(item.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(theItem);
            }
            return true;
        }
        return super.onContextItemSelected(theItem);
    }

    private void setAsRingtone(int itemIndex, int rType) {
        // External storage must be mounted. Live streams are refused, and so is a ringtone (type
        // 1) on a device without telephony. Otherwise SetRingtoneService receives the item, the
        // playlist folder and the type, and answers with RINGTONE_SET or ERROR broadcasts.
        if( isExternalStorageMounted() ) {
            String title;
            if (playlist != null) {
                // Indexes outside the playlist yield no item and show the could-not-get-item
                // message.
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        title = getRingtoneTypeName(rType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, title), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (rType == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", rType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String title = getRingtoneTypeName( rType );
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, title ), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    private String getRingtoneTypeName( int rType ) {
        String title;
        // Accepts only 1, 2 and 4, and throws for anything else. A menu type of 3 must therefore
        // have been mapped to 4 before it gets here.
        switch( rType ) {
            case 1:
                title = getString( R.string.ringtone );
                break;
            case 2:
                title = getString( R.string.notification_sound );
                break;
            case 4:
                title = getString( R.string.alarm_sound );
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + rType );
        }
        return title;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system retains state across a configuration change, and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio106701_activity_title);
        // Fills the music_controls stub with the radio control layout. If inflation yields
        // nothing, the stub is hidden.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With -1 the inflated layout keeps its own id instead of taking one from the stub.
            stub.setInflatedId(-1);
            if(stub.inflate() == null) {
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
        // The RecyclerView must exist here. setupPlaylistView and the receivers depend on it, and
        // the code below calls it without a null check.
        recyclerView = (RecyclerView) Radio106701.this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean isShowingInfo = false;
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }
        // Restores the track-info dialog content, the title text and the refresh-menu flags under
        // the same keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            isShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingInfo;
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress before recreation counts as showing info, which affects
            // the load age chosen below.
            if (pendingTrack != null) {
                isShowingInfo = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from a notification auto-plays the first track.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        // If the manager is not already loading, an expandable playlist is requested through LOAD
        // with a maximum age of 86400000 ms (one day). While track info is showing, the age is 0.
        // A non-expandable list is built from the resource arrays at once.
        if (!Radio106701_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio106701_track_types, R.array.Radio106701_track_files);

            if( playlistExpandable ) {
                refreshNeeded = true;
                long minimumAge = (!showingTrackInfo && !isShowingInfo) ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.action.LOAD", null, this,
                        Radio106701_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106701_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio106701/radio_playlist_5";
                Playlist.PlaylistExpander loaded = pe.fromResources(this, R.array.Radio106701_track_files,
                        R.array.Radio106701_track_titles, R.array.Radio106701_track_descriptions,
                        R.array.Radio106701_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                setupPlaylistView();
            }
        } else {
            // During an ongoing load only a fresh start recomputes expandability. A recreation
            // keeps the restored flag. An expansion that is already running restarts the
            // animation.
            if( savedInstanceState == null ) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio106701_track_types, R.array.Radio106701_track_files);
            }
            if( Radio106701_PlaylistManager.isExpanding( this ) ) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(Radio106701.this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation time is stored in screenRotation.
        Display display = ((WindowManager) Radio106701.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        int color = -1;
        // -1 applies the toolbar theme's text color to the controls until onToolbarSwatchReady
        // supplies a tint.
        applyThemeColor(color);
    }

    private void startRefreshAnimation() {
        // When the menu does not exist yet, refreshSpinning remembers the request, and
        // onCreateOptionsMenu starts the animation once the item is there.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        refreshSpinning = (refreshItem == null);
    }

    private void stopRefreshAnimation() {
        // Always clears the pending flag, even when there is no menu item to collapse.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is either pinned to the action bar with its icon, or removed from the
        // menu.
        if (shareMenuShown) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that need refreshing. A pending spin is
        // started now that the item exists. Otherwise refreshItem becomes null, so the animation
        // calls do nothing.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Radio106701.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Always reports that there is no current track. It does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices from the menu need a playlist and show no toast.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.share:
                String message = "";
                // Prefers the service's now-playing text, unless it is the no_track text, and
                // appends the current item's URI when shouldShareUri allows it. Without a current
                // track in the service it falls back to the playlist's current item, and then to
                // the app name.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.shouldShareUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the refresh, so the reloaded list can scroll
                // back to it.
                saveListPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Updates the activity's playlist and the service's playlist separately, since they may be
        // different instances, and saves the mode. A toast appears only when a message is given.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Sets the mode on the service and on the local playlist, and saves it under REPEAT_MODE.
        // Menu callers pass null and get no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the ones that onCreate reads back. The dialog's scroll position is read
        // only while the info dialog is showing. Otherwise the value restored in onCreate is used.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoDialogView != null) {
                View infoScrollView = infoDialogView.findViewById(R.id.scrollview);
                if (infoScrollView != null) {
                    infoScrollY = infoScrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the position on every pause keeps listIndex current for restoreListPosition.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Only screens with an expandable playlist reset AdManager when restarted.
            AdManager.reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cache service is bound on every start because onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with the START action and player type 3, unless a bind is
        // already in progress or done.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent bindIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, Radio106701.this,
                        AudioService.class);
                bindIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is created only while its field is null. onStop unregisters it and sets
        // the field to null, so there is exactly one registration per start and stop.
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
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter2);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter3);
            }
        }
        // Brings the controls up to date at once if the service is already bound from earlier.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(cacheConnection);
        cacheServiceBound = false;
        // An expandable playlist is saved on stop unless the manager is already saving it.
        if( playlistExpandable && !Radio106701_PlaylistManager.isSaving( this ) ) {
            savePlaylist();
        }
        // Cancels the background sync, so it cannot update the list after the screen is hidden.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are set to null so that they are looked up again when the screen starts next
        // time.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels an in-flight info fetch so it cannot post to the dialogs of a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(). All reads go through this reference.
         */
        Radio106701 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread, reading the owner's playlist and services. Without a
            // playlist or a bound cache service it reports no change.
            Playlist list = owner.playlist;
            boolean changed = false;
            if (list != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean active = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds a different list, the comparison item is
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem current = active ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // An item flagged as downloaded whose file is gone, or whose cache
                                // is disabled, loses the flag. An item in state DOWNLOADED without
                                // the flag gets the flag if the file exists, and goes back to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is on. This
                                // does not count as a change, since the row is unchanged until the
                                // download reports progress.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the active list is marked STREAMING, PLAYING or
                            // PAUSED from the service's state. When the service is neither playing
                            // nor paused, the row is left as it is.
                            if (active && isCurrent) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flag and the DOWNLOADED state
                    // are reconciled with the files on disk. Playback markers are left untouched.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when at least one item changed and the task was not
            // cancelled in onStop.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
