/*
 * Runs a radio playlist screen. It builds the playlist from resources, or asks a playlist manager
 * service to load it, and shows it in a RecyclerView. It drives a bound AudioService through start
 * intents and mirrors that service's state in the play, pause, title, seek and time views. The
 * playlist field is shared with the audio service, the manager service and a background cache-sync
 * task, and manager broadcasts replace it after a load or expansion. onStart binds two services
 * and registers three local receivers, and onStop undoes each of these, so the two methods must
 * stay paired.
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
 * Acts as its own click listener, and as the track-click and track-menu listener that
 * refreshAdapter passes to the PlaylistAdapter, so every list and control event ends up in the
 * methods below.
 */
public class Radio106710 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Kept so saveListPosition and restoreListPosition can read and set the first visible row
     * across a reload.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved under "StatusText", restored in onCreate, and compared with the no_track string when
     * the service reports Stopped.
     */
    private String statusText;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share paths use it for
     * the fallback text.
     */
    int appNameRes = -1;

    /**
     * Remember the sound type (1 ringtone, 2 notification, 3 alarm) and track index while
     * permission dialogs or the settings screen are open; -1 in either means nothing is pending.
     */
    private int pendingType = -1, pendingPosition = -1;
    /**
     * Static, so every instance shares one checker; isParentReachable queries it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Reloaded from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingTask;
    /**
     * Created anew on each cache-service connection and cancelled in onStop, so at most one sync
     * started by this activity is tracked at a time.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    // Track info state
    int trackInfoScrollY;
    /**
     * Text shown by track-info dialog 2. Each field is written by showTrackInfo or restored from
     * the saved bundle, and onPrepareDialog hides any section whose field is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. It is saved as "GettingTrackInfo" so a recreated
     * activity reopens the info dialog.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNotLastFailedUrl to skip a network fetch for a stream URL, and carried across
     * recreation under the key "LastBad7Html".
     */
    volatile String lastFailedUrl;

    /**
     * True when the track resources need expanding by the manager service. onStop then saves the
     * playlist and onRestart resets the ad manager.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the service and the playlist are ready. It is consumed by
     * onServiceConnected or refreshAdapter, whichever can act first.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Defaults used until applyColors finds a color from its argument or the toolbar theme.
     */
    private int controlColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarSwatch;
    private Toast toast = null;

    /**
     * audioServiceBound follows the connection callbacks. bindingRequested stops onStart from
     * binding twice while a bind is still in flight.
     */
    private boolean audioServiceBound = false;
    private boolean bindingRequested = false;
    /**
     * These flags gate the ringtone, notification and alarm context-menu entries and also the
     * matching actions in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the per-track share entry; showShareAction decides whether the toolbar
     * share item is kept.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    // Blinking of the elapsed time while paused
    private boolean blinkVisible = false;
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Created with the activity, so runnables posted to it from showTrackInfo or onPrepareDialog
     * run on the activity's main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Set only while the menu keeps the refresh item. A null value makes startRefreshAnimation
     * defer the animation through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * True when the refresh animation was requested before the menu existed; onCreateOptionsMenu
     * then starts it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable or is
     * being loaded.
     */
    private boolean needRefreshAction;

    // For auto-play: we save and jump to this position after the adapter loads the playlist.
    private int autoPlayTrack = -1;

    /**
     * True while dialog 2 is up. It is saved so the dialog and its scroll offset come back after
     * recreation, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    // Communication with the audio service:
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Update position, then post again if audio service is currently playing
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position, and the text then shows
                    // "0:00". For example, 65000 becomes whatever TimeFormatter makes of it, while
                    // -1 shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * On connection, pulls the service instance out of the binder's serviceRef. It then reconciles
     * the two playlists so that a playing session is adopted rather than replaced, and finally
     * honours any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Retrieve the AudioService instance and bind to it:
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // playTrack reads this flag to decide whether it still has to bind.
            audioServiceBound = true;

            updateCurrentTrack();

            // A paused session that belongs to this playlist starts the elapsed-time blink at
            // once, before any Paused broadcast arrives.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }

            // A non-empty playlist in the audio service with the same content is adopted;
            // otherwise the audio service gets our playlist without being told to start playing.
            if (playlist != null && audioService != null) {
                Playlist aservicePlaylist = audioService.getPlaylist();
                if (aservicePlaylist != null && aservicePlaylist.size() != 0) {
                    // Adopting the service's instance means the service's current index and state
                    // drive the list from now on, and the adapter is switched to the same object.
                    if (playlist.isSamePlaylist(aservicePlaylist)) {
                        playlist = aservicePlaylist; // adopt audioservice playlist
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false); // but do not jumpstart it.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(aservicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent takes precedence over
                // pendingAutoPlay and clears both. For example, with AutoPlayTrack 4 and the
                // service stopped, track 4 plays. If the service is already playing, nothing
                // starts but both requests are still dropped.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive()))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                // Plays from track 0 only if the service is stopped, or is paused on a different
                // playlist, so an ongoing session is never interrupted.
                if (pendingAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive()))
                        playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    /**
     * On connection it selects the shared cache file, merges this screen's own cache file into it
     * with mergeAndDelete, and then starts a CacheSyncTask against the now-bound service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Retrieve AudioCacheService instance and bind to it:
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Radio106710_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Radio106710.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Static entry points that take the activity explicitly. They let listener code reach the
     * private info state from outside the instance.
     */
    static void showStreamInfo(Radio106710 radio, AudioItem item, MediaResult result) {
        radio.showTrackInfo(item, result);
    }

    /**
     * Resets the saved dialog scroll and returns the new value, 0.
     */
    static int resetTrackInfoScroll(Radio106710 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the item being fetched and returns the new value, null.
     */
    static AudioItem clearTrackInfoItem(Radio106710 activity) {
        activity.pendingInfoItem = null;
        return null;
    }

    /**
     * Drops the reference to the running info task and returns null; it does not cancel the task.
     */
    static TrackInfoTask clearTrackInfoTask(Radio106710 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Sets a ringtone, notification or alarm sound for a track once storage write permission is
     * held. Type 1, 2 or 3 maps to the RingtoneManager type. Without the permission it shows a
     * rationale dialog or asks directly, and onRequestPermissionsResult finishes the job.
     */
    private void requestSetSound(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        // The permission request code is the type itself (1, 2 or 3), which is how
        // onRequestPermissionsResult knows which sound to set.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingType rather than the captured type; both hold the
                                // same value unless another request has overwritten the field
                                // meanwhile.
                                ActivityCompat.requestPermissions(Radio106710.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            // Any button other than positive falls through to the negative branch
                            // and drops the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }
        // Reached only when the permission is already held. Any type other than 1, 2 or 3 does
        // nothing here but still clears the pending fields.
        switch (type) {
            case 1:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Builds a "listening to" line from the item's title, then its album, artist and year in
     * parentheses, then the URI when the item asks for it. Example: title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)" before formatting.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.shouldShareUri()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        // Even an empty nowPlaying is passed through the listening_to format string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Result handler for the track-info fetch. It clears the task and the pending item at once,
     * then posts the dialog work to the main-thread handler, so it may be called from a background
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult result) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the "getting track info" progress dialog before showing the result.
                    removeDialog(3);
                    String sep = System.getProperty("line.separator");
                    String shoutcastText, title;
                    // A null or empty result shows only the item title, with no server-metadata
                    // section.
                    if (result == null || result == MediaResult.empty()) {
                        title = item.title;
                        shoutcastText = "";
                    } else {
                        // With a song title the heading gets two line separators. For example,
                        // item "Station" and song "Artist - Track" give "Station", a blank line,
                        // then "Artist - Track".
                        String summary = result.getSongTitle();
                        if (summary.length() > 0) {
                            title = item.title + sep + sep + result.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // Builds five lines: online or offline (online when status is non-zero),
                        // current and unique listeners, peak, max, and bitrate.
                        shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this path.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) makes onPrepareDialog copy these fields into the dialog view.
                    showDialog(2);
                    isNotLastFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to lastFailedUrl; true otherwise.
     */
    private boolean isNotLastFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * separate objects. It then saves the mode under "PLAYLIST_MODE" and toasts only when a
     * non-empty message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = mode;
        // Save setting:
        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value on its next
                // read.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service gets the repeat mode through setRepeatMode, and the local playlist gets it
     * directly. The mode is saved under "REPEAT_MODE", though the load paths here reset repeat to
     * OFF rather than reading it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        // Save setting:
        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * separate cancel listener covers back-press and outside-touch dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indices, such as a row with no position, are ignored.
        if (index < 0) return;
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Shows exactly one of play or pause. playing is forced false when the service is on another
     * playlist, so a foreign session shows the play button. The button views are looked up lazily
     * and cached.
     */
    private void updatePlayPause(boolean playing) {
        playing = playing && isPlaylistActive();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands the service our playlist, then starts playback at the playlist's current
                // index, or 0 with no playlist, with player type 3.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service owns this playlist, the service moves tracks. Otherwise only
                // the local current index moves and the list is redrawn, without starting audio.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, including a stored SHUFFLE, switches to
                // SEQUENTIAL; SEQUENTIAL switches to SHUFFLE.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A null playlist or mode is treated as
                // OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    /**
     * Builds the long-press menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, and
     * onContextItemSelected decodes both.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, since setSound refuses ringtones on
            // devices without a phone type.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateTrackMenu; -1 marks an item that did not
        // come from that menu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Stores the item first, because onPrepareDialog for dialog 3 reads
                        // pendingInfoItem to choose which info task to run.
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneAllowed) {
                    // WRITE_SETTINGS is checked first. If it is missing, the settings screen opens
                    // and onActivityResult calls requestSetSound afterwards.
                    if (canWriteSettings())
                        requestSetSound(1, trackIndex);
                    else
                        requestWriteSettings(1, trackIndex);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestSetSound(2, trackIndex);
                    else
                        requestWriteSettings(2, trackIndex);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestSetSound(3, trackIndex);
                    else
                        requestWriteSettings(3, trackIndex);
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Shares the track's "listening to" text as plain text. The empty
                            // check falls back to text naming the app.
                            String extraText = buildNowPlayingText(audioItem);
                            if (extraText.length() == 0)
                                extraText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extraText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads a non-live track and plays it when done. It builds a PendingIntent that
            // will start AudioService with this track, playlist id and title, and embeds a second
            // PendingIntent that reloads the saved playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // pending downloads do not replace one another's intents.
                        int id = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        PendingIntent playTask = null;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio106710_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                        Intent loadIntent = Radio106710_PlaylistManager.createLoadIntent(this, "Radio106710_playlist.json");
                        PendingIntent loadTask = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT", loadTask);
                        playTask = PendingIntent.getService(this, id, playIntent, 0);
                        if (playTask != null) {
                            // Calls the bound cache service directly; when it is not bound, the
                            // same download request goes out as a start intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playTask);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", playTask);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download of a non-live track without auto-play, through the bound service
            // or a DOWNLOAD start intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is on this playlist and this row is its
            // current track, so a menu on another row does nothing.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Restarts a track from 0. If it is the service's current track, playback is also
            // stopped. Either way the cached progress for that URI is set to 0 when the cache
            // service is bound, and the list is redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshNeeded = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        refreshNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE start intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true; unknown groups went to super above.
        return true;
    }

    /**
     * Gives a freshly loaded playlist to the service while keeping the service's place. If the
     * service holds different content, the method returns without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist aservicePlaylist = audioService.getPlaylist();
            if (aservicePlaylist != null) {
                Playlist.init();
                // Skips repositioning when the service's playlist matches the activity's current
                // field.
                if (!aservicePlaylist.matches((Object) playlist)) {
                    if (!aservicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Position the new playlist on the track the audio service is currently on.
                    int foundAtIndex = aservicePlaylist.getCurrentIndex();
                    if (foundAtIndex == -1 ||
                            !AudioItem.areSame(aservicePlaylist.getItem(foundAtIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            foundAtIndex = newPlaylist.indexOf(item);
                            if (foundAtIndex == -1)
                                foundAtIndex = newPlaylist.indexOf(item.uri);
                        } else {
                            foundAtIndex = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(foundAtIndex)) {
                        newPlaylist.setCurrentIndex(foundAtIndex);
                    }
                }
                // Preserve the playback state.
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service had no playlist, so the service always ends up holding
            // newPlaylist here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles playlist manager broadcasts: a finished load, a missing saved file (which triggers
     * expansion), a finished expansion, a save, and errors. Each successful branch swaps in the
     * manager's current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Use Action flags to determine what happened:
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app480089.Radio106710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service with
                // the old list. The service is updated only if it had no playlist or was already
                // on ours.
                boolean updateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Loaded lists always start with repeat OFF, while shuffle comes from the saved
                // preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio106710_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: sync the service, then rebuild the adapter (which may auto-play),
                    // then save the loaded list, then refresh the title and time.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateCurrentTrack();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.mivorio.dev516441.app480089.Radio106710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the track resources are expanded instead; this ends
                // in PLAYLIST_EXPANDED or an ERROR broadcast.
                startPlaylistExpand();
            } else if ("com.mivorio.dev516441.app480089.Radio106710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio106710_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Unlike the load branch there is no savePlaylist call; the expand request
                    // already asked the manager to save after expanding.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev516441.app480089.Radio106710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app480089.Radio106710.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name PlaylistStatus does not
                    // define. Only ERROR_EXPANDING has an effect: it ends the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    /**
     * Registered in onStart for the ringtone service's result actions, and both actions are
     * received without further handling.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the control views. Every broadcast is dropped while the
     * service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) return;

            if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    default:
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPause(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    case Playing:
                        updateCurrentTrack();
                        updatePlayPause(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing takes the title straight from the service and resets the seek bar
                    // and time to zero before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPause(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets position and buttons. The title is blanked unless it
                    // currently shows the no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPause(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            // Clear the track title when we are not showing an error:
                            setTrackTitle("");
                        break;
                }
                // Update playlist in case it has finished playing and we need to turn all buttons off:
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                // Uses the position the broadcast carries, 0 when the extra is missing, instead of
                // asking the service.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. While stopped, any text is blanked
                // unless the title already shows no_track, which keeps the two Stopped paths
                // consistent.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                // A broadcast error message replaces the title until the next title update.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True only when the service is bound, we have a playlist, and the service's playlist has the
     * same content; most UI updates depend on this.
     */
    private boolean isPlaylistActive() {
        if (audioService != null) {
            return playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Reconciles cache entries for every playlist item with the files on disk and the service's
     * playback state, off the main thread. host must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio106710 host;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (host.playlist != null && host.audioCacheService != null) {
                // keepDownloads decides whether "downloaded" marks survive; autoDownload lets
                // queued items start downloading.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in, so no
                    // item matches as current.
                    boolean playlistIsPlaying = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem item = playlistIsPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = host.playlist.size();
                    // Also stops early once the task is cancelled, for example by onStop.
                    for (int index = 0; index < numItems && !isCancelled(); index++) {
                        AudioItem audioItem = host.playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(item);

                            // Only items already known to the cache are reconciled; unknown URIs
                            // are left for the current-item check below.
                            if (host.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(key);
                                // The downloaded mark survives only if downloads are kept and the
                                // named file exists. For example, with caching off every mark is
                                // cleared and the list is redrawn.
                                if (cacheItem.downloaded) {
                                    // Item is marked as downloaded: clear the mark unless downloads are kept
                                    // and the file is actually there.
                                    if (keepDownloads) {
                                        boolean fileExists = host.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (!fileExists) {
                                            host.audioCacheService.setItemDownloaded(key, false);
                                            changed = true;
                                        }
                                    } else {
                                        host.audioCacheService.setItemDownloaded(key, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the flag is promoted to
                                    // downloaded when the file exists; with no file, or with
                                    // caching off, it drops to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Mark as downloaded if downloads are kept and the file is there,
                                        // otherwise reset the state.
                                        if (keepDownloads) {
                                            boolean fileExists = host.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                            if (fileExists) {
                                                host.audioCacheService.setItemDownloaded(key, true);
                                            } else {
                                                host.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                            }
                                        } else {
                                            host.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The state is read from the CacheItem fetched above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are requested only when auto-download is on and the
                                // track is a downloadable non-live item.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        host.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !isCurrent)) {
                                    // A track marked "playing" or "streaming" that is not the playing track
                                    // is set to stopped.
                                    host.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused; other states leave it unchanged.
                            if (playlistIsPlaying && isCurrent) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        host.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service bound; only check the download state of each item
                    int numItems = host.playlist.size();
                    for (int index = 0; index < numItems && !isCancelled(); index++) {
                        AudioItem audioItem = host.playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (host.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    if (keepDownloads) {
                                        boolean fileExists = host.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (!fileExists) {
                                            host.audioCacheService.setItemDownloaded(key, false);
                                            changed = true;
                                        }
                                    } else {
                                        host.audioCacheService.setItemDownloaded(key, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepDownloads) {
                                            boolean fileExists = host.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                            if (fileExists) {
                                                host.audioCacheService.setItemDownloaded(key, true);
                                            } else {
                                                host.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                            }
                                        } else {
                                            host.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (host.playlist != null) {
                    AudioCacheService audioCacheService = host.audioCacheService;
                }
            }
            // Boxed into the untyped result; onPostExecute unboxes it, so the return must stay a
            // Boolean.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed) {
                    if (host.recyclerView != null) {
                        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Reuses one Toast, so rapid shuffle or repeat taps replace the text instead of queueing
     * toasts. Empty or null text shows nothing.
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
     * Returns "radio_event", since "Radio" lower-cased plus "_event" gives that.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands a track to SetRingtoneService after checks in this order: storage mounted, playlist
     * present, index valid, item not a live stream, and telephony present for ringtones. Each
     * failed check shows its own toast.
     */
    private void setSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // The service receives the item, the playlist's asset folder and the
                    // RingtoneManager type; its result arrives through SetRingtoneReceiver.
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the text in statusText first, so it is saved even when the title view is not found.
     * The view lookup is cached until playTrack or onStop clears it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise it sets a flag that
     * onCreateOptionsMenu checks later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu built afterwards does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use and swaps the playlist in afterwards, then restores the
     * saved scroll position. It then honours auto-play like onServiceConnected, but only once the
     * service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio106710));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 2 and the service stopped plays track 2. In all cases
            // autoPlayTrack returns to -1 and pendingAutoPlay is cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Moves the playlist to the index, gives the service our playlist, and sends a play intent for
     * that index. It binds with the same intent if still unbound, so onServiceConnected then
     * refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist; a missing adapter or item
        // skips playback, though the index has already moved.
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces updateCurrentTrack to fetch the view again and write the new now-playing
            // text.
            trackTitleView = null;

            if (!audioServiceBound) {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateCurrentTrack();
            }
        }
    }

    /**
     * Looks up the time view lazily and caches it. The view is missing until the controls stub has
     * been inflated.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * One preferences file holds the shuffle and repeat settings for this screen.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Uses the saved shuffle mode when present; otherwise the playlist's mode, then the service's,
     * and finally SEQUENTIAL. A saved name that ShuffleMode does not define makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Load shuffle mode setting:
        Playlist.ShuffleMode defaultShuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            defaultShuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        if (defaultShuffleMode == null) {
            if (playlist != null) {
                defaultShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                defaultShuffleMode = audioService.getShuffleMode();
            } else {
                defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultShuffleMode;
    }

    /**
     * Scrolls to the index that saveListPosition stored, or to row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int firstVisibleItemIndex = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, with NO_POSITION stored as 0, plus the playlist's
     * state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemIndex == RecyclerView.NO_POSITION)
                firstCompletelyVisibleItemIndex = 0;
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", firstCompletelyVisibleItemIndex);
                    if (playlist != null) {
                        e.putString("playerState", playlist.state.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * A color of -1 means "use the toolbar theme's text color". The accent color is then derived
     * from the theme, with the control color as fallback. Only the play, pause and stop icons and
     * the title and time texts are tinted.
     */
    private void applyColors(int color) {
        if (color != -1) {
            controlColor = color;
        } else {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        accentColor = controlColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), controlColor);
        }

        ImageView playButtonImage = (ImageView) findViewById(R.id.play);
        if (playButtonImage != null)
            playButtonImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
        if (pauseButtonImage != null)
            pauseButtonImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(controlColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(controlColor);
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The one playlist the screen works on. It is replaced by manager broadcasts or by adopting
     * the service's instance, and handed to the service and the manager.
     */
    private Playlist playlist;


    private boolean hasTelephony() {
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as
        // no phone.
        return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check, so writing settings is treated as allowed.
        return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
    }

    /**
     * Keeps the pending sound request and offers the system screen for granting settings write
     * access. onActivityResult resumes with this request once the user returns.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // Targets this app's own package, so the settings screen opens on its
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106710_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ties the settings-screen launch in requestWriteSettings to its handling in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and save it.
     * A playlist built from the path and modes alone, without fromResources, becomes the manager's
     * current one first. The refresh animation runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106710.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio106710_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio106710" + "/radio_playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio106710_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106710_track_files);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106710_track_titles);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106710_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106710_track_types);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106710_playlist.json");
        // This is why the EXPANDED branch of the receiver does not save again.
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }


    /**
     * Passes the playlist to the manager through its static current-playlist slot, since the SAVE
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106710.PlaylistManager.action.SAVE", null, this, Radio106710_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106710_playlist.json");
        Radio106710_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The system settings screen gives no useful result code, so permission is checked again
        // directly. Once granted, requestSetSound carries on and may still ask for storage
        // permission.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestSetSound(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Sets up the controls and list, restores the saved state, and gets a playlist. Non-expandable
     * tracks are built synchronously from resources; expandable ones are loaded by the manager
     * service, whose broadcast later fills the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio106710_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View controls = stub.inflate();

            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Fixed size lets the list skip relayout when rows change; the view is assumed present in
        // audio_main.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        // This local shadows the field; it also becomes true when an info fetch was pending, and
        // only the field is restored from the bundle.
        boolean showingTrackInfo = false;
        boolean fromNotification = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // -1 means no track was requested by the launching intent.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only for a fresh launch not opened from a notification, so rotation
        // or a notification tap never starts playback.
        pendingAutoPlay = savedInstanceState == null && !fromNotification;
        boolean isLoading = Radio106710_PlaylistManager.isLoading(this);
        if (!isLoading) {
            // Also records whether the tracks are expandable, since the assignment stores the
            // result into playlistExpandable.
            if (!(playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio106710_track_types, R.array.Radio106710_track_files))) {
                String storageDir = "Radio106710" + "/radio_playlist_14";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = storageDir;
                expander = expander.fromResources(this, R.array.Radio106710_track_files,
                        R.array.Radio106710_track_titles,
                        R.array.Radio106710_track_descriptions,
                        R.array.Radio106710_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            } else {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. It drops to 0 when a track-info dialog was showing or
                // pending, which forces a fresh load.
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106710.PlaylistManager.action.LOAD", null, this,
                        Radio106710_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106710_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }

        } else {
            // A load is already running. Fresh starts recompute the flags; restored ones already
            // came from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio106710_track_types, R.array.Radio106710_track_files);
            }
            if (Radio106710_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColors to use the toolbar theme's text color until a swatch arrives.
        applyColors(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while info is fetched, and dialog 2 is
     * the track-info view. The managed-dialog API keeps them across recreation, and
     * onPrepareDialog fills them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running info task and removes
                        // the dialog, so a late result has nothing to show.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the scroll
                // view and text views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Keeps the share item as an always-shown action and keeps refresh only when needRefreshAction
     * is set. A deferred refresh animation starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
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
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saved first because the reload ends in refreshAdapter, which scrolls back to the
                // stored row.
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so super also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text plus its current item's URI. It falls
                // back to the playlist's current item, and then to text naming the app.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the scroll position each time the screen leaves the foreground.
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. Dialog 2 copies the track-info fields
     * into its view, and dialog 3 starts the fetch that matches pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View v_headingArtist = trackInfoView.findViewById(R.id.artist_heading);
                View v_lineArtist = trackInfoView.findViewById(R.id.artist_line);
                TextView v_textArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text, all shown together when
                // the field has text and all gone when it is null or empty. The same pattern
                // repeats for album, year, server metadata and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v_headingArtist != null)
                        v_headingArtist.setVisibility(View.VISIBLE);
                    if (v_lineArtist != null)
                        v_lineArtist.setVisibility(View.VISIBLE);
                    if (v_textArtist != null) {
                        v_textArtist.setText(trackInfoArtist);
                        v_textArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v_headingArtist != null)
                        v_headingArtist.setVisibility(View.GONE);
                    if (v_lineArtist != null)
                        v_lineArtist.setVisibility(View.GONE);
                    if (v_textArtist != null)
                        v_textArtist.setVisibility(View.GONE);
                }

                View v_headingAlbum = trackInfoView.findViewById(R.id.album_heading);
                View v_lineAlbum = trackInfoView.findViewById(R.id.album_line);
                TextView v_textAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v_headingAlbum != null)
                        v_headingAlbum.setVisibility(View.VISIBLE);
                    if (v_lineAlbum != null)
                        v_lineAlbum.setVisibility(View.VISIBLE);
                    if (v_textAlbum != null) {
                        v_textAlbum.setText(trackInfoAlbum);
                        v_textAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v_headingAlbum != null)
                        v_headingAlbum.setVisibility(View.GONE);
                    if (v_lineAlbum != null)
                        v_lineAlbum.setVisibility(View.GONE);
                    if (v_textAlbum != null)
                        v_textAlbum.setVisibility(View.GONE);
                }

                View v_headingYear = trackInfoView.findViewById(R.id.year_heading);
                View v_lineYear = trackInfoView.findViewById(R.id.year_line);
                TextView v_textYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v_headingYear != null)
                        v_headingYear.setVisibility(View.VISIBLE);
                    if (v_lineYear != null)
                        v_lineYear.setVisibility(View.VISIBLE);
                    if (v_textYear != null) {
                        v_textYear.setText(trackInfoYear);
                        v_textYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v_headingYear != null)
                        v_headingYear.setVisibility(View.GONE);
                    if (v_lineYear != null)
                        v_lineYear.setVisibility(View.GONE);
                    if (v_textYear != null)
                        v_textYear.setVisibility(View.GONE);
                }

                View v_headingShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                View v_lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView v_textShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v_headingShoutcast != null)
                        v_headingShoutcast.setVisibility(View.VISIBLE);
                    if (v_lineShoutcast != null)
                        v_lineShoutcast.setVisibility(View.VISIBLE);
                    if (v_textShoutcast != null) {
                        v_textShoutcast.setText(trackInfoShoutcast);
                        v_textShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v_headingShoutcast != null)
                        v_headingShoutcast.setVisibility(View.GONE);
                    if (v_lineShoutcast != null)
                        v_lineShoutcast.setVisibility(View.GONE);
                    if (v_textShoutcast != null)
                        v_textShoutcast.setVisibility(View.GONE);
                }

                View v_headingDescription = trackInfoView.findViewById(R.id.description_heading);
                View v_lineDescription = trackInfoView.findViewById(R.id.description_line);
                TextView v_textDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v_headingDescription != null)
                        v_headingDescription.setVisibility(View.VISIBLE);
                    if (v_lineDescription != null)
                        v_lineDescription.setVisibility(View.VISIBLE);
                    if (v_textDescription != null) {
                        v_textDescription.setText(trackInfoDescription);
                        v_textDescription.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout, when the restored offset
                            // can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v_headingDescription != null)
                        v_headingDescription.setVisibility(View.GONE);
                    if (v_lineDescription != null)
                        v_lineDescription.setVisibility(View.GONE);
                    if (v_textDescription != null)
                        v_textDescription.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            AudioItem item = pendingInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URL matches the last failed one skips the network and goes
                    // straight to an empty result.
                    if (isNotLastFailedUrl(item.uri)) {
                        pendingInfoItem = item;
                        Radio106710StreamInfoListener resultListener = new Radio106710StreamInfoListener(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(resultListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, MediaResult.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    Radio106710TrackInfoListener resultListener = new Radio106710TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(resultListener);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when set; for example folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder))
                                assetPath = assetFolder + "/" + assetPath;
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio106710TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(resultListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Dialog 3 shown with no pending item posts an error runnable.
                if (handler != null) {
                    handler.post(new Radio106710TrackInfoError(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The request code is the sound type chosen in requestSetSound, and the track comes from
        // pendingPosition.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resets the ad manager on restart when the playlist is expandable.
        if (playlistExpandable) {
            AdManager.reset();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bk) {
        super.onRestoreInstanceState(bk);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state, the pending fetch, the last failed URL, the menu flags and the
     * status text, so onCreate can rebuild the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog is showing; otherwise the last
        // known value is kept in the field.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services, registers the three local receivers, and refreshes the
     * title and time. onStop releases each of these.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindingRequested prevents a second bind while the first is pending; onStop clears it
        // only after an actual unbind.
        if (!audioServiceBound && !bindingRequested) {
            bindingRequested = true;

            Intent intent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Binds the cache service on every start; onStop unbinds it unconditionally.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so registrations never pile up.
        if (audioServiceReceiver == null) {
            IntentFilter p = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
            p.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
            p.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
            p.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
            p.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
            p.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, p);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter p = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            p.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            p.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, p);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter p = new IntentFilter("com.mivorio.dev516441.app480089.Radio106710.PlaylistManager.broadcast.PLAYLIST_LOADED");
            p.addAction("com.mivorio.dev516441.app480089.Radio106710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            p.addAction("com.mivorio.dev516441.app480089.Radio106710.PlaylistManager.broadcast.PLAYLIST_SAVED");
            p.addAction("com.mivorio.dev516441.app480089.Radio106710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            p.addAction("com.mivorio.dev516441.app480089.Radio106710.PlaylistManager.broadcast.ERROR");
            p.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, p);
            }
        }

        updateCurrentTrack();
    }

    /**
     * Writes the service's position and play state into the controls, but only when the service is
     * on our playlist. The title is rewritten only when the cached title view was cleared, by
     * playTrack or onStop.
     */
    private void updateCurrentTrack() {
        if (audioService != null) {
            if (isPlaylistActive()) {
                int position;
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    // Starts the one-second position updater, which reposts itself while playback
                    // continues.
                    if (audioService.isPlaying() && currentTimeView != null)
                        currentTimeView.postDelayed(positionUpdater, 1000);
                } else {
                    setTimeText("0:00");
                }
                updatePlayPause(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving.
        if (playlistExpandable && !Radio106710_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancels the sync before the cache service is unbound, since the task calls that service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        // Resets bindingRequested, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingRequested = false;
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

        // Clears the cached views so they are fetched again on the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses any running refresh animation while the screen is stopped.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 leaves the controls background alone; the text color is always applied,
        // with -1 there meaning the theme color.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarSwatch);
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
