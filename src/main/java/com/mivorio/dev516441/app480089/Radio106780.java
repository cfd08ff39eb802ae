/*
 * Runs a radio playlist screen. It gets a playlist from resource arrays or from
 * Radio106780_PlaylistManager, shows it in a RecyclerView, and controls playback by sending action
 * intents to a bound AudioService. It mirrors the service's state back into the play/pause
 * buttons, the track title and the time label. onStart binds the audio and cache services and
 * registers three local broadcast receivers, and onStop undoes that and saves an expandable
 * playlist. Playlist-manager broadcasts replace the playlist, push it into the service and redraw
 * the list. Track info goes through two managed dialogs, and context-menu entries handle ringtone
 * assignment behind permission steps, sharing and cache downloads.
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

/**
 * Acts as the click listener for the transport buttons and as the PlaylistAdapter's track-click
 * and track-menu listener. Row taps arrive in onTrackClick, row menus are built in
 * onCreateTrackMenu, and the chosen entries come back through onContextItemSelected.
 */
public class Radio106780 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener  {
    /**
     * Ids for the two managed dialogs. onCreateDialog builds them and onPrepareDialog fills them
     * each time they are shown. removeDialog discards the progress dialog, so the next showDialog
     * creates a fresh one. Any other id goes to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track arrays contain an expandable entry. It selects the playlist-manager path
     * in onCreate, makes onStop save the playlist and makes onRestart reset AdManager. It is
     * carried across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it about the parent keyed by
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which playlist position
     * wait for a permission answer. -1 in either means nothing is pending, and each end of the
     * permission flow, whether granted, refused or cancelled, sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionCode = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * -1 marks it as unset. onCreate fills it once from AppInfo.getAppNameResId, and both share
     * paths pass it to AppInfo.getAppName to build the fallback share text.
     */
    int defaultColor = -1;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created once by showToast and then reused, so a new message replaces the shown text instead
     * of queueing another toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Colour used by applyToolbarColors for the transport icons and labels. The initial value
     * stays only until applyToolbarColors resolves a colour from a swatch or the toolbar theme.
     */
    private int themeColor = -536870913;
    private int derivedColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set before each
     * bindService, so onStart does not send a second bind while one is in flight. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PendingTask cacheWatcher;
    /**
     * The three sound flags start false, so onCreateTrackMenu leaves those entries out and
     * onContextItemSelected ignores their groups. Share starts true, so its entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmTimerAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read by onCreateOptionsMenu: when true the share item is pinned to the toolbar with the
     * share icon; when false it is removed from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Set when the activity is retaining an instance across a configuration change, and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed; show/hideRefreshAction only touch the action view while it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays it, and it is saved so the request survives rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * The running info lookup. It is cleared when a result is shown, when the progress dialog is
     * cancelled or when opening an asset fails, and onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog should be on screen. showTrackInfo sets it and the dialog's OK
     * and cancel handlers clear it. It is saved so onCreate can tell that the dialog was up before
     * recreation.
     */
    boolean showingTrackInfo;

    /**
     * The screen's playlist. It can be replaced by the service's own instance in
     * onServiceConnected, or by the playlist-manager's result when a load or expansion broadcast
     * arrives.
     */
    private Playlist playlist;
    /**
     * The last text given to setTrackTitle. It is saved under "StatusText" so the title survives
     * rotation, and the receiver compares it with the no_track string before blanking.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Flipped on every blink tick, so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's looper, the main thread for an activity, so info
     * results posted here touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none. It is consumed once by
     * whichever of refreshList or onServiceConnected first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification. It makes track 0 start
     * once if nothing else of this playlist is playing.
     */
    private boolean autoPlayPending;
    /**
     * Each tick toggles the time label's visibility. The Paused state starts it; Preparing,
     * Playing and Stopped stop it and force the label visible, so the label never stays hidden
     * after playback resumes.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and time label, then reposts itself after
     * 1000 ms only while the service still reports playing. The loop therefore ends on its own
     * once playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                // Nothing is scheduled while the service is not connected. The loop only resumes
                // when updatePlaybackUi posts it again.
                if (audioService != null) {
                if (seekBar != null) {
                int position = audioService.getPosition();
                // getPosition returns -1 when there is no position, and the label then reads 0:00.
                // For example, 75000 is handed to TimeFormatter.format instead.
                if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
                else {
                    // Without a seek bar, only the time label is refreshed and the repost goes
                    // through the label's view. onStop clears the seek bar, and only the Stopped
                    // broadcast looks it up again.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            }
        };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The text is stored in statusText before the view lookup, so it can be saved even while the
     * view is missing. The view is looked up lazily because onStop and playTrack drop the cached
     * reference.
     */
    private void setTrackTitle(String string) {
        statusText = string;

    if (trackTitleView == null) {
        trackTitleView = (TextView) findViewById(R.id.track_title);
}

    if (trackTitleView != null) {
        trackTitleView.setText(string);
    }
}

