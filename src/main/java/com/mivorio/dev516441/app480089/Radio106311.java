/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, driving an
 * AudioService through bind calls and startService intents and following its local broadcasts. The
 * playlist is either built straight from resource arrays or, when expandable, loaded and expanded
 * by Radio106311_PlaylistManager, which hands results back through a static holder plus a
 * broadcast; each result is then synced into the service. Track info follows a fixed chain: a
 * context-menu choice sets pendingItem and shows the progress dialog, onPrepareDialog starts a
 * lookup task, and the result fills the info fields and shows the info dialog. Services and
 * receivers are bound or registered in onStart and released in onStop, and the track-info state is
 * saved in the instance bundle so the dialogs survive recreation. A background task keeps cache
 * records in step with the files on disk and with playback.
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

public class Radio106311 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Action and extra keys sent to AudioService and Radio106311_PlaylistManager; the broadcast
     * constants are the actions PlaylistManagerReceiver filters on, so each must equal the string
     * the sending service uses or the receiver never fires.
     */
    private static final String AudioService_ACTION_START = "com.mivorio.dev516441.app480089.audio.action.START";
    private static final String IntentExtra_PlaylistId = "com.mivorio.dev516441.app480089.extra.PLAYLIST_ID";
    private static final String IntentExtra_PlayerType = "com.mivorio.dev516441.app480089.extra.PLAYER_TYPE";
    private static final String IntentExtra_TrackIndex = "com.mivorio.dev516441.app480089.extra.TRACK_INDEX";
    private static final String IntentExtra_PlaylistManagerPrefix = "com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String IntentAction_PlaylistSave = "com.mivorio.dev516441.app480089.Radio106311.PlaylistManager.action.SAVE";
    private static final String PlaylistManager_PlaylistLoadedBroadcast = "com.mivorio.dev516441.app480089.Radio106311.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PlaylistManager_PlaylistNotLoadedBroadcast = "com.mivorio.dev516441.app480089.Radio106311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PlaylistManager_PlaylistSavedBroadcast = "com.mivorio.dev516441.app480089.Radio106311.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PlaylistManager_PlaylistExpandedBroadcast = "com.mivorio.dev516441.app480089.Radio106311.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PlaylistManager_ErrorBroadcast = "com.mivorio.dev516441.app480089.Radio106311.PlaylistManager.broadcast.ERROR";
    /**
     * Bundle key for lastBadHtml; onSaveInstanceState writes it and onCreate reads it back, so a
     * stream address remembered as failing survives recreation.
     */
    protected static final String Radio106311_Last_Bad7_Html = "LastBad7Html";
    private static final String com_mivorio_dev516441_app480089_extra_TITLE = "com.mivorio.dev516441.app480089.extra.TITLE";

    /**
     * Managed dialog ids: DIALOG_GET_TRACK_INFO is the progress dialog whose onPrepareDialog
     * starts the lookup, and DIALOG_TRACK_INFO shows the gathered fields; both are removed and
     * shown again by id, so the two values must stay distinct.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Values 1 to 3 serve both as pendingPermissionRequest and as the runtime permission request
     * code, so onRequestPermissionsResult can map the code back to a RingtoneManager type; 50 is
     * the startActivityForResult code for the write-settings screen, matched in onActivityResult.
     */
    private static final int PERMISSION_WRITE_SETTINGS_FOR_RINGTONE = 1;
    private static final int PERMISSION_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_WRITE_SETTINGS_FOR_ALARM_SOUND = 3;
    private static final int PERMISSION_WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean progressEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Contents of the track info dialog. showTrackInfo or the track-info listeners fill them,
     * onPrepareDialog reads them, and they are saved to and restored from the instance bundle so
     * the dialog can be rebuilt after recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Lookup task in flight; null means none. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It must be set before showDialog(DIALOG_GET_TRACK_INFO),
     * because onPrepareDialog reads it to choose and start the lookup; it is saved under the
     * GettingTrackInfo key.
     */
    AudioItem pendingItem;
    /**
     * True while the info dialog is meant to be on screen. The OK button and cancel clear it,
     * onPrepareDialog fills the views only when it is set, and onCreate uses it to ask for a zero
     * cache age on the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Address for which a stream lookup last failed; volatile so a write made on another thread is
     * visible to the UI thread that reads it. isNewHtml compares against it so the same address is
     * not queried again.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's scroll view: captured in onSaveInstanceState, reset to
     * 0 for each new result and reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * -1 until onCreate resolves the app label resource; the label is used for the fallback share
     * text.
     */
    int appLabelResId;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text put in the track title view, also saved in the bundle; several paths compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item,
     * playlistExpandable marks a list handled by the playlist manager, and refreshSpinning
     * remembers a spinner request made before the menu item existed.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean refreshSpinning;
    /**
     * autoPlayFirst and autoPlayTrack (-1 for none) are one-shot requests, consumed by whichever
     * of onServiceConnected or refreshPlaylistView first sees both a playlist and a bound service.
     */
    private boolean autoPlayFirst;
    private boolean blinkVisible;
    /**
     * audioBinding is set as soon as a bind is requested, so onStart does not bind twice before
     * the connection arrives; onStop clears it together with audioBound.
     */
    private boolean cacheBound;
    private boolean audioBound;
    private boolean audioBinding;
    private int autoPlayTrack;
    private int displayRotation;
    /**
     * Created with the activity, so its posts run on the main thread; lookup results are delivered
     * through it so dialog and field changes happen on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Background reconciliation of cache records, started each time the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Tint for the control buttons and texts, set by applyToolbarTheme; the secondary value starts
     * equal to it and becomes the theme's accent colour when a toolbar theme exists.
     */
    private int themeColor;
    private int themeSecondaryColor;
    private View trackInfoView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PendingTask cacheStatusTask;
    private int toolbarColor;
    /**
     * Sound-setting request waiting on permission screens and the playlist position it applies to;
     * -1 in both means nothing is pending, and each completion or refusal path resets them.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionArg;
    private PlayerType playerType;
    /**
     * One toast reused by showToast, so quick successive messages replace the text instead of
     * queuing new toasts.
     */
    private Toast toast;
    private boolean showShareAction;
    private boolean shareMenuEnabled;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    /**
     * Self-rescheduling tick that refreshes the seek bar and elapsed time, built in the
     * constructor.
     */
    private Runnable progressUpdater;
    /**
     * Toggles the elapsed time's visibility on each tick while playback is paused; started on
     * Paused, stopped on Stopped, Preparing and Playing.
     */
    private BlinkController blinkHelper;

    /**
     * Build a descriptive text for the given audio item. The text is built as follows:
     * <p>Title (Album, Artist, Genre)<p>
     * If a field is missing, it is left out.
     * <p>If the item has a web url, the url is appended after a space.
     *
     * @param item The AudioItem to use for track information.
     * @return Text describing the audio item.
     */
    private String buildNowPlayingText(AudioItem item) {

        // Starts empty, so a null item still yields the listening_to text formatted with an empty
        // string.
        String text = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String genre = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                // Only present parts go inside the parentheses, in the order album, artist, then
                // the value read from item.year, joined by a comma and space; title Jazz FM with
                // an empty album, artist Host and year 2001 gives Jazz FM (Host, 2001).
                if (hasAlbum || hasArtist || hasGenre) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    }
                    else if (hasGenre) {
                        title += genre;
                    }

                    title += ")";
                }

                // When the item allows sharing its address, a space and the uri follow the title
                // and the parenthesised part.
                if (item.shouldShareUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                // No title, just build a listening-to message from the url
                String url = item.uri;
                // A null or empty uri leaves the text empty, so the result is the bare
                // listening_to phrase.
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Every path ends here, so the result always goes through the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step for ringtone, notification and alarm sounds. The request and position are
     * stored first because a grant arrives later in onRequestPermissionsResult, which reads them;
     * when the permission is already held the sound is set straight away.
     */
    private void requestStoragePermission(int pendingRequest, int pendingArg) {
        pendingPermissionRequest = pendingRequest;
        pendingPermissionArg = pendingArg;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the system reports an earlier refusal; otherwise
            // the permission is requested directly, with the pending request value as request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String permission = getString(R.string.file_save_permission_request);
                showConfirmDialog(permission, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission using the stored request as its code;
                                // Cancel or any other button forgets the pending request, as does
                                // dismissing the dialog.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio106311.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
            }
        } else {
            // Permission already held: 1, 2 and 3 map to ringtone, notification and alarm; any
            // other value sets nothing but still clears the pending state below.
            switch (pendingRequest) {
                case PERMISSION_WRITE_SETTINGS_FOR_RINGTONE:
                    setRingtoneFromItem(pendingArg, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND:
                    setRingtoneFromItem(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_WRITE_SETTINGS_FOR_ALARM_SOUND:
                    setRingtoneFromItem(pendingArg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Completes a live-stream lookup. The task and pending item are dropped at once, and the
     * dialog work is posted to uiHandler so it runs on the main thread whichever thread calls
     * this.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult info) {

        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // MediaResult.empty() is compared by reference, so only that shared instance
                    // or null count as no data; it is what onPrepareDialog passes for an address
                    // already known to fail.
                    boolean hasData = info != null && info != MediaResult.empty();

                    if (hasData) {
                        String lineSeparator = System.getProperty("line.separator");
                        MediaResult trackInfo = info;
                        // A non-empty song title is appended after a blank line: item title
                        // Station and song title Artist - Song give Station, an empty line, then
                        // Artist - Song.
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Add metadata to title
                            infoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // Five lines: online or offline from a non-zero status, current and unique
                        // listeners, peak, maximum and bitrate, each line but the last ending with
                        // the system line separator.
                        infoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        infoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;
                        infoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator;
                        infoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator;
                        infoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    // Stream results carry no artist, album or year, so those fields are emptied
                    // and onPrepareDialog hides their sections instead of showing an earlier
                    // track's values.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;

                    // A fresh result starts at the top; a saved offset applies only when the same
                    // dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static bridge into the private showTrackInfo for helper classes that hold a Radio106311
     * reference.
     */
    static void showStreamInfo(Radio106311 radio, AudioItem item, MediaResult info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * These static helpers let those classes reset state; each returns a constant, 0 or null.
     */
    static int resetTrackInfoScroll(Radio106311 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106311 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106311 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, and stores its name under PLAYLIST_MODE, which getPlaylistMode reads before any
     * other source. A toast appears only for a non-empty message; the options menu passes null to
     * stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getPlaylistMode call already sees
                // the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes through the service's setter and onto the local playlist and is stored
     * under REPEAT_MODE; playlists built in onCreate and by PlaylistManagerReceiver start with
     * RepeatMode.OFF rather than this stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside-touch dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    private void updateControlButtons(boolean playing) {

        // Playing counts only when the service holds this screen's playlist, so playback started
        // from another list leaves Play visible here.
        playing = playing && isPlaylistPlaying();

        // Buttons are looked up lazily and cached; when both exist, exactly one of play and pause
        // is visible.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private boolean hasCachedFile(String key) {
        // The key is the cache file name; a missing service or an empty key returns false before
        // any file is touched, and the check is a plain existence test on the service's path.
        return audioCacheService != null && key != null && key.length() > 0 && new File(audioCacheService.getFilePath(key)).exists();
    }

    private boolean isNewHtml(String html) {
        // A null address counts as not new; any other address is new unless it equals the last
        // failing one.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app cannot yet write system settings. The pending pair is stored, then OK
     * opens the system write-settings screen for this package; its result returns to
     * onActivityResult, which moves on to the storage step with the same pair.
     */
    private void requestWriteSettingsPermission(int pendingRequest, int pendingArg) {
        pendingPermissionRequest = pendingRequest;
        pendingPermissionArg = pendingArg;

        String permission = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                }
        );
    }

    /**
     * Shares one Toast object: the first call creates it with empty text, later calls replace its
     * text and show it again; null or empty messages show nothing.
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
     * Binding to AudioService. On connect the service's playlist and this screen's playlist are
     * reconciled and a pending auto-play request is consumed; on disconnect only the bound flag
     * drops, and audioService keeps its value.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

            audioBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder carries a reference to the service instance; later code tests
            // audioService for null in case that reference is already gone.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            audioBound = true;

            updateNowPlaying();

            // A paused service playing this list resumes the blinking time display.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // Without a local playlist nothing more can be synced; refreshPlaylistView repeats the
            // auto-play step once the playlist arrives.
            if (playlist == null || audioService == null) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // No playlist set in audio service, set ours

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(servicePlaylist)) {
                // The service already holds this playlist, use its copy

                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // The adapter must show the service's instance as well, or the rows would reflect
                // the replaced object's state.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // Auto-play needs the service idle for this list: the test reads as stopped, or paused
            // while another list is loaded, because && binds tighter than ||. Paused on this list
            // therefore does not restart a track. Both requests are cleared afterwards so they
            // fire once.
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying()) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying()) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    };

    /**
     * Binding to the audio cache service; on connect it calls selectFile with the shared cache
     * file and mergeAndDelete with this screen's file, in that order, then starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;

            if (cacheStatusTask != null) {
                cacheStatusTask = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio106311_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio106311.this;
            cacheTask.execute();
        }
    };

    /**
     * Constructor defaults: -1 marks no label, no pending permission, unknown rotation and no
     * auto-play track; the two runnables are built once here and reused.
     */
    public Radio106311() {
        appLabelResId = -1;
        shareMenuEnabled = true;
        showShareAction = true;
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        themeColor = -536870913;
        themeSecondaryColor = -536870913;
        audioBound = false;
        audioBinding = false;
        ringtoneMenuEnabled = false;
        notificationMenuEnabled = false;
        alarmMenuEnabled = false;
        displayRotation = -1;
        autoPlayTrack = -1;
        // Each tick flips the time view between visible and invisible; blinkVisible holds the
        // state to apply on the next tick.
        blinkHelper = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        blinkVisible = false;
        // Reads the service position, where -1 means none and shows 0:00. It reposts itself after
        // 1000 ms only while the service reports playing, so the loop ends on its own after pause
        // or stop; the seek bar, or else the time view, does the posting.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPos = audioService.getPosition();
                        if (seekPos != -1) {
                            seekBar.setProgress(seekPos);
                            setCurrentTimeText(TimeFormatter.format(seekPos));
                        } else {
                            seekBar.setProgress(seekPos);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int seekPos = audioService.getPosition();
                        if (seekPos != -1) {
                            setCurrentTimeText(TimeFormatter.format(seekPos));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * If the menu item exists the spinner shows as its expanded action view; if not,
     * refreshSpinning records the request and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * refreshSpinning is always cleared, so a stop before the menu exists also cancels a pending
     * spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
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
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reset AdManager on restart.
        if (playlistExpandable) {
            AdManager.reset();
        }
    }

    @Override
    public void onPause() {
        // Scroll and playback position are saved whenever the screen goes to the background.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Everything needed to rebuild the track-info flow is saved: the pending item, the failing
        // address, whether the dialog shows, its fields and scroll, plus menu flags and the title
        // text; onCreate reads the same keys.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString(Radio106311_Last_Bad7_Html, lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it shows; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes are the pending-request values, so the code picks the sound type while the
        // position comes from pendingPermissionArg. Only the first result is checked because a
        // single permission is asked for; a refusal sets nothing.
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_WRITE_SETTINGS_FOR_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Pending state is cleared for every code, including those passed to the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // -1 means no swatch colour, leaving the controls background as it was; the text colour is
        // applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * A colour of -1 means take the text colour of the toolbar_theme attribute's theme; when no
     * such theme exists themeColor keeps its earlier value. The secondary colour copies themeColor
     * and becomes the theme's accent when a theme exists. Play, pause and stop are tinted with
     * SRC_IN and the title and elapsed-time texts recoloured.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        themeSecondaryColor = themeColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        buttonView = (ImageView) findViewById(R.id.stop);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Checks run in order, each ending with a long toast: external storage mounted, playlist
     * present, index valid, item not a live stream, and a phone radio for ringtones only. The work
     * is then handed to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {

        boolean sdCardMounted = isStorageMounted();
        if (!sdCardMounted) {
            // getSoundTypeName throws for any type other than ringtone, notification or alarm, so
            // only those RingtoneManager constants may reach this method.
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        boolean phoneAvail = isPhoneAvailable();
        // Notification and alarm sounds are allowed without telephony; ringtones are not.
        if (!phoneAvail && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(serviceIntent);
    }

    /**
     * Handles the audio service's local broadcasts. Nothing is done unless the service holds this
     * screen's playlist, so another list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                intent.getIntExtra(IntentExtra_PlayerType, 0);

                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Stopped: seek bar and time go to zero, Play shows, blinking stops with the
                    // time left visible, and the title is blanked unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows Play and starts blinking the elapsed time.
                    case Paused:
                        updateControlButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    // Preparing shows the service's now-playing text at once and resets progress,
                    // so the previous track's time does not stay on screen.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes title, time and buttons through updateNowPlaying, which
                    // also restarts the progress tick.
                    case Playing:
                        updateNowPlaying();
                        updateControlButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so per-track state indicators follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates set the seek bar when it exists and always set the time text; a
                // missing extra counts as 0.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }

            } else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. With the service stopped, real text is replaced by
                // a blank unless the title currently reads no_track; a stopped player whose title
                // shows a station name gets a blank title.
                String title = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                // A service error message takes the title's place; a missing message leaves the
                // title as it is.
                String message = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onStart() {

        // The player type preference is read again on each start.
        super.onStart();

        PlayerType newPlayerType = PodcastPreferences.getPlayerType(this);
        if (playerType != newPlayerType) {
            playerType = newPlayerType;
        }

        // Binding is requested at most once between onStart and onStop; audioBinding covers the
        // gap before onServiceConnected.
        if (!audioBound && !audioBinding) {
            // Audio service isn't bound, so bind with an extra indicating the player type

            audioBinding = true;

            Intent intent = new Intent(AudioService_ACTION_START, null, this, AudioService.class);
            intent.putExtra(IntentExtra_PlayerType, 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start and unbound in every onStop, keeping the two
        // calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created and registered only when null, and onStop unregisters and nulls
        // them, so each start has exactly one registration. They use the LocalBroadcastManager
        // obtained in onCreate, so only in-process local broadcasts reach them.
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
            IntentFilter filter = new IntentFilter(PlaylistManager_PlaylistLoadedBroadcast);
            filter.addAction(PlaylistManager_PlaylistNotLoadedBroadcast);
            filter.addAction(PlaylistManager_PlaylistSavedBroadcast);
            filter.addAction(PlaylistManager_PlaylistExpandedBroadcast);
            filter.addAction(PlaylistManager_ErrorBroadcast);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls when the service is still connected from an earlier start.
        updateNowPlaying();
    }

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
     * Syncs a newly loaded playlist with the playlist held by the audio service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service. A service list that differs from the
        // current one and from the new one makes it return untouched. A list that differs from the
        // current one but is the same playlist as the new one has its playing position carried
        // over. With any service list the playback state is copied; with none the new list is
        // simply set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when it points at the item actually
                    // playing; otherwise the playing item is searched in the new list, first as an
                    // item and then by uri.
                    int newPos = servicePlaylist.getCurrentIndex();
                    if (newPos == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPos), audioService.getCurrentItem())) {
                        // Could not find playing item in our new playlist, look for it by url

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newPos = newPlaylist.indexOf(item);
                            if (newPos == -1) {
                                newPos = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            newPos = -1;
                        }
                    }

                    // -1 or an out-of-range index leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(newPos)) {
                        newPlaylist.setCurrentIndex(newPos);
                    }
                }
                newPlaylist.state = audioService.getState();
            }

            // Update the audio service with our new playlist
            audioService.setPlaylist(newPlaylist);

            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's results. The playlist is not in the intent: it is read from
     * the manager's static holder through getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean isPlaying = false;

            if (PlaylistManager_PlaylistLoadedBroadcast.equals(action)) {
                isPlaying = false;
                // isPlaying is decided against the playlist in use before the replacement: true
                // when the service has no list or holds that same one.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }

                // Loaded lists always start with repeat off and the shuffle mode from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist extraPlaylist = Radio106311_PlaylistManager.getLoadedPlaylist();
                if (extraPlaylist != null) {
                    playlist = extraPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the new list is synced with the service first, then shown,
                    // then written back through the manager.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylistFile();

                    // When the service was idle or on this list it receives the new list directly,
                    // even after syncServicePlaylist returned early.
                    if (isPlaying) {

                        // Update the audio service with our new playlist

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }

            } else if (PlaylistManager_PlaylistNotLoadedBroadcast.equals(action)) {

                // No saved list is available, so an expand run is started; its result arrives as
                // the expanded broadcast.
                expandPlaylist();

            } else if (PlaylistManager_PlaylistExpandedBroadcast.equals(action)) {

                // Same handling as a load, but without saving here, since expandPlaylist asks the
                // manager to save after expanding; the spinner is stopped at the end.
                isPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist extraPlaylist = Radio106311_PlaylistManager.getLoadedPlaylist();
                if (extraPlaylist != null) {
                    playlist = extraPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isPlaying) {

                        // Update the audio service with our new playlist

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            } else if (PlaylistManager_ErrorBroadcast.equals(action)) {
                // The status extra is a PlaylistStatus name; only ERROR_EXPANDING has an effect,
                // stopping the spinner, and valueOf throws on an unknown name.
                String stringStatus = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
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
     * statusText keeps the text even when the view is missing, so state saving and the no_track
     * checks still see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily and cached.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        // An expandable list is saved only while the manager is neither saving nor expanding, so
        // this save does not run alongside one already in progress.
        if (playlistExpandable && !Radio106311_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The sync task checks isCancelled on each pass, so cancelling here ends its loop at the
        // next item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags reset so the next onStart binds again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        unbindService(cacheConnection);
        cacheBound = false;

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

        // Views are dropped so they are looked up again; a null trackTitleView also lets
        // updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears a spinner request still waiting for the menu.
        stopRefreshAnimation();
    }

    /**
     * Starts playback of a position in this screen's list. The current index is set first, even
     * when the method then returns for lack of an item or a service. The service receives the list
     * and a play intent carrying the index; if not bound yet, the same intent is used to bind.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // Set the track to start playing when service starts
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        serviceIntent.putExtra(IntentExtra_TrackIndex, position);

        startService(serviceIntent);

        // updateNowPlaying writes the title only when this is null, so clearing it makes the new
        // track's title appear.
        trackTitleView = null;

        // Binding with the play intent means onServiceConnected runs updateNowPlaying once the
        // connection exists.
        if (!audioBound) {
            // Audio service isn't bound yet, so bind to it

            audioBinding = true;

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    /**
     * Updates the track title, elapsed time and play/pause buttons for the currently-playing track
     */
    private void updateNowPlaying() {

        // Returns early unless a service is connected and holds this list, so another list's
        // progress never shows here.
        if (audioService == null) {
            return;
        }

        if (!isPlaylistPlaying()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            // The title is set only when the view is not cached yet, that is after onStop or
            // playTrack cleared it; otherwise the broadcasts keep it current.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // -1 means no position and shows 0:00.
            int seekPos = audioService.getPosition();
            if (seekPos != -1) {
                setCurrentTimeText(TimeFormatter.format(seekPos));
            } else {
                setCurrentTimeText("0:00");
            }

            // Starts the one-second progress tick while playing; the tick stops itself once
            // playback stops.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        boolean playing = audioService.isPlaying();
        updateControlButtons(playing);
    }

    @Override
    public void onTrackClick(final int position) {

        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getAnalyticsEventName();
        String contentType = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int viewId) {
        // Builds the per-track menu. Every entry's item id is the playlist position and its group
        // id picks the action in onContextItemSelected. Track info is offered only for an existing
        // item, the ringtone entry only with a phone radio, and the other sound and share entries
        // follow their enabled flags.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(viewId)) {
            return;
        }

        AudioItem item = playlist.getItem(viewId);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, viewId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && isPhoneAvailable()) {
            menu.add(GROUP_RINGTONE, viewId, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(GROUP_NOTIFICATION, viewId, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(GROUP_ALARM, viewId, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(GROUP_SHARE, viewId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Play hands the list to the service and starts it at the current index, or 0 without a
        // list; pause and stop send service actions. All three do nothing while unbound.
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra(IntentExtra_TrackIndex, playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra(IntentExtra_PlayerType, 3);
                startService(serviceIntent);
                String eventName = getAnalyticsEventName();
                String contentType = getActivityTitleForAnalytics();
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
            // Previous and next go through the service while it plays this list; otherwise only
            // the local index moves and the rows redraw, and a toast appears when there is no
            // list.
            if (isPlaylistPlaying()) {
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
            if (isPlaylistPlaying()) {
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
            // Shuffle toggles from the stored mode: SEQUENTIAL becomes SHUFFLE, any other value
            // becomes SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or a null
            // mode counts as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode) {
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
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the playlist position set in onCreateTrackMenu; -1 marks an entry not
        // built there and goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // pendingItem must be set before showDialog, since onPrepareDialog reads it to start
            // the lookup.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Sound entries pass two permission steps in order: the write-settings screen
                    // when that grant is missing, then storage; each step keeps the request and
                    // position in the pending fields.
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStoragePermission(PERMISSION_WRITE_SETTINGS_FOR_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_SETTINGS_FOR_RINGTONE, itemId);
                    }
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStoragePermission(PERMISSION_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_SETTINGS_FOR_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;

            case GROUP_ALARM:
                if (alarmMenuEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStoragePermission(PERMISSION_WRITE_SETTINGS_FOR_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_SETTINGS_FOR_ALARM_SOUND, itemId);
                    }
                }
                break;

            case GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The share text comes from buildNowPlayingText; an empty result falls
                            // back to listening to the app's name.
                            String title = buildNowPlayingText(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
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

            case GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh IdGenerator value as request code keeps each PendingIntent
                        // distinct, so one download's autoplay intent does not replace another's.
                        int pendingIntentId = IdGenerator.next();
                        Intent autoplayIntent = createAutoplayIntent(playlist, audioItem.title, itemId);
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, autoplayIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service is called directly; otherwise an explicit DOWNLOAD
                        // intent carries the uri, the autoplay flag and the pending play intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }

                        String eventName = getAnalyticsEventName();
                        String contentType = getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // A plain download makes the same bound-or-intent choice, with autoplay false.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case GROUP_PLAY_TRACK:
            case GROUP_PLAY_TRACK_ALT: {
                playTrack(itemId);

                String eventName = getAnalyticsEventName();
                String contentType = getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service holds this list and the chosen row is its
            // current track.
            case GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Resetting progress first stops playback when the row is the track playing; otherwise
            // it only needs the cache service. Rows redraw only when something changed.
            case GROUP_RESET_CACHE_ITEM:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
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

            // Deleting uses the bound service or falls back to an explicit DELETE intent.
            case GROUP_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the event as consumed, even when its conditions kept it from
        // acting.
        return true;
    }

    /**
     * Menu group ids shared by onCreateTrackMenu and onContextItemSelected; each must stay
     * distinct for the switch to pick the right action.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_TRACK = 14;
    private static final int GROUP_PLAY_TRACK_ALT = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_CACHE_ITEM = 18;
    private static final int GROUP_DELETE_CACHE = 19;

    @Override
    public void onDestroy() {

        // A lookup still running is cancelled and forgotten before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the play intent used once a download finishes: track index, player type, playlist id
     * when available, the manager's action prefix, an optional title, and a PendingIntent asking
     * the playlist manager to load Radio106311_playlist.json.
     */
    private Intent createAutoplayIntent(Playlist playlist, String title, int trackPosition) {

        Intent serviceIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, Radio106311.this, AudioService.class);
        serviceIntent.putExtra(IntentExtra_TrackIndex, trackPosition);
        serviceIntent.putExtra(IntentExtra_PlayerType, 3);

        if (playlist != null) {
            serviceIntent.putExtra(IntentExtra_PlaylistId, playlist.id);
        }

        serviceIntent.putExtra(IntentExtra_PlaylistManagerPrefix, Radio106311_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            serviceIntent.putExtra(com_mivorio_dev516441_app480089_extra_TITLE, title);
        }

        Intent loadIntent = Radio106311_PlaylistManager.newLoadIntent(this, "Radio106311_playlist.json");
        // This PendingIntent also gets its own IdGenerator request code so earlier ones are not
        // overwritten.
        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
        serviceIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return serviceIntent;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles every track's cache record with the files on disk and with what the service is
     * playing. It runs off the main thread and reads the activity's fields through activity, which
     * must be set before execute. The result is true when any record changed, so onPostExecute
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio106311 activity;

        @Override
        protected Boolean doInBackground(Void[] params) {

            boolean success = false;

            // Nothing is done without a playlist and a bound cache service, and the result stays
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When another list plays, an empty placeholder stands in so no track counts
                    // as current.
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // Cancellation is checked on each pass so the cancel in onStop ends the loop
                    // promptly.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;

                            boolean isCurrentTrack = trackItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                // A record marked downloaded whose file is missing, or whose cache
                                // storage is disabled, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean isCached = storageAvailable && activity.hasCachedFile(cacheItem.fileName);
                                    if (!isCached) {
                                        activity.audioCacheService.setItemDownloaded(trackUrl, false);
                                        success = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = storageAvailable && activity.hasCachedFile(cacheItem.fileName);
                                    if (isCached) {
                                        activity.audioCacheService.setItemDownloaded(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    success = true;
                                }

                                // The state read here comes from the record fetched before these
                                // updates. Queued items are requested again when auto-download is
                                // allowed and the track is downloadable and not live; PLAYING or
                                // STREAMING on anything but this list's current track becomes
                                // STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(trackItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    success = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playlistPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    success = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    success = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            if (activity.audioCacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    // Flag set and file present skips the track with no change;
                                    // flag set and file missing clears the flag and makes the
                                    // result true.
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(trackUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                success = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(success);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (isCancelled()) {
                return;
            }

            // Rows redraw only when the task changed a record.
            if (result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean isPhoneAvailable() {

        boolean phoneAvailable = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            phoneAvailable = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return phoneAvailable;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * True only in the MEDIA_MOUNTED state, where external storage is mounted with read and write
     * access.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio106311_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Evaluates to radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Set when the framework retains state across a configuration change; onPause resets it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio106311_activity_title);

        // The controls stub is inflated with radio_controls; -1 is View.NO_ID, so the inflated
        // root keeps its own id, and a null result hides the stub.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(-1);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view must exist in the layout: later code calls it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app label is resolved once; the constructor's -1 marks it unresolved.
        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Restores the track-info flow; a saved pending item counts as showing info even when the
        // dialog flag was false, so the playlist load below asks for a zero cache age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(Radio106311_Last_Bad7_Html);
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent i = getIntent();
        boolean fromNotification = false;
        if (i != null) {
            // AutoPlayTrack names a position to start once service and playlist are ready; -1
            // means none.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is requested only on a fresh start that did not come from a
        // notification.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // A load or expand already running is not started again; its broadcast will deliver the
        // list.
        boolean playListisLoading = Radio106311_PlaylistManager.isLoadingOrExpanding(this);
        if (!playListisLoading) {
            // Expandable playlists are loaded from the saved playlist file

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio106311_track_types, R.array.Radio106311_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Maximum age for the saved playlist: normally 24 × 60 × 60 × 1000 = 86,400,000
                // ms, one day; 0 while track info is showing or being restored.
                long cacheExpiryMillisecs = !this.showingTrackInfo && !restoringTrackInfo ? 24L * 60 * 60 * 1000 : 0L;

                Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106311.PlaylistManager.action.LOAD", null, this, Radio106311_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106311_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpiryMillisecs);
                startService(intent);
            } else {
                // Non-expandable lists are built directly from the resource arrays and shown at
                // once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio106311/radio_playlist_3";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Radio106311_track_files,
                        R.array.Radio106311_track_titles,
                        R.array.Radio106311_track_descriptions,
                        R.array.Radio106311_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // With the manager busy, a fresh start works out the flags itself; a recreated one
            // already restored them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio106311_track_types, R.array.Radio106311_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio106311_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Get the screen rotation
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // The display rotation is recorded at creation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog ret;

        // Managed dialogs are created once per id and reused until removeDialog; every show goes
        // through onPrepareDialog.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Show track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                ret = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Closing the info dialog either way clears showingTrackInfo, so
                                // it is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case DIALOG_GET_TRACK_INFO: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog so the
                // next showDialog builds a fresh one; with no task running nothing more happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                ret = progressDialog;
                break;
            }

            default: {
                ret = super.onCreateDialog(id);
            }
        }
        return ret;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show of a managed dialog, either filling the info dialog or starting a
        // lookup.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO: {
                // Views are filled only while showingTrackInfo holds; each section's heading,
                // divider and text show only for a non-empty value and are GONE otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or null title shows the track_has_no_title text.
                            String title = infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title);
                            textView.setText(title);
                        }

                        View infoView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (infoArtist != null && infoArtist.length() > 0) {
                            if (infoView != null) {
                                infoView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(infoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (infoView != null) {
                                infoView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        infoView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (infoAlbum != null && infoAlbum.length() > 0) {
                            if (infoView != null) {
                                infoView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(infoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (infoView != null) {
                                infoView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        infoView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (infoYear != null && infoYear.length() > 0) {
                            if (infoView != null) {
                                infoView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(infoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (infoView != null) {
                                infoView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (infoShoutcast != null && infoShoutcast.length() > 0) {
                            if (infoView != null) {
                                infoView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(infoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (infoView != null) {
                                infoView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }


                        infoView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (infoDescription != null && infoDescription.length() > 0) {
                            if (infoView != null) {
                                infoView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(infoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout, when the restored
                                // offset can take effect; it only happens when a description is
                                // present.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                            if (infoView != null) {
                                infoView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            // Each show of the progress dialog starts a lookup for pendingItem.
            case DIALOG_GET_TRACK_INFO: {

                final AudioItem item = pendingItem;

                if (item != null) {

                    // Live streams: an address equal to the last failing one skips the query and
                    // shows the info dialog with the empty result; otherwise StreamInfoTask2
                    // queries the address.
                    if (item.type.isLiveStream()) {

                        if (!isNewHtml(item.uri)) {
                            showTrackInfo(item, MediaResult.empty());
                            return;
                        }

                        pendingItem = item;

                        // Get stream info
                        Radio106311StreamInfoListener streamListener = new Radio106311StreamInfoListener(this, item);
                        StreamInfoTask2 getTrackInfo = new StreamInfoTask2(streamListener);
                        trackInfoTask = getTrackInfo;

                        getTrackInfo.execute(item.uri);
                        return;
                    }

                    pendingItem = item;

                    Radio106311TrackInfoListener listener = new Radio106311TrackInfoListener(this, item);

                    // Bundled assets are opened with the playlist folder as prefix: folder radio
                    // and uri a.mp3 give radio/a.mp3.
                    if (item.isAsset()) {

                        AssetInfoTask getTrackInfo = new AssetInfoTask(listener);
                        trackInfoTask = getTrackInfo;

                        try {
                            String filename = item.uri;
                            String trackDir = playlist.folder;
                            if (trackDir != null && !"".equals(trackDir)) {
                                filename = trackDir + "/" + item.uri;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(filename);
                            getTrackInfo.execute(assetDescriptor);
                            return;
                        } catch (IOException e) {
                            // File not found, or folder does not exist
                            e.printStackTrace();
                            // When the asset cannot be opened the lookup state is cleared and
                            // Radio106311TrackInfoFallback is posted with the item.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio106311TrackInfoFallback(this, item));
                            }
                            return;
                        }
                    }

                    // Every other item is read from its uri by StreamInfoTask.
                    StreamInfoTask getTrackInfo = new StreamInfoTask(listener);
                    trackInfoTask = getTrackInfo;

                    getTrackInfo.execute(item.uri);
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Radio106311TrackInfoError(this));
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Share is forced into the toolbar when enabled and removed otherwise; the refresh item
        // exists only when needRefreshAction is set, and a spinner requested earlier starts now.
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem element;
        if (showShareAction) {
            element = menu.findItem(R.id.share);
            if (element != null) {
                element.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (element != null) {
                    element.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    element.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch(item.getItemId()) {
            case R.id.share: {
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the uri when the item allows sharing it; without a current
                // service track it uses the local current item; an empty result falls back to the
                // app name.
                String title = "";
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.shouldShareUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(shareIntent);
                consumed = true;

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            }

            case R.id.refresh: {

                // Refresh saves the scroll position, then starts an expand run.
                saveListPosition();

                expandPlaylist();

                consumed = true;
                String eventName = getAnalyticsEventName();
                String contentType = getActivityTitleForAnalytics();

                break;
            }

            case R.id.goto_current_track: {
                // This screen always answers with a no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                consumed = true;
                break;
            }

            // Shuffle choices change the mode silently and leave consumed false, so the superclass
            // also sees the item.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(newMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(newMode, null);
                break;
            }

            // Repeat choices need a playlist; without one the item passes to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(newMode, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(newMode, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(newMode, null);
                    consumed = true;
                }
                break;
            }
        }

        if (consumed) {
            return consumed;
        }

        consumed = super.onOptionsItemSelected(item);

        return consumed;
    }

    /**
     * True only when a bound service holds this screen's list; most playback UI paths check it
     * first.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            return isPlaylistPlaying;
        }
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] ret = this.getResources().getStringArray(R.array.activity_000_classes);
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the grant is checked again; if allowed and a
        // request is pending the storage step continues with the same pair, otherwise the pending
        // state is cleared.
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS_REQUEST_CODE:
                boolean writeAuthorised = canWriteSettings();
                if (writeAuthorised) {
                    if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionArg);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The stored preference wins, then the local list's mode, then the service's, then SEQUENTIAL;
     * a stored name not in ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode mode = null;

        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            String modeName = appPreferences.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                mode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * List scroll lives in the activity's own preferences from getPreferences, separate from the
     * app preference file; 0 when nothing was saved.
     */
    private void restoreListPosition() {

        SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);
        if (appPreferences != null) {
            int firstPos = appPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPos);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the list's player
     * state and current index.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1) {
                firstPos = 0;
            }

            SharedPreferences appPreferences = getPreferences(MODE_PRIVATE);
            if (appPreferences != null) {
                SharedPreferences.Editor editor = appPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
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
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {

        SharedPreferences appPreferences = this.getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", MODE_PRIVATE);
        return appPreferences;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll. It also consumes auto-play requests with the same idle test as onServiceConnected,
     * covering a playlist that arrives after the service connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106311);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistPlaying) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The list reaches the manager through its static holder, which must be filled before
     * startService.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(IntentAction_PlaylistSave, null, Radio106311.this, Radio106311_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106311_playlist.json");
        Radio106311_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a manager expand run: a seed playlist with this screen's path and modes goes into the
     * static holder, the intent carries the resource array ids and file name with
     * SAVE_AFTER_EXPANDING set, and the spinner runs until the expanded or ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106311.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio106311_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio106311/radio_playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio106311_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106311_track_files);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106311_track_titles);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106311_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106311_track_types);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106311_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }
}
