/*
 * Activity that lists one radio playlist, controls playback through a bound AudioService and
 * AudioCacheService, and shows per-track info dialogs. The playlist is either built directly from
 * resource arrays or, when expandable, loaded and expanded by Radio106765_PlaylistManager. The
 * manager's results arrive as local broadcasts to PlaylistManagerReceiver and are pushed into the
 * service by swapPlaylist. Services are bound in onStart and unbound in onStop, so most methods
 * null-check audioService, cacheService and playlist. Service state reaches the UI through
 * AudioServiceReceiver and a one-second progressUpdater, and CacheSyncTask reconciles cache
 * records with files on disk in the background. Track info lookups start in onPrepareDialog for
 * the progress dialog and end in showTrackInfo or the listener and runnable helper classes, which
 * fill the trackInfo fields read by the info dialog.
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
 * The activity passes itself three times to PlaylistAdapter, as context, click listener and menu
 * listener, and also registers itself as the click listener for the play, pause and stop buttons.
 */
public class Radio106765 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared checker used by isParentReachable to test the "material" parent.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Last toolbar swatch colour, received in onToolbarSwatchReady and also painted on the music
     * controls.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Which visibility the next blink tick gives the time view; each tick flips it.
     */
    private boolean blinkState = false;

    /**
     * Flags that gate the entries built in onCreateTrackMenu and re-checked in
     * onContextItemSelected. shareMenuShown decides whether the toolbar share action is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private int rotationCache = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Permission request waiting for the user: a REQUEST_CODE_WRITE_STORAGE_* value and a playlist
     * index. -1 in either field means nothing is pending. Both survive the permission dialog or
     * the settings screen and are reset to -1 once the request resolves or is cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;

    // Track info dialog
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. Non-null means a lookup is in progress. It is saved as
     * "GettingTrackInfo", and in onCreate a restored value forces the playlist max age to 0.
     */
    AudioItem trackInfoItem;
    /**
     * Texts shown by the info dialog. They are filled by fillTrackInfo or by the listener and
     * runnable classes, and a null or empty value hides that section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the info dialog, inflated once in onCreateDialog and queried in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open; either dialog button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * URL compared by hasNewHtml to skip a fresh stream lookup. It is volatile so that reads on
     * other threads see the latest write, and it is carried across recreation as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTitleText, saved as "StatusText" and re-applied in onCreate.
     */
    private String statusText;

    /**
     * Whether the playlist comes from Radio106765_PlaylistManager instead of the resource arrays.
     * It also decides whether onStop saves the playlist and whether onRestart resets AdManager.
     */
    private boolean playlistExpandable;

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask cacheObserver;
    private CacheSyncTask cacheTask;

    /**
     * Resource id of the app name, or -1 until onCreate looks it up; used for the fallback share
     * text.
     */
    int appNameResId = -1;

    /**
     * Builds the share text for one item, for example title "Song", artist "A", year "1999" gives
     * "Song (A, 1999)". An item with album "B" and year "1999" but no artist gives "Song (B,
     * 1999)". With no title the bare URI is used, and a null item leaves the text empty; the
     * result is always formatted into R.string.listening_to.
     */
    private String nowPlayingText(AudioItem item)
    {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a title alone stays unchanged.
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum)
                            details = details + ", " + album;
                        if(hasYear)
                            details = details + ", " + year;
                    } else if(!hasAlbum) {
                        if(hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if(hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // For items that should share their URI, a space and the URI are appended, for
                // example "Song (A) " followed by the URI.
                text = item.shouldShareUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title, the URI is used instead, and a null or empty URI leaves the text
                // empty.
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. The three
     * storage codes below double as permission request codes and as sound-type selectors in
     * trySetSound and onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int REQUEST_CODE_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_STORAGE_ALARM = 3;

    /**
     * Sets a ringtone, notification or alarm sound from a playlist item once storage permission is
     * held. It records the request first, because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingItemId rather than its own arguments.
     */
    private void trySetSound(int requestType, int itemId)
    {
        pendingRequestType = requestType;
        pendingItemId = itemId;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user must confirm the dialog
            // before the permission prompt appears. Declining or cancelling resets the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request type is reused as the request code, so
                                // onRequestPermissionsResult can match it against the
                                // REQUEST_CODE_WRITE_STORAGE_* cases.
                                ActivityCompat.requestPermissions(
                                        Radio106765.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType
                                );
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other button both drop the pending
                                // request.
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // Without a rationale the prompt is shown at once, using requestType as the
                // request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType
                );
            }
        } else {
            // Permission already granted: act right away, then clear the pending request. A
            // requestType outside the three codes does nothing here.
            switch (requestType) {
                case REQUEST_CODE_WRITE_STORAGE_RINGTONE:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_WRITE_STORAGE_NOTIFICATION:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_WRITE_STORAGE_ALARM:
                    setSoundFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the user to open the system screen that grants permission to modify settings. The
     * request and item are kept pending so that onActivityResult can resume trySetSound if
     * permission was given.
     */
    private void requestSettingsPermission(int requestType, int itemId)
    {
        pendingRequestType = requestType;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the screen for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                        // The result comes back to onActivityResult under
                        // REQUEST_CODE_WRITE_SETTINGS.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons share one listener, which tells them apart by the
     * which argument, and a back-press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One Toast reused by showToast, so a new message replaces the text of the current one instead
     * of queuing another.
     */
    private Toast toast = null;

    /**
     * Ignores null or empty messages. Otherwise it creates the shared toast on first use, then
     * sets its text and shows it again.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0) {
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
     * Checks run in order: external storage must be mounted, a playlist must exist, itemId must be
     * a valid index, the item must not be a live stream, and a ringtone needs telephony. Each
     * failure shows its own long toast; only when all pass is the work handed to
     * SetRingtoneService.
     */
    private void setSoundFromItem(int itemId, int soundType)
    {
        if(isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // soundTypeName throws for anything other than the three RingtoneManager types, so
            // soundType must be one of them.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Created on the activity's thread and used to post dialog work back to it from task
     * callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the time view between visible and invisible; nothing happens while the view
     * has not been looked up yet.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Connection to AudioService. On connect it syncs playlists with the service, refreshes the
     * controls and runs any pending auto-play; on disconnect it only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service, which may already have been cleared, so
            // audioService can be null even after a connect.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isProgressEnabled();
            updatePlaybackUi();
            // A service paused on this playlist makes the time display blink right after binding.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist of the same identity wins: the activity
                // adopts the service's instance, so both share one object with the service's
                // current index and state.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(shouldPlayWhenReady());
                        shouldPlayWhenReady();
                        // Force update of recycler view adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // When the service has no playlist or an empty one, it receives the
                    // activity's. A service holding a different non-empty playlist is left alone.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(shouldPlayWhenReady());
                }
                shouldPlayWhenReady();

                // An explicit track from the launch intent takes precedence over the default
                // auto-play of track 0. It plays only if the service is stopped, or paused on
                // another playlist, and both auto-play markers are cleared either way so that
                // refreshList does not repeat it.
                if(autoPlayTrack >= 0)
                {
                    if(audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Fresh launches, not started from the notification, start track 0 under the same
                // stopped-or-paused-elsewhere condition.
                if(autoPlayPending)
                {
                    if(audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist()))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the shared cache file, merges the old
     * per-activity file into it, and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // audio_cache.dat is selected first, so the merge from Radio106765_cache.dat goes into
            // it.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio106765_cache.dat");
            // A new task is started on every connect, and onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio106765.this;
            cacheTask.execute();
            shouldPlayWhenReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheObserver = null;
            shouldPlayWhenReady();
        }
    };

    /**
     * serviceBinding is true from the bind call until onStop, and stops onStart from binding a
     * second time while a connect is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private Playlist playlist;
    /**
     * True for a fresh launch not opened from the notification. Whichever of refreshList or
     * onServiceConnected first sees both a playlist and a service plays track 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" extra, or -1 when there is none; it is consumed the
     * same way as autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the UI, restores the track info and status state, and works out auto-play. It then
     * obtains the playlist either by asking the playlist manager to load it or by building it from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio106765_activity_title);
        // The controls stub is replaced by radio_controls, and is hidden only if inflation returns
        // no view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 (View.NO_ID) makes the inflated root keep the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if(view == null)
                stub.setVisibility(View.GONE);
        }
        // Buttons are looked up only if still null and get a click listener only if found, because
        // the layout may lack them.
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, and a vertical LinearLayoutManager is
        // kept in a field for saving and restoring the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);

        boolean showingInfo = false;
        // The saved track info fields are restored so that the info dialog and a lookup in
        // progress can continue after recreation.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved lookup item also counts as showing info, which later makes the playlist max
            // age 0.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes back to the title view through setTitleText, which also
            // stores it again.
            if(statusText != null)
                setTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // -1 when the launch intent has no "AutoPlayTrack" extra.
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Recreated activities and launches from the notification never auto-play.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is still loading, no second load is started. The expandable flag is
        // recomputed only on a fresh start, because otherwise it was restored above.
        if(Radio106765_PlaylistManager.isLoading(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio106765_track_types, R.array.Radio106765_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running shows the refresh spinner, or arms it for when the menu
            // is built.
            if (Radio106765_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            // Expandable playlists are always loaded through the manager service, and the refresh
            // action is offered.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio106765_track_types, R.array.Radio106765_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                // A max age of 0 is sent instead while track info is being shown or fetched.
                if(showingTrackInfo || showingInfo) {
                    maxAgeMillis = 0;
                }
                // Use expandable playlist and the playlist manager
                Intent serviceIntent = new Intent("com.mivorio.dev516441.app480089.Radio106765.PlaylistManager.action.LOAD", null, this, Radio106765_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106765_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                // The loaded playlist arrives later as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on
                // PlaylistManagerReceiver.
                startService(serviceIntent);
            } else {
                // Build from resources
                Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
                pb.path = "Radio106765/radio_playlist_19";
                // Titles, descriptions and types come from parallel resource arrays indexed like
                // the track files array.
                pb = pb.fromResources(this, R.array.Radio106765_track_files, R.array.Radio106765_track_titles, R.array.Radio106765_track_descriptions, R.array.Radio106765_track_types);
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from saved preferences, and repeat always starts OFF.
                pb.shuffleMode = getPlaylistMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.ownerClassName = getClass().getName();
                playlist = pb.build();
                // The list is shown right away, because no broadcast follows for a playlist built
                // here.
                refreshList();
            }
        }
        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Only the rotation is cached; a null display leaves it at -1.
        if(display != null)
            rotationCache = display.getRotation();

        // -1 tells applyTheme to take the text colour from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Tint and text colour for the controls, initially 0xDFFFFFFF, until applyTheme or
     * onToolbarSwatchReady replaces it.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * A colour of -1 means "derive from the R.attr.toolbar_theme theme"; any other value is used
     * as given. The chosen colour tints the play, pause and stop images and colours the title and
     * time texts.
     */
    private void applyTheme(int swatchTextColor)
    {
        if(swatchTextColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // If no toolbar theme resolves and -1 was passed, themeColor keeps its previous value.
            if (theme != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                themeColor = swatchTextColor;
            }
        } else {
            themeColor = swatchTextColor;
        }
        toolbarTextColor = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // toolbarTextColor is the theme's accent colour, computed with themeColor as the
            // fallback argument.
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(themeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if(time != null) {
            time.setTextColor(themeColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if(stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called from task callbacks. The task and item are cleared at once, and the dialog work is
     * posted to the handler so it runs on the handler's thread, after the current call has
     * returned.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult value)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds a fresh one and its cancel listener is set again.
                    removeDialog(DIALOG_TRACK_PROGRESS);
                    fillTrackInfo(item, value);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Opening the info dialog runs onPrepareDialog, which copies the fields just
                    // filled into the dialog views.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Turns a stream lookup result into dialog fields. With real metadata, the song title is added
     * below the item title and a five-line status, listener, peak, max and bitrate block is built;
     * otherwise only the item title remains. Artist, album and year are always blank here, and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, MediaResult value)
    {
        String shoutcast;
        // null and the object returned by MediaResult.empty() both count as "no metadata"; the
        // second check compares references.
        if (value != null && value != MediaResult.empty()) {
            String CR = System.getProperty("line.separator");
            // For item title "Jazz" and song title "Tune" the title becomes "Jazz", two line
            // separators, then "Tune"; an empty song title leaves just "Jazz".
            trackInfoTitle = value.getSongTitle().length() > 0 ? item.title + CR + CR + value.getSongTitle() : item.title;
            // A non-zero status selects the online text and 0 selects offline, and each line is
            // joined with the platform line separator.
            shoutcast = getString(value.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + CR
                    + getString(R.string.metadata_current_listeners, value.currentListeners, value.uniqueListeners) + CR
                    + getString(R.string.metadata_peak_listeners, value.peakListeners) + CR
                    + getString(R.string.metadata_max_listeners, value.maxListeners) + CR
                    + getString(R.string.metadata_bitrate, value.bitrate);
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
     * Static entry point called by Radio106765StreamInfoListener so the listener can reach the
     * private showTrackInfo.
     */
    static void showStreamInfo(Radio106765 radio, AudioItem item, MediaResult result)
    {
        radio.showTrackInfo(item, result);
    }

    /**
     * Static access for the helper classes. The return value is always 0 and the callers ignore
     * it.
     */
    static int resetTrackInfoScroll(Radio106765 activity)
    {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Always returns null, after dropping the pending lookup item.
     */
    static AudioItem clearTrackInfoItem(Radio106765 activity)
    {
        activity.trackInfoItem = null;
        return null;
    }

    /**
     * Always returns null, after dropping the reference to the running lookup task.
     */
    static TrackInfoTask clearTrackInfoTask(Radio106765 activity)
    {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. It stores the mode's enum name under "PLAYLIST_MODE", where getPlaylistMode
     * reads it back. The toast appears only for a non-empty message; menu entries pass null and
     * the shuffle indicator passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so a getPlaylistMode call right after sees the
                // new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist and persists it as
     * "REPEAT_MODE". As with shuffle, only a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences sp = getPrefs();
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml. onPrepareDialog then shows empty stream
     * info instead of starting another lookup.
     */
    private boolean hasNewHtml(String url)
    {
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Asks the cache service where a cache file name lives and checks that the file exists on
     * disk. It is false while the service is unbound or the name is null or empty.
     */
    private boolean isCached(String filePath)
    {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Formats a position in milliseconds for the time view, delegating to TimeFormatter.
     */
    private static String formatTime(int timeMillis)
    {
        return TimeFormatter.format(timeMillis);
    }

    /**
     * Play shows when this playlist is not playing and pause shows when it is. Playback of another
     * playlist counts as not playing, so the play button stays visible then.
     */
    private void updateControls(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * If the refresh menu item already exists, its action view is expanded now. Otherwise
     * progressWhenReady is set, and onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshing()
    {
        boolean rs = true;
        if(refreshItem != null) {
            rs = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressWhenReady = rs;
    }

    /**
     * Collapses the spinner if the menu exists and always disarms the deferred start, so a later
     * menu build does not show it again.
     */
    private void stopRefreshing()
    {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Stops the blink and forces the time view visible so it does not stay hidden on an off tick;
     * nothing happens before the view is found.
     */
    private void stopBlinking()
    {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if(blinker != null) {
            blinker.start();
        }
    }

    /**
     * Zeroes the seek bar, looking it up first if needed, and sets the time text to "0:00".
     */
    private void resetProgress()
    {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Background pass that brings the cache service's records in line with files on disk and with
     * what the service is playing, for every item of the activity's playlist. It reads activity
     * fields from the worker thread, checks isCancelled on each item, and reports whether any
     * record changed so that onPostExecute can refresh the list. onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set before execute(); the task does nothing while playlist or cacheService is null.
         */
        Radio106765 activity;

        /**
         * Returns true if any cache record was changed, and false when nothing changed or the
         * preconditions failed.
         */
        @Override
        protected Boolean doInBackground(Void... param)
        {
            boolean result = false;
            if(activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean loadAlways = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    // For another playlist, the comparison target is AudioItem.empty(), so the
                    // service-playing branches do not match this playlist's items.
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem servicePlaying = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for(int i=0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean isServicePlaying = item.isSameAs(servicePlaying);
                            // Only items the cache service already knows are reconciled.
                            if(activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record flagged downloaded is cleared when caching is off or
                                // its file is gone, for example when caching is disabled:
                                // setItemDownloaded(false), result true.
                                if(cacheItem.downloaded) {
                                    if(!(cacheEnabled && activity.isCached(cacheItem.fileName))) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        result = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && activity.isCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a QUEUED item is requested again if it is
                                // downloadable and not a live stream.
                                if(loadAlways && status == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (! isThisPlaylist || ! isServicePlaying)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item on this playlist becomes STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current item on this playlist gets STREAMING, PLAYING
                            // or PAUSED to match the service; a stopped service leaves it as it
                            // is.
                            if(isThisPlaylist && isServicePlaying) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded-flag and file-existence
                    // reconciliation runs; play states are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Downloaded and still on disk with caching on: nothing changes,
                                // and the item is skipped without marking a change.
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    // Records that are neither flagged downloaded nor in the
                                    // DOWNLOADED state are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCached(cacheItem.fileName)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Redraws the whole list only when the task ran to completion and changed something, and
         * the list exists.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            if(! isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancellation needs no cleanup, because doInBackground stops between items.
         */
        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save the
     * result as "Radio106765_playlist.json". A freshly built playlist with this path, source and
     * modes is registered as the manager's current playlist before the service starts. The
     * expanded playlist comes back as PLAYLIST_EXPANDED, and the spinner starts now.
     */
    private void loadPlaylist()
    {
        // The application context keeps the intent independent of this activity instance.
        Intent serviceIntent = new Intent("com.mivorio.dev516441.app480089.Radio106765.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio106765_PlaylistManager.class);
        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.path = "Radio106765/radio_playlist_19";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        Radio106765_PlaylistManager.setCurrentPlaylist(pb.build());
        serviceIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106765_track_files);
        serviceIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106765_track_titles);
        serviceIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106765_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106765_track_types);
        serviceIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106765_playlist.json");
        // The manager also writes the file after expanding, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        serviceIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshing();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards. It restores the saved scroll position, then runs any pending auto-play, which
     * needs both a playlist and a bound service.
     */
    private void refreshList()
    {
        if(recyclerView == null) return;
        if(recyclerView.getAdapter() == null) {
            // The activity is passed as context, click listener and menu listener, with the row
            // layout specific to this activity.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106765));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the index saved by saveListState, or to 0 if none was saved.
        restoreScrollPosition();

        if(playlist != null && audioService != null) {
            // An explicit auto-play track wins over the default track 0. Either way it plays only
            // if the service is stopped or paused on another playlist, and the markers are cleared
            // afterwards.
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isThisPlaylist ))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing more to do, and autoPlayPending
                // stays false.
                if (!autoPlayPending)
                    return;
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isThisPlaylist ))
                    playTrack(0);
            }
            // Cleared in both branches so that onServiceConnected does not start playback a second
            // time.
            autoPlayPending = false;
        }
    }

    /**
     * Starts the track at trackIndex. It sets the local current index, hands the playlist to the
     * service with auto-play off, and sends the play action with the index. The item is taken from
     * the adapter, so nothing plays if the adapter has no item there or the service is not bound
     * yet.
     */
    private void playTrack(int trackIndex)
    {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Create an intent to start playing the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes updatePlaybackUi set the title text again from the service.
            titleView = null;
            // While not yet bound, binding is started and the UI update waits for
            // onServiceConnected.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if(position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * True when a refresh spinner was requested before the menu existed; saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    private boolean refreshNeeded; // Whether a refresh action should be available
    /**
     * The toolbar refresh item. It is null when the menu is not built yet or when refreshNeeded is
     * false.
     */
    private MenuItem refreshItem;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the options menu. The share action is shown in the toolbar or removed, and the
     * refresh item is kept only when refreshNeeded is true. A deferred spinner request is honoured
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // startRefreshing finds refreshItem set now, so it expands the spinner and clears
            // progressWhenReady.
            if (progressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's variant with three arguments receives the inflater and false as its
        // last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar menu items. Items that leave handled false, such as the two shuffle entries,
     * still reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.share:
                String message = "";
                // When the service has a current track, its now-playing text is used unless it
                // equals the no_track text, and the URI is appended when the item allows it.
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String currentDescription = audioService.getNowPlayingText();
                    if(currentDescription != null && currentDescription.length() > 0 &&
                            ! currentDescription.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, currentDescription);
                    AudioItem item2 = audioService.getCurrentItem();
                    // The URI is separated by a space only when some text came before it.
                    if(item2 != null && item2.shouldShareUri()) {
                        if(message.length() > 0)
                            message += " ";
                        message += item2.uri;
                    }
                } else {
                    // With no service track, the playlist's current item is described through
                    // nowPlayingText; index -1 means none.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = nowPlayingText(playlist.getCurrentItem());
                    }
                }
                // If nothing else produced text, the share falls back to the app name.
                if(message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            // Shuffle changes are silent, passing a null message.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries need a playlist and report as handled only when one exists.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shows only the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Sends the stop action to the service when bound; it is reported as handled even when
            // unbound.
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The scroll position is saved first so that refreshList can restore it after the
            // expanded playlist arrives.
            case R.id.refresh:
                {
                    // Save scroll position
                    saveListState();
                    loadPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls
     * there.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row under "listIndex", and, when a playlist exists, its state
     * name and current index. NO_POSITION, for example an empty list, is stored as 0.
     */
    private void saveListState()
    {
        if(layoutManager != null) {
            int firstComplete = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstComplete == RecyclerView.NO_POSITION) firstComplete = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstComplete);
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
     * True only when the service is bound and holds a playlist with the same identity as this
     * activity's.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (M) there is no runtime check for this permission, so it always counts as
     * granted.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted()
    {
        // True only when external storage is mounted read-write (MEDIA_MOUNTED).
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
     * any other value.
     */
    private String soundTypeName(int soundType)
    {
        int result;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(result);
    }

    /**
     * Builds the long-press menu for one row. The group id picks the action and the item id
     * carries the playlist index, which onContextItemSelected decodes. An invalid index gives an
     * empty menu.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise a generic header is
                // used.
                menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setSoundFromItem.
            if(ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog ids shared with the helper runnables and listeners, which pass 3 to removeDialog and
     * 2 to showDialog.
     */
    final int DIALOG_TRACK_INFO = 2;
    final int DIALOG_TRACK_PROGRESS = 3;

    /**
     * Context menu group ids. Each value must stay distinct, because the switch in
     * onContextItemSelected uses them as case labels.
     */
    final int MENU_GROUP_PLAY_TRACK = 14;
    final int MENU_GROUP_PLAY_TRACK_WITH_CACHE = 15;
    final int MENU_GROUP_PAUSE_PLAYBACK = 16;
    final int MENU_GROUP_STOP_PLAYBACK = 17;
    final int MENU_GROUP_RESET_PLAYBACK = 18;

    final int MENU_GROUP_PLAY_LOCAL_WHEN_DOWNLOADED = 11;
    final int MENU_GROUP_DOWNLOAD = 12;
    final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    final int MENU_GROUP_REMOVE_CACHE_ITEM = 19;

    final int MENU_GROUP_RINGTONE = 1;
    final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    final int MENU_GROUP_ALARM_SOUND = 3;
    final int MENU_GROUP_SHARE = 4;
    final int MENU_TRACK_INFO = 6;

    /**
     * Runs a long-press menu action. The group id selects the action and the item id is the
     * playlist index from onCreateTrackMenu. Unknown groups go to super; every known group returns
     * true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Menu items that carry no id (-1) are passed to super untouched.
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) { // Group IDs set in onTrackMenu
                // Sound entries first need permission to change system settings. Without it the
                // settings screen is requested, and trySetSound resumes from onActivityResult.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            trySetSound(REQUEST_CODE_WRITE_STORAGE_RINGTONE, itemId);
                        else
                            requestSettingsPermission(REQUEST_CODE_WRITE_STORAGE_RINGTONE, itemId);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if(canWriteSettings())
                            trySetSound(REQUEST_CODE_WRITE_STORAGE_NOTIFICATION, itemId);
                        else
                            requestSettingsPermission(REQUEST_CODE_WRITE_STORAGE_NOTIFICATION, itemId);
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if(canWriteSettings())
                            trySetSound(REQUEST_CODE_WRITE_STORAGE_ALARM, itemId);
                        else
                            requestSettingsPermission(REQUEST_CODE_WRITE_STORAGE_ALARM, itemId);
                    }
                    break;
                // Storing the item before showDialog matters, because onPrepareDialog for the
                // progress dialog reads trackInfoItem to start the lookup.
                case MENU_TRACK_INFO:
                    if(playlist != null) {
                        AudioItem infoItem = playlist.getItem(itemId);
                        if(infoItem != null) {
                            trackInfoItem = infoItem;
                            showDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                    break;
                // Downloads the item and plays it from the cache when finished. The play request
                // travels as a PendingIntent that the cache service fires after the download.
                case MENU_GROUP_PLAY_LOCAL_WHEN_DOWNLOADED:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream()) {
                            // Two separate IdGenerator request codes keep the autoplay and
                            // playlist-load PendingIntents from matching each other.
                            int requestCode = IdGenerator.next();
                            Playlist playlist2 = playlist;
                            String title = trackItem.title;
                            Intent intent2 = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this, AudioService.class);
                            intent2.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", itemId);
                            intent2.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                            if (playlist2 != null) {
                                intent2.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", playlist2.id);
                            }
                            intent2.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX", Radio106765_PlaylistManager.getActionPrefix());
                            if(title != null && ! title.isEmpty()) {
                                intent2.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                            }
                            // A pending load intent for the saved playlist file is attached, so
                            // the play request can carry the playlist load with it.
                            Intent playlistLoadIntent = Radio106765_PlaylistManager.createLoadIntent(this, "Radio106765_playlist.json");
                            intent2.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent2, 0);
                            if (autoplayIntent != null) {
                                // When bound, the download is requested directly; otherwise a
                                // DOWNLOAD intent with autoplay on starts the cache service.
                                if(cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloadable, non-live items are downloaded without autoplay, through the bound
                // cache service or a DOWNLOAD intent.
                case MENU_GROUP_DOWNLOAD:
                    if(playlist != null) {
                        AudioItem trackItem2 = playlist.getItem(itemId);
                        if (trackItem2 != null && trackItem2.isDownloadable() && ! trackItem2.type.isLiveStream()) {
                            if(cacheService == null) {
                                intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", trackItem2.uri);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.requestDownload(trackItem2.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if(playlist != null && cacheService != null) {
                        AudioItem trackItem3 = playlist.getItem(itemId);
                        if (trackItem3 != null) {
                            cacheService.cancelDownload(trackItem3.uri);
                        }
                    }
                    break;
                // Both play groups start the track the same way.
                case MENU_GROUP_PLAY_TRACK:
                case MENU_GROUP_PLAY_TRACK_WITH_CACHE:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this playlist and the row is its
                // current item.
                case MENU_GROUP_PAUSE_PLAYBACK:
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_STOP_PLAYBACK:
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resetting the current item also stops playback. Any other row only has its
                // stored progress zeroed, and that needs a bound cache service.
                case MENU_GROUP_RESET_PLAYBACK:
                    if(audioService != null && playlist != null) {
                        boolean itemChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if(cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            }
                            itemChanged = true;
                        } else if(cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            itemChanged = true;
                        }
                        // The list is redrawn only if something actually changed.
                        if(itemChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or a DELETE intent.
                case MENU_GROUP_REMOVE_CACHE_ITEM:
                    if(playlist != null) {
                        AudioItem trackItem4 = playlist.getItem(itemId);
                        if (trackItem4 != null) {
                            if(cacheService == null) {
                                intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", trackItem4.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCache(trackItem4.uri);
                            }
                        }
                    }
                    break;
                // Shares the row's description. The intent stays null when the item or playlist is
                // missing, so only the error toast is shown.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null) {
                                String shareMessage = nowPlayingText(trackItem);
                                if(shareMessage.length() == 0)
                                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
                    break;
                // Groups not listed above go to super.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Finishes a storage permission request started by trySetSound, using the stored
     * pendingItemId. A denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch(requestCode) {
            case REQUEST_CODE_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including ones passed to super.
        pendingRequestType = -1;
        pendingItemId = -1;
    }

    /**
     * After the write-settings screen, the sound request resumes if permission now exists and both
     * pending values are set; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Continue executing pending requests
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingRequestType != -1 && pendingItemId != -1)
                    trySetSound(pendingRequestType, pendingItemId);
            } else {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Saves the track info state, the refresh flags, the expandable flag and the status text under
     * the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(trackInfoItem != null) {
            // Saved only while a lookup is in progress; onCreate treats a present value as showing
            // info.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog's scroll view, so it is fresh only while
        // the dialog is showing.
        if(showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so that onCreateOptionsMenu can restart a spinner that was running.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio106765_activity_title);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Runs each time a dialog is shown. For the progress dialog it starts the right lookup for
     * trackInfoItem. For the info dialog it copies the trackInfo fields into the views, hiding
     * empty sections.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_PROGRESS:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams get a StreamInfoTask2 lookup, unless their URL equals
                    // lastBadHtml, in which case empty stream info is shown at once.
                    if(item.type.isLiveStream()) {
                        if(hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            Radio106765StreamInfoListener listener = new Radio106765StreamInfoListener(this, item);
                            StreamInfoTask2 newTask = new StreamInfoTask2(listener);
                            trackInfoTask = newTask;
                            // The task reports back through Radio106765StreamInfoListener, which
                            // calls showTrackInfo or records a bad URL.
                            newTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, MediaResult.empty());
                        return;
                    }
                    // Non-live items share one TrackInfo listener, which fills and opens the info
                    // dialog.
                    trackInfoItem = item;
                    Radio106765TrackInfoListener listener = new Radio106765TrackInfoListener(this, item);
                    // Asset items are read from the APK through an asset file descriptor, prefixed
                    // with the playlist folder when it is set, for example folder "f" and uri
                    // "a.mp3" give "f/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask newTask = new AssetInfoTask(listener);
                        trackInfoTask = newTask;
                        try {
                            String assetPath = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if(assetFolder != null && ! "".equals(assetFolder))
                                assetPath = assetFolder + "/" + assetPath;
                            newTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio106765TrackInfoFallback(this, item));
                            }
                            return;
                        }
                    }
                    // Everything else, neither live nor asset, is inspected by StreamInfoTask from
                    // its URI.
                    StreamInfoTask newTask = new StreamInfoTask(listener);
                    trackInfoTask = newTask;
                    newTask.execute(new String[]{item.uri});
                    return;
                }
                // With no item to look up, the error runnable is posted to close the progress
                // dialog and toast.
                if(handler != null) {
                    handler.post(new Radio106765TrackInfoError(this));
                }
                break;
            case DIALOG_TRACK_INFO:
                // Only done while the dialog should be showing and its view exists. Each section
                // below follows one rule: a non-empty value shows the heading, divider line and
                // text, and an empty value hides all three.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(title != null) {
                        // An empty title falls back to the track_has_no_title text.
                        title.setText( (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // Scrolling is posted to run after layout, because a scroll set now
                            // would be lost once the views are measured; this happens only when
                            // there is a description.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Creates a dialog the first time its id is shown; Android reuses it until removeDialog. The
     * progress dialog is removed after each lookup and so is rebuilt each time, while the info
     * dialog and its view are reused.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
            case DIALOG_TRACK_PROGRESS:
                ProgressDialog pd = new ProgressDialog(this);
                result = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and clears the lookup,
                // but only while a task exists.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so the
                                // dialog is not treated as open when state is saved.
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
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
            AdManager.reset();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Binds the cache service on every start, matching the unbind in onStop, and binds the audio
     * service unless already bound or binding. It registers the three local receivers and updates
     * the playback UI.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        sourceType = PodcastPreferences.getPlayerType(this);

        if(! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            // The bind intent carries a START action and player type 3 as extras.
            Intent bindIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, so a repeated onStart without onStop does not
        // register them twice.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106765.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106765.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106765.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Works only if the service is already bound; otherwise onServiceConnected updates the UI.
        updatePlaybackUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Only records that an instance is being retained; the base class provides the returned
        // object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is saved whenever the activity leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart: unbinds both services, cancels the cache task and unregisters the receivers.
     * An expandable playlist is saved unless the manager is already saving.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        unbindService(cacheConnection);
        cacheBound = false;
        if(playlistExpandable && ! Radio106765_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The audio connection is unbound only if it was bound.
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshing();
    }

    /**
     * Preferences file shared by name, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order: saved preference, then the local playlist's mode, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences sp = getPrefs();
        String savedMode = sp != null ? sp.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(mode == null) {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Refreshes title, time and buttons only when the bound service plays this playlist. While
     * playing it also schedules progressUpdater one second ahead.
     */
    private void updatePlaybackUi()
    {
        if(audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when titleView has not been looked up, which playTrack and
                // onStop arrange by clearing it.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int timeMillis = audioService.getPosition();
                // A position of -1 from the service is shown as "0:00".
                setTimeText(timeMillis != -1 ? TimeFormatter.format(timeMillis) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Looks up the time view on first use and ignores the call if the layout has none.
     */
    private void setTimeText(String timeText)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Stores the text for state saving even when the title view does not exist.
     */
    private void setTitleText(String title)
    {
        statusText = title;
        if(titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Updates the position display and re-posts itself every 1000 ms while the service is playing.
     * It stops by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if(audioService != null) {
                // With a seek bar, both the bar and the text are updated and the next tick is
                // posted on the seek bar.
                if(seekBar != null) {
                    int timeMillis = audioService.getPosition();
                    if (timeMillis != -1) {
                        seekBar.setProgress(timeMillis);
                        setTimeText(formatTime(timeMillis));
                    } else {
                        seekBar.setProgress(timeMillis);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                // Without a seek bar, only the time text changes, and the next tick is posted on
                // the time view.
                isProgressEnabled();
                int timeMillis = audioService.getPosition();
                if (timeMillis != -1) {
                    setTimeText(formatTime(timeMillis));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * Routes clicks from the playback controls and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v)
    {
        if(v == null)
            return;

        int id = v.getId();

        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist. Otherwise only
            // the local cursor moves and the list is redrawn.
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
            // state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // null mode counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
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

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
     * current one, a load failure starts an expansion, and an expansion error stops the spinner.
     * PLAYLIST_SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev516441.app480089.Radio106765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: the service counts as on this playlist if it has none
                // or one with the same identity.
                boolean isThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio106765_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    // A newly loaded playlist always starts with repeat OFF and the saved shuffle
                    // mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // swapPlaylist carries the service's current track and state over to the new
                    // playlist before the list is redrawn.
                    swapPlaylist(playlist);

                    refreshList();
                    // The loaded playlist is written back through the manager.
                    savePlaylist();
                    if(isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isStateTracked();
                    isProgressEnabled();
                    updatePlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    shouldPlayWhenReady();
                }
            } else if("com.mivorio.dev516441.app480089.Radio106765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is expanded from the resource arrays.
                loadPlaylist();
            } else if("com.mivorio.dev516441.app480089.Radio106765.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that no save is started here, because the expand
                // request already asked the manager to save.
                boolean isThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio106765_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    swapPlaylist(playlist);

                    refreshList();
                    if(isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    shouldPlayWhenReady();
                }

                // The spinner stops after an expansion even when no playlist came back.
                stopRefreshing();
            } else if(!"com.mivorio.dev516441.app480089.Radio106765.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app480089.Radio106765.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status acts, by stopping the spinner; a missing status
                // is ignored.
                String statusStr = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service and tries to keep its current track. When the service's old
     * playlist does not match the activity's, the current index is carried over by matching the
     * service's current item, and the service's playback state is copied. If that old playlist has
     * a different identity, the method returns without changing the service.
     */
    private void swapPlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if(oldPlaylist != null) {
                Playlist.init();
                if (!oldPlaylist.matches((Object) playlist)) {
                    // An old playlist with a different identity ends the swap here, so the service
                    // keeps it.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) return;
                    int newIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept only if it still points at the service's current item.
                    // Otherwise the item is searched in the new playlist, first as an item and
                    // then by URI, for example when the playlist was re-expanded.
                    if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes over the service's playing, paused or stopped state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist()
    {
        // Save playlist to the app's private storage
        Intent serviceIntent = new Intent("com.mivorio.dev516441.app480089.Radio106765.PlaylistManager.action.SAVE", null, this, Radio106765_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106765_playlist.json");
        // The manager reads the playlist from its shared static slot, so it is set before the SAVE
        // intent starts the service.
        Radio106765_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Receiver registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService
     * and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns the service's local broadcasts into UI updates, but only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // We only handle broadcasts from our current playlist
            if(! isPlayingThisPlaylist()) return;

            if("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra holds the name of an AudioService.PlaybackState constant.
                String playbackStateStr = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(playbackStateStr)) {
                    // Preparing shows the new title and the pause button, and resets progress to
                    // zero.
                    case Preparing:
                        if(audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and blanks the title, unless it already shows the
                    // no_track text.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if(statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing refreshes everything from the service, which also starts the
                    // one-second updater.
                    case Playing:
                        isStateTracked();
                        isProgressEnabled();
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    // Paused shows play and makes the time display blink.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is in milliseconds and defaults to 0 when the extra is
                // missing.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    isProgressEnabled();
                    int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            } else if("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A stopped service blanks the title instead, unless it
                // already reads no_track.
                if(nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTitleText(nowPlayingText);
            } else if(!"com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; TRACK_CHANGED broadcasts are ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            shouldPlayWhenReady();
        }
    }

    // Fixed flags; most call sites ignore the result.
    private static boolean shouldPlayWhenReady()
    {
        return false;
    }

    private static boolean isProgressEnabled()
    {
        return true;
    }

    private static boolean isStateTracked()
    {
        return false;
    }

    private static boolean isNowPlayingEnabled()
    {
        return true;
    }

    /**
     * A swatch colour of -1 means none, so the controls background is left as it is. The text
     * colour is always passed to applyTheme, where -1 again means "derive from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if(swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout cl = (LinearLayout) findViewById(R.id.music_controls);
            if(cl != null)
            {
                cl.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }
}