    /**
     * Moves the playlist's current index, hands the playlist to the service and starts the track
     * with a play intent carrying the index. Playback starts only when the adapter returns an item
     * for this position and the service is connected; otherwise only the index moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The action string comes from the service and the intent targets its runtime class.
            // startService starts the service with this intent and does not only bind it.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached title view makes the trackTitleView == null test in
            // updatePlaybackUi pass, so the new track's now-playing text is written.
            trackTitleView = null;

            // With no binding yet, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI. Otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    } // playTrack

    /**
     * Looks the label up lazily, because onStop does not keep view references; a missing label is
     * ignored.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    } // setCurrentTimeText

    /**
     * Does nothing unless the service is playing this playlist. The title is filled from the
     * service only when the cached title view was cleared; the label shows the position or 0:00.
     * The buttons are updated even when the service has no current track.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                // The progress loop starts one second later and only while playing; from then on
                // progressRunnable reposts itself.
                if ((audioService.isPlaying()) && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } // if audio service has a track
            else {
                    setCurrentTimeText("0:00");
                }

            updatePlayPauseButtons(audioService.isPlaying());
        } // if audio service is playing this playlist
    } // updatePlaybackUi

    /**
     * False when either side is missing. It guards the receiver, the buttons and prev/next, so
     * broadcasts and state that belong to another playlist are ignored here.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds share text for one item. With title "Song", artist "A" and year "1999" but no album
     * it gives "Song (A, 1999)"; with only album "B" it gives "Song (B)". The item's uri is
     * appended after a space when shouldShareUri is true. An untitled item falls back to its uri.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String iTitle = item.title;

            if ((iTitle != null) && (iTitle.length() > 0)) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                String iArtist = item.artist;
                String iAlbum = item.album;
                String iYear = item.year;

                if ((iArtist != null) && (iArtist.length() > 0)) {
                    hasArtist = true;
                }

                if ((iAlbum != null) && (iAlbum.length() > 0)) {
                    hasAlbum = true;
                }

                if ((iYear != null) && (iYear.length() > 0)) {
                    hasYear = true;
                }

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    iTitle += " (";

                    if (hasArtist) {
                        iTitle += iArtist;

                        if (hasAlbum) {
                            iTitle += ", " + iAlbum;
                        }

                        if (hasYear) {
                            iTitle += ", " + iYear;
                        }
                    } // if has artist
                    else {
                            if (hasAlbum) {
                                iTitle += iAlbum;

                                if (hasYear) {
                                    iTitle += ", " + iYear;
                                }
                            }
                            else {
                                    if (hasYear) {
                                        iTitle += iYear;
                                    }
                                }
                        } // if has album and year

                    iTitle += ")";
                } // if has artist, album, or year

                if (item.shouldShareUri()) {
                    if (iTitle.length() > 0) {
                        iTitle += " ";
                    }

                    iTitle += item.uri;
                }

                text = iTitle;
            } // if item has title
            else {
                    String itemUri = item.uri;

                    if ((itemUri != null) && (itemUri.length() > 0)) {
                        text = item.uri;
                    } // if item has uri
                } // if item has no title
        } // if item is not null

        // The text is always wrapped in the listening_to format, including the empty text produced
        // for a null item or one with neither title nor uri.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One LocalBroadcastManager instance registers and unregisters all three receivers, which
        // only receive broadcasts sent inside this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio106780_activity_title);


            // Swaps the music_controls stub for the radio_controls layout; NO_ID leaves the
            // inflated root with its own id. If inflation yields nothing, the stub is hidden.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

            if (stub != null) {
                stub.setLayoutResource(R.layout.radio_controls);
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();

                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }

            // The buttons are looked up once and routed to this activity's onClick.
            // updatePlayPauseButtons looks them up again if they are still null.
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

        // Fixed size means changes to the rows do not make the RecyclerView measure itself again.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }

        // True when the info dialog was showing or an info lookup was in progress before
        // recreation. It makes the playlist load below use a maximum age of 0.
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;

            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html" and "StartProgressWhenActionReady".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text puts the last title back in the controls before any
            // service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so that a refresh spinner requested before rotation is shown again when the
            // menu is rebuilt.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
                trackInfoPending = false;
            } // if savedInstanceState is null


        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is armed only when the activity is not being recreated and was not opened from
        // the notification. Rotating the screen or tapping the playback notification therefore
        // does not restart a track.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is not already loading, the expandable check decides between an
        // asynchronous load from "Radio106780_playlist.json" and a playlist built here from
        // resources.
        if (!Radio106780_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio106780_track_types, R.array.Radio106780_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms. That value is sent as the maximum age
                // unless track info was showing or pending, in which case 0 is sent.
                long maxAge24Hrs = 24 * 60 * 60 * 1000;
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? maxAge24Hrs : 0;
                Intent managerIntent = new Intent("com.mivorio.dev516441.app480089.Radio106780.PlaylistManager.action.LOAD", null,
                    this, Radio106780_PlaylistManager.class);
                managerIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106780_playlist.json");
                managerIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(managerIntent);
            } // if playlist contains "expandable" track
            else {
                    // Non-expandable case: the playlist is built at once from the four resource
                    // arrays under the fixed path, with shuffle taken from preferences and repeat
                    // off.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.path = "Radio106780/radio_playlist_30";

                    Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                            R.array.Radio106780_track_files,
                            R.array.Radio106780_track_titles,
                            R.array.Radio106780_track_descriptions,
                            R.array.Radio106780_track_types);

                    resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                    resourceExpander.shuffleMode = getPlaylistMode();
                    resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                    resourceExpander.ownerClassName = getClass().getName();

                    // The service is not bound yet, since binding starts in onStart, so
                    // refreshList only attaches the adapter and restores scroll. Autoplay waits
                    // for onServiceConnected.
                    playlist = resourceExpander.build();

                    refreshList();
                } // if playlist contains no "expandable" track
        } // if playlist manager is not loading
        else {
                // The manager is already loading, for example after rotation. The playlist stays
                // null until a LOADED or EXPANDED broadcast arrives; on a fresh start the refresh
                // item's need is recomputed here.
                if (savedInstanceState == null) {
                    playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio106780_track_types, R.array.Radio106780_track_files);

                    needRefreshAction = playlistExpandable;
                }

                // showRefreshAction only records the request when the menu does not exist yet, and
                // onCreateOptionsMenu shows the progress later.
                if (Radio106780_PlaylistManager.isExpanding(this)) {
                    showRefreshAction();
                }
            } // if playlist manager is loading

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch text colour yet, so the colour is read from the toolbar theme.
        applyToolbarColors(-1);

    } // onCreate

    @Override
    public void onStart() {
        super.onStart();

        // Rereading the player type on each start picks up changes made while the screen was
        // stopped.
        streamType = PodcastPreferences.getPlayerType(this);

        // Skips the bind when a connection exists or one is pending. The START intent carries
        // player type 3 in its extra.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start. Its connection callback starts the
        // CacheSyncTask.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so registrations never pile up across start/stop cycles.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106780.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106780.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106780.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106780.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        } // if playlistReceiver is null

        // When the service is still unbound this does nothing, and onServiceConnected repeats the
        // refresh once binding completes.
        updatePlaybackUi();
    } // onStart

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so a save is not queued on top of one in
        // progress.
        if (playlistExpandable && !Radio106780_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling the sync task also stops its loop, which checks isCancelled on each playlist
        // item, and makes onPostExecute skip the redraw.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // serviceBinding is cleared along with serviceBound so the next onStart binds again.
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

        // Dropping these references forces fresh lookups after restart. Because updatePlaybackUi
        // writes the title only when trackTitleView is null, the next refresh rewrites the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh spinner and clears a deferred request, so no progress state
        // carries over into the next start.
        hideRefreshAction();
    } // onStop

    @Override
    protected void onRestart() {
        super.onRestart();

        // The ad reset happens only for the expandable-playlist setup.
        if (playlistExpandable) {
            AdManager.reset();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The in-flight info item is saved only when one exists; onCreate treats its presence as
        // pending track info.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        
            // The dialog's scroll offset is captured only while it is showing. Otherwise no scroll
            // key is written and onCreate falls back to 0.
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

        // Written on every save, matching the keys onCreate reads back.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    } // onSaveInstanceState

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    } // onResume

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause stores the list position and current track before stop or
        // destruction.
        saveListState();
        retainingInstance = false;
    }// onPause

    @Override
    public void onDestroy() {
        // Cancelling the info task on destroy stops its result from reaching this finished
        // activity; the item and service references are dropped with it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share menu item visibility
        if (shareMenuVisible) {
            // When sharing is shown, the item is pinned as an always-visible action with the share
            // icon; otherwise it is removed from the menu.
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

        // Refresh menu item visibility
        if (needRefreshAction) {
            // The refresh item is kept and remembered only when a refresh action is needed. A
            // spinner request that came in before the menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
                // Without a refresh action the item is removed and the reference cleared, so
                // show/hideRefreshAction do not touch a stale item.
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    } // onCreateOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.refresh:
            {
                // The list position is saved before asking the manager to expand; the new playlist
                // arrives later through the PLAYLIST_EXPANDED broadcast.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

        // This item only shows a no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The shuffle items change both playlists and the preference but show no toast, because
        // they pass null notification text.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_all:
            // The repeat items count as handled only when a playlist exists; otherwise the item
            // goes to the superclass.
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

        // The toolbar stop item sends the service's stop action when connected, and is consumed
        // either way.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.share:
            {
                String text = "";

                // Prefers the service's now-playing text, unless it is empty or equals no_track.
                // The current item's uri is added when shouldShareUri allows it. The local
                // statusText here shadows the field, which stays untouched.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String statusText = audioService.getNowPlayingText();

                    if ((statusText != null) && (statusText.length() > 0) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, statusText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.shouldShareUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } // if player is active
                else {
                        // With no active track in the service, the text comes from the playlist's
                        // own current item, when it has one.
                        if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            text = buildNowPlayingText(currentItem);
                        }
                    }

                // Empty text falls back to the app name, so the share intent always carries some
                // text.
                if (text.length() == 0) {
                    String streamTitle = AppInfo.getAppName(this, defaultColor);
                    text = getString(R.string.listening_to, streamTitle);
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(share);
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            // Hands this playlist to the service and plays the playlist's current index, or 0
            // without a playlist, with player type 3 in the extras.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                } // if player is active
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                } // if player is active
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                } // if player is active
                break;

            // Prev and next go to the service only while it plays this playlist. Otherwise they
            // move the local index and redraw the rows, changing the selection without starting
            // playback.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } // if stopped
                    else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } // if stopped
                    else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE according to the saved or current mode, and
            // shows a toast naming the new state.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                break;

            case R.id.indicator_repeat:
                {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                    // playlist counts as OFF, so the first tap turns on single-track repeat.
                    switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                    } // switch (mode)
                }
                break;
            } // switch v.getId()
        } // if v is not null
    } // onClick



    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bkgColor, int textColor) {
        // -1 means the swatch has no background colour; then the controls keep their background
        // and only the text colour is applied.
        if (bkgColor != -1) {
            toolbarColor = bkgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    } // onToolbarSwatchReady

    /**
     * The empty body replaces the superclass implementation, which is therefore not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    private void applyToolbarColors(int textColor) {
        // -1 means no swatch text colour, so the text colour of the toolbar theme is used. If that
        // theme attribute does not resolve, themeColor keeps its previous value.
        if (textColor == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (attr != 0) {
                int normalizedTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                themeColor = normalizedTextColor;
            }
        }
        else {
                themeColor = textColor;
            }

        // derivedColor starts equal to themeColor and becomes the theme's accent colour when the
        // toolbar theme resolves.
        derivedColor = themeColor;

        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            derivedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), themeColor);
        }

        // SRC_IN keeps each icon's shape and paints it solid in themeColor. The title and time
        // labels get the same colour, so all controls match the toolbar.
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    } // applyToolbarColors

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio106780_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag set here is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container that onCreate filled.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a later save does not
                            // bring the dialog back.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

            break;

        case DIALOG_GETTING_TRACK_INFO:
            // Indeterminate, because the lookup reports no progress.
            ProgressDialog prog = new ProgressDialog(this);
            dialog = prog;

            String message = getString(R.string.getting_track_info);

            prog.setMessage(message);
            prog.setIndeterminate(true);
            prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog cancels the running lookup, drops the pending item
                        // and removes the dialog. The next request therefore creates a new dialog
                        // and a new task.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        } // if we have a pending task
                    } // onCancel
                });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        } // switch (id)

        return dialog;
    } // onCreateDialog

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Fills the dialog only while showingTrackInfo is set. Each of the artist, album,
            // year, shoutcast and description sections hides its heading, divider and text when
            // its value is null or empty, and otherwise shows them with the text.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    // An empty or null title is replaced by the track_has_no_title string.
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                        getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (!((trackInfoArtist != null) && (trackInfoArtist.length() > 0))) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);

                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (!((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);

                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (!((trackInfoYear != null) && (trackInfoYear.length() > 0))) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);

                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (!((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);

                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (!((trackInfoDescription != null) && (trackInfoDescription.length() > 0))) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the dialog's layout.
                            // Until then the ScrollView has no content height to scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            } // if scroll view is not null
                        }
                    }
            } // if showingTrackInfo
            break;

        case DIALOG_GETTING_TRACK_INFO:
            {
                AudioItem item = gettingTrackInfoItem;

                // Preparing the progress dialog starts the lookup. Live streams use
                // StreamInfoTask2, assets use AssetInfoTask and other items use StreamInfoTask. A
                // null item posts the error runnable instead.
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();

                    if (isStream) {
                        // A stream whose uri equals lastBadHtml skips the network lookup and goes
                        // straight to showTrackInfo with an empty result.
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfoItem = item;

                            Radio106780StreamInfoListener listener = new Radio106780StreamInfoListener(this, item);
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        } // if item is not a previously bad .pls
                        else {
                                showTrackInfo(item, MediaResult.empty());
                            } // if item is a previously bad .pls
                    } // if item is a stream
                    else {
                            gettingTrackInfoItem = item;

                            Radio106780TrackInfoListener listener = new Radio106780TrackInfoListener(this, item);

                            if (item.isAsset()) {
                                AssetInfoTask task2 = new AssetInfoTask(listener);
                                trackInfoTask = task2;

                                try {
                                    String fileName = item.uri;
                                    String folder = (playlist != null) ? playlist.folder : null;
                                    // The asset path joins the playlist folder and the uri. Folder
                                    // "music" with uri "a.mp3" gives "music/a.mp3"; a null or
                                    // empty folder uses the uri alone.
                                    String path = ((folder != null) && !"".equals(folder)) ? (folder + "/" + fileName) : fileName;
                                    AssetFileDescriptor afd = getAssets().openFd(path);

                                    task2.execute(new AssetFileDescriptor[]{ afd });
                                } // try
                                catch (IOException ex) {
                                    // If opening the asset fails, the task state is cleared and a
                                    // fallback runnable is posted, so the progress dialog is not
                                    // left waiting for a result.
                                    ex.printStackTrace();

                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;

                                    if (handler != null) {
                                        handler.post(new Radio106780TrackInfoFallback(this, item));
                                    }
                                } // catch
                            } // if item is from assets
                            else {
                                    StreamInfoTask task = new StreamInfoTask(listener);
                                    trackInfoTask = task;
                                    task.execute(new String[]{ item.uri });
                                } // if item isn't from assets
                        } // if item isn't a stream
                } // if gettingTrackInfoItem != null
                else {
                        if (handler != null) {
                            handler.post(new Radio106780TrackInfoError(this));
                        }
                    }
            }
            break;
        }
    } // onPrepareDialog

    /**
     * Volatile, so a write from one thread is seen by reads on another. It is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null url that differs from lastBadHtml. With lastBadHtml "x", the url "x"
     * gives false and "y" gives true.
     */
    private boolean isNewBadHtml(String url) {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * These fields hold the contents of the info dialog between showTrackInfo and onPrepareDialog,
     * and are saved and restored across recreation.
     */
    AudioItem gettingTrackInfoItem;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Creates the adapter on first use with this activity as both listeners, and later only swaps
     * its playlist. It then restores the saved scroll position and runs the one-time autoplay
     * check.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio106780);

