package com.mivorio.dev516441.app480089;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev516441.app480089.Playlist.PlaylistExpander;
import com.mivorio.dev516441.app480089.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a playlist on the service's background worker thread and
 * broadcasts the results locally.
 */
public class Radio106311_PlaylistManager extends IntentService {

  private static final String ACTION_BASE =
    "com.mivorio.dev516441.app480089.Radio106311.PlaylistManager.";

  private static final String ACTION_BROADCAST_BASE=ACTION_BASE+"broadcast.";

  private static final String EXTRA_BASE =
    "com.mivorio.dev516441.app480089.PlaylistManager.extra.";

  /**
   * Broadcast for when a playlist has been loaded.
   * {@link Radio106311_PlaylistManager#EXTRA_FILENAME} is the name of the file used to load the playlist.
   * {@link Radio106311_PlaylistManager#EXTRA_PLAYLIST_ID} is the ID of the playlist that was loaded.
   */
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
    ACTION_BROADCAST_BASE+"PLAYLIST_LOADED";

  /**
   * Broadcast for when an attempt to load a playlist has fail.
   * {@link Radio106311_PlaylistManager#EXTRA_STATUS} is the status of the playlist when the load fails.
   * {@link Radio106311_PlaylistManager#EXTRA_FILENAME} is the name of the file that was used to load the playlist.
   */
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
    ACTION_BROADCAST_BASE+"PLAYLIST_NOT_LOADED";

  /**
   * Broadcast for when a playlist has been expanded.
   * {@link Radio106311_PlaylistManager#EXTRA_PLAYLIST_ID} is the ID of the expanded playlist.
   */
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
    ACTION_BROADCAST_BASE+"PLAYLIST_EXPANDED";

  /**
   * Broadcast for when a playlist has been saved to file.
   * {@link Radio106311_PlaylistManager#EXTRA_FILENAME} is the name of the file that was used to save the playlist.
   */
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
    ACTION_BROADCAST_BASE+"PLAYLIST_SAVED";

  /**
   * Broadcast for when an error occurs loading, expanding or saving a playlist.
   * {@link Radio106311_PlaylistManager#EXTRA_STATUS} is the status of the playlist when the error occurs.
   * {@link Radio106311_PlaylistManager#EXTRA_FILENAME} is an optional filename, only present if one
   * was given.
   * {@link Radio106311_PlaylistManager#EXTRA_PLAYLIST_ID} is an optional playlist ID, only present
   * if one was given.
   */
  private static final String ACTION_BROADCAST_ERROR =
    ACTION_BROADCAST_BASE+"ERROR";

  /**
   * Every action and broadcast action starts with this prefix, so receivers can match them by
   * prefix. Extra keys use a different base.
   */
  public static String getActionPrefix() {

    return ACTION_BASE;
  }

  /**
   * Action that loads the playlist from disk and broadcasts 
   * {@link Radio106311_PlaylistManager#ACTION_BROADCAST_PLAYLIST_LOADED} notifying listeners that the 
   * playlist has loaded.
   */
  private static final String ACTION_LOAD =
    ACTION_BASE+"action.LOAD";

  /**
   * Action that expands the loaded playlist with items from string-array resources and broadcasts
   * {@link Radio106311_PlaylistManager#ACTION_BROADCAST_PLAYLIST_EXPANDED} to notify listeners that the
   * playlist has expanded.
   */
  private static final String ACTION_EXPAND =
    ACTION_BASE+"action.EXPAND";

  /**
   * Action to save the playlist to disk and broadcasts 
   * {@link Radio106311_PlaylistManager#ACTION_BROADCAST_PLAYLIST_SAVED} to notify listeners the playlist
   * has been saved.
   */
  private static final String ACTION_SAVE =
    ACTION_BASE+"action.SAVE";

  /**
   * Action to cancel any action and stop the IntentService.
   */
  private static final String ACTION_CANCEL =
    ACTION_BASE+"action.CANCEL";

  /**
   * Extra used to pass the filename for loading or saving the playlist to
   * Uses {@link Intent#putExtra(String, String)}.
   */
  private static final String EXTRA_FILENAME =
    EXTRA_BASE+"FILENAME";

