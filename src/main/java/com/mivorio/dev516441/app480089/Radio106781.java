/*
 * Shows a radio playlist in a list with play, pause and stop controls, while a bound audio service
 * plays the tracks and a bound cache service tracks downloads. The playlist is either built from
 * resource arrays in onCreate or delivered by a playlist manager service through local broadcasts,
 * and both paths end in refreshPlaylistAdapter. onStart binds both services and registers the
 * receivers, and onStop undoes each of those steps, so the two must stay paired. Autoplay runs
 * from refreshPlaylistAdapter or from the playback connection, whichever finds both the playlist
 * and the service present. Context menu actions fetch track info in background tasks, set
 * ringtones behind a two-step permission chain, share tracks and drive the cache.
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

public class Radio106781 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

  private static boolean enabled = true;
  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it with
   * the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Taken from the binder in playbackConnection and dropped in onDestroy. It stays null until the
   * first bind completes, so callers test it before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService audioCacheService;
  /**
   * Set true when the cache connection comes up and false when it drops.
   */
  private boolean audioCacheBound;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private TextView titleView;
  /**
   * The last title text passed to setTrackTitleText. It is kept even when no title view exists, so
   * onSaveInstanceState can store it and onCreate can restore it. The audio receiver compares it
   * with the no_track string to decide whether to blank the title.
   */
  private String statusText;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameResId, and the share paths
   * pass it to AppInfo.getAppName.
   */
  int accentColor = -1;
  private int toolbarColor;
  /**
   * True when Playlist.isExpandable reports that the track arrays need expanding. In that case the
   * playlist comes from the manager service and is written back to file in onStop.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch that did not come from the notification. It is cleared after the
   * first autoplay check, whether or not a track was started.
   */
  private boolean autoPlayPending;
  /**
   * Can be replaced by the service's own instance when both describe the same playlist, and by the
   * manager's last playlist when a load or expand finishes.
   */
  private Playlist playlist;

  private PlayerType playerType = PlayerType.STREAM;
  /**
   * serviceBound becomes true only in onServiceConnected. serviceBinding marks a bind that is
   * still in flight, so onStart does not bind a second time before the connection arrives.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private int textColor = 0xDFFFFFFF;
  private int accentTextColor = 0xDFFFFFFF;
  // Request code and track index of a ringtone request waiting for a permission.
  private int pendingPermissionId = -1;
  private int pendingTrackIndex = -1;

  /**
   * These flags decide which context menu entries are added and whether their handlers act.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;

  /**
   * One toast is reused, so a new message replaces the one on screen instead of queuing behind it.
   */
  private Toast toast = null;

  private MenuItem refreshMenuItem;
  /**
   * Records a request to spin the refresh action that arrived before the menu item existed.
   * onCreateOptionsMenu replays it, and it is saved across recreation.
   */
  private boolean refreshSpinning;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
   * is expandable.
   */
  private boolean needRefreshAction;
  private boolean retainingInstance;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It takes
   * precedence over autoPlayPending and is consumed after one check.
   */
  private int autoPlayTrack = -1;

  /**
   * The item whose info is being fetched. It is saved as a parcelable, so after recreation the
   * progress dialog's onPrepareDialog can start the fetch again.
   */
  AudioItem pendingTrackItem;
  /**
   * Filled by showTrackInfo and rendered by onPrepareDialog. A null or empty value hides that
   * section, together with its heading and divider line.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical offset of the info dialog's scroll view. It is captured in onSaveInstanceState and
   * reapplied in onPrepareDialog.
   */
  int trackInfoScrollY;
  boolean showingTrackInfo;
  private View trackInfoView;
  TrackInfoTask trackInfoTask;
  /**
   * isNewHtmlSource compares a stream uri against this value, and an equal uri skips the live
   * stream fetch. Being volatile, a write from another thread is visible to the UI thread. It is
   * carried across recreation under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  private CacheSyncTask cacheTask;

  private PendingTask metadataLoader;

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker instead of testing parent reachability locally.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio106781_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio106781_activity_title);

    // Swaps the stub for the radio control layout. Passing -1 (View.NO_ID) leaves the inflated
    // root with the id from its own layout rather than an id taken from the stub. If inflation
    // yields no view, the stub is hidden instead.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      View stubView = stub.inflate();
      if (stubView == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up only if the field is still null, and the null checks mean a layout
    // without that control simply gets no listener.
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

    // -1 is the unresolved sentinel for this field.
    if (accentColor == -1) {
      accentColor = AppInfo.getAppNameResId(this);
    }

    // Restore state.
    boolean trackInfoPending = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        trackInfoPending = true;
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
        setTrackTitleText(statusText);
      }

      // These three flags restore the refresh action and spinner state; the playlist branch below
      // may override them.
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;

    Intent intent = getIntent();
    if (intent != null) {
      // Autoplay is only armed on a first launch. For example, a fresh start with no
      // "fromNotification" extra leaves autoPlayPending true, while a restore or a launch from the
      // notification leaves it false.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = savedInstanceState == null && !fromNotification;

    // If the manager is not already loading, an expandable playlist is requested from the manager
    // and arrives later by broadcast, while a plain one is built here from the resource arrays. If
    // the manager is still loading, for example after recreation mid-load, only the flags are
    // recomputed and a running expansion resumes the spinner.
    if (!Radio106781_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio106781_track_types, R.array.Radio106781_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A saved playlist may be up to one day old, unless track info is being restored.
        long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver call expandPlaylist.
        Intent requestIntent = new Intent("com.mivorio.dev516441.app480089.Radio106781.PlaylistManager.action.LOAD", null, this,
            Radio106781_PlaylistManager.class);
        requestIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106781_playlist.json");
        requestIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(requestIntent);
      } else {
        // Builds the playlist from four parallel resource arrays: files, titles, descriptions and
        // types. Shuffle comes from the stored preference and repeat is fixed at OFF.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio106781/radio_playlist_31";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio106781_track_files,
            R.array.Radio106781_track_titles, R.array.Radio106781_track_descriptions,
            R.array.Radio106781_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        // At this point the service is usually not bound yet, because binding happens in onStart.
        // The autoplay check therefore mostly waits for onServiceConnected.
        refreshPlaylistAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio106781_track_types, R.array.Radio106781_track_files);
        needRefreshAction = playlistExpandable;
      }
      // If the playlist is being expanded, start the spinning refresh.
      if (Radio106781_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adContainer);

    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyToolbarColor derive the control colors from the toolbar theme.
    applyToolbarColor(-1);
  }

  private int displayRotation = -1;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onStart() {
    super.onStart();

    // Get player setting every time we start.
    playerType = PodcastPreferences.getPlayerType(this);

    // The playback service is bound only when neither bound nor binding. The cache service is
    // bound on every start and unbound on every stop, so those two calls must stay symmetric.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent service = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
      service.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
      bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

    // Each receiver is registered with the in-process LocalBroadcastManager. The null check
    // prevents a double registration, and onStop unregisters each receiver and nulls the field so
    // the next start registers again.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106781.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev516441.app480089.Radio106781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev516441.app480089.Radio106781.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev516441.app480089.Radio106781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev516441.app480089.Radio106781.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // This does nothing until the playback service is connected and playing this playlist;
    // onServiceConnected calls it again once it is.
    updatePlaybackUi();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The keys written here must match those onCreate reads, including "LastBad7Html" and
    // "GettingTrackInfo".
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is taken from the live dialog view only while the dialog is showing.
    // Otherwise the last stored value is written.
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

    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stores the list position and the playlist state in the activity's private preferences before
    // the activity can be stopped or killed.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is handed back to the manager for saving, unless a save is already
    // running.
    if (playlistExpandable && !Radio106781_PlaylistManager.isSaving(this)) {
      savePlaylistToFile();
    }

    // The cache task reads activity fields from a background thread, so it is cancelled before the
    // services it uses are unbound.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Both binding flags are reset, so the next onStart binds afresh.
    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    unbindService(cacheConnection);

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Clearing titleView makes the next updatePlaybackUi rewrite the title, because it sets the
    // title only while titleView is null. Clearing seekBar sends progressUpdater down its
    // time-only branch.
    titleView = null;
    seekBar = null;

    // Collapses the refresh action and clears refreshSpinning.
    stopRefreshAnimation();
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
  protected void onUserLeaveHint() {
  }

  @Override
  public void onDestroy() {
    // Cancel track info task if one is running.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause resets the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Runs each time a managed dialog is shown, so the info dialog is refilled from the trackInfo
    // fields on every display. Each of the artist, album, year, stats and description sections has
    // its heading, divider and text shown or hidden together.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // An empty or null title falls back to the track_has_no_title string.
          String title = getString(R.string.track_has_no_title);
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            title = trackInfoTitle;
          }
          textView.setText(title);
        }

        final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        final View albumLineView = trackInfoView.findViewById(R.id.album_line);
        final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }

        final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        final View yearLineView = trackInfoView.findViewById(R.id.year_line);
        final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }

        final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }

        final View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
        final View descLineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descHeadingView != null) {
            descHeadingView.setVisibility(View.VISIBLE);
          }
          if (descLineView != null) {
            descLineView.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posting defers the scroll until after the new text has been laid out.
              // trackInfoScrollY is 0 for a freshly filled dialog and holds the saved offset after
              // recreation.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descHeadingView != null) {
            descHeadingView.setVisibility(View.GONE);
          }
          if (descLineView != null) {
            descLineView.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem item = pendingTrackItem;
      if (item != null) {
        // Live streams are fetched with StreamInfoTask2 unless the uri equals lastBadHtml. In that
        // case the info dialog is shown at once with an empty result, which leaves only the title
        // and description.
        if (item.type.isLiveStream()) {
          if (isNewHtmlSource(item.uri)) {
            // Start a separate task for live streams.
            pendingTrackItem = item;
            Radio106781StreamInfoListener callback = new Radio106781StreamInfoListener(this, item);
            StreamInfoTask2 task = new StreamInfoTask2(callback);
            trackInfoTask = task;
            task.execute(item.uri);
          } else {
            showTrackInfo(item, MediaResult.empty());
          }
          return;
        } else {
          pendingTrackItem = item;
          Radio106781TrackInfoListener callback = new Radio106781TrackInfoListener(this, item);

          if (item.isAsset()) {
            // Start a separate task for assets.
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
              // Asset paths are prefixed with the playlist folder when it is set. For example,
              // folder "music" and uri "a.mp3" open "music/a.mp3".
              String assetPath = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
              }
              AssetFileDescriptor afd = getAssets().openFd(assetPath);
              task.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Radio106781TrackInfoFallback(this, item));
              }
            }
          } else {
            StreamInfoTask task2 = new StreamInfoTask(callback);
            trackInfoTask = task2;
            task2.execute(item.uri);
          }
          return;
        }
      } else {
        // With no pending item there is nothing to fetch, so an error runnable is posted instead.
        if (handler != null) {
          handler.post(new Radio106781TrackInfoError(this));
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs are created once per id and reused until removeDialog. The inflated info
    // view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                // Both dismissal paths clear showingTrackInfo, so a later recreation does not
                // reopen the dialog.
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
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog pdialog = new ProgressDialog(this);

        pdialog.setMessage(getString(R.string.getting_track_info));
        pdialog.setIndeterminate(true);
        pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the task and removes the dialog, so the next
            // request creates it fresh and runs onPrepareDialog again.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return pdialog;
    }
    return super.onCreateDialog(id);
  }

  // Shows track info on behalf of the track info callbacks.
  static void showStreamInfo(Radio106781 radio, AudioItem item, MediaResult result) {
    radio.showTrackInfo(item, result);
  }

  /**
   * These helpers let the track info callbacks reset private state; each returns the value it
   * stored.
   */
  static int resetTrackInfoScroll(Radio106781 radio) {
    radio.trackInfoScrollY = 0;
    return 0;
  }

  static AudioItem clearTrackInfoItem(Radio106781 radio) {
    radio.pendingTrackItem = null;
    return null;
  }

  static TrackInfoTask clearTrackInfoTask(Radio106781 radio) {
    radio.trackInfoTask = null;
    return null;
  }

  /**
   * The task and pending item are cleared at once so that cancelling the progress dialog later
   * finds no task. The dialog work is then posted through the handler, and nothing is shown if the
   * handler is null.
   */
  private void showTrackInfo(final AudioItem item, final MediaResult result) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // With a non-empty result the title becomes the item title, two line separators and the
          // song title, and the stats block lists online or offline status (from status != 0),
          // current and unique listeners, peak, maximum and bitrate, one per line. Without a
          // result, an empty stats string hides that section.
          if (result != null && result != MediaResult.empty()) {
            final String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            trackInfoShoutcast += newline + getString(R.string.metadata_peak_listeners, result.peakListeners);
            trackInfoShoutcast += newline + getString(R.string.metadata_max_listeners, result.maxListeners);
            trackInfoShoutcast += newline + getString(R.string.metadata_bitrate, result.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are blanked, so those sections are always hidden for radio
          // items.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtmlSource(item.uri);
        }
      });
    }
  }

  /**
   * Attaches a new adapter the first time and afterwards only swaps the playlist, then restores
   * the saved scroll position. Once both playlist and service exist, it makes the same autoplay
   * decision as onServiceConnected.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio106781));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    if (playlist != null && audioService != null) {
      boolean sameAsService = false;
      if (autoPlayTrack >= 0) {
        sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so a track starts when the service is stopped, or when it is
        // paused on a different playlist. A service paused on this same playlist is left alone,
        // which keeps the user's paused position.
        if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
          playTrackAt(autoPlayTrack);
        }
        // Both autoplay triggers are consumed after one check, even when nothing was started.
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
          playTrackAt(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * This preference file holds the PLAYLIST_MODE and REPEAT_MODE entries written by setShuffleMode
   * and setRepeatMode.
   */
  private SharedPreferences getAudioPrefs() {
    return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity",
        Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // Precedence is the stored preference, then the current playlist, then the service, then
    // SEQUENTIAL. A stored name that matches no constant makes valueOf throw
    // IllegalArgumentException.
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getAudioPrefs();
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null) {
      result = Playlist.ShuffleMode.valueOf(savedMode);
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

  private Playlist.RepeatMode getRepeatMode() {
    // Always OFF, so every loaded or expanded playlist gets repeat OFF no matter what the user
    // picked.
    return Playlist.RepeatMode.OFF;
  }

  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Reads the index saved by saveListPosition, using 0 when none is stored.
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // Takes the first item that is fully on screen. NO_POSITION, for example when the list is
      // empty or no row is fully visible, is stored as 0.
      int indexPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (indexPosition == RecyclerView.NO_POSITION) {
        indexPosition = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", indexPosition);
          // Store state too, so we know if audio activity was last playing/paused.
          if (playlist != null) {
            // The player state name and current index are stored next to the scroll index. commit
            // writes synchronously, so the data is on disk before onPause returns.
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void playTrackAt(int position) {
    // The index is moved even if nothing can be played. The item comes from the adapter, so
    // without an adapter or a bound service only the cursor changes.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      // The service gets this playlist before the play intent, so TRACK_INDEX refers to the same
      // list the user sees.
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);
      startService(playIntent);
      // Force title update when connected.
      titleView = null;

      // Bind if service isn't bound.
      if (!serviceBound) {
        // If the service is not bound yet, binding with the play intent makes onServiceConnected
        // refresh the controls.
        serviceBinding = true;
        bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        // Force title update.
        updatePlaybackUi();
      }
    }
  }

  /**
   * On connect, the controls are refreshed first, and the time readout starts blinking if this
   * playlist is paused. The two playlists are then reconciled and the autoplay check runs.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();

      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();
        // If the service has no tracks it takes ours. If it holds the same playlist, we adopt its
        // instance so index and state are shared. A different playlist already in the service is
        // left untouched.
        if (svcPlaylist == null || svcPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(svcPlaylist)) {
          playlist = svcPlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(svcPlaylist);
          }
        }
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps the old reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Selects "audio_cache.dat" in the cache service and passes it "Radio106781_cache.dat"
      // through mergeAndDelete, then starts CacheSyncTask to reconcile the cache entries with this
      // playlist. onStop cancels the task.
      audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
      audioCacheBound = true;

      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio106781_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Radio106781.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      audioCacheBound = false;
      metadataLoader = null;
    }
  };

  /**
   * True only when the service's playlist is the same as ours. The receivers and UI updates use it
   * to ignore playback of other playlists.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void updatePlaybackUi() {
    // The title is set only when titleView is null, which playTrackAt and onStop force. A position
    // of -1 shows as "0:00".
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (titleView == null) {
          setTrackTitleText(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        String posText = "0:00";
        if (position != -1) {
          posText = TimeFormatter.format(position);
        }

        setTimeText(posText);
        // While playing, progressUpdater is scheduled one second ahead and then keeps rescheduling
        // itself.
        if (audioService.isPlaying() && currentTimeView != null)
          currentTimeView.postDelayed(progressUpdater, 1000);

      } else {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Exactly one of play and pause is visible, and pause is shown only while this playlist is the
    // one playing.
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Each tick flips the time readout between visible and invisible. It runs while paused, and
   * every state that stops it also forces the readout visible so it does not stay hidden.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Updates the seek bar and time every second while the service plays, and stops rescheduling
   * once it does not. A position of -1 shows as "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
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
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          // Just update the time readout when there is no seek bar.
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private void setTimeText(String timeText) {
    // The view is looked up lazily and cached.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTrackTitleText(String text) {
    // statusText is recorded before the view lookup, so the text survives in saved state even if
    // no title view exists.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private boolean cachedFileExists(String filePath) {
    // Null or empty paths and an unbound cache service all give false. The path is resolved
    // through the cache service before the existence check.
    return audioCacheService != null && filePath != null && filePath.length() > 0
        && new File(audioCacheService.getFilePath(filePath)).exists();
  }

  // Takes the position and playback state of the service's playlist over into the given one.
  private void syncPlaylistWithService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.init();
        // If the service's playlist matches the activity's previous playlist, the index mapping is
        // skipped and only the state is copied. A service playlist that is not the same as the new
        // one makes the method return without touching the service.
        if (!svcPlaylist.matches((Object) playlist)) {
          if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int svcIndex = svcPlaylist.getCurrentIndex();
          // The service's index is used only while its item equals the service's current item.
          // Otherwise the current item is looked up in the new playlist, first by item and then by
          // uri. For example, index -1 with current item X found at 2 gives index 2.
          if (svcIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(svcIndex),
              audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              svcIndex = newPlaylist.indexOf(item);
              if (svcIndex == -1) {
                svcIndex = newPlaylist.indexOf(item.uri);
              }
            } else {
              svcIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(svcIndex)) {
            newPlaylist.setCurrentIndex(svcIndex);
          }
        }
        newPlaylist.state = audioService.getState();
      }
      // The service receives the new playlist whether or not it had one before.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts from playback of another playlist are ignored entirely.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
        intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        // Playing and Preparing stop the blinker, Paused starts it, and Stopped resets the seek
        // bar and time and blanks the title.
        switch (state) {
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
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
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is blanked on stop unless it already reads no_track, so that message
            // survives a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          default:
            break;
        }

        // Every state change redraws all rows so the per-track indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
        // Without a seek bar, for example after onStop cleared it, only the time readout is
        // updated.
        if (seekBar == null) {
          int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
          return;
        }

        int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
        seekBar.setProgress(position);
        setTimeText(TimeFormatter.format(position));
      } else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. While the service is stopped, a non-empty text is replaced
        // by an empty title unless the current title is already no_track.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped) {
          // While stopped, clear the title unless it already says "no track".
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitleText(text);
      } else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to update.
      } else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
        // Use the returned message as the new title.
        String message = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitleText(message);
        }
      }
    }
  }

  /**
   * Runs on a background thread, reading and updating the cache service's entries for this
   * playlist, and returns whether anything changed as a Boolean. The loop checks isCancelled each
   * pass, so onStop's cancel ends it early.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio106781 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean dirty = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // When the cache is disabled, keepSingleFile is false and every entry marked downloaded is
        // reset to not downloaded. For example, downloaded=true with the cache off gives
        // setItemDownloaded(uri, false) and dirty=true.
        boolean keepSingleFile = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // isPlaylist limits the now-playing handling to the case where the service is playing
          // this playlist.
          boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            boolean isCurrent = item.isSameAs(currentItem);
            if (activity.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              if (cacheItem.downloaded) {
                if (!(keepSingleFile && activity.cachedFileExists(cacheItem.fileName))) {
                  // File was moved or deleted, mark the item as not downloaded.
                  activity.audioCacheService.setItemDownloaded(uri, false);
                  dirty = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // State was downloaded, but not marked "downloaded"? Set it right.
                if (keepSingleFile && activity.cachedFileExists(cacheItem.fileName)) {
                  activity.audioCacheService.setItemDownloaded(uri, true);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                dirty = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // QUEUED entries are sent for download only when auto download is on and the item is
              // downloadable and not a live stream.
              if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.requestDownload(item.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING ||
                  state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isCurrent)) {
                // Not the item playing in the playing playlist, so demote state to stopped.
                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                dirty = true;
              }
            }
            // The now-playing entry is marked STREAMING or PLAYING while playing and PAUSED while
            // paused. This runs after the demotion step, so the current item's state is not lost.
            if (isPlaylist && isCurrent) {
              // This is the now playing item.
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                }
                dirty = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                dirty = true;
              }
            }
          }
        } else {
          // Without a bound playback service only the downloaded flags are reconciled, and no play
          // state is touched.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (keepSingleFile && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  // File was moved or deleted, mark the item as not downloaded.
                  activity.audioCacheService.setItemDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepSingleFile && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemDownloaded(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                dirty = true;
              }
            }
          }
        }
      }
      return dirty;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean dirty = (Boolean)result;
      // The adapter is redrawn only when the task ran to completion and changed something.
      if (!isCancelled() && dirty && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Neither result is shown to the user.
      if ("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies playlist manager results: a loaded or expanded playlist replaces ours, a missing one
   * triggers expansion, and an expansion error stops the spinner. PLAYLIST_SAVED is registered for
   * but changes nothing.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev516441.app480089.Radio106781.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // playAudio is computed before the playlist is replaced, so it compares the service's
        // playlist with the one shown until now.
        boolean playAudio = audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));
        // Use shuffle/repeat mode of this activity over the loaded playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // If the manager has no last playlist, nothing changes.
        Playlist lastPlaylist = Radio106781_PlaylistManager.getLastPlaylist();
        if (lastPlaylist != null) {
          playlist = lastPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistAdapter();

          // The loaded playlist, now carrying this activity's modes, is sent back for saving.
          savePlaylistToFile();

          if (playAudio) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // A service that is paused on this playlist restarts the blinking time readout.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev516441.app480089.Radio106781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev516441.app480089.Radio106781.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playAudio = audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));
        // Use shuffle/repeat mode of this activity over the loaded playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist lastPlaylist = Radio106781_PlaylistManager.getLastPlaylist();

        if (lastPlaylist != null) {
          playlist = lastPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          // Unlike the load path, an expanded playlist is not saved here, because the EXPAND
          // request already asked the manager to save it.
          refreshPlaylistAdapter();
          if (playAudio) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        stopRefreshAnimation();
      } else if ("com.mivorio.dev516441.app480089.Radio106781.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              // Any error expanding the playlist means the task is over, so stop the spinning.
              stopRefreshAnimation();
              break;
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

  private boolean canWriteSettings() {
    boolean isPermissionGranted = true;
    // Below Android M the write-settings permission is granted at install time, so the answer is
    // always true there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      isPermissionGranted = Settings.System.canWrite(this);
    }
    return isPermissionGranted;
  }

  private void requestWriteSettingsPermission(int id, int trackIndex) {
    // The pending id and track survive the trip to the system settings screen. onActivityResult
    // uses them to continue, and a negative answer or a cancel clears them.
    pendingPermissionId = id;
    pendingTrackIndex = trackIndex;

    // The settings screen reports back through onActivityResult().
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent permissionIntent =
                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // Opens the write-settings screen for this package; the result returns with
            // RC_WRITE_SETTINGS.
            permissionIntent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
            startActivityForResult(permissionIntent, RC_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionId = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };

    showPermissionDialog(getString(R.string.write_settings_permission_request), listener,
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionId = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  private void ensureStoragePermission(int id, int trackIndex) {
    // The id doubles as the permission request code, and onRequestPermissionsResult maps it back
    // to a ringtone type. If the permission is missing, a rationale dialog or a direct request is
    // shown and the method returns. If it is granted, the ringtone service starts at once.
    pendingPermissionId = id;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The request reports back through onRequestPermissionsResult().
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio106781.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionId);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionId = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        showPermissionDialog(getString(R.string.file_save_permission_request), listener,
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionId = -1;
                pendingTrackIndex = -1;
              }
            }
        );
        return;
      }
      ActivityCompat.requestPermissions(this,
          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
      return;
    }

    // Ids 1, 2 and 3 map to the ringtone, notification and alarm types. For example, the alarm
    // menu entry passes DIALOG_ALARM (3), which gives RingtoneManager.TYPE_ALARM.
    switch (id) {
      case DIALOG_RINGTONE:
        startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case DIALOG_NOTIFICATION:
        startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case DIALOG_ALARM:
        startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingPermissionId = -1;
    pendingTrackIndex = -1;
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by the which argument.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case DIALOG_RINGTONE:
        // Only the first grant result is checked, because each request asks for a single
        // permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case DIALOG_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case DIALOG_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared for every code, including those handed to super.
    pendingPermissionId = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == RC_WRITE_SETTINGS) {
      // The settings screen's result code is ignored, and the permission is checked again
      // directly. The chain resumes only when both pending values are set.
      boolean isPermissionGranted = canWriteSettings();
      if (!isPermissionGranted) {
        pendingPermissionId = -1;
        pendingTrackIndex = -1;
      } else {
        // Continue with the request that was waiting for this permission.
        if (pendingPermissionId != -1 && pendingTrackIndex != -1) {
          ensureStoragePermission(pendingPermissionId, pendingTrackIndex);
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private String getRingtoneTypeLabel(int type) {
    int labelResId = 0;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        labelResId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelResId = R.string.alarm_sound;
        break;
      default:
        // Types other than the three ringtone types throw; every caller passes one of them.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(labelResId);
  }

  private void showToast(String text) {
    // Null or empty text shows nothing.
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

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Pass along the playlist in case it's changed since service's playlist is set.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", currentIndex);
          playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
          startService(playIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // When the service is not on this playlist, prev and next only move the playlist cursor
        // and redraw the rows, without starting playback.
        if (isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else {
          // If not playing, just update UI.
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          // If not playing, just update UI.
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the playlist's mode or
        // from getRepeatMode when there is none.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode();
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
  }

  @Override
  public final void onTrackClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }

    playTrackAt(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int position) {
    // The menu item id carries the track position and the group id carries the action, which is
    // how onContextItemSelected decodes a selection. Entries are added only for a valid index.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Don't add ringtone options if no telephony capability.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // An item id of -1 carries no track position, so super handles it.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }

    int group = item.getGroupId();
    switch (group) {
      case MENU_RINGTONE:
        // Ringtone-type entries first need write-settings access and then storage access. Each
        // step passes the dialog id and track along until startRingtoneService runs.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(DIALOG_RINGTONE, trackIndex);
          } else {
            requestWriteSettingsPermission(DIALOG_RINGTONE, trackIndex);
          }
        }
        break;
      case MENU_NOTIFICATION:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(DIALOG_NOTIFICATION, trackIndex);
          } else {
            requestWriteSettingsPermission(DIALOG_NOTIFICATION, trackIndex);
          }
        }
        break;
      case MENU_ALARM:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(DIALOG_ALARM, trackIndex);
          } else {
            requestWriteSettingsPermission(DIALOG_ALARM, trackIndex);
          }
        }
        break;
      case MENU_SHARE:
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
              String listening = buildNowPlayingText(currentItem);
              if (listening.length() == 0) {
                listening = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      case MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(trackIndex);
          if (trackItem != null) {
            // Storing the item and showing the progress dialog starts the fetch, which
            // onPrepareDialog performs.
            pendingTrackItem = trackItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case MENU_QUEUE_FOR_DOWNLOAD:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(trackIndex);
          if (trackItem != null) {
            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

              // Each PendingIntent gets a fresh request code from IdGenerator. PendingIntents that
              // differ only in extras would otherwise collapse into one and overwrite each other.
              final int requestCode = IdGenerator.next();

              Playlist pl = playlist;
              final String title = trackItem.title;

              Intent playIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this,
                  AudioService.class);
              playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
              if (pl != null) {
                playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", pl.id);
              }
              playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio106781_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
              }
              // Add intent for loading the playlist, since it may be evicted by low memory.
              Intent loadIntent = Radio106781_PlaylistManager.createLoadIntent(this, "Radio106781_playlist.json");
              int loadIntentRequestCode = IdGenerator.next();
              PendingIntent loadPending = PendingIntent.getService(this, loadIntentRequestCode, loadIntent, 0);
              playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT", loadPending);
              PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

              if (autoPlayIntent != null) {
                // A bound cache service is called directly. Otherwise a DOWNLOAD intent carrying
                // the same autoplay PendingIntent starts the service.
                if (audioCacheService != null) {
                  audioCacheService.download(trackItem.uri, false, true, autoPlayIntent);
                } else {
                  // Use the intent so service will start if it has not already.
                  Intent cacheIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", trackItem.uri);
                  cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  startService(cacheIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;
      case MENU_QUEUE_FOR_STREAMING:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(trackIndex);
          if (trackItem != null) {
            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.requestDownload(trackItem.uri);
              } else {
                // Use the intent so service will start if it has not already.
                Intent cacheIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", trackItem.uri);
                cacheIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
        }
        break;
      case MENU_BEST_AVAILABLE:
      case MENU_STREAM_MUSIC:
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case MENU_PAUSE_PLAYBACK:
        // Pause and stop act only when the chosen row is the current track of the playlist the
        // service holds.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            boolean isCurrentTrack = playlist.isCurrentIndex(trackIndex);
            if (isCurrentTrack) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
        break;
      case MENU_STOP_PLAYBACK:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
          boolean isCurrentTrack = playlist.isCurrentIndex(trackIndex);
          if (isCurrentTrack) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
        }
        break;
      case MENU_RESET_PLAYBACK:
        if (audioService != null && playlist != null) {
          // For the current track, playback stops and progress is reset to 0. For any other track,
          // progress is reset only when the cache service is bound, and the rows redraw only after
          // a change.
          boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(trackIndex);
          boolean update = false;
          if (isCurrentTrack) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
            }
            update = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
              update = true;
            }
          }
          if (update) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case MENU_PURGE_FILE:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(trackIndex);
          if (trackItem != null) {
            // Deletion goes through the bound cache service, or through a DELETE intent when it is
            // not bound.
            if (audioCacheService != null) {
              audioCacheService.deleteCache(trackItem.uri);
            } else {
              Intent stopIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              stopIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", trackItem.uri);
              startService(stopIntent);
            }
          }
        }
        break;
      case MENU_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null) {
          AudioItem trackItem = playlist.getItem(trackIndex);
          if (trackItem != null) {
            audioCacheService.cancelDownload(trackItem.uri);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Handled groups return true even when their conditions blocked the action.
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is pinned to the toolbar with its icon, or removed when sharing is off.
    if (shareMenuEnabled) {
      MenuItem action = menu.findItem(R.id.share);
      if (action != null) {
        action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (action != null) {
          action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          action.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when the playlist is expandable. A spin requested before the
    // menu existed is applied now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          // Repeat items return true only when a playlist exists; otherwise they fall through to
          // super.
          setRepeatMode(Playlist.RepeatMode.OFF, null);

          return true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

          return true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

          return true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        return true;
      case R.id.goto_current_track:

        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        return true;
      case R.id.refresh:
        // The scroll position is saved before re-expanding, because the new playlist resets the
        // adapter and restores that position.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case R.id.share:
        String listening = "";

        // Show the track being played, or the current track of the playlist if not active.
        boolean usePlayTrack = false;
        boolean useCurrentIndexTrack = false;
        // The service's now-playing text and shareable uri are used first, then the playlist's
        // current item. Empty text falls back to listening_to with the app name.
        if (audioService != null && audioService.hasCurrentTrack()) {
          usePlayTrack = true;
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            useCurrentIndexTrack = true;
          }
        }
        if (usePlayTrack) {
          String text = audioService.getNowPlayingText();
          if (text != null && text.length() > 0 &&
              !text.equals(getString(R.string.no_track))) {
            listening = getString(R.string.listening_to, text);
          }
          // Add the uri of the current item if it should be shown.
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.shouldShareUri()) {
            if (listening.length() > 0) {
              listening += " ";
            }
            listening += currentItem.uri;
          }
        } else if (useCurrentIndexTrack) {
          AudioItem currentItem = playlist.getCurrentItem();
          String text = buildNowPlayingText(currentItem);
          listening = text;
        }

        if (listening.length() == 0) {
          listening = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
        startActivity(shareIntent);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  private void startRingtoneService(int trackIndex, int ringtoneType) {
    // Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
    // telephony for the ringtone type. Each failure shows its own toast.
    if (!isStorageMounted()) {
      // Unable to set ringtone because storage is not available.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A live stream can't be set as a ringtone.
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
          return;
        } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          // Cannot set ringtone on a device without telephony.
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        } else {
          // The service gets the item, the playlist folder and the type, and its outcome arrives
          // at SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item)
              .putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
              .putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // Default to true, in case we can't get manager.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isStorageMounted() {
    // Checks that external storage is mounted before anything is written there.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void expandPlaylist() {
    // Start expanding the playlist, and save it after expanding it.
    Intent requestIntent = new Intent("com.mivorio.dev516441.app480089.Radio106781.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio106781_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio106781/radio_playlist_31";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio106781_PlaylistManager.setLastPlaylist(expander.build());
    requestIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106781_track_files);
    requestIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106781_track_titles);
    requestIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106781_track_descriptions);
    requestIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106781_track_types);
    requestIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106781_playlist.json");
    requestIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(requestIntent);

    startRefreshAnimation();
  }

  private void savePlaylistToFile() {
    Intent requestIntent = new Intent("com.mivorio.dev516441.app480089.Radio106781.PlaylistManager.action.SAVE", null, this, Radio106781_PlaylistManager.class);
    requestIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106781_playlist.json");
    // The intent carries only the file name, so the playlist itself is handed over through
    // setLastPlaylist before the service starts.
    Radio106781_PlaylistManager.setLastPlaylist(playlist);
    startService(requestIntent);
  }

  private void startRefreshAnimation() {
    // Without a menu item yet, the request is remembered in refreshSpinning, and
    // onCreateOptionsMenu replays it.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    } else {
      // Start spinning once the menu item exists.
      refreshSpinning = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
    // The mode is applied to our playlist and the service's, then stored under PLAYLIST_MODE.
    // getShuffleMode reads that key first, so it also wins on the next load.
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = mode;
    }

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String text) {
    // The mode goes to the service and our playlist and is stored under REPEAT_MODE; commit writes
    // synchronously.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  private static String getEventName() {
    // Always yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private boolean isNewHtmlSource(String html) {
    // Null gives false. While lastBadHtml is null, any non-null uri counts as new.
    return html != null && !html.equals(lastBadHtml);
  }

  private String buildNowPlayingText(AudioItem item) {
    // Details go in parentheses after the title, in album, artist, year order. For example, title
    // "Song" with album "A" and artist "B" gives "Song (A, B)". The uri is appended when
    // shouldShareUri allows, a missing title falls back to the uri, and the result is always
    // wrapped in listening_to.
    String listening = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveAlbum || haveArtist || haveYear) {
          title += " (";
          if (haveAlbum) {
            title += album;
            if (haveArtist) {
              title += ", " + artist;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveArtist) {
            title += artist;
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveYear) {
            title += year;
          }
          title += ")";
        }
        // Only add uri if we should show it.
        if (item.shouldShareUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        listening = title;
      } else {
        if (item.uri != null && item.uri.length() > 0) {
          listening = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, listening);
  }

  @Override
  protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
    // A background of -1 keeps the current control bar color, and the text color is applied either
    // way.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(textColor);
  }

  private void applyToolbarColor(int color) {
    // Set the control text and icon color. If no color is given, derive it from the toolbar theme.
    if (color == -1) {
      int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
        textColor = color;
      }
    } else {
      this.textColor = color;
    }
    accentTextColor = textColor;
    // The accent color comes from the toolbar theme, with textColor as the fallback.
    int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeAttr != 0) {
      accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), textColor);
    }

    final ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      // SRC_IN keeps each icon's shape and replaces its pixels with the text color.
      playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(textColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(textColor);
    }
    final ImageView stopButton = (ImageView)findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  // Permission request codes for the ringtone types.
  private static final int DIALOG_RINGTONE = 1;
  private static final int DIALOG_NOTIFICATION = 2;
  private static final int DIALOG_ALARM = 3;
  /**
   * Dialog ids for showDialog, handled by onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Request code for the write-settings screen, matched in onActivityResult.
   */
  private static final int RC_WRITE_SETTINGS = 50;

  /**
   * Context menu group ids; the item id of each entry holds the track position.
   */
  private static final int MENU_RINGTONE = 1;
  private static final int MENU_NOTIFICATION = 2;
  private static final int MENU_ALARM = 3;
  private static final int MENU_SHARE = 4;
  private static final int MENU_TRACK_INFO = 6;
  private static final int MENU_QUEUE_FOR_DOWNLOAD = 11;
  private static final int MENU_QUEUE_FOR_STREAMING = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_BEST_AVAILABLE = 14;
  private static final int MENU_STREAM_MUSIC = 15;
  private static final int MENU_PAUSE_PLAYBACK = 16;
  private static final int MENU_STOP_PLAYBACK = 17;
  private static final int MENU_RESET_PLAYBACK = 18;
  private static final int MENU_PURGE_FILE = 19;
}