            recyclerView.setAdapter(adapter);
        }
        else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            
            // Autoplay starts only when the service is stopped, or paused on a different playlist.
            // Both flags are cleared even when nothing starts, so autoplay is tried at most once;
            // for example, autoPlayTrack 2 with the service paused on this playlist plays nothing.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } // if autoPlayTrack >= 0
            else {
                    // A pending launch autoplay starts track 0 under the same
                    // stopped-or-paused-elsewhere rule.
                    if (autoPlayPending) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                            playTrack(0);
                        }

                        autoPlayPending = false;
                    } // if autoPlayPending
                } // if autoPlayTrack < 0
        } // if the playlist is not null
    } // refreshList

    /**
     * Whether the refresh menu item is kept. It is set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu can do it later.
     */
    private void showRefreshAction() {
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
                startProgressWhenReady = false;
            } // if refreshMenuItem is not null
            else {
                    startProgressWhenReady = true;
                }
    }

    /**
     * Also clears any deferred request, so a menu built later does not show a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void showTrackInfo(final AudioItem item, final MediaResult result) {
        // The task state is cleared at once, before the UI work that is posted to the handler.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        String shoutcastInfo = "";

                        // MediaResult.empty() is compared by reference, so only that shared empty
                        // instance and null skip the stream details.
                        if ((result != null) && (result != MediaResult.empty())) {
                            String line = System.getProperty("line.separator");

                            // A non-empty song title is placed under the item title after two line
                            // separators. Title "Station" with song "Tune" gives "Station", a
                            // blank line, then "Tune".
                            trackInfoTitle = (result.getSongTitle().length() > 0) ? (item.title + line + line + result.getSongTitle()) : item.title;

                            // Five lines: online when status is non-zero and offline otherwise,
                            // then current and unique listeners, peak, maximum and bitrate.
                            shoutcastInfo = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + line +
                                getString(R.string.metadata_bitrate, result.bitrate);
                        } // if (result != null) and (result != MediaResult.empty)
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Artist, album and year are set to empty strings, so onPrepareDialog
                        // hides those sections for this kind of result.
                        trackInfoShoutcast = shoutcastInfo;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        trackInfoDescription = item.description;

                        // Scroll starts at the top for a new result; only recreation restores a
                        // saved offset.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        showDialog(DIALOG_TRACK_INFO);
                        isNewBadHtml(item.uri);
                    } // run
                }); // Runnable()
        } // if handler != null
    } // showTrackInfo

    /**
     * Static entry points that act on a given instance. showStreamInfo delegates to showTrackInfo;
     * the reset and clear helpers assign the field and return the matching 0 or null.
     */
    static void showStreamInfo(Radio106780 radio, AudioItem item, MediaResult result) {
        radio.showTrackInfo(item, result);
    }

    static int resetTrackInfoScroll(Radio106780 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106780 radio) {
        radio.gettingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106780 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Receives the audio service's state, position, now-playing text, track and error broadcasts.
     * Every broadcast is dropped while the service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the state extra is missing, and
                // IllegalArgumentException when its name is not a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                // Preparing shows the pause button, stops the blinking and resets the progress to
                // 0:00 before any position arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if (blinkTask != null) {
                        if (currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);

                    if (blinkTask != null) {
                        if (currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                // Paused brings back the play button and starts blinking the time label.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                    break;

                // Stopped looks up the seek bar again, since onStop dropped it, and resets
                // progress and buttons. The title is blanked unless it already shows the no_track
                // text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinkTask != null) {
                        if (currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }

                // The rows are redrawn after every state change, so each row can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0, which shows 0:00.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                        int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

            }
            else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes no_track. Non-empty text is blanked while the
                // service is stopped and the title is not already no_track, so a stopped player
                // does not show a stale track name.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                else {
                        text = getString(R.string.no_track);
                    }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
            } // if ACTION_TRACK_CHANGED
            else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                String errorText = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        } // onReceive
    } // class AudioServiceReceiver

    private void updatePlayPauseButtons(boolean playing) {
        // A playing state counts only for this playlist, so a different playlist playing in the
        // service leaves the play button visible. Exactly one of play and pause is shown.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                    playButton.setVisibility(View.VISIBLE);
                }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                    pauseButton.setVisibility(View.GONE);
                }
        }
    } // updatePlayPauseButtons

    private ServiceConnection playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // The binder exposes the service through serviceRef.get(); the null checks below
                // cover the case where it returns null.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceRef.get();

                serviceBound = true;

                updatePlaybackUi();

                // If the service connects while paused on this playlist, the blinking starts at
                // once rather than waiting for the next state broadcast.
                if ((audioService != null) && isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                } // if audioservice is playing this playlist

                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean serviceEmpty = ((servicePlaylist == null) || (servicePlaylist.size() == 0));

                    // An empty service receives this playlist. When the service already holds the
                    // same playlist, the screen adopts the service's instance, with its current
                    // index and state, and points the adapter at it.
                    if (serviceEmpty) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }

                    // The same one-time autoplay rule as refreshList. Whichever of the two runs
                    // first with both a playlist and a service consumes the flags.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlayingThisPlaylist())) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                                if (audioService.isStopped() ||
                                    (audioService.isPaused() && !isPlayingThisPlaylist())) {
                                    playTrack(0);
                                }
                                autoPlayPending = false;
                            }
                } // if playlist and audiosevice are both not null
            } // onServiceConnected

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is reset here.
                serviceBound = false;
            }
        };

    /**
     * Preference file for the shuffle and repeat modes, separate from the activity's own
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);

    }

    private Playlist.ShuffleMode getPlaylistMode() {
        String savedName = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode savedMode = (savedName != null) ? Playlist.ShuffleMode.valueOf(savedName) : null;

        // Without a saved mode, it falls back to the playlist's mode, then the service's mode,
        // then SEQUENTIAL.
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                    savedMode = audioService.getShuffleMode();
                }
            else {
                    savedMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
        }

        return savedMode;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to 0 so the list starts
     * at the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    } // restoreScrollPosition

    /**
     * Stores the first fully visible row, plus the playlist's state name and current index when a
     * playlist exists. commit writes synchronously, so the values are on disk before the pause
     * completes.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, for example for an empty list or one with no fully visible row, is
            // stored as 0.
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
        } // if layoutManager != null
    } // saveListState

    /**
     * Null or empty text is ignored. The single Toast is reused, so a new message replaces the
     * current one.
     */
    private void showToast(String s) {
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        } // if s is not empty
    } // showToast

    /**
     * Sets the mode on both the local playlist and the service's playlist, which may be the same
     * object, and then saves it. A later getPlaylistMode call returns it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notificationText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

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

        if ((notificationText != null) && (notificationText.length() > 0)) {
            showToast(notificationText);
        }
    } // setShuffleMode

    /**
     * Goes through the service's setRepeatMode rather than writing the service playlist directly,
     * then updates the local playlist and saves "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText) {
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

        if ((notificationText != null) && (notificationText.length() > 0)) {
            showToast(notificationText);
        }
    } // setRepeatMode

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Created and run each time the cache service connects; onStop cancels it.
     */
    private CacheSyncTask syncTask;

    /**
     * Runs in the background to reconcile each playlist item's cache record with the files on disk
     * and with current playback. It returns whether any record changed, and onPostExecute redraws
     * the rows only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground reads every field through it.
         */
        Radio106780 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean queued = CacheSettings.isAutoDownloadEnabled();

                // With the audio service connected, the current item is the service's item only
                // when it is playing this playlist; otherwise AudioItem.empty() stands in.
                if (radio.audioService != null) {
                    boolean isSamePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem current = isSamePlaylist ?
                        radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();

                    // isCancelled is checked on every item, so cancelling from onStop stops the
                    // loop between items.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (radio.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(path);

                                // A record marked downloaded becomes not downloaded when the cache
                                // is disabled, its file name is empty or its file no longer
                                // exists.
                                if (cacheItem.downloaded) {
                                    boolean isReachable = (enabled && (radio.audioCacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!isReachable) {
                                        radio.audioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag is resolved
                                    // both ways: the flag is set when the file is reachable, and
                                    // the state falls to NONE when it is not. Either way it counts
                                    // as a change.
                                    boolean isReachable = (enabled && (radio.audioCacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (isReachable) {
                                        radio.audioCacheService.setItemDownloaded(path, true);
                                    }
                                    else {
                                            radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                        }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued items are requested again, but
                                // only downloadable non-stream ones.
                                if (queued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) &&
                                    (!isSamePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark left on any item that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            } // if item is downloaded

                            // The current item is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused. Other states leave its record unchanged.
                            if (isSamePlaylist && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                            radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                        }

                                    changed = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                        radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                            }
                        } // if item != null
                    } // for each item
                } // if audioService != null
                else {
                        // Without an audio service, only the file checks run; playback marks are
                        // left as they are.
                        int count = radio.playlist.size();

                        for (int i = 0; (i < count) && !isCancelled(); i++) {
                            AudioItem item = radio.playlist.getItem(i);

                            if (item != null) {
                                String path = item.uri;

                                if (radio.audioCacheService.hasItem(path)) {
                                    CacheItem cacheItem = radio.audioCacheService.getItem(path);

                                    if (cacheItem.downloaded) {
                                        boolean isReachable = (enabled && (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                        if (!isReachable) {
                                            radio.audioCacheService.setItemDownloaded(path, false);
                                            changed = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                            boolean isReachable = (enabled && (radio.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                    new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                            if (isReachable) {
                                                radio.audioCacheService.setItemDownloaded(path, true);
                                            }
                                            else {
                                                    radio.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                                }

                                            changed = true;
                                        }
                                } // if item is downloaded
                            } // if item != null
                        } // for each item
                    } // if audioService == null
            } // if playlist and cacheService are both not null
            else if (radio.playlist != null) {
                    AudioCacheService service = radio.audioCacheService;
                } // if cacheService == null

            return changed;
        } // doInBackground

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean returned by doInBackground is unboxed here.
            Boolean changed = (Boolean) result;

            // A cancelled task or a run without changes skips the redraw.
            if (!isCancelled() && changed && (radio.recyclerView != null)) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    } // class CacheSyncTask

    /**
     * Builds a base playlist with the same path and settings as onCreate and hands it to the
     * manager through setCurrentPlaylist. It then sends EXPAND with the four array ids, the file
     * name and a request to save afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106780.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio106780_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio106780/radio_playlist_30";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The playlist is handed over before the intent is sent.
        Radio106780_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106780_track_files);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106780_track_titles);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106780_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106780_track_types);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106780_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Starts the refresh spinner, which hideRefreshAction stops on either the expanded or the
        // error broadcast.
        showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through the static setter, then sends SAVE with
     * the same json file name that loading uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106780.PlaylistManager.action.SAVE", null,
                this, Radio106780_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106780_playlist.json");

        Radio106780_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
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

    /**
     * Handles the playlist manager's broadcasts: LOADED and EXPANDED replace the playlist,
     * NOT_LOADED falls back to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app480089.Radio106780.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds the same one as the old playlist, and false without a service.
                boolean isSamePlaylist = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio106780_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded playlist always gets repeat OFF and the saved shuffle mode,
                    // whatever was stored with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Pushes the new playlist into the service, keeping the service's current
                    // track selected, before the list is redrawn.
                    syncServicePlaylist(playlist);

                    // refreshList also runs the pending autoplay, so a launch that waited for the
                    // load can start here.
                    refreshList();

                    // Writes the loaded playlist back to the json file with the mode settings
                    // applied above.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the controls and starts the blinking when the service turns out to
                    // be paused on this playlist.
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    } // audioService is playing this playlist and is paused

                } // if newPlaylist != null
            } // if playlist is loaded
            else if ("com.mivorio.dev516441.app480089.Radio106780.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved playlist could be loaded, so it is rebuilt by expansion, which also
                    // saves it.
                    expandPlaylist();
                }
            else if ("com.mivorio.dev516441.app480089.Radio106780.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same handling as LOADED, without the save, because the EXPAND request
                    // already asked the manager to save after expanding.
                    boolean isSamePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                    Playlist newPlaylist = Radio106780_PlaylistManager.getCurrentPlaylist();

                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);

                        refreshList();

                        if (isSamePlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    } // if newPlaylist != null

                    // The spinner stops whether or not a playlist came back.
                    hideRefreshAction();
                }
            else if ("com.mivorio.dev516441.app480089.Radio106780.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                }
            else if ("com.mivorio.dev516441.app480089.Radio106780.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");

                    if (statusString != null) {
                        // valueOf throws IllegalArgumentException for an unknown status name. Only
                        // ERROR_EXPANDING has an effect, stopping the spinner.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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
    } // class PlaylistManagerReceiver extends BroadcastReceiver

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.init();

                // The service's playlist is compared with the field playlist, which the callers
                // have already set to newPlaylist.
                if (!servicePlaylist.matches((Object) playlist))
                {
                    // When the service holds a different playlist, it keeps it and the method
                    // returns without handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is reused as is when it points at the service's current
                    // item. Otherwise the current item is searched for in the new playlist, first
                    // by item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            // For example, if the service plays uri "u" and the new playlist has
                            // "u" at index 5, index becomes 5.
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else {
                                index = -1;
                            }
                    } // if audio was not playing the current track

                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } // if current playlist differs from servicePlaylist

                // Copies the service's playback state into the new playlist, so rows can show
                // whether its track is playing.
                newPlaylist.state = audioService.getState();
            } // if servicePlaylist != null

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        } // if audioService != null and playlist != null
    } // syncServicePlaylist

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The group id selects the action (6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share) and the item id carries the row position; onContextItemSelected reads both back.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    // The info entry is added only when the row has an item; otherwise the header
                    // uses the generic menu title.
                    contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                    }

                // Ringtone also requires a phone radio, because setAsRingtoneOrSound refuses
                // ringtones on devices without telephony.
                if (ringtoneAllowed && hasTelephony()) {
                    contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundAllowed) {
                    contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmTimerAllowed) {
                    contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }

            } // if position is within range of playlist
        } // if playlist != null
    } // onCreateTrackContextMenu

    /**
     * 50 is the request code used when requestWriteSettingsForRingtone opens the write-settings
     * screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With write access now granted, the pending request continues to the
                // storage-permission step. Without it, the pending request is dropped.
                if ((pendingPermissionType != -1) && (pendingPermissionCode != -1)) {
                    requestStoragePermissionForRingtone(pendingPermissionType, pendingPermissionCode);
                }
            }
            else {
                    pendingPermissionType = -1;
                    pendingPermissionCode = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or
     * outside-tap dismissal goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener yesListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesListener)
            .setNegativeButton(android.R.string.cancel, yesListener)
            .setOnCancelListener(cancelListener)
            .create();

        dialog.show();
    }

    /**
     * Records the request as pending. When storage permission is missing, it either explains first
     * or requests it at once, using the sound type (1, 2 or 3) as the request code so
     * onRequestPermissionsResult can map it back.
     */
    private void requestStoragePermissionForRingtone(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionCode = position;

        boolean permissionGranted =
            (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED);

        if (!permissionGranted) {
            boolean shouldShowRequestPermissionRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The rationale dialog's OK button requests the permission with the pending type as
            // code, and its Cancel button drops the pending request.
            if (shouldShowRequestPermissionRationale) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio106780.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionCode = -1;
                        }
                    });
            }
            else {
                    ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
                }
        }
        else {
                // Permission already granted: the sound is set at once, and the pending values are
                // cleared since no callback will follow.
                switch (type) {
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
                }

                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
    } // requestStoragePermissionForRingtone

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        // The request code is the sound type, and pendingPermissionCode supplies the position. An
        // empty grantResults array, from an interrupted request, sets nothing.
        case 1:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case 2:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case 3:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtoneOrSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared for every request code, including codes passed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    } // onRequestPermissionsResult

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE, as on a device
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        boolean telephony = true;

        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            telephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return telephony;
    }

    /**
     * Before API 23 no special grant is needed. From API 23 the app must hold write access to
     * system settings.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private void requestWriteSettingsForRingtone(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionCode = position;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));

                        // The OK button opens the system write-settings screen for this package
                        // with request code 50, and onActivityResult continues from there.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionCode = -1;
                }
            });
    } // requestWriteSettingsForRingtone

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for ringtones. SetRingtoneService receives the item, the playlist folder and the
     * type. Each failed check shows its own toast.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent setRingtoneIntent =
                                new Intent(this, SetRingtoneService.class);

                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(setRingtoneIntent);
                        } // if device can make or receive phone calls
                        else {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                    } // if item is not a stream
                    else {
                            Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        }
                } // if item is not null
                else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
            } // if playlist != null
            else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
        }
        else {
                Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            }
    } // setAsRingtoneOrSound

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value. The callers pass only these three.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = 0;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    } // getRingtoneTypeName

    /**
     * The item id is the row position and the group id is the action. An id of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Stores the item and shows the progress dialog, whose onPrepareDialog starts the lookup.
        case 6:
            if (playlist != null) {
                AudioItem tmpItem = playlist.getItem(index);

                if (tmpItem != null) {
                    gettingTrackInfoItem = tmpItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;

        // Write access to system settings is secured first, then storage permission, before the
        // sound is set.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermissionForRingtone(1, index);
                }
                else {
                        requestWriteSettingsForRingtone(1, index);
                    }
            }
            return true;

        case 2:
            if (notificationSoundAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermissionForRingtone(2, index);
                }
                else {
                        requestWriteSettingsForRingtone(2, index);
                    }
            }
            return true;

        case 3:
            if (alarmTimerAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermissionForRingtone(3, index);
                }
                else {
                        requestWriteSettingsForRingtone(3, index);
                    }
            }
            return true;

        case 4:
            if (shareAllowed) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);

                    if (playlistItem != null) {
                        String text = buildNowPlayingText(playlistItem);

                        // Items shared from a row use the same text builder as the toolbar share,
                        // with the app-name fallback.
                        if (text.length() == 0) {
                            String streamTitle = AppInfo.getAppName(this, defaultColor);
                            text = getString(R.string.listening_to, streamTitle);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                }
                else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            return true;

        case 11:
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(index);

                if ((playlistItem != null) && playlistItem.isDownloadable() &&
                    !playlistItem.type.isLiveStream()) {
                    // Play the file after it's downloaded
                    int requestCode = IdGenerator.next();
                    Playlist tmpPlaylist = playlist;
                    String title = playlistItem.title;

                    // Builds the play intent that the cache service fires once the download
                    // finishes. It carries the index, player type 3, playlist id, manager prefix,
                    // title and a pending load intent for the playlist file.
                    Intent playIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);

                    if (tmpPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", tmpPlaylist.id);
                    }

                    playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio106780_PlaylistManager.getActionPrefix());

                    if ((title != null) && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio106780_PlaylistManager.buildLoadIntent(this,
                            "Radio106780_playlist.json");

                    playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this,
                            IdGenerator.next(), loadIntent, 0));

                    // Each PendingIntent uses a fresh request code from IdGenerator. The platform
                    // treats PendingIntents that differ only in their extras and share a request
                    // code as the same one, so fresh codes keep each download's intents apart.
                    PendingIntent pendingIntent =
                        PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (pendingIntent != null) {
                        // A bound cache service downloads directly. Otherwise a DOWNLOAD intent
                        // carries the uri, autoplay true and the play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(playlistItem.uri, false, true, pendingIntent);
                        }
                        else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            } // if cacheService == null

                        // Leaving the switch by break, instead of returning, runs the analytics
                        // calls below.
                        break;
                    } // if pendingIntent != null
                    else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } // if pendingIntent == null
                } // if item != null and is from Internet
            } // if playlist != null

            return true;

        // Downloads without autoplay, again only for downloadable non-stream items.
        case 12:
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(index);

                if ((playlistItem != null) && playlistItem.isDownloadable() &&
                    !playlistItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.requestDownload(playlistItem.uri);
                    }
                    else {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } // if cacheService == null
                } // if item != null and is from Internet
            } // if playlist != null

            return true;

        // Cancelling a download needs the bound cache service; without it nothing happens.
        case 13:
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem playlistItem = playlist.getItem(index);

                if (playlistItem != null) {
                    audioCacheService.cancelDownload(playlistItem.uri);
                }
            }

            return true;

        // Deletes the cached copy, directly through the bound service or with a DELETE intent when
        // it is not bound.
        case 19:
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(index);

                if (playlistItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(playlistItem.uri);
                    }
                    else {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", playlistItem.uri);
                            startService(deleteIntent);
                        } // if cacheService == null
                } // if item != null
            } // if playlist != null

            return true;

        // Resets the saved progress to 0. If the track is the service's current one, playback
        // stops first. The rows are redrawn only when a reset happened.
        case 18:
            if ((audioService != null) && (playlist != null)) {
                boolean forgot = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();

                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                    }

                    forgot = true;
                }
                else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        forgot = true;
                    }

                if (forgot) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            return true;

        // Stop and pause act only on the track the service is currently playing from this
        // playlist.
        case 17:
            if ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return true;

        case 16:
            if ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return true;

        // Both play groups start the selected track.
        case 14:
        case 15:
            playTrack(index);
            break;

        // Unknown groups go to the superclass; every other group above has already returned or
        // broken out.
        default:
            return super.onContextItemSelected(item);
        } // switch (item.getGroupId())

        getEventName();
        getActivityTitleForAnalytics();

        return true;
    } // onContextItemSelected

    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // After the cache service connects, the sync task starts right away, so its
                // reconciliation runs each time the activity binds.
                ServiceBinder binder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceRef.get();

                cacheServiceBound = true;

                // Selects the shared cache file and calls mergeAndDelete with this screen's own
                // cache file name, both before the sync task reads any records.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio106780_cache.dat");
                syncTask = new CacheSyncTask();
                syncTask.radio = Radio106780.this;
                syncTask.execute();
            } // onServiceConnected

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // cacheWatcher is cleared along with the bound flag.
                cacheServiceBound = false;
                cacheWatcher = null;
            }
        };
} // class Radio106780