  /**
   * Extra used to pass the maximum age in milliseconds when loading a file. If it is greater than 0 and
   * the file is older than this age the {@link PlaylistStatus#STALE} is set for the status of the playlist
   * instead of {@link PlaylistStatus#FRESH}.
   * Uses {@link Intent#putExtra(String, long)}.
   */
  private static final String EXTRA_MAX_AGE =
    EXTRA_BASE+"MAX_AGE_MILLISECS";

  /**
   * Extra used to pass the resource ID for the string array defining the files to expand the playlist with.
   * Uses {@link Intent#putExtra(String, int)}.
   */
  private static final String EXTRA_FILES_RES_ID =
    EXTRA_BASE+"FILES_RES_ID";

  /**
   * Extra used to pass the resource ID for the string array defining the titles for the media items
   * being expanded in the playlist.
   * Uses {@link Intent#putExtra(String, int)}.
   */
  private static final String EXTRA_TITLES_RES_ID =
    EXTRA_BASE+"TITLES_RES_ID";

  /**
   * Extra used to pass the resource ID for the string array defining the decscriptions for the media
   * items being expanded in the playlist.
   * Uses {@link Intent#putExtra(String, int)}.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_BASE+"DESCRIPTIONS_RES_ID";

  /**
   * Extra used to pass the resource ID for the string array defining the types for the media items
   * being expanded in the playlist.
   * Uses {@link Intent#putExtra(String, int)}.
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_BASE+"TRACK_TYPES_RES_ID";

  /**
   * Extra used to pass whether the playlist is saved after it has been expanded.
   * Uses {@link Intent#putExtra(String, boolean)}.
   */
  private static final String EXTRA_ONLOAD_ACTION =
    EXTRA_BASE+"SAVE_AFTER_EXPANDING";

  /**
   * Extra used to pass the name of the current {@link PlaylistStatus} with the
   * {@link Radio106311_PlaylistManager#ACTION_BROADCAST_ERROR} and
   * {@link Radio106311_PlaylistManager#ACTION_BROADCAST_PLAYLIST_NOT_LOADED} broadcasts.
   * Uses {@link Intent#putExtra(String, String)}.
   */
  private static final String EXTRA_STATUS=
      EXTRA_BASE+"STATUS";

  /**
   * Extra used to pass the playlist ID in 
   * {@link Radio106311_PlaylistManager#ACTION_BROADCAST_PLAYLIST_LOADED},
   * {@link Radio106311_PlaylistManager#ACTION_BROADCAST_PLAYLIST_EXPANDED},
   * {@link Radio106311_PlaylistManager#ACTION_BROADCAST_ERROR} broadcasts.
   * Uses {@link Intent#putExtra(String, String)}.
   */
  private static final String EXTRA_PLAYLIST_ID =
      EXTRA_BASE+"PLAYLIST_ID";

  /**
   * The name of the shared preferences this class uses to save state information.
   */
  private static final String PREFS_NAME =
    "com.mivorio.dev516441.app480089.Radio106311.PlaylistManager";

  /**
   * The name of the shared preference where the current status of the playlist is stored.
   */
  private static final String PREF_NAME_STATUS = "STATUS";

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread. The static queries read the persisted copy instead, so they work without
   * a service instance.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The broadcast manager used to broadcast information.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Object used to load or save the playlist (if any).
   */
  private volatile PlaylistLoader loader = null;

  /**
   * Object used to expand the playlist (if any).
   */
  private volatile PlaylistExpander expander = null;

  /**
   * Set on the main thread by ACTION_CANCEL and read on the worker thread.
   */
  private volatile boolean cancelled = false;

  /**
   * Static so that the playlist outlives each service instance; IntentService stops itself once
   * its queue is empty.
   */
  private static Playlist loadedPlaylist;

