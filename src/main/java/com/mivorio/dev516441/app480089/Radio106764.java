/*
 * Runs a radio playlist screen that binds to an audio playback service and an audio cache service
 * and keeps the play and pause buttons, title, elapsed time and track list in step with them. The
 * track list comes either straight from resource arrays or from a playlist manager service that
 * reports back by local broadcast. Each time a list arrives, the activity lines it up with the
 * list the playback service holds, so both can end up sharing one Playlist object. Service
 * bindings and broadcast receivers are created in onStart and released in onStop, so service
 * references and receivers are only current between those two calls. Per-track context menu
 * entries set sounds, share text, show track info dialogs and manage cached downloads.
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
 * Serves as the click listener for the transport buttons and as the track click and track menu
 * listener for the list adapter, so user input arrives through onClick, onTrackClick,
 * onCreateTrackMenu and onContextItemSelected.
 */
public class Radio106764 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * A value of -1 means the app name resource is not yet known; onCreate fills it from AppInfo,
     * and the share actions use it to build fallback text.
     */
    int appId = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set only by onToolbarSwatchReady, and only when the swatch colour it receives is not -1.
     */
    private int swatchColor;

    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * This activity's working copy of the track list. onServiceConnected and the playlist
     * receivers can replace it, either with the service's own instance or with a freshly loaded
     * list.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so most code checks it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True between a cache service connection and either its disconnect or onStop.
     */
    private boolean cacheBound;
    private PendingTask cacheRequest;
    /**
     * A new task is started on every cache service connection and cancelled in onStop, so at most
     * one is held at a time.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) and the track index of a
     * permission flow still in progress. -1 in both means nothing is pending. Every outcome of the
     * dialogs, the permission request and the settings screen resets both fields.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private static boolean firstRun = true;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is reset to
     * -1 after the first attempt to play it, whether that attempt happens in onServiceConnected or
     * in refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch that did not come from a notification. It makes track 0 play
     * once, as soon as both the playlist and the service are available.
     */
    private boolean startPlayback;
    private boolean retainingInstance;
    /**
     * Whether the resource arrays describe a list that must be expanded by the playlist manager.
     * It is saved in instance state, and onStop uses it to decide whether to save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored with
     * instance state.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * Set when showRefresh runs before the refresh menu item exists. onCreateOptionsMenu then
     * expands the item once the menu has been built.
     */
    private boolean progressWhenReady;

    /**
     * Static, so all instances of the activity share one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and either a disconnect or onStop.
     * bindRequested stops onStart from binding a second time while a bind is already in flight.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which sound entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShare = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * The visibility that the next blink tick will apply. Each tick flips it, so the time text
     * alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. Callbacks from the info tasks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // Variables associated with the TrackInfoTask.
    AudioItem trackInfoItem;
    /**
     * The lookup currently running for dialog 3. It is cancelled when that progress dialog is
     * cancelled and in onDestroy, and set to null once results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last text passed to setTitle. It is saved in instance state and applied again in
     * onCreate.
     */
    private String statusText;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds several lines of server statistics that fillTrackInfo builds from a MediaResult. It is
     * empty when there is no result.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is saved on rotation and applied again after
     * the dialog lays out.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while dialog 2 is showing; both its OK button and cancelling it clear the flag. It is
     * saved so the dialog contents can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Declared volatile, so a write from any thread is visible to the main-thread reads in
     * isNewUrl. The value is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadUrl;

    /**
     * Handles the result of binding to the playback service, both from onStart and from the bind
     * that playTrack falls back to.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef is read. The checks that
            // follow allow audioService to be null after this line.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes the controls at once, and restarts the blink when the service is paused on
            // this activity's own list.
            isProgressDisplayEnabled();
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Lines up the two lists. If the service holds a non-empty list and it is the same
            // playlist, the activity adopts the service's instance, so both share one position and
            // state. If the service holds no list or an empty one, it is given this activity's
            // list. A different non-empty list is left as it is.
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();

                if (service_playlist != null && service_playlist.size() != 0) {
                    if (playlist.isSamePlaylist(service_playlist)) {
                        playlist = service_playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheListEnabled());
                        isCacheListEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(service_playlist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheListEnabled());
                }

                isCacheListEnabled();

                // Auto-play only starts a track when the service is stopped, or paused on another
                // list, so playback already running on this list is not interrupted. Example: with
                // autoPlayTrack 2 and the service paused on this same list, nothing plays, but
                // autoPlayTrack still drops to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent())) {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }
        }

        // Clears only the bound flag. audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connection, it selects the shared cache file and merges this activity's own cache file
     * into it before the sync task starts, so the task reads the store as it stands after the
     * merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio106764_cache.dat");
            // The activity field has to be set before execute, because doInBackground reads it
            // straight away.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio106764.this;
            cacheSyncTask.execute();
            isCacheListEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheRequest = null;
            isCacheListEnabled();
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setTimeText or stopBlinking has found the time view.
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
     * Updates the seek bar and time text from the service position. It posts itself again after
     * 1000 ms only while the service is playing, so the chain ends by itself on pause or stop. A
     * position of -1 means there is no valid position and shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int pos;
                // With a seek bar, the seek bar's view carries the repeat post; without one, the
                // time view does.
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    if (pos != -1) { // Make sure we get a valid position
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    isProgressDisplayEnabled();
                    pos = audioService.getPosition();
                    if (pos != -1) { // Make sure we get a valid position
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    // Fixed feature switches of this player.
    private static boolean isPlaybackLoggingEnabled() {
        return false;
    }

    private static boolean isProgressDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingDisplayEnabled() {
        return true;
    }

    private static boolean isCacheListEnabled() {
        return false;
    }

    /**
     * PlaylistManagerReceiver applies this to every loaded or expanded list, replacing whatever
     * repeat mode the list carried.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds share text for one track. The result is always wrapped in the listening_to string, so
     * it is never empty, even when the inner text is empty or the item is null.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String detail = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDetail = detail != null && detail.length() > 0;

                // The details go in brackets, in the order album, artist, year, and only the
                // non-empty ones are used. Example: title Song, album empty, artist Band, year
                // 1999 gives "Song (Band, 1999)".
                if (hasAlbum || hasArtist || hasDetail) {
                    String t = title + " (";

                    if (hasAlbum) {
                        t += album;
                        if (hasArtist) t += ", " + artist;
                        if (hasDetail) t += ", " + detail;
                    } else if (hasArtist) {
                        t += artist;
                        if (hasDetail) t += ", " + detail;
                    } else if (hasDetail) {
                        t += detail;
                    }

                    t += ")";
                    title = t;
                }

                // When the item asks for it, the URI is added after a single space.
                if (item.shouldShareUri()) {
                    String t = title.length() > 0 ? title + " " : title;
                    title = t + item.uri;
                }
                result = title;
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) result = item.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Records the request as pending, then checks storage write permission. If it is not granted,
     * the method returns early and leaves the pending values for the permission callback. If it is
     * granted, the sound is set at once and the pending values are cleared.
     */
    private void requestSetSound(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        int hasWritePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // When the user has already refused once, an explanation dialog comes before the system
        // request. Otherwise the system request goes out directly.
        if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the sound type (1, 2 or 3), so
                                        // onRequestPermissionsResult can tell from the code alone
                                        // which sound to set.
                                        ActivityCompat.requestPermissions(Radio106764.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            return;
        }

        // Maps the menu type to the RingtoneManager constant. Any other type sets nothing, but the
        // pending values are still cleared below.
        switch (type) {
            case 1:
                setSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Called when an info lookup finishes. Clearing the task and item first stops
     * onSaveInstanceState from saving a lookup that has already completed. The dialog work is
     * posted to the handler, where the progress dialog is removed before the info dialog is filled
     * and shown.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        // The handler is assigned at construction and is final, so this check always passes.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog reads for dialog 2. Artist, album and year are always
     * set to empty here, so those sections of the dialog are hidden.
     */
    private void fillTrackInfo(AudioItem item, MediaResult result) {
        // A result that is the very same object as MediaResult.empty() (compared with ==) is
        // handled like null: the title is shown with no statistics.
        if (result == null || result == MediaResult.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // With a song title, the dialog title becomes the item title, two line separators,
            // then the song. Example: Station and Artist - Song give "Station", a blank line, then
            // "Artist - Song". The online or offline line depends on whether status is non-zero.
            String line = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + line + line + result.getSongTitle() : item.title;
            trackInfoShoutcast = getString(result.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + line +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + line +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }

        // These are cleared on every call, so values from an earlier dialog never carry over.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Static helpers that act on a given activity, so other classes in the package can reach its
     * private members. Each one returns the constant it has just stored.
     */
    static void showStreamInfo(Radio106764 activity, AudioItem item, MediaResult result) {
        activity.showTrackInfo(item, result);
    }

    static int resetTrackInfoScroll(Radio106764 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106764 activity) {
        activity.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106764 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Applies the mode to the service and to the local list, then stores its name under
     * REPEAT_MODE. A toast is shown only when the message is non-empty; the options menu passes
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        // This is the shared preferences file from getPrefs, not the activity's private
        // preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Sets the mode on both the local list and the service's list, which may be the same object.
     * It also stores the mode under PLAYLIST_MODE, which getShuffleMode reads back first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist service_playlist = null;

        if (playlist != null) playlist.shuffleMode = shuffleMode;
        // service_playlist stays null when there is no service, and the next line skips it.
        if (audioService != null) service_playlist = audioService.getPlaylist();
        if (service_playlist != null) service_playlist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Checks run in this order: storage, playlist, index, live stream, then telephony (for
     * ringtones only). The first failure shows a toast and stops. If all checks pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setSound(int index, final int ringtoneType) {
        boolean external = isExternalStorageMounted();

        // Without mounted external storage, the toast names the sound type through getSoundName.
        if (!external) {
            Toast.makeText(Radio106764.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Radio106764.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(Radio106764.this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot become sounds. Because this check comes first, its message also wins
        // for ringtones on devices with no telephony.
        if (item.type.isLiveStream()) {
            Toast.makeText(Radio106764.this,
                    getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need telephony; notification and alarm sounds skip this check.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio106764.this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The work is handed to SetRingtoneService, and its result comes back as broadcasts to
        // SetRingtoneReceiver.
        Intent intent = new Intent(Radio106764.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Shows pause only when the service is playing this activity's list; in every other case, play
     * is shown. Buttons are looked up lazily because the controls come from a ViewStub.
     */
    private void updateControls(boolean isPlaying) {
        // Example: if the service is playing a different list, play stays false and the play
        // button is shown.
        boolean play = isPlaying && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL, or for the URL that last failed. onPrepareDialog uses it to skip a
     * live lookup that would repeat a failure.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and a file exists at the
     * location the service resolves for it.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Moves the given playlist's position to the track the service is playing.
    private void setIndexFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.init();
                // When the service list matches this activity's list, the index is left alone.
                // Otherwise the method returns early, before setPlaylist, unless the new list is
                // the same playlist as the service's.
                if (!service_playlist.matches(playlist)) {
                    if (!service_playlist.isSamePlaylist(newPlaylist)) return;

                    // The service's own index is kept while it still points at the current item.
                    // Otherwise the item is looked up in the new list, first as an object and then
                    // by URI. Example: if the current item moved from index 4 to 6, indexOf
                    // returns 6.
                    int index = service_playlist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(service_playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) index = newPlaylist.indexOf(current.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the list, leaves the new list's position
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state onto the new list.
                newPlaylist.state = audioService.getState();
            }
            // This runs even when the service held no list at all, so the service picks up the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text still survives saving
     * and restoring.
     */
    private void setTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Used only to word error toasts. Types other than the three RingtoneManager constants throw
     * IllegalArgumentException.
     */
    private String getSoundName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            // Registered and unregistered along with the other receivers in onStart and onStop.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reuses one Toast object, so a quick run of messages replaces the text on screen instead of
     * queueing separate toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created on first use with empty text; the text is set just below.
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
     * A colour of -1 means the text colour is taken from the toolbar theme. If no toolbar theme is
     * defined, textColor keeps its earlier value. The play, pause and stop icons are tinted with
     * that colour, and the title and time text use it too.
     */
    private void applyTheme(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = primaryColor;
            }
        } else {
            textColor = primaryColor;
        }

        // The accent starts as the text colour and is replaced by the theme accent when a toolbar
        // theme exists.
        accentColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView buttonIcon = (ImageView)findViewById(R.id.play);
        if (buttonIcon != null) buttonIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        buttonIcon = (ImageView)findViewById(R.id.pause);
        if (buttonIcon != null) buttonIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView text;
        text = (TextView)findViewById(R.id.track_title);
        if (text != null) text.setTextColor(textColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) text.setTextColor(textColor);

        buttonIcon = (ImageView) findViewById(R.id.stop);
        if (buttonIcon != null) buttonIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks the playlist manager to expand the list again from the resource arrays. The refresh
     * spinner then stays expanded until PLAYLIST_EXPANDED arrives or an ERROR with ERROR_EXPANDING
     * does.
     */
    private void loadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106764.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio106764_PlaylistManager.class);

        // The builder carries the playlist path, the automatic source, the stored shuffle mode,
        // repeat OFF and this class name. The result is stored with setCurrentPlaylist before the
        // EXPAND intent is sent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio106764/radio_playlist_18";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio106764_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio106764_track_files);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio106764_track_titles);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio106764_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio106764_track_types);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106764_playlist.json");
        // Saving is requested with the expansion, so the EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // If the menu is not built yet, this only sets progressWhenReady, and onCreateOptionsMenu
        // expands the item later.
        showRefresh();
    }

    /**
     * Puts the current list into the adapter and restores the saved scroll position. It then
     * applies the same auto-play rules as onServiceConnected. If the list or the service is
     * missing, the flags are left for onServiceConnected to handle.
     */
    private void refreshList() {
        if (playlistView == null) return;

        // The adapter is created once, with this activity as all three listeners; later calls only
        // swap its playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106764));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Starts a track only if the service is stopped, or paused on another list, so current
        // playback on this list continues.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlayback) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, the method returns here and leaves startPlayback as
                // it was.
                return;
            }

            startPlayback = false;
        }
    }

    /**
     * getPreferences is private to this activity, so listIndex never collides with the shared file
     * from getPrefs. The default position is 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0. When there is a list, it
     * also stores the list's playback state name and current index. Nothing is written before the
     * layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: an empty list reports NO_POSITION, and 0 is stored so restoreListPosition
            // scrolls to the top.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * A named file that any activity opening the same name shares. REPEAT_MODE and PLAYLIST_MODE
     * are kept here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The order of preference is: the stored PLAYLIST_MODE, then the local list's mode, then the
     * service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        // The local or service mode may itself be null; only the final fallback is sure to return
        // a value.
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

    /**
     * True when the service is bound and holds the same playlist as this activity. Most UI updates
     * from the service wait on this.
     */
    private boolean isPlayingCurrent() {
        return audioService != null
            && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so this always returns
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back presses
     * and outside taps go to the cancel listener.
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
     * Records the pending request, then offers the system screen for writing settings. The answer
     * comes back in onActivityResult as request code 50, which continues to requestSetSound.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                                // Request code 50 is the one onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view to show progress. If the menu item is not built yet, the
     * request is deferred through progressWhenReady.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefresh() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    /**
     * Forces the time text visible after stopping, so it is not left hidden halfway through a
     * blink. Nothing happens until the time view has been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // Without this line, a blink stopped during its hidden phase would leave the time
            // invisible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) blinkTimer.start();
    }

    /**
     * Also looks up the seek bar lazily; onStop clears it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Refreshes the title, time and buttons, but only when the service is playing this activity's
     * list. If the service is playing, it also starts the one-second progress chain.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrent()) {
            if (audioService.hasCurrentTrack()) {
                // The title is taken from the service only after titleView has been cleared, as
                // playTrack and onStop do. setTitle then finds the view again and fills it.
                if (titleView == null) {
                    setTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                // The first progress tick is posted 1000 ms out; progressRunnable then keeps
                // reposting while playback lasts.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Moves the local list to the index, then sends a play intent when the adapter has an item
     * there and a service reference exists. If the service is not bound, it binds with the same
     * intent and returns; onServiceConnected does the UI update instead.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        // playlistView is set in onCreate before any track can be clicked.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes updatePlaybackUi fetch the new now-playing title.
            titleView = null;
            // audioService can be non-null while unbound, after onStop, so the play intent is sent
            // and a new bind is started.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Stores the current list with the manager statically, then sends a SAVE intent that names the
     * JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106764.PlaylistManager.action.SAVE",
                null, this, Radio106764_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106764_playlist.json");
        Radio106764_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Track click listener.
    @Override
    public final void onTrackClick(int trackId) {
        // Negative ids are ignored.
        if (trackId < 0) return;

        playTrack(trackId);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    // Normal button listener.
    @Override
    public void onClick(View v) {
        int id;

        if (v == null) return;

        id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // The play intent carries the current index and the player type extra.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                if (listAdapter != null) listAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Radio106764.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                if (listAdapter != null) listAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Radio106764.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing list or repeat mode counts as OFF, so the first press always selects
            // ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // Track menu listener.
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackId) {
        // The menu group id holds the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // info) and the item id holds the track index; onContextItemSelected reads both back. An
        // invalid index gives an empty menu.
        if (playlist != null && playlist.isValidIndex(trackId)) {
            AudioItem item = playlist.getItem(trackId);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is added only when the item exists; otherwise the menu uses the
                // generic header title.
                menu.add(6, trackId,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackId,
                        Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, trackId,
                        Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, trackId,
                        Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, trackId,
                        Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Context menu listener.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId;
        // The item id is the track index stored by the menu builder; -1 goes to the superclass.
        int menuTrackId = item.getItemId();
        // Any other item id is treated as a track index below.
        if (menuTrackId == -1) return super.onContextItemSelected(item);

        groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 each check their allowed flag. If system settings are writable, they
            // continue to the storage permission step; if not, they first send the user to the
            // write settings screen.
            case 1:
                if (ringtoneAllowed) {
                    // The write-settings check comes before the storage check, so both grants may
                    // be needed before a sound is set.
                    if (canWriteSettings()) {
                        requestSetSound(1, menuTrackId);
                    } else {
                        requestWriteSettings(1, menuTrackId);
                    }
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(2, menuTrackId);
                    } else {
                        requestWriteSettings(2, menuTrackId);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(3, menuTrackId);
                    } else {
                        requestWriteSettings(3, menuTrackId);
                    }
                }
                return true;

            // Builds share text for the chosen track and opens the system share chooser. A missing
            // list or item shows a toast instead.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(menuTrackId);
                        if (trackItem != null) {
                            String text = buildNowPlayingText(trackItem);
                            // buildNowPlayingText always wraps its text in listening_to, so this
                            // fallback to the app name applies only if that string comes out
                            // empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Radio106764.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio106764.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // lookup from trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(menuTrackId);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;

            // Download then play: only for downloadable items that are not live streams. The play
            // intent carries the index, player type, playlist id, manager action prefix, the title
            // when there is one, and a PendingIntent that reloads the playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(menuTrackId);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent apart
                        // from earlier ones, since PendingIntents that differ only in extras would
                        // otherwise match.
                        int requestCode = IdGenerator.next();
                        Playlist autoplayPlaylist = playlist;
                        String title = item1.title;

                        Intent playIntent = new Intent(
                                "com.mivorio.dev516441.app480089.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", menuTrackId);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);

                        if (autoplayPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID",
                                    autoplayPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio106764_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                        }

                        // Include an intent for loading playlist on Radio106764.
                        Intent loadIntent =
                                Radio106764_PlaylistManager.createLoadIntent(this, "Radio106764_playlist.json");

                        // The reload intent gets its own request code for the same reason.
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // The download goes to the bound cache service directly, or to a DOWNLOAD
                        // intent with AUTOPLAY true when the service is not bound. Either way, the
                        // play PendingIntent travels with it.
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true, pendingIntent);
                            } else {
                                Intent download = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item1.uri);
                                download.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(download);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // Download only: the same item checks as group 11, but without auto-play. The intent
            // fallback sets AUTOPLAY to false.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(menuTrackId);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(item1.uri);
                        } else {
                            Intent download = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item1.uri);
                            download.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(menuTrackId);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                return true;

            // Both groups start the chosen track the same way a tap on the track does.
            case 14:
            case 15:
                playTrack(menuTrackId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            // Pauses only when the service is on this list and the chosen track is its current
            // one, so a menu on another row does nothing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuTrackId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuTrackId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Resets the saved progress of the chosen track to 0. If the track is the one playing,
            // playback is stopped first. The list is redrawn only when something changed.
            case 18:
                boolean refreshList = false;
                if (audioService != null && playlist != null) {
                    // Even when the track is the current one, playback stops when the cache
                    // service is not bound; only the progress reset is skipped.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuTrackId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(menuTrackId), 0);
                        }
                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(menuTrackId), 0);
                        refreshList = true;
                    }
                }
                if (refreshList) {
                    RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                    if (listAdapter != null) listAdapter.notifyDataSetChanged();
                }
                return true;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(menuTrackId);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item1.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106764_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The checker is static, so every instance of this activity uses the same one.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores saved fields, reads the launch intent, and
        // then either asks the playlist manager for the list or builds it from resources. The
        // order matters, because refreshList below needs playlistView and layoutManager to exist
        // already.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio106764_activity_title);

        // The controls are inflated from radio_controls into the music_controls stub; the stub is
        // hidden if inflation returns null.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout file.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Standard controls.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The list view is assumed present in audio_main; later code uses it without null checks.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // appId is resolved only once per instance.
        if (appId == -1) appId = AppInfo.getAppNameResId(this);

        boolean viewingLink = false;

        // Restores what onSaveInstanceState wrote. A saved in-flight lookup item also counts as
        // viewing info, which affects the load age below.
        if (savedInstanceState != null) {
            viewingLink = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = viewingLink;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a lookup was still running when the state was saved.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                viewingLink = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText  = savedInstanceState.getString("StatusText");
            // The title text is applied again so the title line survives rotation.
            if (statusText != null) setTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchNotification = false;

        // AutoPlayTrack defaults to -1; fromNotification marks a launch from the player
        // notification.
        Intent i = getIntent();
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            launchNotification = i.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch with no notification flag gives true, and track 0 plays once
        // both the service and the list are ready.
        startPlayback = savedInstanceState == null && !launchNotification;

        // When the manager is not already loading, an expandable list is requested from the saved
        // JSON file, and any other list is built here from the resource arrays.
        if (!Radio106764_PlaylistManager.isLoading(this)) {
            boolean hasTracks = Playlist.isExpandable(this,
                    R.array.Radio106764_track_types,
                    R.array.Radio106764_track_files);
            playlistExpandable = hasTracks;

            if (playlistExpandable) {
                refreshNeeded = true;

                // The age limit is 86,400,000 ms (24 hours), or 0 when track info was showing or
                // being fetched.
                long maxAge = showingTrackInfo || viewingLink ? 0L : 86400000L;

                Intent loadIntent = new Intent("com.mivorio.dev516441.app480089.Radio106764.PlaylistManager.action.LOAD",
                        null, this, Radio106764_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
                        "Radio106764_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
                // PlaylistManagerReceiver.
                startService(loadIntent);
            } else {
                // A fixed list is built straight from the four resource arrays, using the same
                // path and settings as loadPlaylist, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio106764/radio_playlist_18";
                Playlist.PlaylistExpander loaded = builder.fromResources(this,
                        R.array.Radio106764_track_files,
                        R.array.Radio106764_track_titles,
                        R.array.Radio106764_track_descriptions,
                        R.array.Radio106764_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                refreshList();
            }
        } else {
            // While a load is already running, a fresh creation works out the flags again; a
            // restored instance keeps its saved values.
            if (savedInstanceState == null) {
                boolean hasTracks = Playlist.isExpandable(this,
                        R.array.Radio106764_track_types,
                        R.array.Radio106764_track_files);
                playlistExpandable = hasTracks;
                refreshNeeded = hasTracks;
            }

            // If an expansion is running, the spinner is shown again, or deferred until the menu
            // exists.
            if (Radio106764_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // The hardware volume keys then control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdContainer);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Records the current rotation once at creation.
        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyTheme take its colours from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Id 2 is the track info dialog with an OK button. Id 3 is an indeterminate progress dialog
     * shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can fill it and
            // read its scroll offset.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
            // next showDialog(3) builds a new one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // All of this is skipped when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the delivered list,
     * NOT_LOADED starts an expansion, and ERROR closes the spinner after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A list read from the saved file: install it, line it up with the service, redraw it
            // and save it again.
            if ("com.mivorio.dev516441.app480089.Radio106764.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided against the old list, before it is replaced. Example: a service
                // holding no list gives true, so it receives the loaded list.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The default repeat mode and the stored shuffle mode replace whatever the loaded
                // list carried.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio106764_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist; // We now have the up-to-date version of the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lines up the list's position with the service before the list is drawn.
                    setIndexFromService(playlist);
                    refreshList();
                    // The LOADED path saves here; the EXPANDED path relies on the
                    // SAVE_AFTER_EXPANDING extra instead.
                    savePlaylist();
                    // The service takes the list only when it held none or held the same playlist,
                    // so playback of another list is left alone.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isPlaybackLoggingEnabled();
                    isProgressDisplayEnabled();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheListEnabled();
                }
            } else if ("com.mivorio.dev516441.app480089.Radio106764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is expanded from the resource arrays
                // instead.
                loadPlaylist();
            } else if ("com.mivorio.dev516441.app480089.Radio106764.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED but without saving, and the spinner is closed at the end
                // even when no list was delivered.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio106764_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist; // We now have the up-to-date version of the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setIndexFromService(playlist);
                    refreshList();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheListEnabled();
                }

                // Runs whether or not a list came back.
                hideRefresh();
            } else if ("com.mivorio.dev516441.app480089.Radio106764.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app480089.Radio106764.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING closes the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

    /**
     * Handles the return from the write settings screen opened by requestWriteSettings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings.
        if (requestCode == 50) {
            // The outcome comes from checking canWriteSettings again, not from resultCode. On
            // success, requestSetSound may still ask for storage permission.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSetSound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheListEnabled();
        }
    }

    /**
     * Applies playback broadcasts from the service, but only while the service is on this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Now playing activity reacts to playback updates only for the list currently being played.
            if (!isPlayingCurrent()) return;

            // The state name is turned into a PlaybackState, the controls and time are updated for
            // that state, and the list is then redrawn for every state.
            if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackState = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);

                // The state extra must hold a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // any blink and sets the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();

                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    // Playing refreshes the UI, which also restarts the one-second progress chain.
                    case Playing:
                        isPlaybackLoggingEnabled();
                        isProgressDisplayEnabled();
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the time.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The list is redrawn so the rows can reflect the new state.
                RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                if (listAdapter != null) listAdapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setTimeText(TimeFormatter.format(value));
                } else {
                    isProgressDisplayEnabled();
                    int value = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(value));
                }
            } else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title shows the no_track text. A non-empty title received while the
                // service is stopped is blanked, unless the line already shows no_track.
                isNowPlayingDisplayEnabled();
                String title = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                // Example: a null extra shows the no_track string.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTitle(title);
            } else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title line.
                String message = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads it straight away.
         */
        Radio106764 activity;

        /**
         * Returns a Boolean that is true when any cache entry was changed, so onPostExecute knows
         * whether to redraw. Only tracks that already have a cache entry have their download state
         * checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns false when there is no list or the cache service is not bound.
            if (activity.playlist == null || activity.cacheService == null) {
                return false;
            }

            // The cache and prefetch settings are read once for the whole pass.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
            boolean changed = false;

            if (activity.audioService != null) {
                // With the service bound, playing states are also brought in line with what the
                // service is actually doing.
                boolean isService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service is on another list, AudioItem.empty() stands in for its current
                // item, so no row matches it.
                AudioItem serviceItem = isService ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) break;

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    String url = item.uri;
                    // Marks whether this row is the item the service is playing right now.
                    boolean isServiceItem = item.isSameAs(serviceItem);

                    // Only tracks that already have a cache entry are examined.
                    if (activity.cacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        // A downloaded flag is cleared when caching is off or the file is missing.
                        // Example: a flagged track with caching disabled loses its flag and
                        // changed becomes true.
                        if (cacheItem.downloaded) {
                            if (!cacheEnabled || !activity.cachedFileExists(cacheItem.fileName)) {
                                activity.cacheService.setItemDownloaded(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A DOWNLOADED state without the flag gets the flag when the file
                            // exists and caching is on; otherwise it drops back to NONE.
                            if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.cacheService.setItemDownloaded(url, true);
                            } else {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // The state is read from the entry fetched above.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued downloadable tracks that are not live streams are requested when
                        // auto-download is on.
                        if (prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.requestDownload(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING) {
                            // A row still marked PLAYING or STREAMING that the service is not
                            // playing is set to STOPPED.
                            if (!isService || !isServiceItem) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // Only the service's current item on this list goes on to have its live status
                    // updated.
                    if (!isService || !isServiceItem) continue;

                    // The live status is STREAMING or PLAYING while playing, and PAUSED while
                    // paused; a stopped service changes nothing here.
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                        } else {
                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                        }
                        changed = true;
                    } else if (activity.audioService.isPaused()) {
                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                }
            } else {
                // Without the service, only the download flags are brought in line with the files.
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) break;

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    String url = item.uri;

                    if (activity.cacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.cacheService.getItem(url);
                        if (cacheItem.downloaded) {
                            if (!cacheEnabled || !activity.cachedFileExists(cacheItem.fileName)) {
                                activity.cacheService.setItemDownloaded(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.cacheService.setItemDownloaded(url, true);
                            } else {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Returned as a Boolean, which onPostExecute casts back.
            return changed;
        }

        /**
         * Redraws the list only when an entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task leaves the list untouched.
            if (isCancelled()) return;

            if (changed && activity.playlistView != null) {
                RecyclerView.Adapter listAdapter = activity.playlistView.getAdapter();
                if (listAdapter != null) listAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdContainer);
    }

    /**
     * Cancels any info lookup and drops the item before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Service bindings are released in onStop; here only the reference is dropped.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Dialog 3 starts the right lookup for trackInfoItem. Dialog 2 fills the info view from the
     * stored fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // For a live stream, a live lookup runs, unless the URL is the one that last failed,
            // in which case empty info is shown at once. Assets read a file descriptor and other
            // tracks use StreamInfoTask. With no item, an error runnable is posted instead.
            case 3:
                AudioItem item = trackInfoItem;

                if (item != null) {
                    // Live streams return here after starting their lookup or showing empty info.
                    if (item.type.isLiveStream()) {
                        // A URL equal to lastBadUrl skips the request.
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;
                            Radio106764StreamInfoListener liveCallback = new Radio106764StreamInfoListener(this, item);
                            StreamInfoTask2 liveInfoTask = new StreamInfoTask2(liveCallback);
                            trackInfoTask = liveInfoTask;
                            liveInfoTask.execute(item.uri);
                        } else {
                            // Shows the dialog with the item title only and no statistics.
                            showTrackInfo(item, MediaResult.empty());
                        }
                        return;
                    }

                    // trackInfoItem is set again so the lookup survives state saving.
                    trackInfoItem = item;

                    Radio106764TrackInfoListener infoCallback = new Radio106764TrackInfoListener(this, item);

                    // Switch the info task based on the track type.
                    if (item.isAsset()) {
                        // Assets are opened through the AssetManager, so their info is read from a
                        // file descriptor.
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String path = item.uri;

                            // A non-empty playlist folder is put in front of the asset path.
                            // Example: folder music and uri a.mp3 give music/a.mp3.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }

                            AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                            assetInfoTask.execute(fileDescriptor);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and item are cleared and a
                            // fallback runnable is posted through the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Radio106764TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Other non-live tracks are looked up by their URI.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }

                    return;
                }

                // No item to look up, so an error runnable is posted.
                if (handler != null) {
                    handler.post(new Radio106764TrackInfoError(this));
                }
                break;

            // Each section (artist, album, year, statistics, description) is shown only when its
            // text is non-empty, and hidden completely otherwise.
            case 2:
                // Does nothing unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText;

                    titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // The heading, divider line and text of a section change visibility together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll offset is restored only when there is a description to
                            // show.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content; scrolling earlier would have no height to scroll
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shows share as a pinned action with an icon when showShare is set. The refresh item is kept
     * only when refreshNeeded is set, and a deferred spinner is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // showShare is true in the shown code, so the share item is kept.
        if (showShare) {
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

        // refreshItem is cached for showRefresh and hideRefresh; with no refresh needed it is set
        // to null and the item removed.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // This picks up a showRefresh call made before the menu existed.
            if (progressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the list position and expands the list again. Share builds now-playing text.
     * Stop, repeat and the current-track item are also handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
            // The list position is saved before reloading, so refreshList can restore it.
            case R.id.refresh:
                isHandled = true;
                saveListState();
                loadPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Prefers the service's now-playing text, adding the URI when the current item asks
            // for it. Without a current service track, it uses the list's current item; if the
            // text is still empty, it falls back to the app name.
            case R.id.share:
                String text = "";
                // The no_track text is not shared as a title.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        text = (text.length() > 0 ? text + " " : text) + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no current track but the list has a position.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to the app name when no track text was found.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(share);

                isHandled = true;
                break;

            // Sends the stop action when a service reference exists; the item counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;

            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio106764.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;

            // The repeat items count as handled only when a list exists; otherwise they go to the
            // superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;

            // The shuffle items leave isHandled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            default:
                break;
        }

        // The superclass sees only items not handled above.
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position and state each time the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Runs before the activity is stopped, so the position is kept even if the process is
        // later killed.
        saveListState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // instance is kept across a configuration change.
        retainingInstance = false;
    }

    /**
     * The request code is the sound type from requestSetSound. A grant sets that sound for
     * pendingIndex; a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared on every result, including codes handled by the
        // superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ad state is reset on restart only for expandable lists.
        if (playlistExpandable) AdManager.reset();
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
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog fields, flags and title text that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a lookup is in flight; onCreate treats its presence as
        // viewing info.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The current scroll offset is read from the live dialog view only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to both services, registers the three local receivers and
     * refreshes the UI.
     */
    @Override
    public void onStart() {
        super.onStart();

        // playerType is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the playback service with a START intent, unless it is already bound or a bind is
        // pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only when none is held, and onStop sets it back to null
        // after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev516441.app480089.Radio106764.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106764.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106764.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable list, cancels the cache sync, unbinds both services, unregisters the
     * receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skips the save while the manager is already saving.
        boolean saveNeeded = playlistExpandable && !Radio106764_PlaylistManager.isSaving(this);
        if (saveNeeded) savePlaylist();

        // Cancelling stops the background loop at its next isCancelled check and keeps
        // onPostExecute from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // cacheConnection is unbound here without a check, matching the unconditional bind in
        // onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        // The playback service is unbound only when it is bound, and that is also when
        // bindRequested is cleared.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The next lookups then find fresh views, and updatePlaybackUi fetches the title again.
        titleView = null;
        seekBar = null;

        // Collapses any refresh spinner and clears the deferred request.
        hideRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A primary colour other than -1 paints the controls background. The suggested colour, which
     * may be -1, then goes to applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int suggestedColor) {
        // -1 leaves the controls background and swatchColor unchanged.
        if (primaryColor != -1) {
            swatchColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }

        // Passing -1 here makes applyTheme use the toolbar theme colours again.
        applyTheme(suggestedColor);
    }
}
