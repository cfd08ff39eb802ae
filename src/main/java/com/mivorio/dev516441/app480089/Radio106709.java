/*
 * Activity that lists a radio playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks per-track download state. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio106709_PlaylistManager,
 * which hands the result over through its static loaded-playlist slot and announces it with local
 * broadcasts. onStart binds both services and registers three broadcast receivers; onStop undoes
 * all of it, so UI updates from the services only arrive between those two calls. User actions
 * from buttons, row taps, the row context menu and the options menu mostly become intents sent to
 * AudioService, with player type 3. The track-info flow runs from the context menu through a
 * progress dialog, whose preparation starts a background fetch, to showTrackInfo, which fills the
 * fields that the info dialog displays.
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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for the play, pause and stop buttons and, through the two
 * PlaylistAdapter interfaces, receives row taps and row context-menu requests, so every row action
 * ends up in a method of this class.
 */
public class Radio106709 extends MivorioActivity   implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
    /* Constants */

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both dialog ids go through showDialog, onCreateDialog and onPrepareDialog; preparing the
     * progress dialog is what starts the background info fetch, and showTrackInfo later removes it
     * and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;  // Getting track info, please wait

    /**
     * These codes serve twice: as the request code passed to ActivityCompat.requestPermissions and
     * as the pending action stored in pendingPermRequest; onRequestPermissionsResult and
     * requestStoragePermissionAndSet map each one back to a RingtoneManager type.
     */
    private static final int REQ_RINGTONE =  1;
    private static final int REQ_NOTIFICATION_SOUND =  2;
    private static final int REQ_ALARM_SOUND =  3;

    /**
     * Request code for the system write-settings screen; onActivityResult reacts only to this code
     * and then continues with the storage permission step.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * Used as menu group ids, while the menu item id carries the playlist position;
     * onContextItemSelected switches on the group and reads the position from getItemId.
     */
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_SAFE_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_DOWNLOAD_CLEAR = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * Sent as MAX_AGE_MILLISECS with the playlist LOAD intent; 24 × 60 × 60 × 1000 gives 86400000
     * ms, and onCreate replaces it with 0 while a track-info dialog is open or pending.
     */
    private static final long INFO_MAX_AGE = 86400000;  // 24 hours

    /* Static */

    private static boolean initialized = true;

    /* Member variables */

    private Playlist playlist = null;

    /**
     * Obtained in onCreate; each receiver is created and registered in onStart only when its field
     * is null and is unregistered and set back to null in onStop, so each start/stop pair
     * registers each receiver once.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created in onCreate; layoutManager is also the source and target of the saved first-visible
     * position in saveListState and restoreListScroll.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound follows playerConnection; serviceStarting is set before bindService so onStart
     * and playTrack do not bind a second time while the connection callback is still outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private PendingTask cacheBinding;

    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning none,
     * and takes precedence over autoPlayPending, which asks for track 0; whichever of
     * onServiceConnected or refreshList first has both a playlist and a service consumes them and
     * resets both.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * needRefresh decides whether the refresh menu item survives onCreateOptionsMenu;
     * progressWhenReady remembers a request to show the refresh progress before the menu item
     * exists, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefresh;
    private boolean progressWhenReady;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded by the
     * playlist manager; it decides the load path in onCreate and whether onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate from AppInfo.getAppNameResId when still -1 and then passed to
     * AppInfo.getAppName when a share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Carry the pending REQ_* code and the playlist position across the permission dialogs, the
     * system settings screen and the permission callback; -1 in either means nothing is pending,
     * and every cancel, denial or completed action resets both.
     */
    private int pendingPermRequest = -1;
    private int pendingPermType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Defaults until applyToolbarTheme replaces them from the toolbar theme or from the swatch
     * passed to onToolbarSwatchReady.
     */
    private int themeColor = 0xdfffffff;
    private int themeColorDark = 0xdfffffff;
    /**
     * Set to true when the activity hands out a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainedInstance;

    /**
     * Gate the context-menu entries in onCreateTrackMenu and the matching handlers in
     * onContextItemSelected; with these initial values the ringtone, notification and alarm
     * entries are not added and their handlers do nothing, while sharing is offered and the share
     * menu item is shown as an action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * with the instance state and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * One static checker shared by every instance of this activity; isParentReachable asks it with
     * the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    @Override protected boolean isParentReachable() {
        return Radio106709.parentChecker.isReachable(this, "material");
    }
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    private int toolbarColor;

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Supply the activity title resource and the fixed type string "Radio" to the base class.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106709_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lower-cases "Radio" and appends "_event", so it always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Null until playerConnection receives the service and again after onDestroy, which is why
     * nearly every use is null-checked; onServiceDisconnected and onStop leave the reference in
     * place.
     */
    private AudioService audioService;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is read from the binder's serviceRef and can come back null, so
            // each later step checks audioService again before using it.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the title, time and buttons first, then starts the blinking time display
            // if the service is paused on this activity's playlist.
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service has no playlist or an empty one, this playlist is installed in it; if
            // the service already plays the same playlist, its instance is adopted here and given
            // to the adapter so current index and state come from one object; a different playlist
            // in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist curList = audioService.getPlaylist();
                if (curList == null || curList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(curList)) {
                    playlist = curList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(curList);
                    }
                }
                // Plays the requested track only when the service is stopped, or paused on another
                // playlist, so a running track is never interrupted; both flags are cleared either
                // way so the auto-play happens at most once. refreshList repeats this same block
                // for the case where the playlist arrives after the service.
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
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask itemTask;
    /**
     * On each connection the service is pointed at "audio_cache.dat", the activity-specific cache
     * file is merged into it, and a fresh CacheSyncTask is started with a reference back to this
     * activity; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio106709_cache.dat");
            itemTask = new CacheSyncTask();
            itemTask.radio = Radio106709.this;
            itemTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * infoScrollY and the info* strings hold the content of the track-info dialog so it can be
     * rebuilt after recreation; onSaveInstanceState writes them and onCreate reads them back.
     */
    int infoScrollY;

    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;

    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * currentTask is the running info fetch and pendingTrack the item being looked up;
     * showTrackInfo, the progress dialog's cancel listener, onDestroy and the static clear helpers
     * reset them.
     */
    TrackInfoTask currentTask;
    AudioItem pendingTrack;

    /**
     * Stream URI that isNewHtml compares against; a live stream whose URI equals it skips the
     * network fetch and shows empty stream info. It is also saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * True only when the service, the local playlist and the service's playlist all exist and
     * isSamePlaylist matches them; broadcast handling and button updates use it as their gate.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist.isSamePlaylist(playlist2)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * False for a null path or one equal to lastBadHtml; for example with lastBadHtml "x", the
     * path "x" returns false and "y" returns true.
     */
    private boolean isNewHtml(String path) {
        return (path != null) && !path.equals(lastBadHtml);
    }

    /**
     * These static helpers take the activity explicitly so code holding only a reference to it can
     * deliver a result or reset track-info state; each clearing helper returns the value it
     * stored.
     */
    static void showStreamInfo(Radio106709 radio, AudioItem pendingTrack, MediaResult info) {
        radio.showTrackInfo(pendingTrack, info);
    }

    static int resetTrackInfoScroll(Radio106709 activity) {
        activity.infoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106709 activity) {
        activity.pendingTrack = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106709 activity) {
        activity.currentTask = null;
        return null;
    }

    /**
     * The fields are cleared at once on the calling thread, while all dialog work is posted to
     * handler, which belongs to the thread that constructed the activity; the pendingTrack
     * parameter shadows the field, so the item survives even though the field is cleared.
     */
    private void showTrackInfo(final AudioItem pendingTrack, final MediaResult info) {
        Handler handler = this.handler;
        currentTask = null;
        this.pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    Radio106709.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // MediaResult.empty() is compared by reference; in that case, or for null, the
                    // dialog shows only the item's own title and description and the other
                    // sections are empty, so onPrepareDialog hides them.
                    if (info == null || info == MediaResult.empty()) {
                        infoTitle = pendingTrack.title;
                        infoAlbum = "";
                        infoArtist = "";
                        infoYear = "";
                        infoShoutcast = "";
                        infoDescription = pendingTrack.description;
                    } else {
                        // A non-empty song title is appended under the item title after two line
                        // separators; for an item titled "Station" and a song title "Song", the
                        // title becomes "Station", two line breaks, then "Song".
                        String nl = System.getProperty("line.separator");
                        String desc = info.getSongTitle();
                        String title = pendingTrack.title;
                        if (desc.length() > 0) {
                            title += nl + nl + info.getSongTitle();
                        }
                        infoTitle = title;
                        infoAlbum = "";
                        infoArtist = "";
                        infoYear = "";
                        // A status of 0 selects the offline text and any other value the online
                        // text; the listener counts and bitrate follow on separate lines in
                        // infoShoutcast.
                        int rid_stat = info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online;
                        infoShoutcast = getString(rid_stat) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        infoDescription = pendingTrack.description;
                    }
                    // The scroll position is reset so a new dialog opens at the top, and
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only while it is true.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(pendingTrack.uri);
                }
            });
        }
    }

    /**
     * The same listener receives both buttons, so callers tell OK from Cancel by the which
     * argument; dismissing by back or touching outside goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYesNo, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onYesNo)
                .setNegativeButton(android.R.string.cancel, onYesNo)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Play is shown only when not playing and pause only when playing, and both depend on this
     * playlist being the service's one, so a service busy with another playlist leaves play
     * visible. Views are looked up once and cached in the fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the request, then either acts at once when storage permission is already granted or
     * asks for it; the answer arrives in onRequestPermissionsResult, which performs the action
     * with pendingPermType as the position.
     */
    private void requestStoragePermissionAndSet(final int req, final int position) {
        pendingPermRequest = req;
        pendingPermType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request only follows the
            // user's OK; Cancel or dismissal drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio106709.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, req);
            }
        } else {
            // Codes other than the three ringtone kinds fall through without action, but the
            // pending state is still cleared below.
            switch (req) {
                case REQ_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_NOTIFICATION_SOUND:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_ALARM_SOUND:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermRequest = -1;
            pendingPermType = -1;
        }
    }

    /**
     * Each item id is the playlist position set in onCreateTrackMenu; an id of -1, like an unknown
     * group, is handed to the base class, and every handled group returns true even when its
     * checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Setting a sound takes two grants in order: write-settings first, whose result
                // comes back through onActivityResult and then calls
                // requestStoragePermissionAndSet, and storage second.
                case CONTEXT_GROUP_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(REQ_RINGTONE, position);
                        } else {
                            requestStoragePermissionAndSet(REQ_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(REQ_NOTIFICATION_SOUND, position);
                        } else {
                            requestStoragePermissionAndSet(REQ_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(REQ_ALARM_SOUND, position);
                        } else {
                            requestStoragePermissionAndSet(REQ_ALARM_SOUND, position);
                        }
                    }
                    break;
                // Only stores the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog for DIALOG_TRACK_INFO_PROGRESS.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null) {
                            pendingTrack = selItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }

                    }
                    break;
                // Builds the share text from the row's item; an empty text is replaced by the
                // listening_to message with the app name, and the chooser starts only when an
                // intent was built.
                case CONTEXT_GROUP_SHARE:
                    if (shareAllowed) {
                        String trackText = null;
                        Intent intent2 = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                trackText = buildListeningText(track);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                intent2 = new Intent(Intent.ACTION_SEND);
                                intent2.setType("text/plain");
                                intent2.putExtra(Intent.EXTRA_TEXT, trackText);
                                intent = intent2;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_GROUP_DOWNLOAD_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                // If the row is the current item of the playlist the service is playing, playback
                // is stopped before its cached progress is reset to 0; otherwise only the progress
                // is reset, which needs the cache service. Either way the adapter redraws so the
                // row shows the new state.
                case CONTEXT_GROUP_DOWNLOAD_CLEAR:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                String key = playlist.getItemUri(position);
                                audioCacheService.setItemProgress(key, 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter a = this.recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // With the cache service bound the cache entry is deleted directly; otherwise a
                // DELETE intent carrying the item URI starts the service to do it.
                case CONTEXT_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item2.uri);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item2.uri);
                                this.startService(intent2);
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_SAFE_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current index of the playlist the
                // service is playing; they are sent as intents using the service's own action
                // strings.
                case CONTEXT_GROUP_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Only downloadable items that are not live streams are queued, directly on a
                // bound cache service or through a DOWNLOAD intent with AUTOPLAY false.
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(position);
                        if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(selItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", selItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Builds a PLAY intent for AudioService with the track index, player type 3,
                // playlist id, manager action prefix and optional title, plus a pending intent
                // that reloads "Radio106709_playlist.json", and hands the play intent to the
                // download as a PendingIntent with autoplay requested.
                case CONTEXT_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            int errId = IdGenerator.next();
                            String title = item2.title;
                            intent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX", Radio106709_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio106709_PlaylistManager.createLoadIntent(this, "Radio106709_playlist.json");
                            // Each PendingIntent gets a fresh request code from
                            // IdGenerator.next(), because the system hands back an existing
                            // PendingIntent when the request code and intent match, which would
                            // reuse extras from an earlier track.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, errId, intent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", pendingIntent);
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
                default:
                    return super.onContextItemSelected(item);
            }
            return true;

        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Returning true consumes the item; the shuffle items apply their change but return false, as
     * do the repeat items when there is no playlist and any unknown id, so the base class still
     * sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Saves the scroll position, then rebuilds and re-expands the playlist through the
            // playlist manager with the refresh progress shown.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // Prefers the service's now-playing text unless it is empty or equals the no_track
            // string, appending the item URI when shouldShareUri allows; without a current service
            // track it uses this playlist's current item, and as a last resort the app name. For a
            // now-playing text "Show" on a URI-sharing item the text becomes the listening_to
            // message for "Show", a space, then the URI.
            case R.id.share:
                String trackText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.shouldShareUri()) {
                            if (trackText.length() > 0) {
                                trackText += " ";
                            }
                            trackText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildListeningText(playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Negative positions are ignored; any other position plays that row through playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries are added only for a valid index; a null item still gets the generic header, and the
     * ringtone entry additionally needs telephony hardware.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                contextMenu.add(CONTEXT_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(CONTEXT_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(CONTEXT_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED, which setRingtoneFromItem requires
     * before copying a sound.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: storage mounted, playlist present, item at a valid index, not a live
     * stream, and telephony present unless the type is not a ringtone; each failure shows its own
     * toast. On success SetRingtoneService receives the item, the playlist folder and the type,
     * and reports back through broadcasts handled by ringtoneReceiver.
     */
    private void setRingtoneFromItem(int pos, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
            if (audioItem != null) {
                if (!audioItem.type.isLiveStream()) {
                    if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Always asks first; OK opens the system write-settings screen for this package and waits for
     * REQ_WRITE_SETTINGS in onActivityResult, with the pending request kept until then.
     */
    private void requestWriteSettingsPermission(final int req, final int position) {
        pendingPermRequest = req;
        pendingPermType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        myIntent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                        startActivityForResult(myIntent, REQ_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        });
    }

    /**
     * The result code is ignored and canWriteSettings is checked again, so the flow continues only
     * when the grant is really in place; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int req, int result, Intent i) {
        if (req == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermType != -1) {
                    requestStoragePermissionAndSet(pendingPermRequest, pendingPermType);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        }
        super.onActivityResult(req, result, i);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only the first grant result is examined; the pending state is cleared after every code,
     * including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    /**
     * Below API 23 write-settings access needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having a phone, so the ringtone entry and action stay
     * enabled.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        // If we can't get the phone type we assume it is OK to set ringtones
        return true;
    }

    /**
     * colorPrimary of -1 means derive the color from the toolbar theme's text color when that
     * theme attribute resolves; any other value is used as given. themeColorDark starts equal and
     * becomes the toolbar theme's accent when available. The color then tints play, pause, stop
     * and the title and time texts.
     */
    private void applyToolbarTheme(int colorPrimary) {
        if (colorPrimary == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            themeColor = colorPrimary;
        }
        themeColorDark = themeColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), themeColor);
        }
        ImageView t = null;
        t = (ImageView)findViewById(R.id.play);
        if (t != null) {
            t.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        t = (ImageView)findViewById(R.id.pause);
        if (t != null) {
            t.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = null;
        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        t = (ImageView)findViewById(R.id.stop);
        if (t != null) {
            t.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than notification, alarm or ringtone;
     * callers in this class only pass those three.
     */
    private String getRingtoneTypeName(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String result = getString(typeId);
        return result;
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives into the
     * saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The playlist index is set first, then the item is taken from the adapter, and nothing is
     * sent unless both the item and the service exist. startService keeps the service running past
     * the binding; titleView is cleared so updateNowPlaying, which writes the title only while
     * titleView is null, picks up the new track name.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;
            // When not yet bound, the play intent also binds, and serviceStarting stops onStart
            // from binding again before the connection callback arrives.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Saves the scroll position and playlist state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    /**
     * When the playlist is expandable, AdManager.reset() runs on each return from the stopped
     * state.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds an empty playlist with the resource path, saved shuffle mode, repeat off and this
     * class as owner, parks it in the manager's static slot, and asks the manager to expand it
     * from the four resource arrays and save the result to "Radio106709_playlist.json". The answer
     * arrives as PLAYLIST_EXPANDED, or as an ERROR carrying ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio106709_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio106709/radio_playlist_13";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist pl = expander.build();
        Radio106709_PlaylistManager.setLoadedPlaylist(pl);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106709_track_files);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106709_track_titles);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106709_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106709_track_types);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106709_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        // Play always sends this playlist to the service and starts at its current index, or 0
        // without a playlist; without a bound service the tap does nothing.
        if (id == R.id.play) {
            Intent intent = null;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (id != R.id.pause) {
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to it;
                // otherwise only the local index moves and the list redraws, so nothing starts
                // playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = this.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = this.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // repeat mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
            }
        } else {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * The mode is applied to this playlist and to the service's playlist, then stored by name
     * under PLAYLIST_MODE with a synchronous commit so getPlaylistMode sees it immediately.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist curList = audioService != null ? audioService.getPlaylist() : null;
        if (curList != null) {
            curList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applied through the service and on this playlist and stored under REPEAT_MODE; the playlist
     * receivers still reset a freshly loaded playlist to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One Toast instance is reused, so rapid toggles replace the visible text instead of queuing
     * several messages.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to 0, and scrolls the
     * list there.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's state name and current index; nothing is saved before layoutManager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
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
     * The first call creates the adapter with the radio row layout; later calls only swap in the
     * current playlist. It then restores the scroll position and runs the same one-time auto-play
     * as the service connection.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106709));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file rather than getPreferences, so the shuffle and repeat modes are
     * stored apart from this activity's own list position preferences.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved name is turned back into the enum with valueOf; without one the mode comes from this
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPlayerPreferences();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            result = Playlist.ShuffleMode.valueOf(saved);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent, which
     * names only the file, is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.action.SAVE", null, this, Radio106709_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106709_playlist.json");
        Radio106709_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the menu item present the action view expands now; otherwise progressWhenReady makes
     * onCreateOptionsMenu do it once the menu exists.
     */
    private void showRefreshAction() {
        boolean updateLater = true;
        if (refreshMenuItem != null) {
            updateLater = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = updateLater;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is set only while titleView
     * is null, the elapsed time shows "0:00" for an unknown position of -1, and while playing
     * progressUpdater is scheduled one second later on currentTimeView.
     */
    private void updateNowPlaying() {
        if (audioService == null) {
            return;
        }

        boolean isPlaying = isPlayingThisPlaylist();
        if (isPlaying) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                boolean isPlaying2 = audioService.isPlaying();
                if (isPlaying2) {
                    if (currentTimeView != null) {
                        final int delayMillisec = 1000;
                        currentTimeView.postDelayed(progressUpdater, delayMillisec);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            boolean isPlaying2 = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying2);
        }
    }

    /**
     * Joins the non-empty parts after the title, for example title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)"; a missing title falls back to the URI alone. The URI is
     * appended when shouldShareUri allows, and the result is wrapped in the listening_to message.
     */
    private String buildListeningText(AudioItem item) {
        String tag = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " ";

                    tag = title + "(";
                    if (hasArtist) {
                        tag += artist;
                        if (hasAlbum) {
                            tag += ", " + album;
                        }
                        if (hasYear) {
                            tag += ", " + year;
                        }
                    } else if (hasAlbum) {
                        tag += album;
                        if (hasYear) {
                            tag += ", " + year;
                        }
                    } else if (hasYear) {
                        tag += year;
                    }
                    tag += ")";

                } else {
                    tag = title;
                }
                if (item.shouldShareUri()) {
                    if (tag.length() > 0) {
                        tag += " ";
                    }
                    tag += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    tag = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, tag);
    }

    /**
     * Looks the time view up once and caches it; when the layout has no such view the text is
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Seek bar and time both go back to zero, for example when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The blinker toggles the time view while paused; stopping also forces the view visible so it
     * cannot remain hidden halfway through a blink.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created during construction, so posted runnables run on the thread that built the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick shows or hides the time view and flips blinkVisible for the next tick.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio106709_activity_title);

        // The controls stub is inflated with the radio controls layout; when inflation returns
        // null the stub is hidden instead.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 leaves the inflated layout's own root id unchanged.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean autoPlayDefault = false;
        boolean infoPending = false;
        // Restores the info-dialog content, the pending info lookup, the title text and the
        // refresh and expansion flags; a restored pendingTrack marks the info fetch as still
        // pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                infoPending = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        boolean fromNotification = false;
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", fromNotification);
        }
        // Only auto-play when the activity is first started
        autoPlayDefault = savedInstanceState != null || fromNotification;
        // A first launch from the launcher gives autoPlayDefault false and so autoPlayPending
        // true, while recreation or a launch from the notification disables the automatic
        // first-track play.
        autoPlayPending = !autoPlayDefault;

        // While the manager is still loading, no new load starts; expandability is computed only
        // on a fresh start, and the refresh progress shows if an expansion is running.
        if (Radio106709_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio106709_track_types, R.array.Radio106709_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio106709_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // An expandable playlist is loaded asynchronously and arrives as PLAYLIST_LOADED, or
            // as PLAYLIST_NOT_LOADED, which triggers expansion; a fixed playlist is built here
            // from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio106709_track_types, R.array.Radio106709_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // A max age of 0 asks for a fresh load while a track-info dialog is open or
                // pending.
                long maxAge = showingTrackInfo || infoPending ? 0 : INFO_MAX_AGE;

                Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.action.LOAD", null, this, Radio106709_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106709_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio106709/radio_playlist_13";
                expander = expander.fromResources(this,
                        R.array.Radio106709_track_files,
                        R.array.Radio106709_track_titles,
                        R.array.Radio106709_track_descriptions,
                        R.array.Radio106709_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarTheme(-1);

    }

    /**
     * The share item becomes an always-visible action with the share icon or is removed; the
     * refresh item is kept only when needRefresh, and a remembered progress request is replayed
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * A shadow swatch of -1 leaves the controls background unchanged; the primary swatch goes to
     * applyToolbarTheme, where -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int shadowSwatch, int primarySwatch) {
        if (shadowSwatch != -1) {
            toolbarColor = shadowSwatch;
            LinearLayout cntrlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (cntrlLayout != null) {
                cntrlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(primarySwatch);
    }

    /**
     * The player service is bound with a START intent unless already bound or starting; the cache
     * service is bound on every start because onStop unbinds it every time.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the player service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // After a restart audioService still holds the earlier instance, so the UI refreshes at
        // once; on the first start it is null and the connection callback does this instead.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, clears the cached title and seek views so
     * they are looked up again, and collapses the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio106709_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (itemTask != null) {
            itemTask.cancel(true);
            itemTask = null;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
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

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels an info fetch that is still running so its result is not delivered to a finished
     * activity.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, drops the pending item
                // and removes the dialog so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        if (Radio106709.this.currentTask != null) {
                            Radio106709.this.currentTask.cancel(true);
                            Radio106709.this.currentTask = null;
                            Radio106709.this.pendingTrack = null;
                            Radio106709.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Radio106709.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface d) {
                                Radio106709.this.showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section for artist, album, year, stream statistics and description is shown
                // with its heading and divider only when its text is non-empty, and is hidden
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title_text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title_text != null) {
                        String titleTxt = infoTitle;
                        if (titleTxt == null || titleTxt.length() <= 0) {
                            titleTxt = getString(R.string.track_has_no_title);
                        }
                        title_text.setText(titleTxt);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist_text != null) {
                            artist_text.setText(infoArtist);
                            artist_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist_text != null) {
                            artist_text.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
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
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(infoYear);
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
                    View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (scText != null) {
                            scText.setText(infoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }
                        if (scText != null) {
                            scText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll position is applied in a posted runnable, after the
                            // dialog has laid out its text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Live streams are queried with StreamInfoTask2 unless isNewHtml rejects the URI,
                // in which case empty info is shown at once; assets are opened through the
                // AssetManager and read by AssetInfoTask; any other item goes to StreamInfoTask.
                final AudioItem pendingTrack = this.pendingTrack;
                if (pendingTrack != null) {
                    if (pendingTrack.type.isLiveStream()) {
                        if (isNewHtml(pendingTrack.uri)) {
                            this.pendingTrack = pendingTrack;
                            Radio106709StreamInfoListener listener = new Radio106709StreamInfoListener(this, pendingTrack);
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            currentTask = task;
                            task.execute(new String[]{pendingTrack.uri});
                        } else {
                            showTrackInfo(pendingTrack, MediaResult.empty());
                        }
                    } else {
                        this.pendingTrack = pendingTrack;
                        Radio106709TrackInfoListener listener = new Radio106709TrackInfoListener(this, pendingTrack);
                        if (pendingTrack.isAsset()) {
                            AssetInfoTask asyncTask = new AssetInfoTask(listener);
                            currentTask = asyncTask;
                            try {
                                String assetPath = pendingTrack.uri;
                                // A non-empty playlist folder prefixes the asset path, for example
                                // folder "music" and URI "a.mp3" give "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor assetFd = this.getAssets().openFd(assetPath);
                                asyncTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                this.pendingTrack = null;
                                Handler handler = this.handler;
                                if (handler != null) {
                                    handler.post(new Radio106709TrackInfoFallback(this, pendingTrack));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            currentTask = task;
                            task.execute(new String[]{pendingTrack.uri});
                        }
                    }
                } else {
                    // Without a pending item an error runnable is posted.
                    Handler handler = this.handler;
                    if (handler != null) {
                        handler.post(new Radio106709TrackInfoError(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the last stored infoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reschedules itself every second while the service reports playing, through the seek bar when
     * one is cached and through the time view otherwise; an unknown position of -1 displays
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(position);
                        String text = "0:00";
                        setCurrentTimeText(text);
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        final int delayMillisec = 1000;
                        seekBar.postDelayed(progressUpdater, delayMillisec);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String text = TimeFormatter.format(position);
                        setCurrentTimeText(text);
                    } else {
                        String text = "0:00";
                        setCurrentTimeText(text);
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        final int delayMillisec = 1000;
                        currentTimeView.postDelayed(progressUpdater, delayMillisec);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent gotIntent) {
            String action = gotIntent.getAction();
            if (!"com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, final Intent gotIntent) {
            String action = gotIntent.getAction();
            // isSame is computed before the playlist field is replaced, comparing the service's
            // playlist with the old local one; a service with no playlist counts as the same.
            if ("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSame = false;
                if (audioService != null) {
                    isSame = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // Shuffle and repeat can be specified in preferences.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newList = Radio106709_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncCurIndex(playlist);

                    refreshList();

                    savePlaylist();

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // After installing the new list, a service that is paused on it makes the time
                    // display blink.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSame = false;
                if (audioService != null) {
                    isSame = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // Shuffle and repeat can be specified in preferences.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newList = Radio106709_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncCurIndex(playlist);

                    refreshList();

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app480089.Radio106709.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = gotIntent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Does nothing without a service. When the service's playlist differs from the new list by
     * matches but isSamePlaylist still holds, the current index is carried over; a different
     * playlist returns without touching the service.
     */
    private void syncCurIndex(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.init();
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = oldList.getCurrentIndex();
                    // Keep the index only if it still points at the item being played
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem other = audioService.getCurrentItem();
                        if (other != null) {
                            index = newList.indexOf(other);
                            if (index == -1) {
                                index = newList.indexOf(other.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Playback state is copied before the new list is installed in the service.
                newList.state = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or a file name; otherwise the cache service maps the
     * name to a path, which is then checked on disk.
     */
    private static boolean cacheFileExists(Radio106709 radio, String fileName) {
        boolean exists = false;
        if (radio.audioCacheService != null && fileName != null && fileName.length() > 0) {
            String filePath = radio.audioCacheService.getFilePath(fileName);
            File f = new File(filePath);
            exists = f.exists();
        }
        return exists;
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with what is
     * playing, on a background thread; a result of true means at least one record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio106709 radio;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean result = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                boolean isPlaying = false;
                AudioItem curItem;
                if (radio.audioService != null) {
                    // The current item is the service's one only when this playlist is the
                    // service's playlist; otherwise an empty placeholder item is compared against
                    // each track.
                    boolean thisList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    isPlaying = thisList;
                    curItem = isPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean trackPlaying = item.isSameAs(curItem);
                            if (radio.audioCacheService.hasItem(key)) {
                                CacheItem status = radio.audioCacheService.getItem(key);
                                // A track flagged downloaded whose file is missing, or any flagged
                                // track while caching is disabled, loses the flag; a DOWNLOADED
                                // state without the flag gains the flag when the file exists and
                                // otherwise resets to NONE.
                                if (status.downloaded) {
                                    boolean exists = false;
                                    if (cacheEnabled && cacheFileExists(radio, status.fileName)) {
                                        exists = true;
                                    }
                                    if (!exists) {
                                        radio.audioCacheService.setItemDownloaded(key, false);
                                        result = true;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheEnabled && cacheFileExists(radio, status.fileName)) {
                                        exists = true;
                                    }
                                    if (exists) {
                                        radio.audioCacheService.setItemDownloaded(key, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = status.state;
                                // With auto-download on, QUEUED tracks that can be downloaded are
                                // requested; a PLAYING or STREAMING record for a track that is not
                                // the current one is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !trackPlaying) {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaying && trackPlaying) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags and the DOWNLOADED state are
                    // checked against the disk.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (radio.audioCacheService.hasItem(key)) {
                                CacheItem status = radio.audioCacheService.getItem(key);
                                if (status.downloaded) {
                                    boolean exists = false;
                                    if (cacheEnabled && cacheFileExists(radio, status.fileName)) {
                                        exists = true;
                                    }
                                    if (!exists) {
                                        radio.audioCacheService.setItemDownloaded(key, false);
                                        result = true;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheEnabled && cacheFileExists(radio, status.fileName)) {
                                        exists = true;
                                    }
                                    if (exists) {
                                        radio.audioCacheService.setItemDownloaded(key, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // doInBackground returns its boolean boxed as a Boolean; a cancelled task never
            // redraws.
            Boolean result = (Boolean)obj;
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter a = radio.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist, so another activity's
     * playback leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent gotIntent) {
            String action = gotIntent.getAction();

            // Only change UI state if playing this playlist.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = gotIntent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                    gotIntent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    // Preparing shows the new title, the pause button and zeroed progress; Paused
                    // starts blinking; Playing refreshes the now-playing UI; Stopped resets
                    // progress and clears the title unless it already shows no_track.
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                String text = audioService.getNowPlayingText();
                                setTrackTitle(text);
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so each row shows its current play
                    // state.
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int curDuration = gotIntent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(curDuration);
                        setCurrentTimeText(TimeFormatter.format(curDuration));
                    } else {
                        int curDuration = gotIntent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(curDuration));
                    }
                } else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track string; a new text arriving while the
                    // service is stopped and the title is not no_track is replaced by an empty
                    // title.
                    String text = gotIntent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                    boolean noTrack = text == null || text.length() == 0;
                    if (!noTrack) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the track title.
                    String errorMessage = gotIntent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

}