  static Intent newLoadIntent(Context context,
                              String filename) {

    // An explicit component intent, so only this service receives it. The action string selects
    // the branch in onHandleIntent.
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Radio106311_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE, 0L);
    return intent;
  }

  public Radio106311_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Radio106311_PlaylistManager");
  }

  static void setLoadedPlaylist(Playlist playlist) {

    loadedPlaylist = playlist;
  }

  static Playlist getLoadedPlaylist() {

    return loadedPlaylist;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {

    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {

    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {

    return readStatus(context) == PlaylistStatus.EXPANDING;
  }


  private static PlaylistStatus readStatus(ContextWrapper context){

    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(prefs != null) {
      if(prefs.contains(PREF_NAME_STATUS)) {
        // A stored value that names no PlaylistStatus constant makes valueOf throw.
        status = PlaylistStatus.valueOf(prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  @Override
  public void onCreate() {

    super.onCreate();

    // Local broadcasts are delivered only within this app's process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {

    if(intent != null) {
      final String action = intent.getAction();
      // Cancel is handled here on the main thread because IntentService runs queued intents one at
      // a time; in onHandleIntent it would only arrive after the running load or expand had
      // finished.
      if(ACTION_CANCEL.equals(action)) {

        cancelled = true;
        if (loader != null) {
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null) {
          expander.cancel();
        }
        // Stopping leads to onDestroy, which cancels any pending or running loader or expander.
        stopSelf();
      }
    }
    // CANCEL is still queued here; its onHandleIntent branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy(){

    // Only cancel the loader if not saving.
    if(status != PlaylistStatus.SAVING &&
       loader != null) {
      if(loader.isPending() || loader.isRunning()){
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if(expander != null &&
      (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {

    if (intent != null) {

      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {

        updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is absent, the maximum age defaults to one day (24 × 60 × 60 × 1000 =
        // 86400000 ms). newLoadIntent passes 0, which turns the staleness check off.
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

          // Cancellation is checked even when loading succeeded. By this point loadPlaylist may
          // already have stored FRESH and notified AudioService; a cancel only replaces the status
          // and the broadcast.
          if(!cancelled && (loader == null || !loader.isCancelled()) &&
                           (expander == null || !expander.isCancelled())) {

            if (playlist != null) {

              broadcastPlaylistLoaded(filename, playlist);

            } else {

              // Reached when loading returned nothing without a cancel. EXTRA_STATUS carries
              // STALE, NOT_FOUND, ERROR_LOADING or LOADING, so receivers can tell these cases
              // apart.
              final Intent loadIntent = new Intent();
              loadIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
              loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
              loadIntent.putExtra(EXTRA_STATUS, status.name());
              loadIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(loadIntent);
            }
          } else {

            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          }
        } else {

          updateStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {

        updateStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        if(loadedPlaylist != null) {

          // The ID is captured before loadedPlaylist is replaced below, so error broadcasts carry
          // the ID of the playlist that was being expanded.
          final String playlistId = loadedPlaylist.id;

          // All four array IDs are needed: a missing extra gives 0, which getStringArray cannot
          // resolve.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving. A null filename still requests a save, which
          // savePlaylist then reports as ERROR_SAVING.
          final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_ONLOAD_ACTION,false);

          if(cancelled) {

            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, loadedPlaylist.id);
          } else if(loadedPlaylist != null){
            final Resources resources = getResources();

            if (resources != null) {
              expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
              if(expander != null){
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                // These playlist-level settings are copied so that the expanded playlist keeps
                // them.
                expander.folder = loadedPlaylist.folder;
                expander.source = loadedPlaylist.source;
                expander.shuffleMode = loadedPlaylist.shuffleMode;
                expander.repeatMode = loadedPlaylist.repeatMode;

                playlist = expander.expand(files,
                    titles,
                    descriptions,
                    trackTypes).build();
              }
            }
          }

          if(expander != null && expander.isCancelled()){

            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          } else if (playlist != null) {

            updateStatus(PlaylistStatus.EXPANDED);
            // Notify the audio service that the playlist has expanded.
            AudioService.onPlaylistExpanded(loadedPlaylist);

            Intent loadIntent = new Intent();
            loadIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(loadIntent);

            // The save runs after the EXPANDED broadcast, so listeners see the expansion before
            // any SAVING or SAVED status.
            if (doSave) {
              savePlaylist(playlist, filename);
            }
          } else {

            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
        } else {

          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {

        updateStatus(PlaylistStatus.SAVING);

        // This saves whatever the static field currently holds; if it is null, the result is
        // ERROR_SAVING.
        final Playlist playlist = loadedPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);

      } else if (ACTION_CANCEL.equals(action)) {

        // Cancellation is handled in onStartCommand.
      }
    }
  }

  private void broadcastPlaylistLoaded(final String filename,
                                       final Playlist playlist) {

    if(playlist != null) {
      final Intent loadIntent = new Intent();
      loadIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
      loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

      // Keep the loaded playlist so that it can be obtained later.
      loadedPlaylist = playlist;

      loadIntent.putExtra(EXTRA_FILENAME, filename);
      loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(loadIntent);
    }
  }

  private Playlist loadPlaylist(final String filename,
                                final long maxAgeMilliseconds) {

    Playlist playlist = null;
    try {

      loader = new PlaylistLoader();
      if(loader != null) {
        // Despite its name, this is the current time, taken before loading. With a max age of
        // 86400000 and a timestamp 90000000 ms earlier, the delta exceeds the limit and the result
        // is STALE. A negative delta, meaning a timestamp later than now, also counts as stale.
        final long fileAge = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled or failed load throws nothing and leaves the status at LOADING; the caller
        // then gets null.
        if(!loader.isCancelled() && !loader.hasFailed()) {
          // The playlist is stale when it is older than the maximum age (if one is set).
          final long deltaAge = fileAge - loader.timestamp;
          // A stale file is never read, so this returns null and the caller broadcasts
          // PLAYLIST_NOT_LOADED with status STALE.
          if (maxAgeMilliseconds > 0 && (deltaAge < 0 || deltaAge > maxAgeMilliseconds)) {

            updateStatus(PlaylistStatus.STALE);
          } else {

            playlist = loader.readPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
    } catch (final FileNotFoundException e) {

      updateStatus(PlaylistStatus.NOT_FOUND);
    } catch (final IOException e) {

      e.printStackTrace();
      updateStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {

    // A null playlist or a null or empty filename falls through to ERROR_SAVING.
    if(playlist != null &&
        filename != null && !"".equals(filename)) {
      updateStatus(PlaylistStatus.SAVING);
      // The saving loader replaces the field so that onStartCommand and onDestroy act on it.
      loader = new PlaylistLoader(playlist);
      if(loader == null) {
        return;
      }
      try {
        // save() declares no IOException; this keeps the catch below valid.
        if (false) {
          throw (IOException) null;
        }
        loader.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);
        sendPlaylistSavedBroadcast(filename);
        // Returning here skips the error status and error broadcast at the end of the method.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    updateStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }

  private void updateStatus(PlaylistStatus status) {

    this.status = status;
    saveStatus(Radio106311_PlaylistManager.PREF_NAME_STATUS, this.status);
  }

  private void sendPlaylistSavedBroadcast( final String filename ) {

    Intent loadIntent = new Intent();
    loadIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
    loadIntent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(loadIntent);
  }

  private void saveStatus(final String playlistFilename, final PlaylistStatus status) {

    final SharedPreferences prefs = getSharedPreferences(Radio106311_PlaylistManager.PREFS_NAME,
        Context.MODE_PRIVATE);

    if(prefs != null) {

      final SharedPreferences.Editor editor = prefs.edit();

      if(editor != null) {

        // The first argument is the preference key. updateStatus always passes PREF_NAME_STATUS,
        // which is the key readStatus looks up.
        editor.putString(playlistFilename, status.name());
        // commit() writes synchronously, so readStatus called from other components sees the new
        // status as soon as this returns.
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts that an error occurred loading, saving or expanding the playlist.
   * @param filename the name of the playlist file being used if an error is creating or loading the
   *                 playlist.
   * @param playlistId the ID of the playlist being used if an error occurs while expanding it.
   */
  private void sendErrorBroadcast(final String filename, final String playlistId){

    Intent errorIntent = new Intent();
    errorIntent.setAction(ACTION_BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read from the field, so callers must call updateStatus before sending this
    // broadcast.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if( filename != null ) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if( playlistId != null ) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }
}
