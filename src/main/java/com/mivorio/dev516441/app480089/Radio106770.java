/*
 * Runs a radio playlist screen whose controls talk to a bound playback service and a bound cache
 * service. The playlist either comes straight from resource arrays or, when those entries are
 * expandable, is loaded, expanded and saved by the playlist manager service and handed over
 * through its static current playlist. Clicks, list taps and context menu choices become service
 * intents or direct calls on the bound services. Local broadcasts from those services drive the
 * title, time, seek bar and play/pause buttons. onCreate must set up the broadcast manager before
 * onStart registers receivers and binds both services, and onStop undoes every binding and
 * registration.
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

/*
 * Activity that shows the radio playlist and controls its playback through the bound AudioService.
 * The playlist is loaded through the PlaylistManager, built from the app's resources, or expanded
 * by the playlist manager service.
 */

@SuppressWarnings("WeakerAccess,unused")
public class Radio106770 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Both are set up once in onCreate; the layout manager is also the source and target of the
     * saved scroll position under the "listIndex" preference.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and both share paths use it to
     * name the app when there is no track text.
     */
    int appIconResId = -1;
    // Background color of the music controls, taken from the toolbar swatch.
    private int toolbarColor;
    /**
     * Each receiver reference is null while unregistered: onStart registers only a null one, and
     * onStop unregisters and nulls it, so no receiver is registered twice.
     */
    private Radio106770.SetRingtoneReceiver ringtoneReceiver;
    private Radio106770.PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Assigned in onCreate, which runs before onStart uses it to register receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Sound type and track index waiting on a permission step; -1 in either means nothing is
     * pending. They must survive the explanation dialog, the runtime permission request and the
     * system settings screen.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The activity's playlist; it can be swapped for the service's own instance when both describe
     * the same playlist, so current index and state are then shared.
     */
    private Playlist playlist;

    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one
     * reconciliation pass belongs to a visible activity.
     */
    private Radio106770.CacheSyncTask syncTask;
    private boolean cacheBound;
    private PendingTask pendingCacheTask;

    // Track info display and download.
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; saved in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog sections; each is saved and restored so the dialog can
     * be rebuilt after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info is being fetched while the progress dialog is up; it is saved as a
     * parcelable, and on restore its presence counts as info being shown.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * onPrepareDialog compares a live stream's uri with this value; when they are equal it shows
     * the info without starting a network fetch.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe expandable entries; then loading goes through the
     * manager service, onStop saves the playlist and onRestart resets the ad manager.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; it is consumed, played or not,
     * once both the playlist and the service are present.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    /**
     * refreshProgressPending remembers a request to show refresh progress made before the menu
     * item existed; refreshNeeded decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshProgressPending;
    private boolean refreshNeeded;

    boolean showingTrackInfo;

    /**
     * Views are found lazily; seekBar and trackTitleView are cleared in onStop so the next start
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder colors until applyToolbarColor replaces them from the toolbar theme or swatch.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is set by the connection callback; serviceBinding marks a bind already in
     * flight, and together they keep onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * These flags decide which context menu entries onCreateTrackMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from background callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last text put in the title view; saved across recreation and compared with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 when absent; it wins over
     * autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick flips the current time view between visible and invisible; it runs while playback
     * of this playlist is paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag is flipped after use, so with blinkVisible false the first tick hides
                // the time and the next one shows it.
                blinkVisible = !blinkVisible;
            }

        }
    });
    /**
     * Reads the service position once a second and reposts itself only while the service reports
     * playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means none is known, so the text shows 0:00 rather than a
                    // formatted value.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        Radio106770.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        Radio106770.this.setCurrentTime("0:00");
                    }

                    // The repost goes through the seek bar when there is one, otherwise through
                    // the time view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        Radio106770.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        Radio106770.this.setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }

            }
        }
    };
    /**
     * On connect it adopts or hands over the playlist and may start auto play; the same auto play
     * rules also run in refreshPlaylistView, and whichever first sees both playlist and service
     * consumes them.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's reference; the null checks that follow cover a
            // null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused service playing this playlist resumes the blinking time display.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // A nonempty service playlist that is the same playlist is adopted so both sides share
            // one instance; an empty one is replaced with ours; a different nonempty playlist is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio106770.this.playlist.isSamePlaylist(playlist)) {
                        Radio106770.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Radio106770.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Because && binds tighter than ||, this reads stopped OR (paused AND on another
                // playlist). A service paused on this same playlist gives false, so it is not
                // restarted.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !Radio106770.this.playlist.isSamePlaylist(audioService.getPlaylist());
                // Both auto play requests are cleared after one attempt even when canAutoPlay is
                // false, so a later reconnect does not start playback.
                if (Radio106770.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio106770.this.playTrack(Radio106770.this.autoPlayTrack);
                    }
                    Radio106770.this.autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        Radio106770.this.playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference is kept until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service selects the shared cache file and merges this screen's own cache file
            // into it before the sync task reads cache state, so that task sees merged entries.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio106770_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio106770.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio106770.this.cacheBound = false;
            // Any cache work waiting on this connection is dropped with it.
            pendingCacheTask = null;
        }
    };

    /**
     * Builds "title (album, artist, year)" with only the present parts, then appends the uri after
     * a space when the item asks for it. Example: title "A", no album, artist "B", year "1999"
     * gives "A (B, 1999)". With no title the uri alone is used. The result is always wrapped in
     * the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is opened only when at least one detail exists, and the details
                // are joined by ", " in album, artist, year order.
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                // An item without a title falls back to its uri; if that is empty too, the text
                // stays "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * The sound type doubles as the permission request code, so onRequestPermissionsResult can
     * tell which kind of sound was asked for. When the storage permission is already held the item
     * is set at once; otherwise the pending pair waits for the dialog or the system answer.
     */
    private void setRingtoneWithPermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 for a granted permission, so any other value starts the
        // request path.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says an explanation is due, a dialog comes first and only its
            // positive button requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 and -1 are the negative and positive dialog buttons; cancel and any
                        // other button drop the pending request.
                        switch (which) {
                            case -2:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio106770.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
        } else {
            // Sound type 3 maps to setItemAsSound type 4, matching getSoundTypeName, which throws
            // for 3 and names 4 as the alarm sound.
            switch (soundType) {
                case 1:
                    setItemAsSound(trackIndex, 1);
                    break;
                case 2:
                    setItemAsSound(trackIndex, 2);
                    break;
                case 3:
                    setItemAsSound(trackIndex, 4);
            }

            // Cleared only on the granted path; the request paths keep the pair for the callbacks.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The player type is reread on every start so a changed preference takes effect.
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and the player type, so the service knows
            // which player the binding is for.
            Intent serviceIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            this.bindService(serviceIntent, playbackConnection, 1);
        }

        IntentFilter filter;
        // The playback receiver listens for state, now playing text, position, track change and
        // error broadcasts.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // The ringtone receiver listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist receiver listens for the manager's loaded, not loaded, saved, expanded and
        // error broadcasts.
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106770.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new Radio106770.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may already be bound from a previous start, so the controls are brought up
        // to date now rather than waiting for a broadcast.
        updatePlaybackUi();
    }

    /**
     * Static entry points that let other classes in the package, given the activity, reach its
     * private track info state; each returns the value it stores.
     */
    static void showStreamInfo(Radio106770 a, AudioItem i, MediaResult r) {
        a.showTrackInfo(i, r);
    }

    static int resetTrackInfoScroll(Radio106770 a) {
        a.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106770 a) {
        a.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106770 a) {
        a.infoTask = null;
        return null;
    }

    /**
     * Called when an info fetch finishes, possibly from a background thread, so the dialog work is
     * posted to the main thread handler. It closes the progress dialog, fills the dialog fields
     * and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio106770.this.removeDialog(3);
                    String shoutcastInfo = "";
                    // The check is by identity, so only the exact MediaResult.empty() instance
                    // counts as no data.
                    if (result != null && result != MediaResult.empty()) {
                        String line = System.getProperty("line.separator");
                        // With a song title, the item title and song title are joined by two line
                        // separators, e.g. "Station", blank line, "Song"; otherwise only the item
                        // title is used.
                        trackTitle = result.getSongTitle().length() > 0 ? item.title + line + line + result.getSongTitle() : item.title;
                        // One line each for online state (status nonzero means online), current
                        // and unique listeners, peak listeners, max listeners and bitrate.
                        shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + line + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)})
                                + line + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)})
                                + line + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)})
                                + line + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        trackTitle = item.title;
                    }

                    trackShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for stream info.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A fresh result opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is built once by onCreateDialog, and onPrepareDialog copies the
                    // fields above into it on every show.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * The same click listener serves both buttons and tells them apart by the button code.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing and the service is on this playlist; in every other case
     * the play button is shown. Visibility 8 is View.GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlayIndicator = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlayIndicator) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlayIndicator) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * A null uri counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a nonempty file name and a file present at the
     * service's path for it.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Sends the user to the system screen where this package may be allowed to write settings;
     * request code 50 brings the result back to onActivityResult, which resumes with the pending
     * pair.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Brings the service's playlist in line with the given one, keeping the service's current track.
    private void syncServicePlaylist(Playlist playlist) {
        // Called with the newly loaded playlist after it is assigned to this.playlist. If the
        // service holds a different playlist, it returns before handing anything over. If it holds
        // the same playlist under another instance, the service's current track is located in the
        // new list so playback position survives the swap.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Example: the service index is 4 but item 4 is no longer the service's
                    // current item because the list changed; the new list is searched by item,
                    // then by uri, and a hit at 6 becomes the current index.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = playlist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = playlist.indexOf(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // An index not found (-1) is not applied, so the list keeps its own current
                    // index.
                    if (playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }

                // The playback state is copied whenever the service has a playlist, matched or
                // not.
                playlist.state = audioService.getState();
            }

            // When the service has no playlist at all, it simply receives this one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused so a new message replaces the shown text; null or empty text shows
     * nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }

        }
    }

    /**
     * -1 means no color was supplied, so the text color comes from the toolbar theme; the accent
     * color is derived from that theme with the text color as its base. The play, pause and stop
     * icons are tinted and the title and time text colored to match.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            textColor = toolbarTextColor;
        }

        accentColor = textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }

        TextView time = (TextView) this.findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and phone service only when the sound is a ringtone (type 1). Types here are 1, 2 and 4. On
     * success the ringtone service gets the item, the playlist folder and the type.
     */
    private void setItemAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName is safe here because callers pass only 1, 2 or 4.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if (this.hasPhoneService() || soundType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }

    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }

    }

    /**
     * Sets the playlist index, takes the item from the adapter, and only with an item and a
     * service hands over the playlist and starts the play action for that index. Without an
     * adapter nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi write the new track's title,
            // since it only sets the title when that view is null.
            trackTitleView = null;
            // After a disconnect the reference is still held but unbound, so the play intent is
            // also used to bind again.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(intent, playbackConnection, 1);
            } else {
                updatePlaybackUi();
            }
        }

    }

    private void setTrackTitle(String title) {
        // Kept even when the view is missing, so it can be saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Maps 1, 2 and 4 to their string names; 3 and any other value throw IllegalArgumentException,
     * so callers must translate type 3 to 4 first.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            case 4:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    @Override
    protected boolean isParentReachable() {
        return Radio106770.parentResolver.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio106770_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it after
     * expanding. The base playlist is set as the manager's current playlist before the service
     * starts, so the service sees it. Refresh progress stays up until the expanded or error
     * broadcast hides it.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106770.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio106770_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio106770/radio_playlist_21";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio106770_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106770_track_files);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106770_track_titles);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106770_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106770_track_types);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106770_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    @SuppressWarnings("unchecked")
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106770));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            this.restoreListPosition();
            boolean isCurrentPlaylist;
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Stopped, or paused on a different playlist; a service paused on this
                    // playlist is not restarted.
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                        this.playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                        this.playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }

        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE; the file name is fixed, so every activity using it
     * shares these values.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: saved preference, then this playlist, then the service, then SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * then stores it with a synchronous commit so it is read back at the next load. The message is
     * toasted only when nonempty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode through the service's setter and on this playlist, then stores it under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity; a missing entry restores to position 0.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

    }

    /**
     * Stores the first fully visible row (-1 when none, stored as 0), and with a playlist also its
     * state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }

    }

    /**
     * The time view is made visible again so stopping in the middle of a blink never leaves it
     * hidden.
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
     * True only when the service exists and holds the same playlist; UI updates and the playback
     * receiver act only when it holds.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 writing settings needs no runtime grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        // A missing telephony manager counts as having phone service; phone type 0 means no radio,
        // and then ringtones are refused.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view at once when the menu item exists; otherwise the request is
     * remembered and onCreateOptionsMenu performs it.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }

        refreshProgressPending = pending;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshProgressPending = false;
    }

    /**
     * Does nothing unless the service is on this playlist. The title is written only when the
     * title view is not yet cached, the time is refreshed, the progress loop is started if
     * playing, and the buttons follow the playing state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                this.setCurrentTime(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTime("0:00");
            }

            this.updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    private void savePlaylist() {
        // Hands this playlist to the manager through its static current playlist before starting
        // the SAVE action, so the service has something to write.
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106770.PlaylistManager.action.SAVE", null, this, Radio106770_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106770_playlist.json");
        Radio106770_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio106770_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(8);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean isTrackInfoShowing = false;
        if (appIconResId == -1) {
            appIconResId = AppInfo.getAppNameResId(this);
        }

        // Restored keys mirror those written in onSaveInstanceState and must match them exactly.
        if (savedInstanceState != null) {
            isTrackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isTrackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch in progress counts as info being shown, which later shortens the
            // playlist max age to 0.
            if (pendingItem != null) {
                isTrackInfoShowing = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotify = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotify = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play only on a fresh launch not coming from a notification; after rotation
        // savedInstanceState is non-null, so it is false.
        autoPlayPending = savedInstanceState == null && !fromNotify;
        // When the manager is not already loading: expandable entries are loaded from the saved
        // JSON file, otherwise the playlist is built straight from the resource arrays. When a
        // load is already under way, the screen waits for its broadcast.
        if (!Radio106770_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio106770_track_types, R.array.Radio106770_track_files);
            long maxAge;
            if (playlistExpandable) {
                refreshNeeded = true;
                if (!showingTrackInfo && !isTrackInfoShowing) {
                    // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                    maxAge = 24L * 60L * 60L * 1000L;
                } else {
                    // While track info is shown or being fetched, a max age of 0 is passed instead
                    // of a day.
                    maxAge = 0L;
                }

                Intent loadIntent = new Intent("com.mivorio.dev516441.app480089.Radio106770.PlaylistManager.action.LOAD", null, this, Radio106770_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106770_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio106770/radio_playlist_21";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio106770_track_files, R.array.Radio106770_track_titles, R.array.Radio106770_track_descriptions, R.array.Radio106770_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                // The service may not be bound yet, in which case auto play waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio106770_track_types, R.array.Radio106770_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already running keeps its refresh progress visible on the new screen.
            if (Radio106770_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Stream 3 is the music stream, so the hardware volume keys adjust playback volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the text color from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);

    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int toolbarTextColor) {
        if (toolbarBackground != -1) {
            toolbarColor = toolbarBackground;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. If writing is now allowed,
        // the pending sound continues to the storage permission step; otherwise the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog by OK or cancel marks it as not shown, so it is
                        // not saved as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog
                        // so the next request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Radio106770.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView msg = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (msg != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    msg.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                // These three locals are reused for every section below.
                View shoutcastHeading = trackInfoView.findViewById(R.id.artist_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.artist_line);
                msg = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (msg != null) {
                        msg.setText(trackArtist);
                        msg.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if (msg != null) {
                        msg.setVisibility(8);
                    }
                }

                shoutcastHeading = trackInfoView.findViewById(R.id.album_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.album_line);
                msg = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (msg != null) {
                        msg.setText(trackAlbum);
                        msg.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if (msg != null) {
                        msg.setVisibility(8);
                    }
                }

                shoutcastHeading = trackInfoView.findViewById(R.id.year_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.year_line);
                msg = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (msg != null) {
                        msg.setText(trackYear);
                        msg.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if (msg != null) {
                        msg.setVisibility(8);
                    }
                }

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                msg = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (msg != null) {
                        msg.setText(trackShoutcast);
                        msg.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if (msg != null) {
                        msg.setVisibility(8);
                    }
                }

                shoutcastHeading = trackInfoView.findViewById(R.id.description_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.description_line);
                msg = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (msg != null) {
                        msg.setText(trackDescription);
                        msg.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out; scrolling
                        // earlier would be limited by the old content height.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if (msg != null) {
                        msg.setVisibility(8);
                    }
                }
            } else {
                // When not marked as shown, the dialog keeps whatever it last displayed.
                return;
            }
        } else {
            // pendingItem is set by the context menu or by restored state before dialog 3 is
            // shown. A live stream is fetched unless its uri equals lastBadHtml; other items use
            // asset metadata or a stream fetch by uri.
            if (id == 3) {
                AudioItem item;
                if ((item = pendingItem) != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Radio106770StreamInfoListener listener = new Radio106770StreamInfoListener(this, item);
                            StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // A repeated uri shows the dialog at once with the empty result, so no
                            // stream status lines appear.
                            showTrackInfo(item, MediaResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio106770TrackInfoListener listener = new Radio106770TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;

                            try {
                                String assetName = item.uri;
                                // A nonempty playlist folder prefixes the asset name, e.g. folder
                                // "music" and uri "a.mp3" give "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio106770TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // No item to describe: an error runnable is posted instead.
                    handler.post(new Radio106770TrackInfoError(this));
                }
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled entries set taken; the shuffle entries change the mode but leave taken false, so
     * their result comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean taken = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                taken = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before reloading so refreshPlaylistView can restore
                // it when the expanded playlist arrives.
                saveListState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                taken = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    taken = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    taken = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    taken = true;
                }
                break;
            // Prefers the service's current track: its now playing text unless it equals no_track,
            // plus the uri when the item asks for it. Without one, the playlist's current item is
            // described; an empty result falls back to the app name.
            case R.id.share: {
                String nowPlayingText = "";
                AudioItem track;
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, new Object[]{title});
                    }

                    track = audioService.getCurrentItem();
                    if (track != null && track.shouldShareUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    track = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(track);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, appIconResId)});
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(intent);
                taken = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop action goes to the service's own class taken from the bound
                    // instance.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }

                taken = true;
        }

        return taken || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            int trackIndex;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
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
                // The current mode comes from getPlaylistMode, so the saved preference decides the
                // toggle direction.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode repeatModeInfo = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatModeInfo) {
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

    @Override
    public final void onTrackClick(int index) {
        // Negative positions are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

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

            if (allowRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent serviceIntent;
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares the chosen item's text built by getNowPlayingText, falling back to the app
            // name when it is empty.
            case 4:
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, appIconResId)});
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            default:
                boolean validService;
                switch (groupId) {
                    // Downloads the item and plays it afterwards: a PLAY intent with index,
                    // playlist id, manager prefix, title and a pending playlist load intent is
                    // wrapped as a PendingIntent and handed to the download. Live streams and
                    // non-downloadable items are skipped.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Fresh request codes keep this PendingIntent and the nested load
                                // one distinct, so they do not match and replace earlier ones with
                                // equal intents.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                serviceIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", itemId);
                                serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX", Radio106770_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                                }

                                Intent startPlaylistIntent = Radio106770_PlaylistManager.createLoadIntent(this, "Radio106770_playlist.json");
                                serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), startPlaylistIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service downloads directly; otherwise a
                                    // DOWNLOAD intent with autoplay starts the service.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", pendingIntent);
                                        this.startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Download only, with autoplay off in the intent fallback.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.uri);
                                } else {
                                    serviceIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                                    this.startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13:
                        if (playlist != null) {
                            if (cacheService != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    cacheService.cancelDownload(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop (16 and 17) act only when the chosen row is the current track
                    // of the playlist the service is on.
                    case 16:
                        if (audioService != null && playlist != null) {
                            validService = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (validService && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                this.startService(serviceIntent);
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null) {
                            validService = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (validService && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                this.startService(serviceIntent);
                            }
                        }
                        break;
                    // Resets stored progress to 0; for the current track playback also stops
                    // first. The list is redrawn only when something changed, which for other
                    // tracks needs a bound cache service.
                    case 18:
                        if (audioService != null && playlist != null) {
                            validService = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean changed;
                            if (validService && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                }

                                changed = true;
                            } else {
                                changed = false;
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                    changed = true;
                                }
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCache(audioItem.uri);
                                } else {
                                    serviceIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                                    this.startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
            // Marks the item and shows the progress dialog; onPrepareDialog then starts the actual
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
        }

        // Every recognised group reports the selection as handled, even when its flag stopped it
        // from acting.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retaining = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change retains this instance, cleared again in onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(cacheConnection);
        cacheBound = false;
        if (playlistExpandable && !Radio106770_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            this.unbindService(playbackConnection);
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

        // The next start looks both views up again, and a null title view lets updatePlaybackUi
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its result is not delivered to a destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is on this playlist. State changes drive title,
     * buttons, blinking and progress and then redraw the list; position, now playing text and
     * error messages update the display; TRACK_CHANGED leads to no action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                String state;
                if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name; null or an unknown name makes
                    // valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows pause, stops blinking and resets progress to 0:00 with
                        // the new title.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // On stop, a no_track title is kept and any other title is blanked.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updatePlaybackUi also starts the once-a-second progress loop.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int position;
                    if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                            setCurrentTime(TimeFormatter.format(position));
                        }

                    } else {
                        if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            state = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                            // Empty text becomes no_track; nonempty text is blanked while the
                            // service is stopped and the title is not no_track, e.g. a late title
                            // arriving after stop.
                            if (state != null && state.length() != 0) {
                                if (audioService != null
                                        && audioService.getState() == AudioService.PlaybackState.Stopped
                                        && statusText != null
                                        && !statusText.equals(getString(R.string.no_track))) {
                                    state = "";
                                }
                            } else {
                                state = getString(R.string.no_track);
                            }

                            setTrackTitle(state);
                        } else {
                            if (!"com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
                                if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                                    state = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                                    if (state != null) {
                                        setTrackTitle(state);
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist with repeat OFF and the saved shuffle mode,
     * sync it with the service and redraw; LOADED also saves and refreshes the controls.
     * NOT_LOADED falls back to expanding from resources. An ERROR with ERROR_EXPANDING status
     * hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean switchedAutomated = true;
            String action = intent.getAction();
            String stringStatus;
            PlaylistStatus status;
            if ("com.mivorio.dev516441.app480089.Radio106770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Reads as: no service, or a service holding a different playlist; only a service
                // with no playlist or the same one receives the new list below, which also keeps
                // the call off a null service.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    switchedAutomated = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio106770_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    Radio106770.this.refreshPlaylistView();
                    // The loaded playlist is written back right away with the modes just applied.
                    Radio106770.this.savePlaylist();
                    if (switchedAutomated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    Radio106770.this.updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev516441.app480089.Radio106770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio106770.this.reloadPlaylist();
            } else if ("com.mivorio.dev516441.app480089.Radio106770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    switchedAutomated = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio106770_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    Radio106770.this.refreshPlaylistView();
                    if (switchedAutomated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The expansion is over whether or not a playlist came back, so its progress is
                // hidden.
                Radio106770.this.hideRefreshAction();
            } else if (!"com.mivorio.dev516441.app480089.Radio106770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app480089.Radio106770.PlaylistManager.broadcast.ERROR".equals(action)) {
                stringStatus = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio106770.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since the background work reads the playlist and both
         * services through it.
         */
        Radio106770 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean useExternalStorage = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist the compared item is
                    // AudioItem.empty(), and the isCurrentPlaylist checks below keep playback
                    // marks off in that case.
                    AudioItem track = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;

                    for (int n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(track);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag with caching off or the file gone is
                                    // cleared. Example: the cache file was deleted outside the
                                    // app, so the item drops back to not downloaded.
                                    if (!(useExternalStorage && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useExternalStorage && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from the item fetched above, not from the
                                // updates just made.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are requested only when auto download is on and the
                                // item is downloadable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's mark follows the service: streaming or playing
                            // while it plays, paused while it pauses, and no change otherwise.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int i = 0;

                    for (int n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // The continue skips the changed flag for a file that is still
                                    // present.
                                    if (useExternalStorage && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (useExternalStorage && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after one of the updates above, so the list will be
                                // redrawn.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object changed) {
            Boolean refreshList = (Boolean) changed;
            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }
}
