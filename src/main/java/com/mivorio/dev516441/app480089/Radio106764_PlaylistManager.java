/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. onStartCommand runs on the main thread for every
 * intent first: a CANCEL intent sets the cancel flag, cancels the active loader and expander, and
 * stops the service, while all intents go on to onHandleIntent. LOAD reads a file and, if it is
 * fresh, stores the result in the static currentPlaylist. EXPAND and SAVE both start from that
 * static playlist. Every status change is written to the volatile field and to shared preferences,
 * so the static isLoading, isSaving and isExpanding checks can read it from any context.
 */
package com.mivorio.dev516441.app480089;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio106764_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared across service instances. It is replaced only by a successful LOAD,
	 * a successful EXPAND, or setCurrentPlaylist, and it stays null until one of these happens.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Holds the last value written by setStatus; the error and not-loaded broadcasts copy it into
	 * their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, never cleared in this class, so every later LOAD or EXPAND handled by
	 * the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers
	 * depend on that order.
	 */
	private LocalBroadcastManager broadcastManager;


    public Radio106764_PlaylistManager() {
        super("Radio106764_PlaylistManager");
    }

    /**
     * Returns null on cancel, loader failure, stale data, a missing file or an IO error, and the
     * status tells these cases apart. A failed or cancelled loader leaves the status unchanged. A
     * maxAgeMillis of zero or less skips the age check.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		// If the loader was not created (should not occur), skip this method and return null
		if (loader == null) {
			return playlist;
		}

		// Add any loading status code here: keep it prior to the call to the loader startLoading() method
		try {
			// The age is measured from the moment before loading starts, so the time spent reading
			// the file does not count toward the age.
			long millisNow = System.currentTimeMillis();
			loader.load(this, fileName);

			// The loader can be cancelled from the main thread through its state while load is
			// running.
			if (loader.isCancelled() || loader.hasFailed()) {
				// Loading was cancelled or the loader is in an error mode, so skip further processing and
				// return null
				return playlist;
			}

			long ageMillis = millisNow - loader.timestamp;
			// Example: now=1,000,000 and timestamp=900,000 give age 100,000, which is within one
			// day (86,400,000), so the result is FRESH. A timestamp later than now gives a
			// negative age, which is STALE.
			if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// A missing file is not logged; the NOT_FOUND status reaches receivers through the
			// PLAYLIST_NOT_LOADED broadcast.
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

    /**
     * Every action and broadcast string is this prefix plus a suffix, so senders and receivers
     * must build the full string the same way.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev516441.app480089.Radio106764.PlaylistManager." ;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		Radio106764_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name fails before any loader is created. The error
	 * broadcast leaves out the FILENAME extra when the name is null.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		return;
    	}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so onDestroy sees this save loader, but it skips cancelling
		// it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		// If the loader was not created (should not occur), skip the rest of this method
		if (loader == null) {
			return;
		}

		try {
            loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Stores the status in memory and on disk. broadcastError reads the field, so it must be
	 * called after the matching setStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		// Make sure this method is only called by a single designated thread to
		// avoid concurrency issues
		this.status = status;
		saveStatus("STATUS", status);
	}

    private void broadcastPlaylistSaved(String playlistName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction (Radio106764_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", playlistName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Uses the same preferences file name as readStatus. commit writes synchronously, so a status
     * check made right after sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev516441.app480089.Radio106764.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored by enum name and parsed back with valueOf. Renaming a constant would make
				// valueOf throw on a previously stored value.
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction (Radio106764_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errorIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Sets a max age of 0, which turns off the freshness check. A LOAD intent without this extra
	 * uses one day instead.
	 */
	static Intent createLoadIntent (Context context, String fileName) {
		Intent intent = new Intent (Radio106764_PlaylistManager.getActionPrefix() + "action.LOAD", null,
				context, Radio106764_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev516441.app480089.Radio106764.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences == null || !preferences.contains("STATUS")) {
			return defaultStatus;
		} else {
			return PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}



	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up a local broadcast manager to send local broadcast messages
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Any expander is cancelled if it is pending or running, but the loader is left alone while
	 * the status is SAVING, so an active save runs on.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Cancel any running loader or expander before destroying the service.
			// A saving task is not cancelled.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

    /**
     * IntentService calls this on its single worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
			return;
		}
        final String action = intent.getAction();
        if ((Radio106764_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
        	setStatus(PlaylistStatus.LOADING);

        	String fileName = intent.getStringExtra(
        			"com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME");
        	// One day is used when the intent carries no max-age extra.
        	long maxAge = DateUtils.DAY_IN_MILLIS;
        	maxAge = intent.getLongExtra(
        			"com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS",
        			maxAge);
        	if (fileName == null || "".equals(fileName)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(fileName, null);
                return;
        	}
        	Playlist playlist = loadPlaylist(fileName, maxAge);

        	// Cancellation is checked before the null result. A cancelled load also returns null,
        	// and it should report CANCELLED_LOADING rather than not-loaded.
        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        		// Playlist loading cancelled
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(fileName, null);
                return;
        	} else if (playlist == null) {
        		// The STATUS extra carries what loadPlaylist left, for example STALE, NOT_FOUND or
        		// ERROR_LOADING. It stays LOADING when the loader failed without throwing.
        		Intent loadedIntent = new Intent();
        		loadedIntent.setAction (Radio106764_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		loadedIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS", status.name());
    			loadedIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", fileName);
        		broadcastManager.sendBroadcast(loadedIntent);
                return;
        	} else {
        		// Playlist loaded
        		if (playlist != null) {
            		// Send a broadcast message stating that the playlist was loaded
            		Intent loadedIntent = new Intent();
            		loadedIntent.setAction (Radio106764_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            		// Keep a reference to the playlist in a static field of the class
            		Radio106764_PlaylistManager.currentPlaylist = playlist;

            		loadedIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", fileName);
            		loadedIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            		broadcastManager.sendBroadcast(loadedIntent);
        		}
        		return;
        	}

        } else if ((Radio106764_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Expands the playlist from the last successful LOAD, or from setCurrentPlaylist;
        	// without one it fails at once.
        	Playlist playlist = Radio106764_PlaylistManager.currentPlaylist;

    		if (playlist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}

        	String playlistId = playlist.id;
        	// Ids of string array resources. The four arrays go to expand in files, titles,
        	// descriptions, types order.
        	int files = intent.getIntExtra(
        			"com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", 0);
        	int titles = intent.getIntExtra(
        			"com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", 0);
        	int descriptions = intent.getIntExtra(
        			"com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        	int types = intent.getIntExtra(
        			"com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        	String fileName = intent.getStringExtra(
        			"com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME");
        	boolean saveAfterExpand;
        	// A missing name gives null, and "".equals(null) is false, so the flag is still read.
        	// savePlaylist then rejects the null name with ERROR_SAVING.
        	if ("".equals(fileName)) {
        		saveAfterExpand = false;
        	} else {
        		saveAfterExpand = intent.getBooleanExtra(
        			"com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        			false);
        	}

        	Playlist expandedPlaylist = null;

        	// Check if task cancelled before even attempting to process it
    		if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlist.id);
    		} else {
        		Resources res = getResources();
        		if (res != null) {
	        		// The expander copies folder, source, shuffle and repeat modes from the source
	        		// playlist, so the built playlist keeps them.
	        		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	        		if (expander != null) {
		        		String[] fileUrls = res.getStringArray (files);
		        		String[] trackNames = res.getStringArray (titles);
		        		String[] trackDetails = res.getStringArray (descriptions);
		        		String[] trackTypes = res.getStringArray (types);
		        		expander.folder = playlist.folder;
		        		expander.source = playlist.source;
		        		expander.shuffleMode = playlist.shuffleMode;
		        		expander.repeatMode = playlist.repeatMode;
		        		expandedPlaylist = expander.expand (fileUrls, trackNames, trackDetails, trackTypes).build();
	        		}
        		}
        	}

        	// Cancellation is checked first, because a cancelled expansion may also yield no
        	// playlist.
        	if (expander != null && expander.isCancelled()) {
        		// Playlist expansion cancelled
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
        		return;
        	} else if (expandedPlaylist == null){
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
                return;
        	} else {
        		// Expansion was successful
        		setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
        		if (expandedPlaylist != null) {
	        		// Send a broadcast message stating that the playlist was expanded
	        		Intent expandedIntent = new Intent();
	        		expandedIntent.setAction (Radio106764_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	        		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

	        		// Keep a reference to the playlist in a static field of the class
	        		Radio106764_PlaylistManager.currentPlaylist = expandedPlaylist;

	        		expandedIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	        		broadcastManager.sendBroadcast(expandedIntent);
        		}

        		// Now save the expanded playlist to a file
        		if (saveAfterExpand) {
        			savePlaylist (expandedPlaylist, fileName);
        		}

        		return;
        	}

        } else if ((Radio106764_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
        	// Set before savePlaylist so that isSaving is already true before its checks;
        	// savePlaylist sets SAVING again once the checks pass.
        	setStatus(PlaylistStatus.SAVING);
        	Playlist playlist = Radio106764_PlaylistManager.currentPlaylist;
        	String fileName = intent.getStringExtra(
        			"com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME");
        	savePlaylist(playlist, fileName);
        	return;

        } else if ((Radio106764_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
        	// All cancel work is done in onStartCommand on the main thread; by the time this
        	// queued intent arrives there is nothing left to do.
        	return;
        }
    }

	/**
	 * Runs on the main thread before the intent is queued. This lets a CANCEL reach the loader or
	 * expander while another intent is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((Radio106764_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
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

}
