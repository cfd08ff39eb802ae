/*
 * Lists a fixed audio playlist, plays its tracks through a bound AudioService, and keeps a bound
 * AudioCacheService's per-track records in step with what is playing. The playlist is either built
 * at once from four parallel resource arrays or, when expandable, loaded or expanded by
 * Radio106778_PlaylistManager, which hands the result over through a static slot and announces it
 * with local broadcasts caught by PlaylistManagerReceiver. onStart binds both services and
 * registers three receivers, and onStop undoes each of these. When AudioService connects,
 * serviceConnection reconciles the activity's playlist with the service's and carries out any
 * pending auto-play. Long-pressing a track opens a context menu whose group id picks the action
 * and whose item id carries the track position; the actions lead to the track-info dialogs, a
 * permission chain for ringtones, sharing or cache operations.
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

public class Radio106778 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Shown as the toolbar title in onCreate and returned as the analytics title.
     */
    private static final int ACTIVITY_TITLE = R.string.Radio106778_activity_title;
    /**
     * Cache record file selected in AudioCacheService on every connect; the per-activity file
     * "Radio106778_cache.dat" is merged into it and deleted right after.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Asset path given to every PlaylistExpander built here, both for the direct build in onCreate
     * and for expandPlaylist.
     */
    private static final String PLAYLIST_FOLDER = "Radio106778/radio_playlist_28";

    /**
     * File name the playlist manager loads from, saves to and expands into; it is also baked into
     * the reload intent attached to download-and-play requests.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio106778" + "_playlist.json";
    /**
     * The four arrays below are parallel per-track lists of asset files, titles, types and
     * descriptions; they go either to the manager for expansion or to fromResources for a direct
     * build.
     */
    private static final int PLAYLIST_ASSET_SUBFOLDER_ID = R.array.Radio106778_track_files;
    private static final int PLAYLIST_TITLES_ID = R.array.Radio106778_track_titles;
    private static final int PLAYLIST_TYPES_ID = R.array.Radio106778_track_types;
    private static final int PLAYLIST_DESCRIPTIONS_ID = R.array.Radio106778_track_descriptions;

    /**
     * These three request codes double as pendingType values for ringtone, notification sound and
     * alarm; requestStoragePermission and onRequestPermissionsResult map them to ringtone types 1,
     * 2 and 4 for setTrackAs.
     */
    private static final int REQUEST_MARSHMALLOW_PERMISSIONS = 1;
    private static final int REQUEST_MARSHMALLOW_PERMISSIONS_1 = 2;
    private static final int REQUEST_MARSHMALLOW_PERMISSIONS_2 = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * ringtone chain.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog;
     * preparing the progress dialog starts the info lookup whose result opens the info dialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable is its only
     * caller here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Null until onServiceConnected and again after onDestroy, so nearly every use is guarded by a
     * null check.
     */
    private AudioService service;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null while the cache binding is down; cache actions then fall back to starting
     * AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set on each cache connection and cancelled in onStop, so a stopped activity does not keep
     * walking the playlist in the background.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View infoView;
    /**
     * Vertical scroll of the info dialog, saved and restored across recreation and reset to 0 for
     * each newly shown result.
     */
    int infoScrollY;
    /**
     * The six track fields below are the text shown by the info dialog; setTrackInfo fills them,
     * the bundle keeps them, and onPrepareDialog hides any row whose text is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; saved under "GettingTrackInfo" so the lookup can restart
     * after recreation, and cleared once a result or failure arrives.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewUrl: a live stream whose uri equals this value skips the network lookup and
     * shows an empty result instead.
     */
    volatile String lastBadHtml;
    /**
     * When true the playlist goes through the manager, onStop saves it and onRestart calls
     * AdManager.reset; kept in the bundle so recreation does not recompute it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a refresh spinner requested before the menu item existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open, so onPrepareDialog fills it and onSaveInstanceState
     * captures its scroll.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingTask pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * App name resource id, resolved once in onCreate and used when share text would otherwise be
     * empty.
     */
    int appNameId = -1;
    /**
     * pendingType and pendingItemIndex carry one ringtone request across the rationale dialog, the
     * settings screen and the permission prompt; -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Icon and text colour applied by applyThemeColor; the initial value stays until a toolbar
     * theme or swatch supplies one.
     */
    private int themeColor = -536870913;
    private int themeTintColor = -536870913;
    /**
     * serviceBound is set by the connection callbacks; bindingRequested keeps onStart and
     * playTrack from issuing a second bind while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    /**
     * Context-menu switches checked both when the menu is built and again when an item is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blink runnable applies to the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so work posted to it runs on the thread that constructs the
     * activity.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once, by updateAdapter or by onServiceConnected, whichever finds both playlist and service
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; binding is made in onStart or playTrack and dropped in onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            /*We've bound to AudioService, cast the IBinder and get the AudioService instance*/
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before reconciliation and does nothing unless the service already holds this
            // playlist.
            updateUi();

            // A paused track of this playlist makes the time text blink, as the Paused broadcast
            // does.
            if (service != null && isPlayingPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciliation needs both the playlist and the service; while the playlist is still
            // loading, PlaylistManagerReceiver does this work later through
            // applyPlaylistToService.
            if (playlist != null && service != null) {
                Playlist aPlaylist = service.getPlaylist();
                // An empty or missing service playlist means there is nothing to preserve, so ours
                // is handed over with autoplay off.
                if (aPlaylist == null || aPlaylist.size() == 0) {
                    /*We didn't find relevant playlist data in the service - update the service with ours*/
                    service.setPlaylist(playlist);
                    service.playerType = 3;
                    service.setAutoPlay(false);
                } else {
                    /*The service holds the same playlist - use its instance*/
                    if (playlist.isSamePlaylist(aPlaylist)) {
                        playlist = aPlaylist;
                        service.playerType = 3;
                        service.setAutoPlay(false);

                        // Rebinds the list to the adopted instance so rows are drawn from the same
                        // object the service advances.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aPlaylist);
                        }
                    }
                }

                // An explicit track wins over autoPlayFirst. Playback starts only when the service
                // is stopped or paused on another playlist, so a track already running from this
                // list keeps playing; both flags are cleared either way so a later reconnect does
                // not start playback again.
                if (autoPlayTrack >= 0) {
                    if (service.isStopped() || (service.isPaused() && !isPlayingPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (service.isStopped() || (service.isPaused() && !isPlayingPlaylist())) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; it is bound on every onStart and unbound on every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            /*We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance*/
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The file is selected first, then the older per-activity file is merged in, and only
            // then does the sync task start reading cache records.
            cacheService.selectFile(CACHE_FILENAME);
            cacheService.mergeAndDelete("Radio106778_cache.dat");
            // A new task on each connection; the field reference lets onStop cancel it, and
            // activity must be assigned before execute because doInBackground reads it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio106778.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it: starting from false, the first tick hides
     * the time, the second shows it, and so on; resetTimeBlink stops it and forces the text
     * visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the ticking ends by
     * itself after a pause or stop. A position of -1 is shown as 0:00. The seek bar's queue is
     * used when the bar exists, otherwise the time view's.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int position = service.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Title plus optional details in parentheses: title "Song", album "A", year "1999", artist "X"
     * gives "Song (A, 1999, X)", while year alone gives "Song (1999)". Without a title the uri
     * stands alone, and the uri is appended after a space when shouldShareUri says so. The result
     * always passes through the listening_to format, so a null item still yields that text with an
     * empty argument.
     */
    private String buildListeningText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String trackAlbum = item.album;
                String trackYear = item.year;
                // The local named trackShoutcast holds item.artist and shadows the field of that
                // name, as do the album and year locals above.
                String trackShoutcast = item.artist;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                boolean hasShoutcast = trackShoutcast != null && trackShoutcast.length() > 0;
                if (hasAlbum || hasYear || hasShoutcast) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += trackAlbum;
                        if (hasYear) {
                            nowPlaying += ", " + trackYear;
                        }
                        if (hasShoutcast) {
                            nowPlaying += ", " + trackShoutcast;
                        }
                    } else if (hasYear) {
                        nowPlaying += trackYear;
                        if (hasShoutcast) {
                            nowPlaying += ", " + trackShoutcast;
                        }
                    } else if (hasShoutcast) {
                        nowPlaying += trackShoutcast;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (item.shouldShareUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE, where 0 is PackageManager.PERMISSION_GRANTED. When granted,
     * the ringtone action runs at once and the pending pair is cleared. Otherwise the type becomes
     * the permission request code, either after a rationale dialog or directly, and
     * onRequestPermissionsResult continues with pendingItemIndex.
     */
    private void requestStoragePermission(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;

        int hasStoragePermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (hasStoragePermission != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Positive requests the permission with pendingType as the code; negative,
                        // any other button and cancel drop the pending request so a later result
                        // has nothing to act on.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio106778.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                            } break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            } break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Types 1, 2 and 3 map to ringtone types 1, 2 and 4 for setTrackAs.
            switch (type) {
                case REQUEST_MARSHMALLOW_PERMISSIONS: {
                    setTrackAs(itemIndex, 1);
                } break;
                case REQUEST_MARSHMALLOW_PERMISSIONS_1: {
                    setTrackAs(itemIndex, 2);
                } break;
                case REQUEST_MARSHMALLOW_PERMISSIONS_2: {
                    setTrackAs(itemIndex, 4);
                } break;
                default:
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Entry point for info lookup results, reached through showStreamInfo. Clearing the task and
     * pending item first means a later cancel or onDestroy no longer cancels a finished task. The
     * dialog work is posted to the handler so it runs on the main thread: the progress dialog is
     * removed, fields filled, scroll reset and the info dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to the activity's playlist and to the service's, which may be the same
     * object, and saves its name under "PLAYLIST_MODE", the first source getShuffleMode consults.
     * commit writes synchronously. A null or empty message shows no toast, which is how the
     * options menu items call it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist aPlaylist = null;
        if (service != null) {
            aPlaylist = service.getPlaylist();
        }
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Same pattern for repeat mode, going through service.setRepeatMode and saving the name under
     * "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (service != null) {
            service.setRepeatMode(mode);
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
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * A non-empty metadata result, compared by reference against MediaResult.empty(), makes the
     * title the item title, a blank line and the song title, and gives trackShoutcast five lines:
     * online status, current and unique listeners, peak, maximum and bitrate. Otherwise only the
     * item title is kept. Artist, album and year are always cleared, so those dialog rows stay
     * hidden.
     */
    private void setTrackInfo(AudioItem item, MediaResult result) {
        String shoutcast;
        if (result != null && result != MediaResult.empty()) {
            String crlf = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackTitle = item.title + crlf + crlf + result.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + crlf +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";

        trackDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal by back or outside touch.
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
     * Pause shows only while playing and while the service holds this playlist; in every other
     * case play shows instead. Buttons are looked up lazily if not yet cached.
     */
    private void updatePlayButtons(boolean playing) {
        boolean enablePause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for an unbound cache service or a null or empty name; otherwise checks the file at the
     * path the cache service resolves.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null url other than lastBadHtml; while lastBadHtml is null every non-null
     * url counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending pair, then offers the system write-settings screen for this package;
     * returning lands in onActivityResult with code 50, which moves on to the storage check.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    } break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    } break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Static accessors that let other classes act on this activity's package-level track-info
     * state; the clearing helpers return the value they just stored.
     */
    static void showStreamInfo(Radio106778 radio, AudioItem item, MediaResult result) {
        radio.showTrackInfo(item, result);
    }


    static int resetTrackInfoScroll(Radio106778 radio) {
        radio.infoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106778 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106778 radio) {
        radio.trackInfoTask = null;
        return null;
    }
    /**
     * Hands a freshly loaded playlist to the service without losing its place. If the service's
     * playlist does not match the activity's field, which callers here have already set to
     * newPlaylist, yet is the same playlist, the service's current index is carried over, or the
     * current item is searched in newPlaylist by item and then by uri. Example: index 3 no longer
     * holds the current item, which is found at 5, so newPlaylist moves to 5. A different playlist
     * returns without touching the service.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newPosition = servicePlaylist.getCurrentIndex();
                    if (newPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPosition), service.getCurrentItem())) {
                        AudioItem curAudioItem = service.getCurrentItem();
                        if (curAudioItem != null) {
                            newPosition = newPlaylist.indexOf(curAudioItem);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOf(curAudioItem.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }
                // Reached whenever the service had a playlist and the method did not return early,
                // so the new playlist starts with the service's playback state.
                newPlaylist.state = service.getState();
            }
            /*Pass new playlist to service*/
            service.setPlaylist(newPlaylist);
            // Player type 3 is set with every playlist this activity hands to the service.
            service.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the text instead of queueing
     * separate toasts.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * -1 means derive the colour from the toolbar theme's text colour; with no toolbar theme the
     * previous themeColor stays. The tint is the theme's accent colour with themeColor as
     * fallback. The colour is applied as an SRC_IN filter to the play, pause and stop icons and as
     * text colour to the title and time.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        themeTintColor = this.themeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            themeTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Guards in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for type 1 a phone radio; each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and its outcome comes
     * back as the broadcasts SetRingtoneReceiver listens for.
     */
    private void setTrackAs(int itemIndex, int ringTonetype) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringTonetype)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringTonetype == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", ringTonetype);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringTonetype)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The index is set on the playlist and then used as an adapter position, so both must agree.
     * The playlist goes to the service with autoplay off and a play intent carrying TRACK_INDEX
     * starts it. Without a binding the same intent is bound and the UI updates in
     * onServiceConnected. With no service nothing plays, though the playlist index has already
     * moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.playerType = 3;
            service.setAutoPlay(false);

            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // updateUi writes the title only while titleView is unset, so clearing it makes the
            // next update show the new track's text.
            titleView = null;  //Need a new reference
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    /**
     * statusText is what onSaveInstanceState keeps and what the Stopped and now-playing handlers
     * compare with the no_track text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException, and the callers
     * in this class pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1: {
                return getString(R.string.ringtone);
            }
            case 2: {
                return getString(R.string.notification_sound);
            }
            case 4: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Yields "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The expander here gets only path, modes and owner, no resource lists; the manager receives
     * the arrays by id, expands, saves because SAVE_AFTER_EXPANDING is true, and answers with
     * PLAYLIST_EXPANDED or ERROR. The spinner shown at the end is hidden by those answers or by
     * onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106778.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio106778_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        Radio106778_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", PLAYLIST_ASSET_SUBFOLDER_ID);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", PLAYLIST_TITLES_ID);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", PLAYLIST_DESCRIPTIONS_ID);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYLIST_TYPES_ID);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefresh();
    }

    /**
     * The adapter is created once with the activity as its first three arguments and rebound
     * afterwards. Scroll is restored from the saved list index. Pending auto-play then runs under
     * the same rule as onServiceConnected: only if the service is stopped or paused on another
     * playlist. Both flags are cleared once acted on; with neither flag set it returns early.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio106778);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && service != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                samePlaylist = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Named preferences holding shuffle and repeat modes, kept apart from getPreferences, which
     * holds list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Priority: saved preference, then the activity's playlist, then the service, then SEQUENTIAL.
     * A stored name that is no ShuffleMode constant makes valueOf throw.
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
            } else {
                if (service != null) {
                    shuffleMode = service.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Index 0 when nothing was saved, so a first visit starts at the top.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 for an empty list or when no row is fully
     * visible, so 0 is saved instead. Player state and current track are saved alongside whenever
     * a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (newIndex == -1) {
                newIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", newIndex);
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
     * Stops blinking and forces the time visible, since the blink may have stopped on its hidden
     * phase.
     */
    private void resetTimeBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service exists and holds the same playlist as this activity; most UI
     * reactions to the service are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing telephony manager counts as having telephony; PHONE_TYPE_NONE hides the ringtone
     * menu entry and makes setTrackAs refuse type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        } else {
            int type = tm.getPhoneType();
            return type != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the spinner; before the menu exists the
     * request is kept in progressPending.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Acts only when the service holds this playlist. With a current track, the title is written
     * only if titleView is unset, the time is shown with -1 as 0:00, and one-second progress
     * ticking starts while playing. Buttons are refreshed either way.
     */
    private void updateUi() {
        if (service != null && isPlayingPlaylist()) {
            if (service.hasCurrentTrack()) {
                if (titleView == null) {
                    setTitleText(service.getNowPlayingText());
                }

                int position = service.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (service.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(service.isPlaying());
        }
    }

    /**
     * The manager receives the playlist object through its static slot, set just before the SAVE
     * intent, not through the intent itself.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106778.PlaylistManager.action.SAVE", null,
                this, Radio106778_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio106778_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and item
     * ids carry the position; onContextItemSelected decodes both. Nothing is added for an invalid
     * position.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(ACTIVITY_TITLE);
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

    /**
     * Return from the write-settings screen: with access now granted the pending request continues
     * to the storage check, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.play: {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.playerType = 3;

                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());

                    // Index 0 is sent only when there is no playlist; otherwise the playlist's
                    // current index is used.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } break;
            case R.id.pause: {
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
            } break;
            case R.id.stop: {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            } break;
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the local cursor moves and the list redraws, with nothing played.
            case R.id.prev: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } break;
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } break;
            // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } break;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF, so the first press gives ONE_TRACK.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) {
                    mode = playlist.repeatMode;
                }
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
            } break;
            default:
                break;
            }
        }
    }

    /**
     * Item id -1 and unknown groups fall through to super; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        Intent intent;

        int itemId = menuItem.getItemId();

        if (itemId != -1) {
            int groupId = menuItem.getGroupId();

            switch (groupId) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // lookup for it.
            case 6: {
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } break;
            // With write-settings access the storage check comes next; without it the settings
            // screen comes first and onActivityResult resumes the chain.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_MARSHMALLOW_PERMISSIONS, itemId);
                    } else {
                        requestWriteSettings(REQUEST_MARSHMALLOW_PERMISSIONS, itemId);
                    }
                }
            } break;
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_MARSHMALLOW_PERMISSIONS_1, itemId);
                    } else {
                        requestWriteSettings(REQUEST_MARSHMALLOW_PERMISSIONS_1, itemId);
                    }
                }
            } break;
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_MARSHMALLOW_PERMISSIONS_2, itemId);
                    } else {
                        requestWriteSettings(REQUEST_MARSHMALLOW_PERMISSIONS_2, itemId);
                    }
                }
            } break;
            // Sends plain text through ACTION_SEND; a missing item or playlist gives a toast and
            // starts no activity.
            case 4: {
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            String message = buildListeningText(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            } break;
            // Download then play: the play intent is wrapped in a PendingIntent that the cache
            // service receives for when the download finishes. Each PendingIntent gets a fresh
            // request code from IdGenerator, because the platform returns one existing
            // PendingIntent for intents that are equal apart from extras and share a code. A
            // second PendingIntent with the manager's load intent travels as an extra. The bound
            // cache service is called directly when present, otherwise started with a DOWNLOAD
            // intent.
            case 11: {
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int pendingId = IdGenerator.next();

                        Playlist aPlaylist = this.playlist;
                        String title = item.title;
                        Intent theIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this, AudioService.class);
                        theIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", itemId);
                        theIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                        if (aPlaylist != null) {
                            theIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", aPlaylist.id);
                        }
                        theIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio106778_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            theIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                        }
                        Intent playlistIntent = Radio106778_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        theIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingId, theIntent, 0);
                        if (pendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
            // Download only, with autoplay off; the bound service takes requestDownload, otherwise
            // a DOWNLOAD intent starts it.
            case 12: {
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.cacheService.requestDownload(item.uri);
                        }
                    }
                }
            } break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
            } break;
            // Both groups simply play the track at that position.
            case 14:
            case 15: {
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
            } break;
            // Pause and stop act only when this position is the current track of the playlist the
            // service is playing.
            case 16: {
                if (service != null && playlist != null
                        && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    service.playerType = 3;
                    service.setAutoPlay(false);

                    intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
            } break;
            case 17: {
                if (service != null && playlist != null
                        && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    service.playerType = 3;
                    service.setAutoPlay(false);

                    intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            } break;
            // Resets the item's saved progress to 0; when it is the track in play, playback is
            // stopped first. Without a bound cache service only the current track is stopped, and
            // other tracks stay unchanged with no redraw.
            case 18: {
                if (service != null && playlist != null) {
                    boolean processed = false;
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        service.playerType = 3;
                        service.setAutoPlay(false);

                        service.stopPlayback();

                        if (cacheService != null) {
                            String fileRef = playlist.getItemUri(itemId);
                            cacheService.setItemProgress(fileRef, 0);
                        }
                        processed = true;
                    } else if (cacheService != null) {
                        String fileRef = playlist.getItemUri(itemId);
                        cacheService.setItemProgress(fileRef, 0);
                        processed = true;
                    }

                    if (processed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            // Deletes the cached copy through the bound service, or by a DELETE intent when
            // unbound.
            case 19: {
                if (this.playlist != null) {
                    item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            this.cacheService.deleteCache(item.uri);
                        }
                    }
                }
            } break;
            default: {
                return super.onContextItemSelected(menuItem);
            }
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Order matters: controls are inflated and wired, the list is set up, the bundle restored and
     * launch extras read before playlist loading, which may call updateAdapter and so needs
     * recyclerView and layoutManager already in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(ACTIVITY_TITLE);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With an inflated id of -1, the inflated root keeps the id declared in its own
            // layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameResId(this);
        }

        boolean fireTrackInfoTask = false;
        // fireTrackInfoTask marks that an info dialog or lookup was live, which forces a fresh
        // playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            fireTrackInfoTask = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fireTrackInfoTask = true;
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
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // The first track auto-plays only on a fresh launch not coming from the notification;
        // recreation or a notification tap leaves playback as it is.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        /*We'll load the playlist in the manager service if necessary*/
        if (!Radio106778_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only an idle manager gets a load request or is bypassed by a direct build; a busy
            // one is left to broadcast its result, and only the refresh flags and spinner are set
            // here.
            playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES_ID, PLAYLIST_ASSET_SUBFOLDER_ID);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Saved playlists up to 86400000 ms (24 hours) old are accepted; 0 is passed when
                // track info was on show.
                long maxAge = 86400000L;
                if (showingTrackInfo || fireTrackInfoTask) {
                    maxAge = 0L;
                }
                intent = new Intent("com.mivorio.dev516441.app480089.Radio106778.PlaylistManager.action.LOAD", null,
                        this, Radio106778_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
                intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_FOLDER;
                expander = expander.fromResources(this, PLAYLIST_ASSET_SUBFOLDER_ID, PLAYLIST_TITLES_ID,
                        PLAYLIST_DESCRIPTIONS_ID, PLAYLIST_TYPES_ID);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                updateAdapter();
            }
        } else {
            // On recreation these flags came from the bundle, so they are recomputed only for a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, PLAYLIST_TYPES_ID, PLAYLIST_ASSET_SUBFOLDER_ID);
                needRefreshAction = playlistExpandable;
            }
            if (Radio106778_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives colours from the toolbar theme; onToolbarSwatchReady may later supply a
        // colour.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. OK and cancel on the
     * info dialog clear showingTrackInfo so it is not restored. Cancelling the progress dialog
     * cancels a running lookup and removes the dialog so a later show builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return dialog;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is forced into the action bar. Refresh stays only when needRefreshAction is set, and a
     * spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefresh();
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

    /**
     * Cancels a running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        service = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        } break;
        // List position is saved before expanding so updateAdapter can restore it when the
        // expanded playlist arrives.
        case R.id.refresh: {
            saveListState();

            expandPlaylist();

            eventName();
            getActivityTitleForAnalytics();
            processed = true;
        } break;
        case R.id.repeat_mode_all: {
            Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
            processed = playlist != null;
            if (processed) {
                setRepeatMode(mode, null);
            }
        } break;
        case R.id.repeat_mode_off: {
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            processed = playlist != null;
            if (processed) {
                setRepeatMode(mode, null);
            }
        } break;
        case R.id.repeat_mode_single: {
            Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
            processed = playlist != null;
            if (processed) {
                setRepeatMode(mode, null);
            }
        } break;
        // Prefers the service's now-playing text unless it equals the no_track text, adding the
        // current item's uri when shouldShareUri. With no current track in the service,
        // buildListeningText on the playlist's current item is used. An empty result falls back to
        // the app name.
        case R.id.share: {
            String msg = "";
            if (service != null && service.hasCurrentTrack()) {
                String trackTitle = service.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = service.getCurrentItem();
                if (audioItem != null && audioItem.shouldShareUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildListeningText(playlist.getCurrentItem());
                }
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            processed = true;
        } break;
        // processed stays false for both shuffle items, so super also receives them.
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            processed = false;
        } break;
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            processed = false;
        } break;
        case R.id.stop: {
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                startService(intent);
            }
            processed = true;
        } break;
        default:
            break;
        }

        if (processed)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Position is saved on every pause and read back in updateAdapter.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs on each show. For the info dialog it writes the title, with a fallback, and shows the
     * artist, album, year, trackShoutcast and description rows, each with heading and divider,
     * only when their text is non-empty. For the progress dialog it starts the lookup that suits
     * the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && infoView != null) {
                TextView textView;
                View headingView;
                View lineView;

                textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = trackTitle;
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }

                headingView = infoView.findViewById(R.id.artist_heading);
                lineView = infoView.findViewById(R.id.artist_line);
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

                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring infoScrollY.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams with a new url get StreamInfoTask2; a url equal to lastBadHtml
                // shows an empty result at once.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;

                        Radio106778StreamInfoListener callback = new Radio106778StreamInfoListener(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, MediaResult.empty());
                    }
                } else {
                    pendingItem = item;

                    Radio106778TrackInfoListener callback = new Radio106778TrackInfoListener(this, item);
                    // Bundled assets are opened by file descriptor at folder/uri, so folder "f"
                    // and uri "a.mp3" give "f/a.mp3"; an IOException clears the lookup and posts
                    // the fallback runnable. Other items go to StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String audioUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                audioUri = folder + "/" + audioUri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio106778TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // A progress dialog with no pending item posts the error runnable instead.
                if (handler != null) {
                    handler.post(new Radio106778TrackInfoError(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * grantResults[0] == 0 is PERMISSION_GRANTED; an empty array, as when the prompt is
     * interrupted, does nothing. The pending pair is cleared after every result, including codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_MARSHMALLOW_PERMISSIONS: {
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setTrackAs(pendingItemIndex, 1);
                }
            } break;
            case REQUEST_MARSHMALLOW_PERMISSIONS_1: {
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setTrackAs(pendingItemIndex, 2);
                }
            } break;
            case REQUEST_MARSHMALLOW_PERMISSIONS_2: {
                if (grantResults.length > 0
                        && grantResults[0] == 0) {
                    setTrackAs(pendingItemIndex, 4);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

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

    /**
     * Marks recreation for a configuration change; onPause clears it on the next pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those onCreate reads, including "LastBad7Html". The dialog's scroll is taken
     * only while it shows; otherwise no scroll is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent and player type 3 unless it is bound or a bind is
     * pending. The cache service is bound on every start to match the unconditional unbind in
     * onStop. Each receiver is registered only when null; onStop unregisters and nulls it, so
     * every start registers fresh ones. updateUi does nothing until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106778.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106778.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106778.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds and resets the binding flags so the next onStart binds again,
     * unregisters the receivers, drops the cached title and seek bar views, and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio106778_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        unbindService(cacheConnection);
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
        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    /**
     * rgbColor -1 means no colour, leaving the controls background alone; hslColor goes to
     * applyThemeColor, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbColor, int hslColor) {
        if (rgbColor != -1) {
            toolbarColor = rgbColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(hslColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; neither changes anything
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No handling needed
            } else if ("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action)) {
                // No handling needed
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // playing is worked out before the playlist is replaced: true when the service has no
            // playlist or holds the same one as the outgoing playlist. The loaded playlist always
            // gets repeat OFF and the current shuffle mode, is reconciled with the service, shown,
            // saved, and handed over again if playing; a paused track of it restarts the blink.
            if ("com.mivorio.dev516441.app480089.Radio106778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist aPlaylist = Radio106778_PlaylistManager.getLoadedPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    updateAdapter();
                    savePlaylist();

                    if (playing) {
                        /*Pass new playlist to service*/
                        service.setPlaylist(playlist);
                        service.playerType = 3;
                    }
                    updateUi();
                    if (service != null && isPlayingPlaylist()
                            && service.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev516441.app480089.Radio106778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is expanded from resources
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app480089.Radio106778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load but without saving, since the manager saves after expanding;
                // the spinner is hidden even when no playlist was handed over.
                boolean playing = service != null
                        && (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist aPlaylist = Radio106778_PlaylistManager.getLoadedPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    updateAdapter();
                    if (playing) {
                        /*Pass new playlist to service*/
                        service.setPlaylist(playlist);
                        service.playerType = 3;
                    }
                }
                hideRefresh();
            } else if ("com.mivorio.dev516441.app480089.Radio106778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                /*We can ignore this*/
            } else if ("com.mivorio.dev516441.app480089.Radio106778.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; a status name that is no PlaylistStatus
                // constant makes valueOf throw.
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                    case ERROR_EXPANDING: {
                        hideRefresh();
                    } break;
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
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist, so another screen's
     * playback never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                // A missing state extra or an unknown name makes valueOf throw.
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                // Preparing shows the new title and the pause button, stops blinking and zeroes
                // the time.
                case Preparing: {
                    if (service != null) {
                        setTitleText(service.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    resetTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                } break;
                // Stopped resets seek and time and clears the title unless it is the no_track
                // text.
                case Stopped: {
                    resetSeekBar();
                    updatePlayButtons(false);
                    resetTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                } break;
                // Playing runs updateUi, which restarts the one-second progress ticking.
                case Playing: {
                    updateUi();
                    updatePlayButtons(true);
                    resetTimeBlink();
                } break;
                case Paused: {
                    updatePlayButtons(false);
                    startBlink();
                } break;
                default: {
                } break;
                }

                // The list redraws after every state change so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; when the service is stopped and a title other
                // than no_track is shown, the new text is replaced by an empty string.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if ((service != null) && (service.getState() == AudioService.PlaybackState.Stopped) && (statusText != null)) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTitleText(nowPlaying);
            } else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text.
                String msg = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the
     * service plays, on a worker thread that reads the activity's fields through activity, which
     * must be set before execute. Returns true when records changed, which makes onPostExecute
     * redraw the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio106778 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean foundAnyChanges = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean hasCacheModule = CacheSettings.isCacheEnabled();
                boolean shouldQueue = CacheSettings.isAutoDownloadEnabled();

                // With the service bound, PLAYING and STREAMING states and queued downloads are
                // also updated; the other branch only checks files.
                if (activity.service != null) {
                    boolean playingAnyTrack = activity.playlist.isSamePlaylist(activity.service.getPlaylist());

                    // When the service plays another playlist, curItem is AudioItem.empty() and
                    // playingAnyTrack is false, so no item is marked current.
                    AudioItem curItem = playingAnyTrack ? activity.service.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playingTrack = item.isSameAs(curItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged downloaded whose file is gone, or whose cache
                                // is disabled, loses the flag. A DOWNLOADED state without the flag
                                // gets the flag when the file exists, otherwise NONE.
                                if (cacheItem.downloaded) {
                                    /*Downloaded earlier, but can't find the cached file*/
                                    if (!hasCacheModule || !activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        foundAnyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!hasCacheModule || !activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                    foundAnyChanges = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are requested only with auto-download on and only
                                // when downloadable and not live; requesting alone does not set
                                // foundAnyChanges.
                                boolean downloadItem = shouldQueue && (state == CacheItem.CacheState.QUEUED);
                                if (downloadItem) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record for anything other than the
                                    // current track becomes STOPPED.
                                    if (!playingAnyTrack || !playingTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        foundAnyChanges = true;
                                    }
                                }
                            }
                            // The current track becomes STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped service leaves its record alone.
                            if (playingAnyTrack && playingTrack) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    foundAnyChanges = true;
                                } else if (activity.service.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    foundAnyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // continue skips foundAnyChanges for records that need no change, so only real
                    // updates trigger a redraw.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    /*Downloaded earlier, but can't find the cached file*/
                                    if (!hasCacheModule || !activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                    } else continue;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!hasCacheModule || !activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    }
                                } else continue;
                                foundAnyChanges = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(foundAnyChanges);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
