/*
 * Runs a radio playlist screen. It shows tracks in a RecyclerView, drives playback through a bound
 * AudioService, and keeps per-track download state in step through a bound AudioCacheService. The
 * playlist is either built straight from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by Radio106776_PlaylistManager, which hands the result back through
 * its static current playlist plus a local broadcast. onCreate picks the playlist source, onStart
 * binds both services and registers three local receivers, and onStop releases them and saves the
 * playlist. Service broadcasts then update the title, elapsed time, seek bar and play/pause
 * buttons, while context menu actions run track info lookups, ringtone permission round trips,
 * sharing and cache downloads.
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

public class Radio106776 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Set true in onServiceConnected and back to false in onStop after unbindService, so onStop
     * only unbinds a connection that actually completed.
     */
    private boolean mIsBound = false;
    /**
     * Set when bindService is issued from onStart or playTrack, so a second onStart does not bind
     * again while a connection is still pending; onStop clears it together with mIsBound.
     */
    private boolean mIsBindRequested = false;
    /**
     * Taken from the binder's serviceRef once connected; it is null before the first connection
     * and after onDestroy, which is why nearly every use checks it first.
     */
    private AudioService mService;
    /**
     * Tracks the AudioCacheService binding; set on connect and cleared in onStop or on disconnect.
     */
    private boolean mIsCacheBound;
    /**
     * Bound cache service used by the context menu download actions and by CacheSyncTask; when it
     * is null, the download and delete actions fall back to sending intents to AudioCacheService
     * instead.
     */
    private AudioCacheService mCacheService;
    /**
     * Receivers are non-null only while registered, from onStart to onStop; the null checks in
     * onStart keep each one from being registered twice.
     */
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    /**
     * Becomes true in onRetainCustomNonConfigurationInstance and is reset in every onPause.
     */
    private boolean mRetainingInstance;

    private static boolean sFirstRun = true;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * True only for a fresh launch (no saved state) that did not come from a notification; it is
     * consumed once, either by the service connection or by refreshList, and starts track 0 when
     * the service is idle.
     */
    private boolean mPlayFirstOnConnect;
    /**
     * Decided from the track type and file resource arrays; when true the playlist comes from the
     * manager service and is saved again in onStop. It is kept in the instance state so a
     * recreated activity does not recompute it while a load is running.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * Last text given to setTitleText; it is saved and restored with the instance state and
     * compared against the no_track string to decide whether a stopped player should blank the
     * title.
     */
    private String mStatusText;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when absent; it takes priority over
     * mPlayFirstOnConnect and is reset to -1 once acted on.
     */
    private int mAutoPlayTrack = -1;
    /**
     * Records that refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays the request once mRefreshItem is found.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean mNeedRefreshAction;
    /**
     * Refresh menu item whose action view is expanded to show progress; null whenever the menu was
     * built without a refresh entry.
     */
    private MenuItem mRefreshItem;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation started each time the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask mSyncTask;

    /**
     * Playlist shown in the list; it is replaced by the manager's playlist on a load or expansion,
     * or by the service's own instance when the service already holds the same playlist.
     */
    private Playlist mPlaylist;
    private PendingTask mPendingTask;
    private SeekBar mSeekBarView;
    private TextView mCurrentTimeView;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; the share actions pass it to
     * AppInfo.getAppName for their fallback text.
     */
    int mAppStyle = -1;

    /**
     * Context menu group and track position stashed across the write-settings and
     * storage-permission round trips; -1 in either means nothing is pending.
     */
    private int mGroupId = -1;
    private int mItemId = -1;
    private AudioServiceReceiver mAudioReceiver;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so repeated messages replace the text on screen
     * instead of queueing.
     */
    private Toast mToast = null;
    private int mToolbarColor;
    /**
     * Overwritten by applyToolbarColor from the toolbar theme or from the swatch callback before
     * the controls are tinted.
     */
    private int mTextColor = -536870913;
    private int mIconColor = -536870913;
    /**
     * These flags choose which context menu entries onCreateTrackMenu adds and whether the share
     * action stays in the options menu; the matching handlers check them again before acting.
     */
    private boolean mShowRingtoneOption = false;
    private boolean mShowNotificationOption = false;
    private boolean mShowAlarmOption = false;
    private boolean mShowShareOption = true;
    private boolean mShowShareMenu = true;

    /**
     * Binding callback for AudioService: on connect it syncs the playlist with the service and may
     * start an auto-play track.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The IBinder must be a ServiceBinder, whose serviceRef yields the AudioService
            // instance; a different binder type would throw ClassCastException here.
            mService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            mIsBound = true;
            // updatePlayback only changes the title, time and buttons when the service is already
            // playing this activity's playlist.
            updatePlayback();

            // On reconnecting to a service that is paused on this playlist, the blink timer is
            // started so the paused time flashes, just as it does after a Paused broadcast.
            if(mService != null && isPlayingPlaylist() && mService.getState() == AudioService.PlaybackState.Paused) {
                if(mPlaybackAnimationTimer != null) {
                    mPlaybackAnimationTimer.start();
                }
            }

            // If the service already holds a non-empty playlist that isSamePlaylist with ours, the
            // service's instance is adopted, so the list shows the current index and state of the
            // copy that is actually playing.
            if(mPlaylist != null && mService != null) {
                Playlist playlist = mService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (mPlaylist.isSamePlaylist(playlist)) {
                        mPlaylist = playlist;
                        // The same value 3 is sent as the PLAYER_TYPE extra in onStart; auto-play
                        // is turned off so the service does not start on its own.
                        mService.playerType = 3;
                        mService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    // The service has no playlist yet, so hand it ours.
                    mService.setPlaylist(mPlaylist);
                    // The handed-over playlist gets the same player type and auto-play setting as
                    // an adopted one.
                    mService.playerType = 3;
                    mService.setAutoPlay(false);
                }
                // An explicit track wins over play-first. Since && binds tighter than ||, playback
                // starts when the service is stopped, or when it is paused on some other playlist;
                // for example, a service paused on this playlist is left alone. Both flags are
                // cleared so this happens only once.
                if(mAutoPlayTrack >= 0) {
                    if(mService.isStopped() || mService.isPaused() && !isPlayingPlaylist()) {
                        playTrack(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                    mPlayFirstOnConnect = false;
                }
                else if(mPlayFirstOnConnect) {
                    if(mService.isStopped() || mService.isPaused() && !isPlayingPlaylist()) {
                        playTrack(0);
                    }
                    mPlayFirstOnConnect = false;
                }
            }
        }

        // Only the bound flag is cleared; mService keeps its last value until onDestroy sets it to
        // null.
        public void onServiceDisconnected(ComponentName className) {
            mIsBound = false;
         }
    };

    /**
     * Binding callback for AudioCacheService: it selects the shared cache file, merges this
     * activity's own cache file into it, and then starts a CacheSyncTask.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            mIsCacheBound = true;

            // The merge runs before the sync task is created, so the reconciliation sees entries
            // from both files.
            mCacheService.selectFile("audio_cache.dat");
            mCacheService.mergeAndDelete("Radio106776_cache.dat");
            mSyncTask = new CacheSyncTask();
            // mActivity must be set before execute, because doInBackground reads the playlist and
            // both services through it.
            mSyncTask.mActivity = Radio106776.this;
            mSyncTask.execute();
        }

        // Disconnecting clears the bound flag and drops any pending task.
        public void onServiceDisconnected(ComponentName className) {
            mIsCacheBound = false;
            mPendingTask = null;
         }
    };

    /**
     * Asks the manager service to rebuild the playlist from the four track resource arrays and
     * save it as Radio106776_playlist.json. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast to PlaylistManagerReceiver, and refresh progress stays visible until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio106776_PlaylistManager.class);
        // The descriptor carries the source path, the saved shuffle mode and repeat OFF; it holds
        // no tracks until the manager expands it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio106776/radio_playlist_26";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The descriptor is published through the static hand-off before startService; the
        // receiver later reads the finished playlist back through getCurrentPlaylist.
        Radio106776_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio106776_track_files);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio106776_track_titles);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio106776_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio106776_track_types);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106776_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the refresh item is not built yet, the progress request is only remembered and then
        // replayed by onCreateOptionsMenu.
        showRefreshProgress();
    }

    /**
     * Publishes mPlaylist through the static hand-off and asks the manager service to write it to
     * Radio106776_playlist.json. Called from onStop for expandable playlists and after every
     * PLAYLIST_LOADED broadcast.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.action.SAVE", null,
                this, Radio106776_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106776_playlist.json");
        Radio106776_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Sets up the controls and list, restores the saved state, and picks where the playlist comes
     * from: a manager load for expandable playlists, the resource arrays otherwise, or nothing new
     * while a load started earlier is still running.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio106776_activity_title);

        // The stub is replaced by radio_controls; with the inflated id set to NO_ID, the inflated
        // root keeps whatever id its own layout gives it.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if(controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already set, and this activity is the click
        // listener, so onClick dispatches on the view id.
        if(mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if(mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if(mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        if(mStopButton == null) {
            mStopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(mStopButton != null) {
            mStopButton.setOnClickListener(this);
        }

        // With fixed size set, adapter content changes do not trigger a relayout of the
        // RecyclerView itself.
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // AppInfo.getAppNameResId is queried only once per instance.
        if(mAppStyle == -1) {
            mAppStyle = AppInfo.getAppNameResId(this);
        }

        // Remembers whether track info was shown or being fetched before a restart.
        boolean showingTrackInfo = false;
        // Restores the keys written by onSaveInstanceState; restoring mStatusText also puts it
        // straight back into the title view.
        if(savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = mShowingTrackInfo;
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An item saved mid-lookup counts as showing track info, which makes the playlist load
            // below use a max age of 0.
            if(mGettingTrackInfo != null) {
                showingTrackInfo = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if(mStatusText != null) {
                setTitleText(mStatusText);
            }
            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null) {
            // A missing AutoPlayTrack extra gives -1, meaning no track is auto-played.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a launcher start gives true, while a rotation (saved state present) or a
        // notification tap gives false, so an already running session is not restarted.
        mPlayFirstOnConnect = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading for this screen, for example after a rotation, no
        // second load is started and the pending broadcast delivers the playlist.
        if(!Radio106776_PlaylistManager.isLoading(this)) {
            mPlaylistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio106776_track_types, R.array.Radio106776_track_files);
            if (mPlaylistIsExpandable) {
                // Expandable playlists keep the refresh action in the options menu.
                mNeedRefreshAction = true;

                // When track info is being shown, reuse the loaded playlist regardless of its age.
                long maxAge = (!mShowingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;

                // maxAge is either 86,400,000 ms (24 hours) or 0 and is passed as
                // MAX_AGE_MILLISECS. A PLAYLIST_NOT_LOADED reply makes the receiver call
                // expandPlaylist, and PLAYLIST_LOADED adopts the saved file.
                Intent loadIntent = new Intent("com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.action.LOAD", null,
                        this, Radio106776_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106776_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else {
                // For playlists that are not expandable, the playlist is built synchronously from
                // the four arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio106776/radio_playlist_26";
                expander = expander.fromResources(this,
                        R.array.Radio106776_track_files,
                        R.array.Radio106776_track_titles,
                        R.array.Radio106776_track_descriptions,
                        R.array.Radio106776_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                mPlaylist = expander.build();
                refreshList();
            }
        }
        else
        {
            // A fresh start recomputes expandability while the load runs; after recreation the
            // restored values are kept.
            if(savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio106776_track_types, R.array.Radio106776_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }
            // Progress is shown again if an expansion is still running, for example after a
            // rotation during a refresh.
            if(Radio106776_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Controls which stream the volume keys affect.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into contentAdLayout; onDelayedAdLoad repeats the same call later.
        LinearLayout adLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLinearLayout);

        // The display rotation is recorded in mRotation when a default display is available.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            mRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColor derive the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Works out the text color (a value of -1 means take it from the toolbar_theme attribute, and
     * keep the current color if that attribute does not resolve), then the accent-based icon
     * color, and tints the play, pause and stop images and the title and time texts with
     * mTextColor.
     */
    private void applyToolbarColor(int textHsv) {
        if(textHsv == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(resId != 0) {
                textHsv = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                mTextColor = textHsv;
            }
        }
        else
        {
            mTextColor = textHsv;
        }

        // The icon color falls back to the text color when the theme has no toolbar_theme
        // resource.
        mIconColor = mTextColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(resId != 0) {
            mIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), mTextColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if(text != null) {
            text.setTextColor(mTextColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if(text != null) {
            text.setTextColor(mTextColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Inflates the list options; share is pinned as an always-visible action with its icon or
     * removed, and refresh is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(mShowShareMenu) {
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

        if(mNeedRefreshAction) {
            mRefreshItem = menu.findItem(R.id.refresh);
            // The refresh item exists only from here on, so a progress request made earlier in
            // onCreate or expandPlaylist is carried out now.
            if (mStartProgressWhenActionReady) {
                showRefreshProgress();
            }
        }
        else {
            // With mRefreshItem null, showRefreshProgress and hideRefreshProgress only update the
            // pending flag.
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; handled stays false for the shuffle entries and for repeat entries
     * when no playlist exists, so those also reach super.onOptionsItemSelected.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // restoreListIndex in refreshList can return to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // If we're playing, share the playing title, otherwise just the app title
                String shareText = "";
                // While the service has a current track, the share text is the listening_to string
                // around the live title (skipped when empty or equal to no_track), followed by the
                // item's uri when shouldShareUri allows. For example, title "Song A" and uri "u"
                // give listening_to("Song A") + " u".
                if(mService != null && mService.hasCurrentTrack()) {
                    String liveStreamTitle = mService.getNowPlayingText();
                    if(liveStreamTitle != null && liveStreamTitle.length() > 0 &&
                            !liveStreamTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, liveStreamTitle);
                    }

                    AudioItem currentItem = mService.getCurrentItem();
                    if(currentItem != null && currentItem.shouldShareUri()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        String webTitle = currentItem.uri;
                        shareText += webTitle;
                    }
                }
                else if(mPlaylist != null) {
                    // With no playing track, the playlist's current item is described by
                    // getListeningText; an index of -1 leaves the text empty.
                    int currentIndex = mPlaylist.getCurrentIndex();
                    if (currentIndex != -1) {
                        shareText = getListeningText(mPlaylist.getCurrentItem());
                    }
                }

                // An empty share text falls back to listening_to with the app name.
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, mAppStyle));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Stop is delivered with startService and the service's own stop action, not by a
            // direct method call.
            case R.id.stop:
                if(mService != null) {
                    Intent intent = new Intent(mService.getStopAction(), null,
                            this, mService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // This entry always only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, then stores its enum name under
     * REPEAT_MODE in the shared audio preferences; commit writes synchronously. A non-empty msg is
     * toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if(mService != null) {
            mService.setRepeatMode(newMode);
        }
        if(mPlaylist != null) {
            mPlaylist.repeatMode = newMode;
        }
        // And save it to prefs.
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist (possibly the same
     * object once adopted) and stores its name under PLAYLIST_MODE, which getShuffleMode reads
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
        if(mPlaylist != null) {
            mPlaylist.shuffleMode = newMode;
        }
        Playlist serviceList = (mService != null) ? mService.getPlaylist() : null;
        if(serviceList != null) {
            serviceList.shuffleMode = newMode;
        }
        // And save it to prefs.
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Ignores null or empty messages; otherwise the shared Toast has its text replaced and is
     * shown again.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(mToast != null) {
                mToast.setText(msg);
                mToast.show();
            }
        }
    }

    /**
     * Binds the cache service on every start, since onStop always unbinds it, and binds the audio
     * service unless it is bound or a bind is pending. Then it registers the audio, ringtone and
     * playlist manager receivers and refreshes the playback views.
     */
    public void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);

        mPlayerType = PodcastPreferences.getPlayerType(this);
        if(!mIsBound && !mIsBindRequested) {
            mIsBindRequested = true;
            // The START intent carries PLAYER_TYPE 3, and BIND_AUTO_CREATE creates the service if
            // it is not running.
            Intent intent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts on the local broadcast manager.
        if(mAudioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioReceiver = new AudioServiceReceiver();
            if (mAudioReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioReceiver, filter);
            }
        }

        if(mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }

        // The playlist manager broadcasts are registered here, so a LOAD started in onCreate is
        // answered once the activity is started.
        if(mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }

        updatePlayback();
    }

    /**
     * Undoes onStart. It unbinds the cache service, saves an expandable playlist unless a save is
     * already running, cancels the sync task, unbinds the audio service, unregisters the
     * receivers, drops the cached views and collapses the refresh progress.
     */
    public void onStop() {
        super.onStop();
        // Unbound without a flag check, because onStart binds the cache service every time.
        unbindService(mCacheConnection);
        mIsCacheBound = false;

        if(mPlaylistIsExpandable && ! Radio106776_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // cancel(true) makes the per-item loop in doInBackground stop at its next isCancelled
        // check and makes onPostExecute skip the list refresh.
        if(mSyncTask != null) {
            mSyncTask.cancel(true);
            mSyncTask = null;
        }

        if(mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
            mIsBindRequested = false;
        }

        if(mAudioReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioReceiver);
            mAudioReceiver = null;
        }

        if(mSetRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        if(mPlaylistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Clearing the cached views forces setTitleText and the Stopped handler to find them again
        // next time.
        mTitleView = null;
        mSeekBarView = null;

        hideRefreshProgress();
    }

    /**
     * Saves the scroll position, the playlist state and the current track to the activity's
     * preferences on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        mRetainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Ads are reset on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(mPlaylistIsExpandable) {
            AdManager.reset();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a running track info lookup and drops the service reference before the activity is
     * torn down.
     */
    public void onDestroy() {
        if(mGetTrackInfoTask != null) {
            mGetTrackInfoTask.cancel(true);
            mGetTrackInfoTask = null;
        }
        mGettingTrackInfo = null;
        mService = null;
        super.onDestroy();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is read from its
     * live ScrollView only while the dialog is showing; otherwise no TrackInfoScrollY is written
     * and onCreate uses 0.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if(mGettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }

        bundle.putString("LastBad7Html", mLastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if(mShowingTrackInfo) {
            if(mTrackInfoView != null) {
                View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    mTrackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", mTrackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", mTrackInfoTitle);
        bundle.putString("TrackInfoAlbum", mTrackInfoAlbum);
        bundle.putString("TrackInfoArtist", mTrackInfoArtist);
        bundle.putString("TrackInfoYear", mTrackInfoYear);
        bundle.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        bundle.putString("TrackInfoDescription", mTrackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        bundle.putString("StatusText", mStatusText);
    }

    /**
     * Supplies the audio_main layout that contains the controls stub, recycler and ad layout used
     * in onCreate.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Display rotation captured in onCreate; -1 until a display is available.
     */
    private int mRotation = -1;
    /**
     * True while the track info dialog (id 2) is open; its OK button and cancel listener set it
     * back to false.
     */
    boolean mShowingTrackInfo;

    /**
     * Dispatches the control buttons by view id; the buttons send service actions as intents,
     * while previous and next only move the local selection when the service is not on this
     * playlist.
     */
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            // Play hands mPlaylist to the service and sends the play action with the playlist's
            // current index (0 when there is no playlist); for example, current index 4 sends
            // TRACK_INDEX 4.
            if(id == R.id.play) {
                if (mService != null) {
                    mService.setPlaylist(mPlaylist);
                    mService.playerType = 3;
                    Intent intent = new Intent(mService.getPlayAction(), null,
                            this, mService.getClass());
                    int index = (mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                // Pause and stop only forward the service's own action, and nothing happens before
                // the service connects.
                if (mService != null) {
                    Intent intent = new Intent(mService.getPauseAction(), null,
                            this, mService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop) {
                if (mService != null) {
                    Intent intent = new Intent(mService.getStopAction(), null,
                            this, mService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev)
            {
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the highlighted item moves and the list is redrawn, with no
                // playback.
                if(isPlayingPlaylist()) {
                    Intent intent = new Intent(mService.getPreviousAction(), null,
                            this, mService.getClass());
                    startService(intent);
                }
                else {
                    if(mPlaylist != null) {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next) {
                // Next mirrors previous, using the MANUAL advance reason for the local move.
                if(isPlayingPlaylist()) {
                    Intent intent = new Intent(mService.getNextAction(), null,
                            this, mService.getClass());
                    startService(intent);
                }
                else {
                    if(mPlaylist != null) {
                        mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode, so successive taps alternate SEQUENTIAL and
                // SHUFFLE and show the matching toast.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; with no playlist
                // the mode counts as OFF, so the tap selects ONE_TRACK.
                Playlist.RepeatMode repeat = (mPlaylist != null) ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
     * Returns the persisted shuffle mode, else the local playlist's, else the service's, else
     * SEQUENTIAL. The stored string must be a ShuffleMode constant name, because valueOf throws
     * IllegalArgumentException on any other text; setShuffleMode only ever writes name().
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if(savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if(shuffleMode == null) {
            if(mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            }
            else if(mService != null) {
                shuffleMode = mService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; a valid position starts
     * that track.
     */
    @Override
    public void onTrackClick(int position) {
        if(position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id carries the track position, which
     * onContextItemSelected decodes. The header uses the track title, or a generic title if the
     * item is null, and only a valid index gets any entries at all.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if(mPlaylist != null) {
            if(mPlaylist.isValidIndex(position)) {
                AudioItem item = mPlaylist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone; notification and alarm entries don't.
                if(mShowRingtoneOption && isPhone()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if(mShowNotificationOption) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if(mShowAlarmOption) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if(mShowShareOption) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Reads the position back from the item id and the action from the group id; handled groups
     * return true, and unknown groups or a position of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int parentMenuId = item.getGroupId();
            Intent intent;
            switch (parentMenuId) {
                case 6:
                    // Start track info task on background thread
                    if(mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if(audioItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // the progress dialog reads mGettingTrackInfo to start the lookup.
                            mGettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    if(mShowRingtoneOption) {
                        // Setting a ringtone needs WRITE_SETTINGS first (checked on API 23 and
                        // up), then storage permission; the group number travels through both
                        // steps to pick the ringtone type.
                        if(canWriteSettings()) {
                            checkStoragePermissionAndSet(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if(mShowNotificationOption) {
                        if(canWriteSettings()) {
                            checkStoragePermissionAndSet(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if(mShowAlarmOption) {
                        if(canWriteSettings()) {
                            checkStoragePermissionAndSet(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    if(mShowShareOption) {
                        // Sharing a row uses getListeningText for that item, falls back to the app
                        // name, and toasts an error when the item or the playlist is missing.
                        Intent sendIntent = null;
                        if (mPlaylist != null) {
                            AudioItem audioItem = mPlaylist.getItem(position);
                            if (audioItem != null) {
                                String text = getListeningText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, mAppStyle));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 11:
                    if(mPlaylist != null) {
                        AudioItem item1 = mPlaylist.getItem(position);
                        // Download-then-play is offered for downloadable items that are not live
                        // streams. A PLAY intent for this track, carrying the playlist id, the
                        // manager's action prefix, the title and a PendingIntent that reloads the
                        // playlist file, is wrapped as a PendingIntent for the cache service to
                        // fire.
                        if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Each PendingIntent gets its own IdGenerator request code, so the one
                            // for this request does not replace an earlier one built from an equal
                            // intent.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = mPlaylist;
                            String title = item1.title;
                            Intent listIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null,
                                    this, AudioService.class);
                            listIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);
                            listIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                            if(playlist != null) {
                                listIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", playlist.id);
                            }
                            listIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio106776_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                listIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                            }
                            Intent loadIntent =
                                    Radio106776_PlaylistManager.createLoadIntent(this,
                                            "Radio106776_playlist.json");
                            listIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this,
                                            requestCode,
                                            listIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if(mCacheService != null) {
                                    mCacheService.download(item1.uri, false, true, pendingIntent);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if(mPlaylist != null) {
                        AudioItem item1 = mPlaylist.getItem(position);
                        // Plain download: the same item checks, but AUTOPLAY is false and no play
                        // intent is attached.
                        if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if(mCacheService == null) {
                                intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                mCacheService.requestDownload(item1.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if(mPlaylist != null && mCacheService != null) {
                        AudioItem item1 = mPlaylist.getItem(position);
                        if(item1 != null) {
                            mCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                case 19:
                    if(mPlaylist != null) {
                        AudioItem item1 = mPlaylist.getItem(position);
                        if(item1 != null) {
                            // Deleting the cached copy works both bound and unbound, using a
                            // DELETE intent as the fallback.
                            if(mCacheService == null) {
                                intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                            else {
                                mCacheService.deleteCache(item1.uri);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Both groups simply play the track at this position.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if(mService != null && mPlaylist != null) {
                        // Pause and stop act only on the row that is the current index of the
                        // playlist the service is playing; any other row is ignored.
                        boolean playing = mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(position);
                        if(playing) {
                            mService.playerType = 3;
                            mService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(mService.getPauseAction(), null,
                                    this, mService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if(mService != null && mPlaylist != null) {
                        boolean playing = mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(position);
                        if(playing) {
                            mService.playerType = 3;
                            mService.setAutoPlay(false);
                            Intent stopIntent = new Intent(mService.getStopAction(), null,
                                    this, mService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    if(mService != null && mPlaylist != null) {
                        boolean needNotify = false;
                        // Resetting progress stops playback first if this row is playing, then
                        // sets its cached progress to 0. Without a bound cache service a
                        // non-playing row is left unchanged and the list is not redrawn.
                        boolean playing = mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(position);
                        if(playing) {
                            mService.playerType = 3;
                            mService.setAutoPlay(false);
                            mService.stopPlayback();
                            if(mCacheService != null) {
                                mCacheService.setItemProgress(mPlaylist.getItemUri(position), 0);
                            }
                            needNotify = true;
                        }
                        else {
                            if(mCacheService != null) {
                                mCacheService.setItemProgress(mPlaylist.getItemUri(position), 0);
                                needNotify = true;
                            }
                        }
                        if(needNotify) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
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

    /**
     * Selects the position locally and, when the adapter has an item there and the service is
     * connected, hands the playlist to the service and sends the play action. For example,
     * position 2 sends TRACK_INDEX 2. Nothing is sent while mService is null.
     */
    private void playTrack(int position) {
        if(mPlaylist != null) {
            mPlaylist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter trackAdapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        if (trackAdapter != null) {
            item = trackAdapter.getItem(position);
        }

        if (item != null && mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.playerType = 3;
            mService.setAutoPlay(false);
            Intent intent = new Intent(mService.getPlayAction(), null,
                    this, mService.getClass());
            intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);
            startService(intent);
            mTitleView = null; // this will cause a lookup the next time we're tracking track changes.
            // If the service is no longer bound, the play intent is reused to bind again;
            // otherwise the views are refreshed right away.
            if (!mIsBound) {
                mIsBindRequested = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayback();
            }
        }
    }

    /**
     * Refreshes the title, elapsed time and buttons only while the service plays this playlist.
     * The title is written only when mTitleView is null, which playTrack and onStop arrange, and a
     * position of -1 shows 0:00. During playback mProgressRunnable is queued to run one second
     * later.
     */
    private void updatePlayback() {
        if(mService != null && isPlayingPlaylist()) {

            if(mService.hasCurrentTrack()) {
                if (mTitleView == null) {
                    setTitleText(mService.getNowPlayingText());
                }

                String currentTime = "0:00";
                int seekPosition = mService.getPosition();
                if(seekPosition != -1) {
                    currentTime = TimeFormatter.format(seekPosition);
                }
                setCurrentTimeText(currentTime);

                if(mService.isPlaying()) {
                    if(mCurrentTimeView != null) {
                        mCurrentTimeView.postDelayed(mProgressRunnable, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(mService.isPlaying());
        }
    }

    /**
     * True when both the service and the local playlist exist and the local one isSamePlaylist
     * with the service's.
     */
    private boolean isPlayingPlaylist() {
        return (mService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mService.getPlaylist()));
    }

    /**
     * Shows exactly one of play and pause. Playing counts only for this playlist, so a service
     * playing some other screen's playlist still leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingPlaylist());
        if(mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if(mPlayButton != null) {
            if (isPlaying) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if(mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(mPauseButton != null) {
            if (isPlaying) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Cached title view, looked up lazily by setTitleText and nulled again by playTrack and
     * onStop.
     */
    private TextView mTitleView;
    /**
     * The track info fields are filled by setTrackInfo, shown by onPrepareDialog for dialog 2 and
     * kept across recreation through the instance state.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup behind dialog 3 is pending or
     * about to start.
     */
    AudioItem mGettingTrackInfo;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask mGetTrackInfoTask;
    /**
     * Declared volatile, so a write from another thread is seen by the next read; isNotLastBadHtml
     * compares a stream's uri against it and skips the network lookup on a match.
     */
    volatile String mLastBad7Html;

    /**
     * Reacts to the audio service's local broadcasts, but returns at once unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingPlaylist()) {
                return;
            }

            if("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, since
                // valueOf throws on anything else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch(playbackState) {
                    // Playing stops the blink and forces the time visible again, since a blink may
                    // have left it invisible.
                    case Playing:
                        updatePlayback();
                        updatePlayPauseButtons(true);
                        if(mPlaybackAnimationTimer != null) {
                            if(mCurrentTimeView != null) {
                                mPlaybackAnimationTimer.stop();
                                mCurrentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(mPlaybackAnimationTimer != null) {
                            mPlaybackAnimationTimer.start();
                        }
                        break;

                    // Stopped resets the seek bar and time and clears the title unless it already
                    // reads no_track.
                    case Stopped:
                        if(mSeekBarView == null) {
                            mSeekBarView = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(mSeekBarView != null) {
                            mSeekBarView.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(mPlaybackAnimationTimer != null) {
                            if(mCurrentTimeView != null) {
                                mPlaybackAnimationTimer.stop();
                                mCurrentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if(mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Preparing already shows the pause button and the now-playing text, and
                    // resets the position to 0:00.
                    case Preparing:
                        if (mService != null) {
                            setTitleText(mService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(mPlaybackAnimationTimer != null) {
                            if(mCurrentTimeView != null) {
                                mPlaybackAnimationTimer.stop();
                                mCurrentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if(mSeekBarView != null) {
                            mSeekBarView.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                // The elapsed time is updated even when no seek bar has been looked up.
                if(mSeekBarView != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    mSeekBarView.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows the no_track string.
                String text = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // If we're stopped and a stale text update gets through, clear it.
                    if(mService != null && mService.getState() == AudioService.PlaybackState.Stopped) {
                        if(mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            }
            else if("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; a null message is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }

    }

    /**
     * Vertical scroll offset of the track info dialog; setTrackInfo's caller resets it to 0 for
     * each new item.
     */
    int mTrackInfoScrollY;
    private View mTrackInfoView;

    /**
     * Runs before each showDialog. Dialog 2 is filled from the track info fields with every empty
     * section hidden, and dialog 3 starts the info lookup for mGettingTrackInfo.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Needs the view that onCreateDialog(2) inflated; without it, or when the flag is
                // off, the dialog is left as it was.
                if(mShowingTrackInfo && mTrackInfoView != null) {
                    TextView textView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        // A null or empty title shows track_has_no_title.
                        String text = (mTrackInfoTitle == null || mTrackInfoTitle.length() == 0) ?
                                getString(R.string.track_has_no_title) : mTrackInfoTitle;
                        textView.setText(text);
                    }

                    // Heading, divider line and text are shown or hidden together, so an empty
                    // field leaves no gap; the same pattern repeats for album, year, shoutcast and
                    // description.
                    View artistViewHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                    View artistViewLline = mTrackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
                    if(mTrackInfoArtist != null && mTrackInfoArtist.length() > 0)
                    {
                        if (artistViewHeading != null) {
                            artistViewHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistViewLline != null) {
                            artistViewLline.setVisibility(View.VISIBLE);
                        }
                        if(artistView != null) {
                            artistView.setText(mTrackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistViewHeading != null) {
                            artistViewHeading.setVisibility(View.GONE);
                        }
                        if (artistViewLline != null) {
                            artistViewLline.setVisibility(View.GONE);
                        }
                        if(artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumViewHeading = mTrackInfoView.findViewById(R.id.album_heading);
                    View albumViewLline = mTrackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)mTrackInfoView.findViewById(R.id.album_text);
                    if(mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0)
                    {
                        if (albumViewHeading != null) {
                            albumViewHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumViewLline != null) {
                            albumViewLline.setVisibility(View.VISIBLE);
                        }
                        if(albumView != null) {
                            albumView.setText(mTrackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumViewHeading != null) {
                            albumViewHeading.setVisibility(View.GONE);
                        }
                        if (albumViewLline != null) {
                            albumViewLline.setVisibility(View.GONE);
                        }
                        if(albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearViewHeading = mTrackInfoView.findViewById(R.id.year_heading);
                    View yearViewLline = mTrackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)mTrackInfoView.findViewById(R.id.year_text);
                    if(mTrackInfoYear != null && mTrackInfoYear.length() > 0)
                    {
                        if (yearViewHeading != null) {
                            yearViewHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearViewLline != null) {
                            yearViewLline.setVisibility(View.VISIBLE);
                        }
                        if(yearView != null) {
                            yearView.setText(mTrackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearViewHeading != null) {
                            yearViewHeading.setVisibility(View.GONE);
                        }
                        if (yearViewLline != null) {
                            yearViewLline.setVisibility(View.GONE);
                        }
                        if(yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastViewHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastViewLline = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if(mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastViewHeading != null) {
                            shoutcastViewHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastViewLline != null) {
                            shoutcastViewLline.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastView != null) {
                            shoutcastView.setText(mTrackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastViewHeading != null) {
                            shoutcastViewHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastViewLline != null) {
                            shoutcastViewLline.setVisibility(View.GONE);
                        }
                        if(shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionViewHeading = mTrackInfoView.findViewById(R.id.description_heading);
                    View descriptionViewLline = mTrackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)mTrackInfoView.findViewById(R.id.description_text);
                    if(mTrackInfoDescription != null && mTrackInfoDescription.length() > 0)
                    {
                        if (descriptionViewHeading != null) {
                            descriptionViewHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionViewLline != null) {
                            descriptionViewLline.setVisibility(View.VISIBLE);
                        }
                        if(descriptionView != null) {
                            descriptionView.setText(mTrackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is restored in a posted runnable so it runs after layout,
                            // once the description's height is known; it only happens when a
                            // description is present.
                            final ScrollView scrollView =
                                    (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionViewHeading != null) {
                            descriptionViewHeading.setVisibility(View.GONE);
                        }
                        if (descriptionViewLline != null) {
                            descriptionViewLline.setVisibility(View.GONE);
                        }
                        if(descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if(mGettingTrackInfo != null) {

                    final AudioItem item = mGettingTrackInfo;
                    // Live streams use StreamInfoTask2 unless their uri matches mLastBad7Html.
                    // Asset items use AssetInfoTask on a file descriptor, and other items use
                    // StreamInfoTask on the uri.
                    if (item.type.isLiveStream()) {
                        // If we last got bad html for this stream, skip the lookup.
                        if(isNotLastBadHtml(item.uri)) {
                            mGettingTrackInfo = item;
                            Radio106776StreamInfoListener listener = new Radio106776StreamInfoListener(this, item);
                            StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                            mGetTrackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else
                        {
                            // If we know it's bad html, just show the title metadata.
                            showTrackInfo(item, MediaResult.empty());
                        }
                    }
                    else {
                        mGettingTrackInfo = item;
                        Radio106776TrackInfoListener listener = new Radio106776TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            mGetTrackInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = mPlaylist != null ? mPlaylist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset path; for
                                // example, folder "f" and uri "a.mp3" open "f/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and a
                                // fallback is posted to the handler instead.
                                e.printStackTrace();
                                mGetTrackInfoTask = null;
                                mGettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Radio106776TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            mGetTrackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // Without an item there is nothing to look up, so an error runnable is posted.
                    if(handler != null) {
                        handler.post(new Radio106776TrackInfoError(this));
                    }
                }
                break;
        }
    }

    /**
     * False for a null url, so a stream without a uri never gets a network lookup.
     */
    private boolean isNotLastBadHtml(String url) {
        return (url != null && !url.equals(mLastBad7Html));
    }

    /**
     * Clears the pending lookup, then posts the UI work to the handler: it removes the progress
     * dialog, fills the fields, resets the scroll, marks the dialog as showing and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult info) {
        mGetTrackInfoTask = null;
        mGettingTrackInfo = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static helpers take the activity explicitly and reach its private state; each clear helper
     * returns a constant so the caller can assign the result.
     */
    static void showStreamInfo(Radio106776 activity, AudioItem item, MediaResult info) {
        activity.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Radio106776 activity) {
        activity.mTrackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106776 activity) {
        activity.mGettingTrackInfo = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106776 activity) {
        activity.mGetTrackInfoTask = null;
        return null;
    }

    private void setTrackInfo(AudioItem item, MediaResult info) {
        String text;
        // The title is kept separate from the rest of the info so it can span several lines.
        if (info != null && info != MediaResult.empty()) {
            // When a real result is present (compared by identity with MediaResult.empty()), a
            // non-empty song title is appended after two line separators, so "Station" with song
            // "Tune" becomes "Station", a blank line, then "Tune".
            String nl = System.getProperty("line.separator");
            mTrackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            // The status line reads online for any non-zero status, followed by current and unique
            // listeners, peak, max and bitrate, one per line, all stored in the shoutcast field.
            text = getString((info.status != 0) ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    nl +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners) +
                    nl +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    nl +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    nl +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            mTrackInfoTitle = item.title;
            text = "";
        }
        mTrackInfoShoutcast = text;
        // Artist, album and year are always emptied, so onPrepareDialog hides those sections, and
        // the description comes from the item itself.
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    /**
     * Runs on a background thread and brings the cache entries of every playlist item in line with
     * the files on disk, the cache settings and the player. It returns a Boolean telling
     * onPostExecute whether the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio106776 mActivity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = mActivity.mPlaylist;
            boolean needRefresh = false;
            if (playlist != null && mActivity.mCacheService != null) {
                // The cache settings are read once per run and used for every item.
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the audio service, playing states are also corrected and the current item
                // is marked. Without it, only the downloaded flags are checked.
                if (mActivity.mService != null) {
                    boolean isPlayingPlaylist = mActivity.mPlaylist.isSamePlaylist(mActivity.mService.getPlaylist());
                    // When the service plays some other playlist, AudioItem.empty() is passed as
                    // the current item to isSameAs.
                    AudioItem currentItem = isPlayingPlaylist ? mActivity.mService.getCurrentItem() : AudioItem.empty();

                    int size = mActivity.mPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = mActivity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (mActivity.mCacheService.hasItem(uri)) {
                                CacheItem cacheItem = mActivity.mCacheService.getItem(uri);
                                // Example: an entry flagged downloaded while keepDownloads is
                                // false, or whose file is gone, loses the flag. An entry in state
                                // DOWNLOADED but not flagged is promoted when kept and stored, and
                                // otherwise reset to NONE.
                                if (cacheItem.downloaded) {
                                    // A kept download whose file is gone (or no longer wanted) is released.
                                    if (!(keepDownloads && isStored(mActivity, cacheItem.fileName))) {
                                        mActivity.mCacheService.setItemDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && isStored(mActivity, cacheItem.fileName)) {
                                        mActivity.mCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        mActivity.mCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are requested only with auto-download on, and
                                // only for downloadable items that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        mActivity.mCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrent)) {
                                    // The cache thinks this item is playing, but it isn't the current one.
                                    mActivity.mCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }

                            // The current item of this playlist takes the service's state:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isPlayingPlaylist && isCurrent) {
                                if (mActivity.mService.isPlaying()) {
                                    if (mActivity.mService.isStreaming()) {
                                        mActivity.mCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        mActivity.mCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (mActivity.mService.isPaused()) {
                                    mActivity.mCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // In this branch, continue skips entries that need no change, so needRefresh
                    // is set only when a flag or state was actually written.
                    int size = mActivity.mPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = mActivity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (mActivity.mCacheService.hasItem(uri)) {
                                CacheItem cacheItem = mActivity.mCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepDownloads && isStored(mActivity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    mActivity.mCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && isStored(mActivity, cacheItem.fileName)) {
                                        mActivity.mCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        mActivity.mCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            else if(mActivity.mPlaylist != null) {
                AudioCacheService cacheService = mActivity.mCacheService;
            }
            return needRefresh;
        }

        @Override
        protected final void onPostExecute(Object needRefresh) {
            // doInBackground returns an autoboxed boolean, so the cast holds; onPostExecute runs
            // on the main thread and may touch the adapter.
            Boolean refresh = (Boolean) needRefresh;
            if(!isCancelled() && refresh && mActivity.mRecyclerView != null) {
                RecyclerView.Adapter adapter = mActivity.mRecyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Creates the adapter the first time, with this activity as both click and menu listener, or
     * swaps in the new playlist. It then restores the scroll position and consumes any pending
     * auto-play once the service is connected.
     */
    private void refreshList() {
        if(mRecyclerView == null) {
            return;
        }
        if(mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, mPlaylist, R.layout.audio_list_row_radio106776));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        restoreListIndex();

        if(mPlaylist != null && mService != null) {
            if(mAutoPlayTrack >= 0) {
                boolean nonPlayListServicePlaying =
                        mPlaylist.isSamePlaylist(mService.getPlaylist());
                // Same rule as in the connection callback: play when the service is stopped, or
                // when it is paused on another playlist. mPlayFirstOnConnect is cleared here even
                // if nothing was played.
                if(mService.isStopped() || mService.isPaused() && !nonPlayListServicePlaying) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            }
            else if(mPlayFirstOnConnect) {
                boolean nonPlayListServicePlaying =
                        mPlaylist.isSamePlaylist(mService.getPlaylist());
                if(mService.isStopped() || mService.isPaused() && !nonPlayListServicePlaying) {
                    playTrack(0);
                }
            }
            mPlayFirstOnConnect = false;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * path the cache service reports.
     */
    private static boolean isStored(Radio106776 activity, String file) {
        return activity.mCacheService != null && file != null &&
                file.length() > 0 && new File(activity.mCacheService.getFilePath(file)).exists();
    }

    /**
     * Gives a freshly loaded playlist to the service while keeping the playing track selected. If
     * the service has no playlist it takes the new one as is. If its playlist matches mPlaylist
     * only the state is copied. If it is a different playlist entirely, the method returns without
     * changing the service.
     */
    private static void applyPlaylist(Radio106776 activity, Playlist playlist) {

        if(activity.mService != null && playlist != null) {

            Playlist playingPlaylist = activity.mService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.init();
                if (!playingPlaylist.matches((Object) activity.mPlaylist)) {
                    if (!playingPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The old index is kept when the item there is still the service's current
                    // item. Otherwise the current item is searched in the new playlist, first as
                    // an item and then by its uri, so a track that moved from index 3 to index 5
                    // is found at 5.
                    int currentPlayIndex = playingPlaylist.getCurrentIndex();
                    if (currentPlayIndex == -1 ||
                            !AudioItem.areSame(playingPlaylist.getItem(currentPlayIndex), activity.mService.getCurrentItem())) {
                        // Find the item being played in the new playlist
                        AudioItem currentItem = activity.mService.getCurrentItem();
                        if (currentItem != null) {
                            currentPlayIndex = playlist.indexOf(currentItem);
                            if (currentPlayIndex == -1) {
                                currentPlayIndex = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentPlayIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(currentPlayIndex)) {
                        // Keep the current item selected within the new playlist
                        playlist.setCurrentIndex(currentPlayIndex);
                    }
                }
                // The new playlist inherits the service's playback state before replacing the
                // service's playlist.
                playlist.state = activity.mService.getState();
            }

            activity.mService.setPlaylist(playlist);
            activity.mService.playerType = 3;
        }
    }

    /**
     * From API 23 (M) writing system settings needs a runtime grant checked with
     * Settings.System.canWrite; earlier versions need no such check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Stashes the pending action and asks for confirmation. The positive button opens the system
     * write-settings screen for this package with request code 50, and the negative button, other
     * buttons or back clear the stash.
     */
    private void requestWriteSettingsPermission(int groupId, int itemId) {
        mGroupId = groupId;
        mItemId = itemId;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -1: // Allow
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                        startActivityForResult(intent, 50);
                        break;

                    case -2: // Cancel
                    default:
                        mGroupId = -1;
                        mItemId = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mGroupId = -1;
                mItemId = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; cancelling
     * by back goes to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The settings screen's result code is not used; canWrite is checked again directly, and only
     * then does the stashed action go on to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(mGroupId != -1 && mItemId != -1) {
                    checkStoragePermissionAndSet(mGroupId, mItemId);
                }
            }
            else
            {
                mGroupId = -1;
                mItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void checkStoragePermissionAndSet(int groupId, int itemId) {
        // onRequestPermissionsResult needs to know what the context menu option is,
        // so we stash it for later. We're careful to clear it out whether it succeeds
        // or not.
        mGroupId = groupId;
        // The group id is also the permission request code, so onRequestPermissionsResult cases 1,
        // 2 and 3 map straight back to ringtone, notification and alarm.
        mItemId = itemId;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first and its positive button makes
            // the real request with the stashed group id.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -1: // Allow
                                ActivityCompat.requestPermissions(Radio106776.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        mGroupId);
                                break;

                            case -2: // Cancel
                            default:
                                // reset our cached item info
                                mGroupId = -1;
                                mItemId = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mGroupId = -1;
                        mItemId = -1;
                    }
                };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // The result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        }
        else {
            // With permission already granted, the group id picks the RingtoneManager type and the
            // stash is cleared at once.
            switch (groupId) {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            mGroupId = -1;
            mItemId = -1;
        }
    }

    /**
     * An empty grantResults array counts as a denial. Example: request code 2 granted calls
     * setAsRingtone(mItemId, TYPE_NOTIFICATION). The stash is cleared after every request code,
     * including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mItemId, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mItemId, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mGroupId = -1;
        mItemId = -1;
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Dialog 2 wraps the inflated track info view, kept in mTrackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops the lookup.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case 2:
                mTrackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(
                        mTrackInfoView).setPositiveButton(android.R.string.ok, (new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mShowingTrackInfo = false;
                    }
                })).setOnCancelListener((new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mShowingTrackInfo = false;
                    }
                })).create();
                break;

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (mGetTrackInfoTask != null) {
                            mGetTrackInfoTask.cancel(true);
                            mGetTrackInfoTask = null;
                            mGettingTrackInfo = null;
                            // Removing the dialog makes the next showDialog(3) create a fresh one
                            // and run onPrepareDialog again, which starts a new lookup.
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Looks up time_current lazily and ignores the call if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if(mCurrentTimeView == null) {
            mCurrentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(mCurrentTimeView != null) {
            mCurrentTimeView.setText(text);
        }
    }

    /**
     * mStatusText is updated even when no title view exists, so the saved state and the Stopped
     * check still see the latest text.
     */
    private void setTitleText(String text) {
        mStatusText = text;
        if(mTitleView == null) {
            mTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(mTitleView != null) {
            mTitleView.setText(text);
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkController mPlaybackAnimationTimer = new BlinkController(new Runnable() {
        // Each run flips the time view's visibility, so repeated runs make the paused time blink.
        public void run() {
            if(mCurrentTimeView != null) {
                mCurrentTimeView.setVisibility(mBlinkTimerVisible ? View.VISIBLE : View.INVISIBLE);
                mBlinkTimerVisible = !mBlinkTimerVisible;
            }
        }
    });

    /**
     * Starts false, so the first run hides the time.
     */
    private boolean mBlinkTimerVisible = false;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second while it is playing and stops rescheduling itself
     * once it is not. It posts on the seek bar when one is set, otherwise on the time view, and a
     * position of -1 shows 0:00.
     */
    private Runnable mProgressRunnable = new Runnable() {
        public void run() {
            if(mService != null) {
                if(mSeekBarView != null) {
                    int currentPosition = mService.getPosition();
                    if (currentPosition != -1) {
                        mSeekBarView.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        mSeekBarView.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if(mService.isPlaying()) {
                        mSeekBarView.postDelayed(mProgressRunnable, 1000);
                    }
                }
                else
                {
                    int currentPosition = mService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if(mService.isPlaying()) {
                        mCurrentTimeView.postDelayed(mProgressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Handles broadcasts from the Radio106776_PlaylistManager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's playlist, apply it to the
         * service and redraw the list. PLAYLIST_NOT_LOADED falls back to expanding from the
         * resources, and an ERROR with ERROR_EXPANDING stops the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if("com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The loaded playlist is applied to the service when the service has no playlist
                // or is already using this one.
                boolean isPlaying = mService != null &&
                        (mService.getPlaylist() == null || mService.getPlaylist().isSamePlaylist(mPlaylist));

                // Repeat is reset to OFF on every load, while shuffle comes from the saved
                // preference.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager returns its result through this static; a null result leaves the
                // current playlist untouched.
                Playlist managedPlaylist = Radio106776_PlaylistManager.getCurrentPlaylist();
                if(managedPlaylist != null) {
                    mPlaylist = managedPlaylist;

                    mPlaylist.repeatMode = repeat;
                    mPlaylist.shuffleMode = shuffle;

                    // applyPlaylist runs before refreshList, so the auto-play check in refreshList
                    // sees the service's updated playlist. The loaded playlist is then saved
                    // straight back to its file.
                    applyPlaylist(Radio106776.this, mPlaylist);
                    refreshList();
                    savePlaylistFile();

                    if(isPlaying) {
                        mService.setPlaylist(mPlaylist);
                        mService.playerType = 3;
                    }
                    updatePlayback();
                    // If the service is paused on this playlist, the blinking time resumes, as
                    // after a Paused broadcast.
                    if(mService != null && isPlayingPlaylist() && mService.getState() == AudioService.PlaybackState.Paused) {
                        if(mPlaybackAnimationTimer != null) {
                            mPlaybackAnimationTimer.start();
                        }
                    }
                }
            }
            else if("com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if("com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlaying = mService != null &&
                        (mService.getPlaylist() == null || mService.getPlaylist().isSamePlaylist(mPlaylist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist managedPlaylist = Radio106776_PlaylistManager.getCurrentPlaylist();
                if(managedPlaylist != null) {
                    mPlaylist = managedPlaylist;

                    mPlaylist.repeatMode = repeat;
                    mPlaylist.shuffleMode = shuffle;

                    applyPlaylist(Radio106776.this, mPlaylist);
                    refreshList();

                    if(isPlaying) {
                        mService.setPlaylist(mPlaylist);
                        mService.playerType = 3;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshProgress();
            }
            else if("com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.mivorio.dev516441.app480089.Radio106776.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if(!"com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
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
     * The parent class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio106776_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * After the base class runs, the ad is loaded again into the same contentAdLayout used in
     * onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, adLayout);
    }

    /**
     * Marks that the instance is being retained across a configuration change; the next onPause
     * clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A color of -1 leaves the controls background unchanged; textHsv goes straight to
     * applyToolbarColor, where -1 again means read it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textHsv) {
        if(color != -1) {
            mToolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(mToolbarColor);
            }
        }
        applyToolbarColor(textHsv);
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE returns false.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds "title (album, year, artist)", leaving out empty parts. For example, "Song" with
     * album "A", year "1999" and artist "B" gives "Song (A, 1999, B)", and with only year and
     * artist gives "Song (1999, B)". Without a title the uri is used, and the result is always
     * wrapped in listening_to.
     */
    private String getListeningText(AudioItem item) {
        String audioItemText = "";
        if(item != null) {
            String titleText = item.title;
            if (titleText != null && titleText.length() > 0) {
                String albumText = item.album;
                String yearText = item.year;
                String authorText = item.artist;
                boolean hasAlbum = (albumText != null && albumText.length() > 0);
                boolean hasYear = (yearText != null && yearText.length() > 0);
                boolean hasAuthor = (authorText != null && authorText.length() > 0);
                if (hasAlbum || hasYear || hasAuthor) {
                    titleText = titleText + " (";
                }
                if (hasAlbum) {
                    titleText += albumText;
                    if (hasYear) {
                        titleText += ", " + yearText;
                    }
                    if (hasAuthor) {
                        titleText += ", " + authorText;
                    }
                } else if (hasYear) {
                    titleText += yearText;
                    if (hasAuthor) {
                        titleText += ", " + authorText;
                    }
                } else if (hasAuthor) {
                    titleText += authorText;
                }
                if (hasAlbum || hasYear || hasAuthor) {
                    titleText += ")";
                }

                audioItemText = titleText;

                // Append the web source when the item has one
                if (item.shouldShareUri()) {
                    String webTitle = item.uri;
                    if (audioItemText.length() > 0) {
                        audioItemText += " ";
                    }
                    audioItemText += webTitle;
                }
            } else {
                titleText = item.uri;
                if (titleText != null && titleText.length() > 0) {
                    audioItemText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, audioItemText);
    }

    /**
     * Named file shared by the repeat and shuffle settings; the scroll and track state instead go
     * to getPreferences, a file private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Requires mounted external storage, a valid index and an item that is not a live stream. The
     * ringtone type also requires a phone, while notification and alarm types do not. The item,
     * playlist folder and type are then sent to SetRingtoneService.
     */
    private void setAsRingtone(int position, int type) {
        if(isExternalStorageMounted()) {
            if (mPlaylist != null) {
                AudioItem item = mPlaylist.isValidIndex(position) ? mPlaylist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio106776.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones can't be set on devices without a phone.
                        if(isPhone() || !(type == RingtoneManager.TYPE_RINGTONE)) {
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                            setIntent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setIntent);
                        }
                        else
                        {
                            Toast.makeText(Radio106776.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Radio106776.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio106776.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(Radio106776.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only the three RingtoneManager types used by the context menu are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String retVal;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                retVal = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                retVal = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                retVal = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " +String.valueOf(ringtoneType));
        }
        return retVal;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view now if it exists; otherwise the flag stays true until
     * onCreateOptionsMenu can do it.
     */
    private void showRefreshProgress() {
        mStartProgressWhenActionReady = true;
        if(mRefreshItem != null) {
            MenuItemCompat.expandActionView(mRefreshItem);
            mStartProgressWhenActionReady = false;
        }
    }

    /**
     * Always clears the pending flag, so progress that was never shown is not started later.
     */
    private void hideRefreshProgress() {
        if(mRefreshItem != null) {
            MenuItemCompat.collapseActionView(mRefreshItem);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * Stores the first completely visible row (NO_POSITION becomes 0), plus the playlist's state
     * name and current index when a playlist exists. For example, rows 7 to 12 fully visible store
     * listIndex 7.
     */
    private void saveListState() {
        if(mLayoutManager != null) {
            int firstVisible = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.state.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved first row, or to row 0 when nothing was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(mLayoutManager != null) {
                mLayoutManager.scrollToPosition(index);
            }
        }
    }
}
