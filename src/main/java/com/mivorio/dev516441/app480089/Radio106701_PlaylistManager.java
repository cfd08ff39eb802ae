/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts and a status name kept in shared preferences. A load reads
 * a named file and rejects it as stale when it is older than the requested age; on success its
 * result becomes the shared current playlist. An expand builds a fuller playlist from four
 * string-array resources using the current playlist's settings, and can save it afterwards; a save
 * writes the current playlist to a file. A cancel request is handled when it arrives rather than
 * in the queue, so the running job reports cancellation.
 */
package com.mivorio.dev516441.app480089;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio106701_PlaylistManager extends IntentService {
   /**
    * Action strings choose the job in onHandleIntent, and each starts with the prefix returned by
    * getActionPrefix.
    */
   public static final String ACTION_LOAD = "com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.action.LOAD";
   public static final String ACTION_EXPAND = "com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.action.EXPAND";
   public static final String ACTION_SAVE = "com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.action.SAVE";
   public static final String ACTION_CANCEL = "com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.action.CANCEL";
   /**
    * Sent only through the local broadcast manager; error and not-loaded broadcasts carry the
    * status name in EXTRA_STATUS.
    */
   public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_ERROR = "com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.broadcast.ERROR";

   /**
    * For a load, a max age of 0 or less turns off the staleness test and a missing one means one
    * day; the four resource ids name string arrays used by expand.
    */
   public static final String EXTRA_FILENAME = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_STATUS = "com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS";

   /**
    * Holds the last status name so the static is* queries work from any context, even when the
    * service is not running.
    */
   public static final String PREFS_NAME = "com.mivorio.dev516441.app480089.Radio106701.PlaylistManager";
   public static final String PREF_STATUS = "STATUS";

   /**
    * Shared by all callers: it is replaced on a successful load or expand and through
    * setCurrentPlaylist, and both save and expand read it.
    */
   private static Playlist currentPlaylist;
   /**
    * These fields are volatile because onStartCommand writes them on the main thread while
    * onHandleIntent runs on the worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set in onCreate; every broadcast helper depends on it.
    */
   private LocalBroadcastManager broadcaster;
   private volatile boolean cancelled;

   /**
    * Creates an intent that loads the given playlist file without checking its age.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      // Passing 0 makes loadPlaylist skip the age check, unlike an intent without the extra, which
      // falls back to one day.
      Intent intent = new Intent(ACTION_LOAD, null, context, Radio106701_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }

   public Radio106701_PlaylistManager() {
      super("Radio106701_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();

      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While the status is SAVING, the loader holds the playlist being written and is left alone;
      // otherwise any running or pending load and any active expansion are marked cancelled before
      // the service goes away.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null) {
            if (loader.isRunning() || loader.isPending()) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }
      }

      if (expander != null) {
         if (expander.isRunning() || expander.isPending()) {
            expander.cancel();
         }
      }

      super.onDestroy();
   }

   @SuppressWarnings("ConstantConditions")
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final long DEFAULT_LOAD_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 1 day
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_MAX_AGE_MILLISECS);
            // A missing or empty filename fails at once with ERROR_LOADING, and no loader is
            // created.
            if (filename == null || filename.equals("")) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               // Cancellation is checked after the load returns, because a cancel can arrive on
               // the main thread at any time during it. Any of the three signals turns the outcome
               // into CANCELLED_LOADING, even if a playlist was read.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else {
                  if (playlist != null) {
                     broadcastPlaylistLoaded(filename, playlist);
                  } else {
                     // Without cancellation, a null result carries the status loadPlaylist set
                     // (NOT_FOUND, STALE or ERROR_LOADING), or LOADING if the loader itself
                     // reported a failure.
                     broadcastPlaylistNotLoaded(filename);
                  }
               }
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the shared current playlist, not one carried in the intent; savePlaylist
            // reports ERROR_SAVING if there is none or the filename is missing or empty.
            savePlaylist(currentPlaylist, filename);
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // A snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot swap it
            // out mid-expansion; with none, the expansion fails at once with ERROR_EXPANDING.
            final Playlist loadedPlaylist = currentPlaylist;
            String playlistId = null;
            if (loadedPlaylist != null) {
               playlistId = loadedPlaylist.id;
               // A missing resource id comes back as 0.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename turns off saving. A missing filename still reaches savePlaylist
               // when the flag is set, and savePlaylist then reports ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(filename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, loadedPlaylist.id);
                  playlist = null;
               } else if (loadedPlaylist != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     // The new expander is stored in the field so onStartCommand and onDestroy can
                     // cancel it. It takes the folder, source, shuffle and repeat settings from
                     // the loaded playlist.
                     expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                     if (expander != null) {
                        final String[] files =  resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.folder = loadedPlaylist.folder;
                        expander.source = loadedPlaylist.source;
                        expander.shuffleMode = loadedPlaylist.shuffleMode;
                        expander.repeatMode = loadedPlaylist.repeatMode;
                        // The four arrays go to expand as parallel lists, and build returns the
                        // new playlist.
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // Cancellation is checked before success, so a cancelled expansion is never
               // reported as expanded, even if it produced a playlist.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else {
                  if (playlist != null) {
                     setStatus(PlaylistStatus.EXPANDED);
                     // AudioService gets the playlist the expansion started from, while
                     // currentPlaylist and the broadcast get the new one; any save happens only
                     // after the expanded broadcast.
                     AudioService.onPlaylistExpanded(loadedPlaylist);
                     broadcastPlaylistExpanded(playlist);
                     if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                  } else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_CANCEL.equals(action)) {
            // Ignore - dealt with in onStartCommand.
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * The shared prefix of the action and broadcast strings, for receivers that match on it.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev516441.app480089.Radio106701.PlaylistManager.";
   }

   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      loader = new Playlist.PlaylistLoader();
      if (loader == null)
         return null;

      // Start a new load
      Playlist playlist = null;
      try {
         // The time is read before loading, so the age is measured from the start of the load.
         long currentTime = System.currentTimeMillis();
         loader.load(this, filename);
         if (loader.isCancelled() || loader.hasFailed()) {
            playlist = null;
         } else {
            long age = currentTime - loader.timestamp;
            // Example with the one-day default of 86,400,000 ms: a file stamped 90,000,000 ms
            // earlier is over the limit and becomes STALE. A timestamp later than now gives a
            // negative age and is also stale.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
               playlist = null;
               setStatus(PlaylistStatus.STALE);
            } else {
               // Only a fresh file is read into a playlist, and AudioService is told about it
               // before the caller broadcasts.
               playlist = loader.readPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            }
         }
      } catch (FileNotFoundException ex) {
         // A missing file is reported as NOT_FOUND rather than an error; any other I/O failure
         // becomes ERROR_LOADING.
         playlist = null;
         setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
         ex.printStackTrace();
         playlist = null;
         setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || filename.equals("")) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);

      // The loader field is reused for the save, so a cancel arriving now marks this save's
      // loader, and onDestroy leaves it alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
         return;

      try {
         loader.save(this, filename);
         // SAVED is stored before the broadcast, so receivers that query the status see it.
         setStatus(PlaylistStatus.SAVED);
         broadcastPlaylistSaved(filename);
      } catch (IOException ex) {
         ex.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Lets other components set the playlist that save and expand work on.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
      if (playlist != null) {
         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_LOADED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);

         // The playlist is made current before the broadcast, so receivers can fetch it with
         // getCurrentPlaylist; the intent itself carries only the filename and id.
         currentPlaylist = playlist;
         intent.putExtra(EXTRA_FILENAME, filename);
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         broadcaster.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistNotLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The reason comes from the status field, set earlier by loadPlaylist.
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(intent);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded(Playlist playlist) {
      if (playlist != null) {
         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);

         // As with a load, the expanded playlist becomes current before receivers hear about it.
         currentPlaylist = playlist;
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         broadcaster.sendBroadcast(intent);
      }
   }

   /**
    * The filename and id are added only when known, so receivers must treat both as optional; the
    * status name tells them which job failed and how.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

      broadcaster.sendBroadcast(intent);
   }

   /**
    * Keeps the in-memory status and the stored copy in step; commit writes at once on the worker
    * thread.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      saveStatus(PREF_STATUS, newStatus);
   }

   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      // Expansion counts as both loading and saving, so callers checking either one see the
      // service as busy.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   private void saveStatus(String prefKey, PlaylistStatus status) {
      final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor prefsEditor = preferences.edit();
         if (prefsEditor != null) {
            prefsEditor.putString(prefKey, status.name());
            prefsEditor.commit();
         }
      }
   }

   /**
    * Returns UNKNOWN when no status has been stored yet; otherwise turns the saved name back into
    * the enum.
    */
   private static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (preferences != null && preferences.contains(PREF_STATUS))
         status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

      return status;
   }
}
