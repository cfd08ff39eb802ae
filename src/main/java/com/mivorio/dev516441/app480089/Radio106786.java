/*
 * Shows a fixed radio playlist in a RecyclerView and keeps play, pause and stop controls, a seek
 * bar, an elapsed-time label and a title label in step with a bound audio playback service. A
 * second bound cache service keeps per-URL download and playing status, which CacheSyncTask
 * reconciles against the playlist and the files on disk. The playlist comes either straight from
 * resource arrays or from a separate playlist manager service, whose local broadcasts hand over
 * the loaded or expanded list. Service bindings and broadcast receivers are created in onStart and
 * released in onStop. Audio-service broadcasts change the controls only while the service is
 * playing this activity's own playlist. Context menu groups drive a track info dialog, ringtone,
 * notification and alarm assignment behind permission prompts, sharing, and cache downloads.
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
 * The activity listens for clicks on its own transport buttons and also serves as the adapter's
 * track click and track menu listener. setupPlaylistView passes it to PlaylistAdapter in three
 * separate argument positions.
 */
public class Radio106786 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * layoutManager is created in onCreate. restoreScrollPosition writes the saved first-visible
     * index into it, and savePlaybackState reads the index back out.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    @Override
    protected void setContentView() {
        // onCreate calls findViewById on the recycler view, dereferences the result without a null
        // check, and inflates the music_controls stub, so the audio_main layout must contain both
        // ids.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Background pass that makes the cache service's per-URL records agree with the playlist, the
     * cache settings, the files on disk and, when the service is bound, the live playback state.
     * It returns Boolean.TRUE when it changed any record, and onPostExecute then redraws the list.
     * It reads the owner's fields from a worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * cacheConnection assigns owner before it calls execute. doInBackground dereferences owner
         * without a null check, so any other caller must set it first as well.
         */
        Radio106786 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.owner.playlist;
            boolean changed = false;
            // A pass needs both a playlist and a bound cache service. Without either one it
            // touches nothing and returns false.
            if (currentPlaylist != null && this.owner.audioCacheService != null) {
                // The two settings are read once per pass, so every item in the loop is judged
                // against the same values even if a setting changes during the run.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With an audio service the pass also maintains PLAYING, STREAMING, PAUSED and
                // STOPPED states. The else branch below only reconciles the downloaded flag.
                if (this.owner.audioService != null) {
                    // When the service is playing another list, AudioItem.empty() is used as the
                    // comparison item in place of null. isPlayingList is then false, and the
                    // playing-state block further down is skipped for every item.
                    boolean isPlayingList = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingList ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    // The loop checks isCancelled on each item, so a cancel from onStop ends the
                    // pass between items rather than after the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem current = this.owner.playlist.getItem(i);
                        if (current != null) {
                            String url = current.uri;
                            boolean isCurrentItem = current.isSameAs(playingItem);
                            // Only items that already have a cache record are reconciled here. An
                            // item without a record can still receive a playing state from the
                            // block after this if.
                            if (this.owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                // A record flagged as downloaded is cleared unless caching is on
                                // and its file is still present. For example, if keepCached is
                                // false, the flag is cleared even though the file exists.
                                if (cacheItem.downloaded) {
                                    if (!(keepCached && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the cacheItem fetched at the top of this
                                // branch. Auto-download acts only on QUEUED items that are
                                // downloadable and are not live streams.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (current.isDownloadable() && !current.type.isLiveStream()) {
                                        this.owner.audioCacheService.requestDownload(current.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingList || !isCurrentItem)) {
                                    this.owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item takes its status from the player:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused.
                            if (isPlayingList && isCurrentItem) {
                                CacheItem.CacheState playingState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // If the player is neither playing nor paused (for example
                                    // stopped or preparing), continue leaves the status unchanged
                                    // and does not set changed.
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.audioCacheService.setItemStatus(url, playingState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flag is reconciled, using the
                    // same rules as above. The continue statements skip the changed flag for
                    // records that are already consistent.
                    int count2 = this.owner.playlist.size();
                    for (int i2 = 0; i2 < count2 && !isCancelled(); i2++) {
                        AudioItem current = this.owner.playlist.getItem(i2);
                        if (current != null) {
                            String url2 = current.uri;
                            if (this.owner.audioCacheService.hasItem(url2)) {
                                CacheItem cacheItem2 = this.owner.audioCacheService.getItem(url2);
                                if (cacheItem2.downloaded) {
                                    if (keepCached && this.owner.cachedFileExists(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemDownloaded(url2, false);
                                } else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.owner.cachedFileExists(cacheItem2.fileName)) {
                                        this.owner.audioCacheService.setItemDownloaded(url2, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(url2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService audioCacheService = this.owner.audioCacheService;
            }
            // The boxed result crosses to onPostExecute, which unboxes it again.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // A cancelled pass, or one that changed nothing, does not redraw. Otherwise the whole
            // list is refreshed, because any row's record may have changed.
            if (!isCancelled() && changed.booleanValue() && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so a different list playing in the background
     * leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio106786.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException when the name is unknown. The sender must always
                // include a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the pause button straight away and resets the progress to
                    // 0:00, while the service's now-playing text becomes the title.
                    case Preparing:
                        if (Radio106786.this.audioService != null) {
                            Radio106786.this.setTrackTitle(Radio106786.this.audioService.getNowPlayingText());
                        }
                        Radio106786.this.updatePlayPauseButtons(true);
                        Radio106786.this.stopBlinking();
                        if (Radio106786.this.seekBar != null) {
                            Radio106786.this.seekBar.setProgress(0);
                        }
                        Radio106786.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it already shows the no_track text, so that
                    // message survives a stop.
                    case Stopped:
                        Radio106786.this.resetProgress();
                        Radio106786.this.updatePlayPauseButtons(false);
                        Radio106786.this.stopBlinking();
                        if (Radio106786.this.statusText != null && !Radio106786.this.statusText.equals(Radio106786.this.getString(R.string.no_track))) {
                            Radio106786.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio106786.this.updatePlaybackUi();
                        Radio106786.this.updatePlayPauseButtons(true);
                        Radio106786.this.stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinker, which toggles the
                    // elapsed-time label on each tick.
                    case Paused:
                        Radio106786.this.updatePlayPauseButtons(false);
                        Radio106786.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list, so per-row indicators follow the new
                // state. recyclerView must have been set by onCreate by this point.
                RecyclerView.Adapter adapter = Radio106786.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position goes to the seek bar, when one was found, and through
            // TimeFormatter to the time label. A missing extra reads as 0.
            if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio106786.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    Radio106786.this.seekBar.setProgress(seekPosition);
                    Radio106786.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                Radio106786.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            // An empty or missing text is shown as the no_track string. A non-empty text is
            // blanked while the service is stopped, unless the title is already no_track. For
            // example: stopped, current title "Song A", new text "Song B" gives a title of "".
            if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio106786.this.audioService != null && Radio106786.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio106786.this.statusText != null
                            && !Radio106786.this.statusText.equals(Radio106786.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio106786.this.getString(R.string.no_track);
                }
                Radio106786.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED falls through with no effect. ERROR puts the service's message in the
            // title bar when one is supplied.
            if (!"com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio106786.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results and swaps the activity's playlist for the manager's
     * static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // reattach survives only when the service is bound and holds either no playlist or the
            // same playlist. A service playing an unrelated list keeps that list.
            boolean reattach = true;
            if ("com.mivorio.dev516441.app480089.Radio106786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio106786.this.audioService == null || (Radio106786.this.audioService.getPlaylist() != null && !Radio106786.this.audioService.getPlaylist().isSamePlaylist(Radio106786.this.playlist))) {
                    reattach = false;
                }
                // A loaded list always gets RepeatMode.OFF. Its shuffle mode comes from the
                // persisted preference through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio106786.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio106786_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio106786.this.playlist = loadedPlaylist;
                    Radio106786.this.playlist.repeatMode = repeatMode;
                    Radio106786.this.playlist.shuffleMode = shuffleMode;
                    // syncWithServicePlaylist carries the service's current index and state into
                    // the new list before the adapter is rebound, so the highlighted row matches
                    // what is playing.
                    Radio106786.this.syncWithServicePlaylist(Radio106786.this.playlist);
                    Radio106786.this.setupPlaylistView();
                    // A list that was just loaded is written straight back to the manager's JSON
                    // file.
                    Radio106786.this.savePlaylistToFile();
                    // reattach is true only if audioService was non-null at the check above, so
                    // this dereference is covered by that check.
                    if (reattach) {
                        Radio106786.this.audioService.setPlaylist(Radio106786.this.playlist);
                        Radio106786.this.audioService.playerType = 3;
                    }
                    Radio106786.this.updatePlaybackUi();
                    // After a reload while paused, the blinker restarts because the new views have
                    // no blinking state.
                    if (Radio106786.this.audioService != null && Radio106786.this.isPlayingThisPlaylist()
                            && Radio106786.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio106786.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev516441.app480089.Radio106786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager reported that it had nothing to load, so the list is rebuilt by
                // expanding it from the resource arrays.
                Radio106786.this.loadPlaylistFromService();
                return;
            }
            // Same adoption as a load, except that no save is requested here, because the expand
            // request already asked for saving. The refresh spinner is hidden even when no
            // playlist came back.
            if ("com.mivorio.dev516441.app480089.Radio106786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio106786.this.audioService == null || (Radio106786.this.audioService.getPlaylist() != null && !Radio106786.this.audioService.getPlaylist().isSamePlaylist(Radio106786.this.playlist))) {
                    reattach = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio106786.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio106786_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio106786.this.playlist = loadedPlaylist;
                    Radio106786.this.playlist.repeatMode = repeatMode;
                    Radio106786.this.playlist.shuffleMode = shuffleMode;
                    Radio106786.this.syncWithServicePlaylist(Radio106786.this.playlist);
                    Radio106786.this.setupPlaylistView();
                    if (reattach) {
                        Radio106786.this.audioService.setPlaylist(Radio106786.this.playlist);
                        Radio106786.this.audioService.playerType = 3;
                    }
                }
                Radio106786.this.hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs no reaction. On ERROR, only an ERROR_EXPANDING status clears
            // the refresh spinner. PlaylistStatus.valueOf throws on a status name it does not
            // know.
            if (!"com.mivorio.dev516441.app480089.Radio106786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app480089.Radio106786.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pls = PlaylistStatus.valueOf(status);
                    switch (pls) {
                        case ERROR_EXPANDING:
                            Radio106786.this.hideRefreshAction();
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
            if (!"com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action) && "com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean enabled = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Flipped on each blinker tick. true means the next tick shows the time label, and false means
     * it hides the label.
     */
    private boolean blinkState = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Set by audioConnection when the service connects. It stays null until then and is cleared in
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. It can be null while CacheSyncTask is created, so the task checks it
     * before each pass.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBound means connected, while bindRequested means bindService has been called.
     * Together they stop onStart and playTrack from binding twice. onStop clears both only when a
     * connection was actually made.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Connection callback that adopts the bound service, reconciles the service's playlist with
     * this activity's playlist, and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. The service obtained through serviceRef may
            // still be null, and every later step checks for that.
            Radio106786.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio106786.this.serviceBound = true;
            Radio106786.this.updatePlaybackUi();
            // Restarts the blinker when the activity reconnects to a paused session of its own
            // list.
            if (Radio106786.this.audioService != null && Radio106786.this.isPlayingThisPlaylist() && Radio106786.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio106786.this.startBlinking();
            }
            if (Radio106786.this.playlist != null && Radio106786.this.audioService != null) {
                Playlist playlist = Radio106786.this.audioService.getPlaylist();
                // If the service holds a non-empty copy of the same list, that instance is adopted
                // along with its current index and state, and the adapter is pointed at it. A
                // different non-empty list is left untouched. An empty or missing list is replaced
                // by this one.
                if (playlist != null && playlist.size() != 0) {
                    if (Radio106786.this.playlist.isSamePlaylist(playlist)) {
                        Radio106786.this.playlist = playlist;
                        Radio106786.this.audioService.playerType = 3;
                        Radio106786.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio106786.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Radio106786.this.audioService.setPlaylist(Radio106786.this.playlist);
                    Radio106786.this.audioService.playerType = 3;
                    Radio106786.this.audioService.setAutoPlay(false);
                }
                // autoPlayTrack comes from the launch intent. The test reads isStopped() ||
                // (isPaused() && not this list), because && binds tighter. The request is used up
                // either way: with autoPlayTrack 2 while this list is paused, nothing plays but
                // the value is still reset to -1.
                if (Radio106786.this.autoPlayTrack >= 0) {
                    if (Radio106786.this.audioService.isStopped() || Radio106786.this.audioService.isPaused() && !Radio106786.this.isPlayingThisPlaylist()) {
                        Radio106786.this.playTrack(Radio106786.this.autoPlayTrack);
                    }
                    Radio106786.this.autoPlayTrack = -1;
                    Radio106786.this.playFirstOnResume = false;
                    return;
                }
                // On a fresh launch, track 0 starts under the same stopped-or-paused-elsewhere
                // rule, and then the flag is cleared.
                if (Radio106786.this.playFirstOnResume) {
                    if (Radio106786.this.audioService.isStopped() || Radio106786.this.audioService.isPaused() && !Radio106786.this.isPlayingThisPlaylist()) {
                        Radio106786.this.playTrack(0);
                    }
                    Radio106786.this.playFirstOnResume = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio106786.this.serviceBound = false;
        }
    };
    /**
     * Connection callback that points the cache service at its shared data file and then starts a
     * reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio106786.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio106786.this.cacheBound = true;
            // selectFile and mergeAndDelete both run before the sync task starts, so the pass
            // reads the records as they stand after both calls.
            Radio106786.this.audioCacheService.selectFile("audio_cache.dat");
            Radio106786.this.audioCacheService.mergeAndDelete("Radio106786_cache.dat");
            // A new task is created on each connect, since an AsyncTask can run only once. onStop
            // cancels it and clears the reference.
            Radio106786.this.cacheSyncTask = new CacheSyncTask();
            Radio106786.this.cacheSyncTask.owner = Radio106786.this;
            Radio106786.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio106786.this.cacheBound = false;
            Radio106786.this.pendingTask = null;
        }
    };
    private CacheRequest pendingTask;
    private boolean bindRequested = false;
    private PlayerType playbackMode = PlayerType.STREAM;
    private boolean retainingInstance;
    /**
     * LIST_INDEX, CURRENT_TRACK and PLAYER_STATE go into this activity's getPreferences store.
     * SHUFFLE_MODE and REPEAT_MODE go into the named store returned by getPrefs. The rest are
     * Bundle keys shared by onSaveInstanceState and onCreate. Renaming any of them loses values
     * that are already saved.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * The receivers in this file compare literal strings rather than these constants. The
     * BROADCAST values and the literals must therefore change together, and both must match what
     * the audio service sends.
     */
    private static final String START_COMMAND = "com.mivorio.dev516441.app480089.audio.action.START";
    private static final String PLAY_COMMAND = "com.mivorio.dev516441.app480089.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev516441.app480089.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev516441.app480089.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev516441.app480089.extra.TITLE";
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev516441.app480089.broadcast.ERROR";
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The activity's current list. It is null until built or loaded, and it can be replaced by the
     * service's instance on connect or by a playlist manager broadcast.
     */
    private Playlist playlist;
    /**
     * True only on a fresh launch that was not opened from a notification. Whichever of
     * setupPlaylistView or the service connection runs with both pieces ready clears it.
     */
    private boolean playFirstOnResume;
    /**
     * Controls the load path in onCreate, whether onStop saves the list, and the ad reset in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner was asked for before the menu item existed. onCreateOptionsMenu
     * starts the spinner later and hideRefreshAction clears the flag.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo, and the share fallback text uses
     * it to look up the app name.
     */
    int themeIconIndex = -1;
    /**
     * Both hold -1 when no request is pending. pendingPermissionRequest holds the request code 1,
     * 2 or 3, and pendingRingtoneType holds the playlist index of the chosen track (it is filled
     * from the menu item id). Every outcome path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    /**
     * Null until the options menu is built, and also null when the refresh item was removed. The
     * spinner helpers check for null.
     */
    private MenuItem refreshItem;
    private View trackInfoView;
    /**
     * The track info dialog's contents. These are written to the saved-state Bundle and restored
     * in onCreate, so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), and onPrepareDialog
     * reads it to choose the fetch task.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream URL in isNewHtml and kept across recreation through the
     * saved-state Bundle.
     */
    volatile String lastBadHtml;
    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    private String statusText;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Created with no Looper argument while the activity is constructed on the main thread, so its
     * posts run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means no auto-play was requested. onCreate fills it from the AutoPlayTrack intent extra.
     */
    private int autoPlayTrack = -1;

    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Radio106786.this.currentTimeView != null) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the label's space, so
                // the layout does not shift while it blinks.
                if (Radio106786.this.blinkState) {
                    Radio106786.this.currentTimeView.setVisibility(0);
                } else {
                    Radio106786.this.currentTimeView.setVisibility(4);
                }
                Radio106786.this.blinkState = !Radio106786.this.blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays and stops rescheduling itself once
     * playback stops. A position of -1 shows 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio106786.this.audioService != null) {
                if (Radio106786.this.seekBar != null) {
                    int curPosition = Radio106786.this.audioService.getPosition();
                    if (curPosition != -1) {
                        Radio106786.this.seekBar.setProgress(curPosition);
                        Radio106786.this.setCurrentTimeText(TimeFormatter.format(curPosition));
                    } else {
                        Radio106786.this.seekBar.setProgress(curPosition);
                        Radio106786.this.setCurrentTimeText("0:00");
                    }
                    if (Radio106786.this.audioService.isPlaying()) {
                        // postDelayed runs on whichever view is available: the seek bar here, or
                        // the time label in the branch below.
                        Radio106786.this.seekBar.postDelayed(Radio106786.this.positionUpdater, 1000L);
                    }
                    return;
                }
                int curPosition = Radio106786.this.audioService.getPosition();
                if (curPosition != -1) {
                    Radio106786.this.setCurrentTimeText(TimeFormatter.format(curPosition));
                } else {
                    Radio106786.this.setCurrentTimeText("0:00");
                }
                if (Radio106786.this.audioService.isPlaying()) {
                    Radio106786.this.currentTimeView.postDelayed(Radio106786.this.positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Static helpers that let code outside this class reach private members: show the info dialog,
     * or reset a field and return the value just stored.
     */
    static void showStreamInfo(Radio106786 radio, AudioItem item, MediaResult info) {
        radio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Radio106786 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106786 radio) {
        radio.pendingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106786 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, adds the URI when the item
     * asks for it, and wraps the result in listening_to. For example, title "Song", no album,
     * artist "Band", year "1999" gives "Song (Band, 1999)". With no title the URI is used instead,
     * and a null item wraps "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is written only when at least one of album, artist or year has text.
                // Commas are placed only between parts that are present.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    title = nowPlayingText + ")";
                }
                // The URI is appended after a space, and only for items whose shouldShareUri is
                // true.
                if (audioItem.shouldShareUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    nowPlayingText = title + audioItem.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                nowPlayingText = "";
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106786_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use and then has
     * its text replaced.
     */
    private void showToast(String message) {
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

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending request and index, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult carries on
     * from there. Negative, other buttons and cancel all clear the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE.
                // showConfirmDialog gives both buttons this listener.
                switch (which) {
                    case -2:
                        Radio106786.this.pendingPermissionRequest = -1;
                        Radio106786.this.pendingRingtoneType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                        Radio106786.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio106786.this.pendingPermissionRequest = -1;
                        Radio106786.this.pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio106786.this.pendingPermissionRequest = -1;
                Radio106786.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Stores the pending values and checks the storage permission (0 is PERMISSION_GRANTED). When
     * it is missing, a rationale dialog or a direct request follows, and
     * onRequestPermissionsResult finishes the job. When it is granted, request codes 1, 2 and 3
     * map to sound types 1, 2 and 4.
     */
    private void setSoundWithPermission(int requestCode, int type) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Radio106786.this.pendingPermissionRequest = -1;
                                Radio106786.this.pendingRingtoneType = -1;
                                return;
                            case -1:
                                // The request uses the stored code, so onRequestPermissionsResult
                                // can tell which sound type was asked for.
                                ActivityCompat.requestPermissions(Radio106786.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio106786.this.pendingPermissionRequest);
                                return;
                            default:
                                Radio106786.this.pendingPermissionRequest = -1;
                                Radio106786.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio106786.this.pendingPermissionRequest = -1;
                        Radio106786.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The mapping of 1 to 1, 2 to 2 and 3 to 4 matches the values getRingtoneTypeName accepts.
        // Code 3 must map to 4, or the name lookup throws.
        switch (requestCode) {
            case 1:
                setAsSound(type, 1);
                break;
            case 2:
                setAsSound(type, 2);
                break;
            case 3:
                setAsSound(type, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * position is a playlist index and soundType is 1, 2 or 4. The checks run in order: storage
     * mounted, playlist present, valid index, not a live stream, and a phone for ringtones. Each
     * failure shows its own toast. On success SetRingtoneService receives the item, the folder and
     * the type.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    Intent intent;
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || soundType != 1) {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int soundType) {
        int typeResId = 0;
        switch (soundType) {
            case 1:
                typeResId = R.string.ringtone;
                break;
            case 2:
                typeResId = R.string.notification_sound;
                break;
            case 4:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeResId);
    }

    /**
     * Looks up the view on first use and after onStop has cleared it. A layout without the view
     * makes the call a silent no-op.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so saved state and the receivers'
        // no_track checks see the latest title.
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to EXPAND the list from the four resource arrays and save it to
     * the JSON file afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR. The refresh
     * spinner shows until then.
     */
    private void loadPlaylistFromService() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106786.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio106786_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio106786/radio_playlist_35";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The skeleton built here has no tracks from fromResources. It is installed as the
        // manager's current playlist before the service is started.
        Radio106786_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106786_track_files);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106786_track_titles);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106786_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106786_track_types);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106786_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter or re-points the existing one, restores the scroll position, then runs
     * the same auto-play rules as the service connection. Whichever of playlist load and service
     * connection comes second does the auto-play.
     */
    private void setupPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio106786));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        // With no playlist or service yet, autoPlayTrack and playFirstOnResume are left as they
        // are for the connection callback to use.
        if (this.playlist != null && this.audioService != null) {
            boolean sameList;
            if (this.autoPlayTrack >= 0) {
                sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.playFirstOnResume) {
                    return;
                }
                sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            this.playFirstOnResume = false;
        }
    }

    /**
     * Makes index current in the playlist and takes the item from the adapter, so the adapter must
     * be showing this playlist. It then gives the playlist to the service and starts playback at
     * index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Clearing the cached view makes updatePlaybackUi, which sets the title only when this
            // is null, fetch the new now-playing text.
            this.trackTitleView = null;
            // When not yet bound, the play intent itself is used to bind (1 is BIND_AUTO_CREATE).
            // The UI update then happens in onServiceConnected.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Scrolls to the LIST_INDEX saved by savePlaybackState, or to 0 on first use.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) stored as 0, plus the
     * playlist's state name and current index. commit writes synchronously, which matters because
     * onPause calls this.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisibleIndex);
                    if (this.playlist != null) {
                        editor.putString(PLAYER_STATE, this.playlist.state.name());
                        editor.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Updates the local playlist and the service's playlist, which may be the same object, then
     * persists the mode name so getPlaylistMode returns it later.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist serviceList;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A saved preference wins. Otherwise the local playlist, then the service, then SEQUENTIAL is
     * used. For example: nothing saved, no playlist, no service gives SEQUENTIAL. valueOf throws
     * if the saved name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString(SHUFFLE_MODE, null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the local playlist and persists it. Loaded playlists are
     * still forced to RepeatMode.OFF by the playlist receiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The gate used by most UI updates. It is true only when the service's playlist is the same as
     * this one according to isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one click listener, and callers tell them apart by the which value.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    private void savePlaylistToFile() {
        // The manager's static current playlist is set to this list before the SAVE request is
        // started.
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106786.PlaylistManager.action.SAVE", null, this, Radio106786_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106786_playlist.json");
        Radio106786_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Earlier versions grant write-settings at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        // 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager is treated as having
        // telephony.
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request
     * so onCreateOptionsMenu can start the spinner.
     */
    private void showRefreshAction() {
        boolean startLater;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        this.startProgressWhenReady = startLater;
    }

    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Runs only once the time label is known. Making the label VISIBLE again stops a blink from
     * leaving it hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Puts the seek bar, when found, back at 0 and the label back at 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean cachedFileExists(String path) {
        // Returns false for a null or empty name or an unbound cache service. Otherwise it
        // resolves the name through getFilePath and checks that the file exists.
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    // Adopts the service's current track position into a freshly loaded playlist and hands the playlist to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.init();
                // When the service's list matches this activity's old list, the index is left
                // alone and only the state is copied. When the service holds an unrelated list,
                // the method returns without handing the new list over.
                if (!oldPlaylist.matches((Object) this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is kept while it still points at the service's current item.
                    // Otherwise the item is searched for in the new list, first as an item and
                    // then by URI. For example: old index 3 is stale and the current item now sits
                    // at 5, so 5 is used.
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The new list takes the service's playback state, so its rows show the same play
                // or pause state.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Fills the info fields from the item plus any stream metadata. The song title is appended
     * after a blank line, and the metadata block lists status, listeners, peak, max and bitrate.
     * Artist, album and year are blanked, so those dialog sections are hidden.
     */
    private void setTrackInfo(AudioItem item, MediaResult info) {
        String trackInfoShoutcast;
        // MediaResult.empty() is compared by identity, so only that exact object counts as having
        // no metadata.
        if (info != null && info != MediaResult.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        this.trackInfoShoutcast = trackInfoShoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch bookkeeping at once, then posts the dialog work to the handler.
     * removeDialog(3) drops the progress dialog before the info dialog (2) is shown with its
     * scroll offset reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio106786.this.removeDialog(3);
                    Radio106786.this.setTrackInfo(item, info);
                    Radio106786.this.trackInfoScrollY = 0;
                    Radio106786.this.showingTrackInfo = true;
                    Radio106786.this.showDialog(2);
                    Radio106786.this.isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio106786_activity_title);
        // The stub is filled with radio_controls. An inflated id of -1 (View.NO_ID) lets the
        // inflated root keep its own id. If inflation yields nothing, the stub is hidden with 8
        // (GONE).
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(-1);
            if (controls.inflate() == null) {
                controls.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // recyclerView is dereferenced without a check here and in several handlers, so the layout
        // must provide it.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIconIndex == -1) {
            this.themeIconIndex = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the track info dialog state. gettingTrackInfo records that a fetch was running
        // when the activity was recreated.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        // Automatic playback of track 0 is only for a fresh launch. Recreation or a notification
        // tap leaves playback as it is.
        if (savedInstanceState != null || fromNotification) {
            this.playFirstOnResume = false;
        } else {
            this.playFirstOnResume = true;
        }
        // The manager is already working on this list, so its broadcast will deliver the playlist.
        // On a fresh create, whether the list can be expanded is recomputed for the menu.
        if (Radio106786_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                boolean tracksFound = Playlist.isExpandable(this, R.array.Radio106786_track_types, R.array.Radio106786_track_files);
                this.playlistExpandable = tracksFound;
                this.needRefreshAction = tracksFound;
            }
            if (Radio106786_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio106786_track_types, R.array.Radio106786_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Passed as the maximum age of the saved JSON: 86400000 ms is 24 × 60 × 60 × 1000,
                // one day. It drops to 0 while track info dialog state is being restored.
                long maxAge = 86400000;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                Intent loadIntent = new Intent("com.mivorio.dev516441.app480089.Radio106786.PlaylistManager.action.LOAD", null, this, Radio106786_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106786_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A list that cannot be expanded is built directly from the resource arrays and
                // shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio106786/radio_playlist_35";
                expander = expander.fromResources(this, R.array.Radio106786_track_files, R.array.Radio106786_track_titles, R.array.Radio106786_track_descriptions, R.array.Radio106786_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                setupPlaylistView();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * -1 means the tint is taken from the toolbar theme's text color. Any other value is used
     * as-is. The play, pause and stop icons and both labels are tinted, and accentColor is only
     * stored.
     */
    private void applyToolbarColors(int color) {
        if (-1 == color) {
            int colorStyle = ThemeUtils.getThemeResId((Context) this, R.attr.toolbar_theme);
            if (colorStyle != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorStyle));
            }
        } else {
            this.themeColor = color;
        }
        this.accentColor = this.themeColor;
        int brightColorStyle = ThemeUtils.getThemeResId((Context) this, R.attr.toolbar_theme);
        if (brightColorStyle != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, brightColorStyle), this.themeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int backgroundColor) {
        if (-1 != titleColor) {
            this.toolbarColor = titleColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(backgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Does nothing unless this list is the service's list. The title is set only when
     * trackTitleView has been cleared or never looked up. Position polling starts only while the
     * service is playing.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int curPosition = this.audioService.getPosition();
                setCurrentTimeText(curPosition != -1 ? TimeFormatter.format(curPosition) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.positionUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing and it is playing this list. Otherwise play
        // shows. 8 is GONE and 0 is VISIBLE.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    private boolean isNewHtml(String url) {
        // A null URL counts as not new. Any other URL is new unless it equals lastBadHtml.
        return url != null && !url.equals(this.lastBadHtml);
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id encodes the playlist index, and
     * onContextItemSelected decodes both. With the field defaults declared above, only the track
     * info and share entries are added.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts at its current index, or at 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next drive the service while it plays this list. Otherwise they only
            // move the local index and redraw the rows.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the persisted mode through getPlaylistMode, so it follows the saved
            // preference rather than the in-memory list.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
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

    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // The audio service is bound only when no bind is connected or pending. Player type 3
        // travels with the bind intent.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent bindIntent = new Intent(START_COMMAND, null, this, AudioService.class);
            bindIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(bindIntent, this.audioConnection, 1);
        }
        // The cache service is bound on every start because onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is registered only if it does not already exist. onStop unregisters it and
        // nulls the field, so the next start registers it again.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106786.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls straight away for a service that is already connected.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playlist state on every pause, so they are stored before
        // the activity can be killed.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, this.pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, this.lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The dialog's scroll offset is read live only while it is showing. Otherwise the stored
        // value is kept unchanged.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATUS_TEXT, this.statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
        if (this.showShareAction) {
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
        // The refresh item stays only when the list can be refreshed. A spinner requested before
        // the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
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
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position, then re-expands the list through the manager. The
            // PLAYLIST_EXPANDED broadcast delivers the result.
            case R.id.refresh:
                savePlaybackState();
                loadPlaylistFromService();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // The share text is built from the service's now-playing text plus a shareable
                // URI. Without a current service track the local current item is used. If neither
                // produces text, it falls back to "listening to" plus the app name.
                String shareMessage = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.themeIconIndex)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            // These return false after acting, so the base class also sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the track info fields. Each section hides its heading, divider
        // and text (8, GONE) when its field is empty and shows them with the text otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                CharSequence text;
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    } else {
                        text = this.trackInfoTitle;
                    }
                    titleTextView.setText(text);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(8);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(0);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(8);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(0);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(8);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(0);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(8);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(0);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(8);
                        return;
                    }
                    return;
                } else if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(0);
                    // The scroll is posted so it runs after layout. Otherwise the view has no
                    // height yet to scroll within.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio106786.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that suits the item. A live stream uses StreamInfoTask2,
            // unless its URL equals lastBadHtml, in which case empty info is shown immediately. An
            // asset uses AssetInfoTask on an opened descriptor. Anything else uses StreamInfoTask.
            AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        Radio106786AudioListener audioListener = new Radio106786AudioListener(this, audioItem);
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(audioListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, MediaResult.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                Radio106786InfoListener infoListener = new Radio106786InfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String url = audioItem.uri;
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty folder is prefixed. For example, folder "music" and uri
                        // "a.mp3" give "music/a.mp3", while a null or empty folder gives "a.mp3".
                        String filename = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio106786ResetTask(this, audioItem));
                        }
                        return;
                    }
                }
                StreamInfoTask fileInfoTask = new StreamInfoTask(infoListener);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, Radio106786ErrorToast is posted instead of starting a fetch.
            if (this.handler != null) {
                this.handler.post(new Radio106786ErrorToast(this));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4. grantResults[0] == 0 means
        // granted, and an empty array (an interrupted request) does nothing. The pending values
        // are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then re-prepared on each showDialog. The
        // info view is kept in trackInfoView so onPrepareDialog can fill it. Closing the dialog
        // clears showingTrackInfo.
        if (id == 2) {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Radio106786.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio106786.this.showingTrackInfo = false;
                }
            }).create();
        } else if (id != 3) {
            return super.onCreateDialog(id);
        } else {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and clears its state. removeDialog
            // makes the next showDialog(3) build a fresh dialog.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (Radio106786.this.trackInfoTask != null) {
                        Radio106786.this.trackInfoTask.cancel(true);
                        Radio106786.this.trackInfoTask = null;
                        Radio106786.this.pendingTrackInfoItem = null;
                        Radio106786.this.removeDialog(3);
                    }
                }
            });
            return dialog;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished fetch, so its listener does not post dialog work after the
        // activity is gone.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving it.
        if (this.playlistExpandable && !Radio106786_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        // Cancels the sync pass. It also loses its reference because a new task is made on the
        // next cache connect.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // Unbound unconditionally, which matches the unconditional bind in onStart.
        unbindService(this.cacheConnection);
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are forgotten, so setTrackTitle and resetProgress look them up again
        // after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If the permission is now
        // granted, the stored request is retried through the storage permission step. Otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingRingtoneType != -1) {
                    setSoundWithPermission(this.pendingPermissionRequest, this.pendingRingtoneType);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is a playlist index. -1 means the item did not come from the track menu, so
        // it is passed to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item and shows progress dialog 3. onPrepareDialog then starts the
        // fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        AudioItem audioItem2;
        Intent shareIntent;
        Intent cacheIntent;
        switch (groupId) {
            // Groups 1, 2 and 3 go through the write-settings grant first when it is missing, then
            // through the storage permission. The item index travels as the second argument.
            case 1:
                if (this.canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.canShare) {
                    shareIntent = null;
                    if (this.playlist != null) {
                        audioItem2 = this.playlist.getItem(itemId);
                        if (audioItem2 != null) {
                            String trackName = buildNowPlayingText(audioItem2);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.themeIconIndex)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", trackName);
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
            case 11:
                if (this.playlist != null) {
                    audioItem2 = this.playlist.getItem(itemId);
                    if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from IdGenerator. Intents with
                        // equal request codes and equal intents would otherwise resolve to the
                        // same PendingIntent.
                        int pendingCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackName = audioItem2.title;
                        Intent playIntent = new Intent(PLAY_COMMAND, null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio106786_PlaylistManager.getActionPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra(EXTRA_TITLE, trackName);
                        }
                        // The play intent carries a PendingIntent that can reload the playlist
                        // JSON, along with the playlist id and the manager's action prefix.
                        Intent loadIntent = Radio106786_PlaylistManager.createLoadIntent(this, "Radio106786_playlist.json");
                        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, pendingCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service takes the download directly, with the play
                            // intent to run afterwards. Otherwise the same request goes to the
                            // service as a DOWNLOAD intent with the AUTOPLAY extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem2.uri, false, true, pendingPlay);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem2.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    audioItem2 = this.playlist.getItem(itemId);
                    if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                        // Without a bound cache service the download is requested by intent with
                        // AUTOPLAY false. Otherwise requestDownload is called directly.
                        if (this.audioCacheService == null) {
                            cacheIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem2.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            this.audioCacheService.requestDownload(audioItem2.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem2 = this.playlist.getItem(itemId);
                    if (audioItem2 != null) {
                        this.audioCacheService.cancelDownload(audioItem2.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the item is the current track of the list the
                // service is playing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Progress is reset to 0 for the item. When it is the current track of the
                    // playing list, playback is stopped first. The rows are redrawn only if
                    // something changed.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    audioItem2 = this.playlist.getItem(itemId);
                    if (audioItem2 != null) {
                        // Deletion goes through a DELETE intent when the cache service is not
                        // bound, or through deleteCache when it is.
                        if (this.audioCacheService == null) {
                            cacheIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem2.uri);
                            startService(cacheIntent);
                        } else {
                            this.audioCacheService.deleteCache(audioItem2.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
}
