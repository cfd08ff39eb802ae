/*
 * Shows a fixed radio and audio playlist in a RecyclerView through PlaylistAdapter and turns taps
 * and menu choices into intents for AudioService, binding to it so it can also read the playback
 * state directly. onStart opens two service connections and onStop closes them. When
 * AudioCacheService connects, PlaylistCacheTask brings the cache records in line with the files on
 * disk. When AudioService connects, the activity adopts or installs the playlist and runs any
 * pending auto-play. Local broadcasts from the audio service and the playlist manager service
 * refresh the title, time text, play and pause buttons and the list. Context-menu actions on a
 * track go through a permission chain kept in pendingRequestType and pendingRequestIndex, and the
 * track-info dialog's text lives in fields that are saved and restored across recreation.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons and is also the adapter's
 * track-click and track-menu listener, so updateList passes this instance to PlaylistAdapter three
 * times.
 */
public class Radio106702 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starts at -1 and is set once in onCreate to the value returned by AppInfo.getAppNameResId.
     * That value is later handed to AppInfo.getAppName to build the fallback share text when a
     * track gives nothing to share.
     */
    int defaultColor = -1;
    /**
     * The track whose details are being fetched. It is set before showDialog(3), saved as the
     * "GettingTrackInfo" parcelable while non-null, and cleared once the result is shown or the
     * fetch is cancelled. On restore, a non-null value makes onCreate treat the track info as
     * still being restored.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * These track-info strings are filled by setTrackInfo, rendered section by section in
     * onPrepareDialog for dialog 2, and written to and read from the saved instance state. A null
     * or empty string hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState only while the dialog is showing, reset to 0 for each new result, and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Compared with a live stream's URI by isNewHtml. When the URI equals this value,
     * onPrepareDialog skips the network fetch and shows empty metadata at once. It is restored in
     * onCreate and saved in onSaveInstanceState under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch. onDestroy and the progress dialog's cancel listener cancel it with
     * interruption and then null it, and showTrackInfo nulls it when a result arrives, so a later
     * cancel becomes a no-op.
     */
    TrackInfoTask trackInfoTask;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistCacheTask cacheTask;
    private static boolean defaultEnabled = true;
    /**
     * One static checker is shared by every instance of this activity and is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();
    private Playlist playlist;
    /**
     * The pending type and index stay -1 while no sound-setting request is in flight. They are set
     * before a confirmation dialog or a permission prompt and reset to -1 on every outcome: grant,
     * denial, cancel or negative button.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    boolean showingTrackInfo;
    private PlayerType podcastMode = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * The tint for the control icons, title and time text. applyToolbarTheme overwrites it with
     * the theme's text colour or with the colour passed in, and copies it into toolbarAccentColor
     * before the accent is derived.
     */
    private int currentColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindPending stops onStart and
     * playTrack from issuing a second bindService while one is outstanding. onStop clears both,
     * but only when the service was actually bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean playlistExpandable;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Both auto-play requests come from onCreate. Whichever of playerConnection.onServiceConnected
     * and updateList first sees both a service and a playlist consumes them. autoPlayTrack, when 0
     * or more, takes precedence over the generic autoPlayPending request, which starts track 0.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * The last text passed to setTrackTitle. It survives recreation through the "StatusText" key
     * and is compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the options menu item existed, so
     * onCreateOptionsMenu can expand the action view later. It is also persisted across
     * recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. It is true only for playlists that can be
     * expanded, as decided in onCreate.
     */
    private boolean refreshNeeded;
    /**
     * The phase of the paused-time blink. Each progressBlinker tick applies the current value and
     * then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler created without a Looper argument attaches to the thread that builds the activity,
     * so Runnables posted from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private PendingTask pendingBinding;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder carries a reference to its service that is read through serviceRef, so
            // the activity calls AudioCacheService methods directly instead of sending intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // This runs on every connection. Each onStart rebind therefore repeats the file
            // selection and merge and starts a fresh PlaylistCacheTask, and onStop cancels the
            // previous task.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio106702_cache.dat");
            cacheTask = new PlaylistCacheTask();
            // The task reads the playlist, both services and isCachedFilePresent through this back
            // reference, so the reference must be set before execute.
            cacheTask.activity = Radio106702.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingBinding = null;
        }
    };
    private boolean cacheBound;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // After this assignment, playTrack, the control buttons and the broadcast handlers
            // stop treating the service as absent.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // updateNowPlaying returns at once unless the service's playlist is this activity's
            // playlist. The blink restart below has the same condition, so a track paused before
            // the activity appeared shows blinking time.
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            // There is nothing to reconcile until both the local playlist and the service exist.
            // If the playlist arrives later, the PLAYLIST_LOADED or PLAYLIST_EXPANDED handler does
            // the reconciling instead.
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist serviceList = audioService.getPlaylist();
            // A service holding no tracks receives this playlist with auto-play off. A service
            // playing some other playlist is left untouched, so opening this screen does not
            // interrupt it.
            if (serviceList == null || serviceList.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else {
                // adopt the service's copy when it holds this playlist
                if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
            }
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist. For example, with autoPlayTrack 4 and the service paused on another
            // playlist, track 4 plays. If it is paused on this playlist, nothing plays. Both
            // auto-play flags are cleared either way.
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is cleared here. audioService keeps its last reference and
            // serviceBindPending keeps its value until onStop.
            serviceBound = false;
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * These static helpers give code outside this class a way to reach the private showTrackInfo
     * and to reset individual track-info fields. Each reset helper returns the value it just
     * stored.
     */
    static void showStreamInfo(Radio106702 radio, AudioItem item, MediaResult result) {
        radio.showTrackInfo(item, result);
    }

    static int resetTrackInfoScroll(Radio106702 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106702 activity) {
        activity.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106702 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Builds the share line for one item. A title with any of artist, album or year gets those
     * parts, comma-separated, in parentheses. For example, "Song" with artist "A" and year "1999"
     * gives "Song (A, 1999)". If the item asks for its URI to be shared, " " plus the URI is
     * appended. An item with no title falls back to its URI alone, and a null item gives an empty
     * string. The result is always wrapped in the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String shareText = "";
        String shareTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                shareTitle = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one extra part is present. Artist leads
                // when present, then album, then year, each without a trailing comma.
                if (hasArtist || hasAlbum || hasYear) {
                    shareTitle += " (";
                    if (hasArtist) {
                        shareTitle += artist;
                        if (hasAlbum) {
                            shareTitle += ", " + album;
                        }
                        if (hasYear) {
                            shareTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareTitle += album;
                        if (hasYear) {
                            shareTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        shareTitle += year;
                    }
                    shareTitle += ")";
                }
                shareText = shareTitle;
                if (item.shouldShareUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When no TelephonyManager is available, the device counts as having telephony.
     * PHONE_TYPE_NONE marks a device without a phone radio, and on such a device the ringtone menu
     * entry is hidden and setAsSound refuses TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps the three RingtoneManager types to user-facing names. Any other value throws
     * IllegalArgumentException. In this class it is called only from setAsSound, whose callers
     * pass only those three types.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Lower-cases the literal and appends a suffix, so the result is "radio_event".
     */
    private static String analyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * From API 23 on, writing system settings needs a separate grant that Settings.System.canWrite
     * reports. On older releases the check counts as passed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Second step of the sound-setting chain, reached after write-settings access is confirmed.
     * The type and index are stored first because the grant arrives asynchronously. Without the
     * storage permission, the user either sees a rationale dialog or is prompted directly. With
     * the permission already granted, the sound is applied at once and the pending values are
     * cleared.
     */
    private void requestStoragePermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingRequestIndex = position;
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the system prompt is issued only
            // after the user confirms. The pending type is used as the permission request code, so
            // onRequestPermissionsResult can tell which sound to set.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons of showConfirmDialog. Only
                                // the positive button proceeds; the negative button and any other
                                // value abandon the request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio106702.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
                return;
            }
            // the result arrives in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
        } else {
            // request types 1, 2 and 3 map to ringtone, notification and alarm sounds
            switch (requestType) {
                // For example, choosing the alarm entry for track 7 arrives here as requestType 3
                // and position 7, which calls setAsSound(7, TYPE_ALARM).
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * First step of the chain on API 23 and later, when settings cannot yet be written. The
     * positive button opens the system write-settings screen for this package with request code
     * 50. onActivityResult then checks canWriteSettings again and, if it now passes, continues
     * with requestStoragePermission using the stored type and index.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingRequestIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share onConfirmClick, which tells them apart through its which argument. The
     * cancel listener covers dismissal with the back key or a touch outside the dialog, where
     * neither button fires.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onConfirmClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirmClick)
                .setNegativeButton(android.R.string.cancel, onConfirmClick)
                .setOnCancelListener(onCancel).create()
                .show();
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index and
     * non-null item, not a live stream, and telephony present for a ringtone. The first failed
     * check shows its toast and stops. On success, the actual work goes to SetRingtoneService with
     * the item, the playlist folder and the type, and the service reports back through
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Returns false without a bound cache service or for a null or empty name. Otherwise it maps
     * the stored name to a full path through the cache service and tests whether that file exists
     * on disk.
     */
    private boolean isCachedFilePresent(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. A null URL gives false, so
     * onPrepareDialog shows empty metadata instead of starting a fetch.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called when a fetch completes. The task and item are cleared first, so the progress dialog's
     * cancel listener has nothing left to cancel and onSaveInstanceState stops saving a pending
     * fetch. The dialog swap is posted to the handler, so it runs on the UI thread whatever thread
     * the caller uses.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog(3) dismisses the managed progress dialog and discards it, so
                    // the next showDialog(3) builds a new one before the result dialog 2 is shown.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the dialog text for onPrepareDialog. With real metadata, the title becomes the item
     * title, two line separators and the current song. For example, "Station" and song "Tune" give
     * "Station", a blank line, then "Tune". The status, listener, peak, max and bitrate lines fill
     * the shoutcast section. MediaResult.empty() is compared by reference and, like null, leaves
     * only the item title. Artist, album and year are blanked, so those sections are hidden.
     */
    private void setTrackInfo(AudioItem item, MediaResult result) {
        String shoutcastInfo;
        if (result != null && result != MediaResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate)).toString();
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
     * Hands a freshly loaded playlist to the service. The carry-over block runs only when the
     * service's playlist does not match the activity's current playlist. Even then, if the service
     * holds an unrelated playlist, the method returns without touching the service. The new
     * playlist gets the service's playback state and replaces the service's copy, and the player
     * type is set on the service.
     */
    private void setAudioServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when it points at the item
                    // the service is actually playing. Otherwise the playing item is looked up in
                    // the new list, first as an item and then by URI. An index that is still
                    // invalid, such as -1, leaves the new playlist's current index as it was.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Runs its lookups on AsyncTask's background thread and refreshes the adapter in onPostExecute
     * on the UI thread, but only if some record changed. Each cache record is matched to a
     * playlist item by the item's URI.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio106702 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean any = false;
            if (list != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheAutoDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current =
                            isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so onStop's cancel(true) ends it
                    // between items. A null item is skipped rather than treated as an error.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentTrack = item.isSameAs(current);
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cached = activity.audioCacheService.getItem(url);
                            // Reconciles the downloaded flag with the disk. A flag whose file is
                            // missing, or whose cache is disabled, is cleared. A DOWNLOADED state
                            // without the flag gets the flag back if the file exists; otherwise
                            // the state resets to NONE. Every change sets any, which triggers the
                            // adapter refresh.
                            if (cached.downloaded) {
                                if (!(cacheEnabled && activity.isCachedFilePresent(cached.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    any = true;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFilePresent(cached.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                any = true;
                            }
                            CacheItem.CacheState state = cached.state;
                            // With auto-download on, a QUEUED record is requested again, but only
                            // for downloadable items that are not live streams. Otherwise a
                            // PLAYING or STREAMING marker left on a track that is not the
                            // service's current track is turned into STOPPED.
                            if (cacheAutoDownloads &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) && (
                                    !isCurrent || !isCurrentTrack)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                any = true;
                            }
                        }
                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other service state, such as
                        // stopped, leaves the record alone.
                        if (isCurrent && isCurrentTrack) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(url, state);
                            any = true;
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded flag and the DOWNLOADED
                    // state are reconciled, by the same rules as above. Playback markers are left
                    // as they are.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cached = activity.audioCacheService.getItem(url);
                            if (cached.downloaded) {
                                if (cacheEnabled && activity.isCachedFilePresent(cached.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemDownloaded(url, false);
                            } else {
                                if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFilePresent(cached.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            any = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return any;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean any = (Boolean) result;
            // The cast is unchecked, and any is true only when at least one record was changed. A
            // cancelled task or a missing RecyclerView skips the redraw.
            if (!isCancelled() && any && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads the service position and shows it formatted, showing "0:00" when the position is -1.
     * While the service is playing, it re-posts itself after 1000 ms on the seek bar if there is
     * one and on the time view otherwise, so the loop stops on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Each tick applies blinkVisible to the time text and flips it, so the paused position
     * flashes. It is started on Paused and stopped on Preparing, Playing and Stopped, and each
     * stop forces the text visible so it is not left hidden mid-blink.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The playlist is placed in the manager's static current-playlist slot before the SAVE intent
     * starts, because the intent carries only the file name. It runs from onStop for playlists
     * that can be expanded, unless a save is already in progress, and after each PLAYLIST_LOADED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106702.PlaylistManager.action.SAVE",
                null, this, Radio106702_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
                "Radio106702_playlist.json");
        Radio106702_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The time view is looked up lazily and cached. onStop does not reset this reference, so later
     * calls reuse the same view.
     */
    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Does nothing while the service is unbound or the adapter has no item at the index, although
     * the playlist's current index is moved first in any case. A PLAY intent carries the index to
     * the service. If the binding was lost, the activity rebinds, and onServiceConnected then
     * updates the title; otherwise the title is updated at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView recyclerView = this.recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updateNowPlaying fetch the now-playing text
                // again, since it writes the title only when this reference is null.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * One Toast is reused, so repeated shuffle or repeat toggles replace the visible text instead
     * of queuing toasts. Null or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * True only when the bound service holds a playlist that Playlist.isSamePlaylist accepts as
     * this one. Most UI updates and all AudioServiceReceiver handling depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist
                (audioService.getPlaylist()));
    }

    /**
     * The shuffle mode comes from the first available source, in this order: the saved
     * "PLAYLIST_MODE" preference, the local playlist, the bound service, and finally SEQUENTIAL. A
     * saved name that is not a ShuffleMode constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * A color of -1 asks for the toolbar theme's text colour. If no theme attribute resolves,
     * currentColor keeps its previous value. The accent colour is derived from the same theme and
     * stored. The final colour tints the play, pause and stop icons with SRC_IN and colours the
     * title and time text.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                currentColor = color;
            }
        } else {
            currentColor = color;
        }
        toolbarAccentColor = currentColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), currentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(currentColor);
        }
        TextView timeString = (TextView) findViewById(R.id.time_current);
        if (timeString != null) {
            timeString.setTextColor(currentColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds an empty playlist description with the saved shuffle mode and repeat off, and
     * publishes it through the manager's static slot. An EXPAND intent then carries the resource
     * array ids for files, titles, descriptions and types, and asks the manager to save
     * afterwards. The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void loadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106702.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio106702_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio106702/radio_playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio106702_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio106702_track_files);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio106702_track_titles);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio106702_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio106702_track_types);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
                "Radio106702_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once and afterwards only receives the new playlist, which keeps the
     * RecyclerView's scroll and views. The saved scroll position is applied after each update. The
     * same auto-play rules as in onServiceConnected follow, but only when both playlist and
     * service exist, so whichever runs first consumes the request.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout
                    .audio_list_row_radio106702);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;

        }
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0, which is the
     * value saveListState wrote on pause or refresh.
     */
    private void restoreScrollPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int index = 0;
            index = pref.getInt("listIndex", index);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, or 0 when no row is fully visible. It also saves the
     * playlist's playback state name and current index, using commit so the write finishes before
     * the method returns.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int index = -1;
        index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * If the menu item does not exist yet, progressPending stays true so onCreateOptionsMenu can
     * expand it once the menu is built. Otherwise the action view is expanded and the flag is
     * cleared.
     */
    private void showRefreshAction() {
        progressPending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Updates only when the service is playing this playlist. The title is fetched only while the
     * cached title view is null, which happens after playTrack or onStop. One progressUpdater run
     * is scheduled after 1000 ms while playing, and the play and pause buttons are synced last.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Shared preference file holding the "PLAYLIST_MODE" and "REPEAT_MODE" names written by
     * setPlaylistMode and setRepeatMode, and read back by getPlaylistMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A service that is playing another playlist counts as not playing here, so this screen keeps
     * offering Play. Exactly one of play and pause is visible once both views are found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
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
     * The mode goes both to the local playlist and to whatever playlist the service holds, even an
     * unrelated one, and is then persisted so getPlaylistMode and later loads pick it up. A toast
     * appears only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        Playlist activePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode and directly to the local playlist, and is
     * then persisted under "REPEAT_MODE". The loaders shown here still start playlists with repeat
     * off.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Negative positions, such as a row no longer bound to an item, are ignored. Any other index
     * is passed to playTrack.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        String eventName = analyticsEvent();
        String actionName = getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action and the item id carries the track index, which
     * onContextItemSelected reads back. Track info appears only for a non-null item. Ringtone
     * additionally needs telephony, and each sound or share entry appears only when its enabled
     * flag is set.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, index, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            contextMenu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            contextMenu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106702_activity_title);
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
        // The list of parent activity class names is read from a resource array rather than built
        // in code.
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
     * Request code 50 comes back from the write-settings screen started in
     * requestWriteSettingsPermission. The outcome is decided by canWriteSettings, not by
     * resultCode. The chain resumes only when both pending values are still set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play installs this playlist in the service and plays the current index, or 0 without a
     * playlist. Prev and next go to the service only when it is playing this playlist; otherwise
     * they just move the local cursor and redraw, without starting playback. Shuffle switches
     * between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * treating a missing mode as OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio106702_activity_title);
        // The controls layout must be inflated before the play, pause and stop lookups below, or
        // those lookups return null. Setting NO_ID leaves the inflated root with the id declared
        // in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track-info text and flags written by onSaveInstanceState. A saved in-flight
        // item also counts as restoring track info, which later makes the LOAD intent use a zero
        // maximum age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent startIntent = getIntent();
        boolean fromNotification;
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play applies only to a fresh launch that did not come from the notification. A
        // recreated activity or a notification tap leaves whatever is already playing untouched.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is idle, expandable playlists are loaded asynchronously from the saved
        // JSON file, and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Fixed
        // playlists are built synchronously from resource arrays and shown at once. If the manager
        // is already busy, only the expandability flags are recomputed on a fresh start, and the
        // spinner is shown while it is expanding.
        if (!Radio106702_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio106702_track_types,
                    R.array.Radio106702_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // a cached playlist is reused for up to a day unless track info is being restored
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app480089.Radio106702.PlaylistManager.action.LOAD",
                        null, this, Radio106702_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
                        "Radio106702_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio106702/radio_playlist_6";
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Radio106702_track_files,
                        R.array.Radio106702_track_titles,
                        R.array.Radio106702_track_descriptions,
                        R.array.Radio106702_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio106702_track_types, R.array.Radio106702_track_files);
            }
            if (Radio106702_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes the controls use the toolbar theme's text colour until
        // onToolbarSwatchReady supplies a real one.
        applyToolbarTheme(-1);
    }

    /**
     * The share item is pinned to the action bar when shareMenuVisible is set and removed
     * otherwise. The refresh item is kept and remembered only when refreshNeeded is set, and a
     * refresh requested before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator = getMenuInflater();
        inflator.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflator, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption and clearing the fields stops a late fetch result from
        // being handled for a destroyed activity. The service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The item id is the track index and the group id selects the action, as set up by
     * onCreateTrackMenu. An id of -1 goes straight to the superclass, and unknown groups fall
     * through to it as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroupId = item.getGroupId();
        switch (menuGroupId) {
            // Group 6 only records the item and shows progress dialog 3. onPrepareDialog then
            // starts the fetch that fits the item.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuId);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // The sound groups first need write-settings access on API 23 and later. Then the
            // storage permission is checked. Only after both does setAsSound run.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, menuId);
                    } else {
                        requestWriteSettingsPermission(1, menuId);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, menuId);
                    } else {
                        requestWriteSettingsPermission(2, menuId);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, menuId);
                    } else {
                        requestWriteSettingsPermission(3, menuId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuId);
                        if (selectedItem != null) {
                            String itemTitle = describeItem(selectedItem);
                            // describeItem wraps its text in the listening_to string, so the
                            // selected item's description is what gets shared, as plain text
                            // through ACTION_SEND.
                            String shareText = itemTitle.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor))
                                    : itemTitle;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads and then plays. A PLAY intent with the track index, the playlist
            // id, the manager prefix, the title and a pending LOAD intent is wrapped in a
            // PendingIntent. Each PendingIntent gets a fresh IdGenerator request code, so separate
            // downloads do not reuse one another's PendingIntent. Without a bound cache service,
            // the same request goes out as a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem
                            .type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", menuId);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio106702_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Radio106702_PlaylistManager.createLoadIntent
                                (this, "Radio106702_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId,
                                playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true,
                                        autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            analyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without auto-play, under the same downloadable and
            // not-live-stream conditions as group 11.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem
                            .type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(menuId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(menuId);
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the selected row is the current track of the playlist
            // the service is playing. A menu left over from another row does nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Resets the saved progress of the selected track to 0, stopping playback first if it
            // is the service's current track. Without a bound cache service, a non-current track
            // is left unchanged and the list is not redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(menuId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(menuId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached file, either directly through the bound cache service or
            // through a DELETE intent when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev516441.app480089.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(deleteIntent);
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
     * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach its children. Both OK and cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog. Cancelling it stops the fetch and removes the dialog so the
     * next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
     * Returning false for the shuffle items, and for repeat items when there is no playlist, lets
     * the superclass handle them too. Refresh saves the scroll position before reloading so the
     * list can return to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListState();
                loadPlaylist();
                String eventName = analyticsEvent();
                String categoryName = getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            // Sharing prefers the service's now-playing text, unless it is the no_track
            // placeholder, and appends the current item's URI when that item allows it. Without a
            // current track it describes the playlist's current item. The app name is the last
            // fallback.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String shareTitle = audioService.getNowPlayingText();
                    if (shareTitle != null && shareTitle.length() > 0 &&
                            !shareTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, shareTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    shareText = describeItem(current);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saving the list position on every pause lets restoreScrollPosition put it back after the
     * next load.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown only when its text is non-empty and hidden, with its heading and
        // divider line, otherwise. The scroll restore is posted so it runs after the dialog has
        // laid out its content.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
            }
        } else if (id == 3) {
            // The fetch depends on the item. A live stream uses StreamInfoTask2, unless its URI
            // equals lastBadHtml, in which case empty metadata is shown at once. An asset reads a
            // file descriptor for the path folder/uri, or just the URI when there is no folder.
            // Anything else uses StreamInfoTask on the URI. Results come back through the listener
            // objects created here.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio106702StreamInfoListener callback = new Radio106702StreamInfoListener(this, item);
                        StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, MediaResult.empty());
                    }
                    return;
                }
                trackInfoItem = item;
                Radio106702TrackInfoListener callback = new Radio106702TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String itemUrl = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + itemUrl : itemUrl;
                        // openFd throws IOException for a missing asset. The catch clears the
                        // pending fetch and posts the fallback listener instead of leaving the
                        // progress dialog without a task.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio106702TrackInfoFallback(this, item));
                        }
                    }
                    return;
                }
                StreamInfoTask urlTask = new StreamInfoTask(callback);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
            } else {
                // Without an item there is nothing to fetch, so an error runnable is posted to the
                // handler.
                if (handler != null) {
                    handler.post(new Radio106702TrackInfoError(this));
                }
            }
        }
    }

    /**
     * The request code equals the pending type set by requestStoragePermission. A grant applies
     * the sound to the stored index, and a denial does nothing. The pending values are cleared for
     * every request code, including those handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad manager is reset on restart only for playlists that can be expanded.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here mirror those read in onCreate. The scroll offset is taken live from
     * the dialog only while it is showing; otherwise the key is omitted and onCreate defaults it
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The cache service is bound on every start, since onStop always unbinds it. The player is
     * bound only when neither bound nor pending. The three receivers are registered once per start
     * because onStop unregisters and nulls them. The final updateNowPlaying covers a service
     * reference kept from before.
     */
    @Override
    public void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        podcastMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent playIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev516441.app480089.Radio106702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106702.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Undoes onStart: unbinds the cache service, saves an expandable playlist unless a save is
     * already running, and cancels the cache task. The player is unbound only if bound, and the
     * receivers are unregistered. The title and seek bar references are dropped so they are looked
     * up again, and the spinner is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();
        unbindService(cacheConnection);
        cacheBound = false;
        if (playlistExpandable) {
            if (!Radio106702_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * An rgb of -1 leaves the controls background as it was. mainColor is passed on, and -1 there
     * means the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int mainColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(mainColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * LOADED and EXPANDED compare the service's playlist with the old local playlist before
     * replacing it. The new playlist gets repeat off and the saved shuffle mode, goes to the
     * service through setAudioServicePlaylist, and is shown. It is installed again if the service
     * held no playlist or the old one. LOADED also saves, refreshes the now-playing view and
     * restarts the paused blink. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app480089.Radio106702.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean isSameAs = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio106702_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setAudioServicePlaylist(playlist);
                    updateList();
                    savePlaylist();
                    if (isSameAs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app480089.Radio106702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                loadPlaylist();
            } else if ("com.mivorio.dev516441.app480089.Radio106702.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSameAs = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio106702_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setAudioServicePlaylist(playlist);
                    updateList();
                    if (isSameAs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner started by loadPlaylist is collapsed once expansion ends, whether or
                // not the manager supplied a playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app480089.Radio106702.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev516441.app480089.Radio106702.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status name is turned into a PlaylistStatus with valueOf. Only
                    // ERROR_EXPANDING has an effect: it collapses the refresh spinner so it does
                    // not stay forever.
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
    }

    /**
     * Broadcasts are ignored unless the service is playing this playlist. Each state change
     * updates the title, buttons, time text and blinker and then redraws the list so the row
     * markers follow. Position broadcasts move the seek bar and time text. Error broadcasts show
     * their message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                String playStateString = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                int playerTypeId = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playStateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless the title already shows the no_track
                        // placeholder, in which case the placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView recyclerView = Radio106702.this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = null;
                statusText = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no_track placeholder. Non-empty text arriving
                // while the service is stopped blanks the title, unless the title currently shows
                // the placeholder.
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (Radio106702.this.statusText != null &&
                                !Radio106702.this.statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                        }
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }
        }
    }
}
