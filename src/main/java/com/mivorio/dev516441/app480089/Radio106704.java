/*
 * Drives a screen that lists radio tracks and controls their playback through a bound
 * AudioService, with per-track caching handled by a bound AudioCacheService. onCreate gets the
 * playlist either straight from resource arrays or through Radio106704_PlaylistManager, whose
 * load, expand and save results come back as local broadcasts. onStart binds both services and
 * registers the receivers, and onStop undoes all of it. The playlist field and the audioService
 * reference are the shared state: the service connection, the receivers and the control handlers
 * keep the two playlists aligned and keep the play, pause and time views in step with the service.
 * Row context menus lead to setting a ringtone (after a write-settings step and then a
 * storage-permission step), sharing, cache downloads and a track-info dialog filled by background
 * fetch tasks.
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
 * Acts as the click handler for the play, pause and stop buttons. Through the PlaylistAdapter
 * built in refreshPlaylistView with this passed for its listener arguments, it also receives row
 * taps and row context-menu requests. Most state lives in the fields below and is shared between
 * the lifecycle callbacks, the two service connections, the broadcast receivers and the background
 * CacheSyncTask.
 */
public class Radio106704 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable
     * asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 marks the app name resource as not yet looked up. onCreate resolves it once, and the
     * share actions use it to build a fallback text when no track text is available.
     */
    int appNameResId = -1;
    /**
     * Carries a ringtone request across the asynchronous permission steps. Request codes 1, 2 and
     * 3 later map to ringtone types 1, 2 and 4 in startRingtoneService. -1 means nothing is
     * pending, and every path that finishes or drops the request resets it to -1 together with
     * pendingItemIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track a pending ringtone request applies to. onActivityResult
     * resumes the request only when both this and pendingRequestCode are not -1.
     */
    private int pendingItemIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the visible
     * one instead of queuing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint only. applyToolbarColor overwrites it in onCreate and again whenever
     * onToolbarSwatchReady fires, and derives secondaryColor from it there.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * These flags gate both the entries onCreateTrackMenu adds and the handling of the matching
     * groups in onContextItemSelected, so an action whose flag is false does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it from the
     * track-info flow run on that thread, where their dialog and view calls belong.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is used
     * once, in onServiceConnected or in refreshPlaylistView, whichever first finds both the
     * playlist and the service ready, and is then set back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh start (no saved state) that did not come from the notification. It
     * asks for track 0 to start once the service and the playlist are both available, and is
     * cleared after that first chance.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * Whether the playlist comes through Radio106704_PlaylistManager (loaded, expanded and saved
     * as a file) rather than being built straight from resource arrays. It decides the onCreate
     * path, the save in onStop and the ad reset in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is saved and
     * restored with the instance state, so it survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is meant to be visible; its OK and cancel handlers
     * clear it. onCreate reads it back from saved state to choose the cache age for the playlist
     * load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the bound service's binder in onServiceConnected. Most playback code null-checks it
     * because it stays null until binding completes and is cleared in onDestroy.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set while a bind request is in flight, so onStart does not call bindService again before
     * onServiceConnected has run. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Binding entry point for the playback service. On connection it refreshes the now-playing
     * views, then reconciles the activity's playlist with the one the service holds, and finally
     * runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef may yield null. Every later use here is guarded, so a null
            // service only leaves the screen out of sync.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // When the service is paused on this playlist, the elapsed time blinks, the same cue
            // the Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // When the service already plays the same playlist, the activity adopts the
                    // service's own instance, so the list shows the service's current index and
                    // state. A different, non-empty service playlist is left untouched and the
                    // activity keeps its own.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with the activity's, so the
                    // first play request has something to index into.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    // Java precedence reads this as stopped, or (paused and on another playlist),
                    // so autoplay never interrupts playback or a pause of this same playlist. Both
                    // flags are cleared whether or not playback started, so autoplay is tried only
                    // once.
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist()) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist()) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference. The next onStart
            // binds again because serviceBound is false.
            serviceBound = false;
        }
    };
    private CacheSyncTask cacheSyncTask;
    /**
     * Binding entry point for the cache service. Each connection selects the shared cache file,
     * folds in this activity's separate cache file, then starts a CacheSyncTask to reconcile the
     * cache records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            // The merge comes after selectFile so the entries are folded into the shared file just
            // selected.
            audioCacheService.mergeAndDelete("Radio106704_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio106704.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Loader work tied to the cache service is dropped along with the connection.
            pendingLoader = null;
        }
    };
    private PendingTask pendingLoader;
    private LocalBroadcastManager broadcastManager;
    private TextView titleView;
    private TextView currentTimeView;
    private View trackInfoContent;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean trackInfoBlinkOn = false;
    /**
     * Each run flips currentTimeView between visible and invisible, so repeated runs by the
     * controller make the elapsed time blink while playback is paused. stopBlinking forces it back
     * to visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (trackInfoBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                trackInfoBlinkOn = !trackInfoBlinkOn;
            }

        }
    });
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState captures it from the live view,
     * and onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the content of the track-info dialog. fillTrackInfo writes them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog shows
     * each in its own section, hiding sections whose text is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable so a recreated activity can start the fetch again, and it is cleared when the
     * result is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Declared volatile, so a write on one thread is seen by reads on another. isNewHtml compares
     * a live stream's uri with it to decide whether a new metadata request is needed.
     */
    volatile String lastHtml;
    /**
     * Last text put into the title view. It is kept even when the view is missing, so it can be
     * saved and restored, and the broadcast handlers compare it with the no-track string.
     */
    private String statusText;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu expands the action view at that point, and showRefreshAction and
     * hideRefreshAction keep the flag current.
     */
    private boolean progressWhenReady;
    private int toolbarColor;
    private SeekBar seekBar;
    /**
     * Polls the service once a second while playing and writes the position into the seek bar,
     * when there is one, and into the elapsed-time text; a position of -1 shows "0:00". It
     * reschedules itself only while isPlaying() is true, so pausing or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }

        }
    };

    public Radio106704() {
    }

    /**
     * Static bridge that lets another class show a fetch result. showTrackInfo posts its work to
     * the handler, so callers on any thread can use it.
     */
    static void showStreamInfo(Radio106704 radio, AudioItem item, MediaResult result) {
        radio.showTrackInfo(item, result);
    }

    /**
     * Each of these static setters clears one track-info field on the given activity and returns
     * the value it stored, 0 or null.
     */
    static int resetTrackInfoScroll(Radio106704 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106704 activity) {
        activity.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106704 activity) {
        activity.infoTask = null;
        return null;
    }

    /**
     * Builds the share line for one track. With a title, the non-empty parts among artist, album
     * and year are added in parentheses, separated by commas: title "Song", artist "Ann", album
     * "Best" and no year give "Song (Ann, Best)". If the item wants its uri shared, a space and
     * the uri follow. Without a title the uri alone is used, and with neither the placeholder
     * stays empty.
     */
    private String describeTrack(AudioItem item) {
        String playerInfo = "";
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
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.shouldShareUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                playerInfo = title;
            } else {
                String title2 = item.uri;
                if (title2 != null && title2.length() > 0) {
                    playerInfo = item.uri;
                }
            }
        }

        // The format string is always applied, so the return value holds the listening_to text
        // even when playerInfo is empty.
        return getString(R.string.listening_to, playerInfo);
    }

    /**
     * Storage-permission step for setting a ringtone. The code and the track position are parked
     * first so they survive the dialog and the system permission prompt. If storage write is
     * already granted (0 is PERMISSION_GRANTED), the action runs at once and the parked values are
     * cleared; otherwise the outcome arrives in onRequestPermissionsResult under the same request
     * code.
     */
    private void applyWithStoragePermission(final int requestCode, final int pendingItemIndex) {
        pendingRequestCode = requestCode;
        this.pendingItemIndex = pendingItemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the explanation dialog comes
            // first, and the real permission request follows only its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                this.showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 and -2 are the dialog's positive and negative button ids. OK requests
                        // the permission with the parked code; Cancel or any other button drops
                        // the pending request.
                        switch (which) {
                            case -2:
                                Radio106704.this.pendingRequestCode = -1;
                                Radio106704.this.pendingItemIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio106704.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio106704.this.pendingRequestCode);
                                break;
                            default:
                                Radio106704.this.pendingRequestCode = -1;
                                Radio106704.this.pendingItemIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio106704.this.pendingRequestCode = -1;
                        Radio106704.this.pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to ringtone types: 1 to 1, 2 to 2 and 3 to 4, the values
            // getRingtoneTypeName accepts.
            switch (requestCode) {
                case 1:
                    startRingtoneService(pendingItemIndex, 1);
                    break;
                case 2:
                    startRingtoneService(pendingItemIndex, 2);
                    break;
                case 3:
                    startRingtoneService(pendingItemIndex, 4);
            }

            pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }

    }

    /**
     * Clears the in-flight fetch state, then posts the dialog work so it runs on the handler's
     * thread. The progress dialog (3) is removed before the info dialog (2) is filled and shown,
     * and the scroll offset is reset because the content is new.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Fills the dialog fields from an item and an optional metadata result. A result other than
     * the shared empty instance adds the current song title after a blank line and builds five
     * lines: online or offline status, current and unique listeners, peak listeners, max listeners
     * and bitrate. Artist, album and year are always cleared, so the dialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, MediaResult result) {
        String shoutcast;
        // Compared by reference: only the exact instance returned by MediaResult.empty() counts as
        // no result.
        if (result != null && result != MediaResult.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(nl)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(nl)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(nl)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same listener serves both buttons, so callers tell OK from Cancel by the which value.
     * Dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, which may be
     * different objects, and persists it under "PLAYLIST_MODE", the key getShuffleMode reads
     * first. commit() writes synchronously, so the next getShuffleMode sees the new value. A toast
     * appears only for a non-empty message; the menu paths pass null.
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

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Sets the repeat mode on the service and on the activity's playlist and persists it under
     * "REPEAT_MODE". The on-screen repeat button and the options menu both go through here, and
     * only the button passes a toast message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Shows pause and hides play only when the service is playing and its playlist is this
     * activity's, so playback of another playlist still shows play here. The buttons are looked up
     * lazily because they may be missing from the layout.
     */
    private void updatePlayControls(boolean playing) {
        boolean isPlaying = playing && this.isPlayingCurrentPlaylist();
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

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists on disk
     * at the service's path for that name.
     */
    private boolean isCachedFileExisting(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastHtml, so while lastHtml is null every non-null
     * uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its position. If the service
     * holds a playlist that does not match the activity's, the new list is used only when it is
     * the same playlist. The service's current index is kept when it still points at the service's
     * current item; otherwise the item is looked up in the new list, first by object and then by
     * uri. The playback state is then copied so the list can show it.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.init();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        // A different playlist playing in the service is left alone: the method
                        // returns before setPlaylist, so that playback is not replaced.
                        return;
                    }

                    int trackIndex = serviceList.getCurrentIndex();
                    // Example: the service playlist's index is 4, but the service is now on an
                    // item found at index 6 of the new list. The check fails, indexOf returns 6,
                    // and newPlaylist's current index becomes 6. If both lookups return -1, the
                    // new list's index stays as it was.
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text.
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

    /**
     * Write-settings step: explains the request and, on OK, opens the system screen that lets this
     * package modify system settings, using request code 50; onActivityResult continues from
     * there. The parked code and index are cleared on cancel or any other button.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingItemIndex) {
        pendingRequestCode = requestCode;
        this.pendingItemIndex = pendingItemIndex;
        String message = getString(R.string.write_settings_permission_request);
        this.showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio106704.this.pendingRequestCode = -1;
                        Radio106704.this.pendingItemIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio106704.this.pendingRequestCode = -1;
                        Radio106704.this.pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio106704.this.pendingRequestCode = -1;
                Radio106704.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Looks the time view up on first use and caches it in currentTimeView, which is also the
     * blink target.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }

    }

    /**
     * -1 means no colour was supplied, so the text colour of the toolbar theme is used; if no
     * toolbar theme is set, primaryColor keeps its previous value. The accent colour from the
     * theme becomes secondaryColor, which otherwise equals primaryColor. The tint is then applied
     * to play, pause, stop, the title and the time.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        this.secondaryColor = this.primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        }

        ImageView playView;
        playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView) this.findViewById(R.id.pause);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        playView = (ImageView) this.findViewById(R.id.stop);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Forces the time back to visible, so a blink stopped in its hidden phase does not leave it
     * invisible. Nothing happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Sets progress to zero and the time text to "0:00"; the Stopped broadcast uses it.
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106704_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no swatch: the controls background is left as it is, and only the text colour is
     * passed on. applyToolbarColor also treats a text colour of -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int swatchTextColor) {
        if (toolbarSwatch != -1) {
            this.toolbarColor = toolbarSwatch;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(swatchTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(resId);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream and, for type 1, that the device has
     * telephony. Each failure shows a long toast. Only then does it start SetRingtoneService with
     * the item, the playlist folder and the type as extras.
     */
    private void startRingtoneService(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * statusText is updated even when the view is missing, so it can still be saved and restored.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }

    }

    /**
     * Marks the track current in the local playlist, hands the playlist to the service and starts
     * the service with the play action and the track index. Items are read from the adapter, so
     * recyclerView must already have its adapter. Clearing titleView makes updateNowPlaying reload
     * the title, because it sets the title only when the cached view is null. Without a bound
     * service it binds with the same intent, and onServiceConnected does the refresh.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", itemIndex);
            this.startService(intent);
            titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Flag 1 is Context.BIND_AUTO_CREATE.
                this.bindService(intent, this.serviceConnection, 1);
            } else {
                this.updateNowPlaying();
            }
        }

    }

    @Override
    public final void onTrackClick(int pos) {
        if (pos >= 0) {
            this.playTrack(pos);
            getEventName();
            getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startRingtoneService(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startRingtoneService(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startRingtoneService(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    this.applyWithStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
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
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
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

            } else {
                Playlist.ShuffleMode shuffleMode;
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (id == R.id.indicator_shuffle) {
                    shuffleMode = this.getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }

                } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                    // playlist or mode counts as OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    }

                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // The write-settings check comes first because the storage step, once
                        // granted, starts the ringtone service at once.
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.applyWithStoragePermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.applyWithStoragePermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                String text = this.describeTrack(item2);
                                // Falls back to the listening_to text with the app name when the
                                // track text is empty.
                                if (text.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appNameResId);
                                    text = this.getString(R.string.listening_to, new Object[]{appName});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            // The track is parked in pendingItem and the progress dialog is shown;
                            // onPrepareDialog for id 3 starts the fetch for it.
                            pendingItem = item2;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem playItem2 = playlist.getItem(trackIndex);
                        // Download-and-play applies only to downloadable items that are not live
                        // streams. It builds a PendingIntent asking AudioService to play this
                        // track, carrying the playlist id, the manager's action prefix, the title
                        // and a second PendingIntent that reloads the saved playlist file, and
                        // hands it to the cache service to fire when the download ends.
                        if (playItem2 != null && playItem2.isDownloadable() && !playItem2.type.isLiveStream()) {
                            int id = IdGenerator.next();
                            Playlist playPlaylist = playlist;
                            String title = playItem2.title;
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this, AudioService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                            if (playPlaylist != null) {
                                downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", playPlaylist.id);
                            }

                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX", Radio106704_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                            }

                            Intent playlistLoadIntent = Radio106704_PlaylistManager.createLoadIntent(this, "Radio106704_playlist.json");
                            // Each PendingIntent uses a fresh request code from
                            // IdGenerator.next(). PendingIntents that differ only in their extras
                            // would otherwise match an existing one and reuse its old extras.
                            PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                            PendingIntent playIntent = PendingIntent.getService(this, id, downloadIntent, 0);
                            if (playIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise the same request goes out as a DOWNLOAD
                                // intent that starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(playItem2.uri, false, true, playIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", playItem2.uri);
                                    intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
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
                    if (playlist != null) {
                        AudioItem playItem2 = playlist.getItem(trackIndex);
                        if (playItem2 != null && playItem2.isDownloadable() && !playItem2.type.isLiveStream()) {
                            Intent intent;
                            // The same download request without autoplay, sent by intent when the
                            // cache service is not bound.
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", playItem2.uri);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.requestDownload(playItem2.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it this group does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playItem2 = playlist.getItem(trackIndex);
                        if (playItem2 != null) {
                            audioCacheService.cancelDownload(playItem2.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause applies only when the service is on this playlist and the chosen row
                    // is its current track; group 17 applies the same rule to stop.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // The playing track is stopped before its saved progress is reset to 0.
                        // Any other track only has its progress reset, which needs the cache
                        // service. The list is redrawn only when something changed.
                        boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        boolean refresh = false;
                        if (playingTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            }

                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem playItem2 = playlist.getItem(trackIndex);
                        if (playItem2 != null) {
                            Intent deleteIntent;
                            // Deletion goes by intent when the cache service is not bound, and
                            // through the service directly otherwise.
                            if (audioCacheService == null) {
                                deleteIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", playItem2.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCache(playItem2.uri);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio106704_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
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

        // The list has to exist before playTrack or refreshPlaylistView runs, since both read its
        // adapter.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean showTrackInfoHint = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfoHint = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean playService = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            playService = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track is only for a fresh launch; a restart from saved state or
        // from the notification leaves playback alone.
        this.autoPlayFirst = savedInstanceState == null && !playService;
        if (!Radio106704_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio106704_track_types, R.array.Radio106704_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxCacheAge = 0L;
                // The load is given a cache age of 86400000 ms (24 hours), lowered to 0 while a
                // track-info dialog is open or its fetch is pending.
                if (!showingTrackInfo && !showTrackInfoHint) {
                    maxCacheAge = 86400000L;
                }

                Intent startPlaylistIntent = new Intent("com.mivorio.dev516441.app480089.Radio106704.PlaylistManager.action.LOAD", null, this, Radio106704_PlaylistManager.class);
                startPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106704_playlist.json");
                startPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
                this.startService(startPlaylistIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio106704/radio_playlist_8";
                expander = expander.fromResources(this, R.array.Radio106704_track_files, R.array.Radio106704_track_titles, R.array.Radio106704_track_descriptions, R.array.Radio106704_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the flags are computed only on a fresh start; after
            // recreation they come from saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio106704_track_types, R.array.Radio106704_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // A running expansion keeps the refresh spinner visible across recreation.
            if (Radio106704_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its colours from the toolbar theme until a swatch
        // arrives.
        this.applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoContent = inflater.inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoContent).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                return trackInfoDialog;
            case 3:
                ProgressDialog trackInfoLoadingDialog = new ProgressDialog(this);
                trackInfoLoadingDialog.setMessage(this.getString(R.string.getting_track_info));
                trackInfoLoadingDialog.setIndeterminate(true);
                trackInfoLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return trackInfoLoadingDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        Playlist.ShuffleMode newMode;
        Playlist.RepeatMode newMode2;
        switch (itemId) {
            // Always answers with the no-current-track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, then rebuilds the playlist in the
                // background.
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    newMode2 = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(newMode2, (String) null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    newMode2 = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(newMode2, (String) null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    newMode2 = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(newMode2, (String) null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{title});
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    text = describeTrack(currentItem);
                }

                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, this.appNameResId);
                    text = this.getString(R.string.listening_to, new Object[]{appName});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_on:
                newMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(newMode, (String) null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(newMode, (String) null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopService = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopService);
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && this.trackInfoContent != null) {
                TextView textView;
                View headerView;
                View lineView;
                textView = (TextView) this.trackInfoContent.findViewById(R.id.title_text);
                if (textView != null) {
                    String infoTitle = this.trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title);
                    textView.setText(infoTitle);
                }


                headerView = this.trackInfoContent.findViewById(R.id.artist_heading);
                lineView = this.trackInfoContent.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoContent.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = this.trackInfoContent.findViewById(R.id.album_heading);
                lineView = this.trackInfoContent.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoContent.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = this.trackInfoContent.findViewById(R.id.year_heading);
                lineView = this.trackInfoContent.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoContent.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = this.trackInfoContent.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoContent.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoContent.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = this.trackInfoContent.findViewById(R.id.description_heading);
                lineView = this.trackInfoContent.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoContent.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoContent.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio106704.this.trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingItem;
            if (item != null) {

                // A live stream is queried only when its uri differs from lastHtml. Otherwise the
                // dialog opens at once with the empty result, which leaves only the title and the
                // description.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Radio106704StreamInfoListener infoCallback = new Radio106704StreamInfoListener(this, item);
                        StreamInfoTask2 infoTask2 = new StreamInfoTask2(infoCallback);
                        infoTask = infoTask2;
                        infoTask2.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, MediaResult.empty());
                    }
                } else {
                    pendingItem = item;
                    Radio106704TrackInfoListener infoCallback = new Radio106704TrackInfoListener(this, item);
                    // Bundled assets are opened from the playlist folder when one is set: uri
                    // "a.mp3" with folder "f" opens "f/a.mp3". If the asset cannot be opened, the
                    // fetch state is cleared and a fallback runnable is posted.
                    if (item.isAsset()) {
                        AssetInfoTask infoTask2 = new AssetInfoTask(infoCallback);
                        infoTask = infoTask2;
                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            infoTask2.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio106704TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask infoTask3 = new StreamInfoTask(infoCallback);
                        infoTask = infoTask3;
                        infoTask3.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio106704TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoContent != null) {
            View scrollView = trackInfoContent.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cache service is bound on every start because onStop always unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // PLAYER_TYPE 3 is the same value this activity writes into audioService.playerType
            // everywhere.
            Intent bindIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            this.bindService(bindIntent, this.serviceConnection, 1);
        }

        IntentFilter intentFilter;
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            intentFilter =
                    new IntentFilter("com.mivorio.dev516441.app480089.Radio106704.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106704.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106704.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        this.updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(cacheConnection);
        cacheBound = false;
        if (this.playlistExpandable && !Radio106704_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * The playlist is handed to the manager before the SAVE action is started, so it is in place
     * when the service handles the action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106704.PlaylistManager.action.SAVE", null, this, Radio106704_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106704_playlist.json");
        Radio106704_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED ("mounted"), so read-only or removed storage counts
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Starts a background rebuild. A playlist with no tracks yet, carrying the path, the preferred
     * shuffle mode and repeat OFF, is handed to the manager, which fills it from the four resource
     * arrays and saves it to the playlist file. The result arrives as PLAYLIST_EXPANDED, and the
     * spinner runs until then or until an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.mivorio.dev516441.app480089.Radio106704.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio106704_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio106704/radio_playlist_8";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist playlist = expander.build();
        Radio106704_PlaylistManager.setCurrentPlaylist(playlist);
        expandPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106704_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106704_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106704_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106704_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106704_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandPlaylistIntent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * restores the saved scroll position. If the service is bound, it also runs the one-time
     * autoplay with the same rule as onServiceConnected: play only when the service is stopped, or
     * paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio106704));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListIndex();
            if (this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist;
                if (autoPlayTrack >= 0) {
                    isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else {
                    // With no requested track and no first-track autoplay, there is nothing to do.
                    if (!autoPlayFirst) {
                        return;
                    }

                    isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(0);
                    }
                }

                autoPlayFirst = false;
            }

        }
    }

    /**
     * A named preferences file, unlike the activity's own preferences used for the list position;
     * it holds the shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of preference: the saved "PLAYLIST_MODE", then the activity's playlist, then the
     * service, then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a saved name that
     * is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode newShuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            newShuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (newShuffleMode == null) {
            if (this.playlist != null) {
                newShuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                newShuffleMode = this.audioService.getShuffleMode();
            } else {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return newShuffleMode;
    }

    /**
     * Scrolls to the saved first visible row, or to 0 when none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }

        }
    }

    /**
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition reports
     * -1 because no row is fully visible. With a playlist, it also stores the playlist's state
     * name and current track index.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE (0) means no
     * telephony, which hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records that
     * onCreateOptionsMenu should do it.
     */
    private void showRefreshAction() {
        boolean showProgressNow = false;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            showProgressNow = true;
        }

        this.progressWhenReady = showProgressNow;
    }

    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Acts only when the service plays this playlist. The title is set only when titleView is
     * null, which playTrack arranges before a new track. The time is refreshed and, while playing,
     * the one-second progress loop is started. The controls follow the service's playing state.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }

                int currentTime = this.audioService.getPosition();
                if (currentTime != -1) {
                    this.setTimeText(TimeFormatter.format(currentTime));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayControls(this.audioService.isPlaying());
        }

    }

    /**
     * Background reconciliation of the cache service's records with the files on disk and with
     * playback. It returns true when any record changed, and onPostExecute then redraws the list.
     * The activity field must be set before execute().
     */
    final class CacheSyncTask extends AsyncTask {
        Radio106704 activity;

        CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] paramVarArgs) {
            boolean itemNeedsRedraw = false;
            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, an empty item is used so that no row
                        // matches the current item.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();

                    // isCancelled() is checked on every pass, so the cancel in onStop ends the
                    // loop early.
                    for (int k = 0; (k < count) && (!isCancelled()); k++) {
                        AudioItem item = activity.playlist.getItem(k);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean matchesCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A record flagged as downloaded is cleared when caching is off or the
                            // file is gone. A record in DOWNLOADED state without the flag gets the
                            // flag if the file exists, and otherwise falls back to NONE.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    itemNeedsRedraw = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                itemNeedsRedraw = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items are downloaded now when auto-download is on. A PLAYING
                            // or STREAMING mark on any item the service is not on is turned into
                            // STOPPED.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState
                                    .STREAMING) {
                                if ((!isCurrentPlaylist) || (!matchesCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemNeedsRedraw = true;
                                }
                            }
                        }

                        // The service's current item gets PLAYING, STREAMING or PAUSED to match
                        // the service; when the service is stopped, the item is left as it is.
                        if (isCurrentPlaylist && matchesCurrentItem) {
                            AudioCacheService cacheService;
                            CacheItem.CacheState availableStatus;
                            if (activity.audioService.isPlaying()) {
                                cacheService = activity.audioCacheService;
                                if (activity.audioService.isStreaming()) {
                                    availableStatus = CacheItem.CacheState.STREAMING;
                                } else {
                                    availableStatus = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                cacheService = activity.audioCacheService;
                                availableStatus = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            cacheService.setItemStatus(uri, availableStatus);
                            itemNeedsRedraw = true;
                        }
                    }

                } else {
                    // Without the playback service, only the downloaded flags are reconciled and
                    // playback marks are left untouched.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setItemDownloaded(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            itemNeedsRedraw = true;
                        }
                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return itemNeedsRedraw;
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            Boolean itemNeedsRedraw = (Boolean) paramObject;
            if (!isCancelled()) {
                RecyclerView.Adapter localAdapter;
                if ((itemNeedsRedraw) && (activity.recyclerView != null)) {
                    localAdapter = activity.recyclerView.getAdapter();
                    if (localAdapter != null) {
                        localAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist with
     * repeat OFF and the preferred shuffle mode, sync it into the service and redraw the list;
     * LOADED also saves it and refreshes the now-playing views. NOT_LOADED starts a rebuild from
     * resources. Of the ERROR statuses, only ERROR_EXPANDING is acted on, and it stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playTracks;
            Playlist currentPlaylist;
            if ("com.mivorio.dev516441.app480089.Radio106704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tests the service against the
                // previous playlist: true when the service has no playlist or the same one.
                playTracks = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Radio106704_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev516441.app480089.Radio106704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app480089.Radio106704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playTracks = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Radio106704_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    if (playTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if (!"com.mivorio.dev516441.app480089.Radio106704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev516441.app480089.Radio106704.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException for a status name outside
                        // PlaylistStatus.
                        PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(status);
                        switch (localPlaylistStatus) {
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
    }

    /**
     * Updates the controls from playback broadcasts and ignores all of them unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                    String currentState = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState aState = AudioService.PlaybackState.valueOf(currentState);

                    switch (aState) {
                        case Stopped:
                            resetProgress();
                            updatePlayControls(false);
                            stopBlinking();

                            // On stop, the title is cleared unless it already shows the no-track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Paused:
                            updatePlayControls(false);
                            startBlinking();
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            updateNowPlaying();
                            updatePlayControls(true);
                            stopBlinking();
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change, whatever the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                    int currentTime;
                    if (seekBar != null) {
                        // The position comes from the SEEK_POSITION extra, 0 when absent.
                        currentTime = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        currentTime = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(currentTime));
                    }
                } else {
                    String message;
                    if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        message = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes the no-track string. While the service is stopped,
                        // non-empty text is blanked unless the current title is the no-track text.
                        if (message == null || message.length() == 0) {
                            message = getString(R.string.no_track);
                        } else {
                            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    message = "";
                                }
                            }
                        }

                        setTitleText(message);
                    } else if (!"com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
                        // TRACK_CHANGED is ignored; an ERROR broadcast shows its message in the
                        // title.
                        if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                            message = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                            if (message != null) {
                                setTitleText(message);
                            }
                        }
                    }
                }
            }

        }
    }
}
