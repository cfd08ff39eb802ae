/*
 * Runs playlist load, expand and save requests one at a time, each arriving as an intent with a
 * LOAD, EXPAND, SAVE or CANCEL action. Every step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read
 * progress from any context without an instance. Outcomes go out as local broadcasts carrying
 * filename, playlist id or status extras. A loaded or expanded playlist becomes the process-wide
 * current playlist, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist call. CANCEL is
 * acted on in onStartCommand, outside the queue, by flagging the loader and expander.
 */
package com.mivorio.dev516441.app480089;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio106784_PlaylistManager extends IntentService {
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio106784_PlaylistManager() {
		super(Radio106784_PlaylistManager.class.getSimpleName());
	} // end of Radio106784_PlaylistManager()
	
	/**
	 * The max age of 0 switches off the staleness check in loadPlaylist, so the file is read
	 * however old its saved timestamp is; the intent still has to be passed to startService to
	 * run.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio106784_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // 0 = load regardless of age
		return intent;
	} // end of createLoadIntent(Context, String)
	
	/**
	 * Returns the playlist read from filename, or null when the load is cancelled, fails, is stale
	 * or throws; on success it sets FRESH and hands the playlist to AudioService, while
	 * onHandleIntent broadcasts it and makes it current.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		// Kept in the field, not a local, so onStartCommand and onDestroy can cancel it from the
		// main thread while the load runs here.
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus status = null;
		
		if (loader == null) return result;
		
		try {
			// Taken before the load starts, so the age does not include the time spent loading.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			// We've been interrupted, so return
			if (loader.isCancelled() || loader.hasFailed()) return result;
			
			// Example: now 10,000, timestamp 4,000 and limit 5,000 give an age of 6,000, over the
			// limit, so STALE and null. A negative age, a timestamp later than now, is also stale;
			// a limit of 0 or less skips the check.
			long playlistAgeMilliSecs = (now - loader.timestamp);
			if (maxAgeMilliSecs > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
				status = PlaylistStatus.STALE;
				setStatus(status);
				return result;
			} // end if
			
			result = loader.readPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(result);
		} catch(FileNotFoundException e) {
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			status = PlaylistStatus.ERROR_LOADING;
			e.printStackTrace();
		} // end try
		
		// A cancelled or failed load never sets status here, so it stays at LOADING as set by the
		// caller.
		if (status != null) setStatus(status);
		
		return result;
	} // end of loadPlaylist(String, long)
	
	public static String getActionPrefix() {
		return "com.mivorio.dev516441.app480089.Radio106784.PlaylistManager.";
	} // end of getActionPrefix()
	
	/**
	 * Replaces the shared playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} // end of setCurrentPlaylist(Playlist)
	
	/**
	 * Status moves from SAVING to SAVED, or to ERROR_SAVING on bad arguments or an IOException,
	 * and each outcome is broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// The error broadcast then carries ERROR_SAVING, and the filename only when it is not
		// null.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		} // end if

		setStatus(PlaylistStatus.SAVING);
		
		// Stored in the field, and onDestroy leaves it running while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} // end try
	} // end of savePlaylist(Playlist, String)
	
	/**
	 * The field feeds the EXTRA_STATUS of this instance's broadcasts; the preferences feed the
	 * static readers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	} // end of setStatus(PlaylistStatus)
	
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	} // end of sendPlaylistSaved(String)
	
	private void saveStatus(String key, PlaylistStatus value) {
		// commit writes synchronously, which is acceptable because every setStatus call comes from
		// the worker thread.
		SharedPreferences p = getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (p == null) return;
		
		SharedPreferences.Editor e = p.edit();
		if (e == null) return;
		
		e.putString(key, value.name());
		e.commit();
	} // end of saveStatus(String, PlaylistStatus)
	
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Relies on status being set just before; every caller calls setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	} // end of sendError(String, String)
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	} // end of isExpanding(ContextWrapper)
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // end of getCurrentPlaylist()

	/**
	 * Also reports true while EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return (result == PlaylistStatus.LOADING)
		    || (result == PlaylistStatus.EXPANDING);
	} // end of isLoading(ContextWrapper)

	/**
	 * Also reports true while EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		return (result == PlaylistStatus.SAVING)
		    || (result == PlaylistStatus.EXPANDING);
	} // end of isSaving(ContextWrapper)

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, Context.MODE_PRIVATE);
		// We may not have any preferences yet in which case return 'unknown'
		if (pref != null && pref.contains(STATUS_KEY)) {
			String s = pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(s);
		} // end if
		return result;
	} // end of readStatus(ContextWrapper)

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set before any intent is handled, since onCreate precedes onHandleIntent; broadcasts
		// stay within this app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this); 
	} // end of onCreate()
	
	@Override
	public void onDestroy() {
		// Cancels an unfinished load on destroy except during a save; an unfinished expansion is
		// cancelled regardless.
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel loading
		} // end if
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		} // end if
		super.onDestroy();
	} // end of onDestroy()

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		// LOADING is stored before the filename is checked, so an empty name goes LOADING then
		// ERROR_LOADING.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to one day.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			} // end if

			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// Checked only after loadPlaylist returns. Once CANCEL sets cancelled, it stays true
			// for this service instance, so later LOAD requests it handles are also reported as
			// cancelled.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			} // end if
			
			// A null result broadcasts NOT_LOADED with the status that explains it, such as STALE,
			// NOT_FOUND or ERROR_LOADING.
			if (playlist != null) {
				if (playlist != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				} // end if
			} else {
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
			} // end if
			
		} else if (ACTION_EXPAND.equals(action)) {
			// Builds a new playlist from the current one plus four string-array resources named by
			// id extras.
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist currentPlaylist = getCurrentPlaylist();
			
			// With no current playlist the error broadcast carries neither filename nor id.
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, null);
				return;
			} // end if
			
			String playlistId = currentPlaylist.id;
			
			// Missing extras default to 0, which getStringArray rejects with
			// Resources.NotFoundException.
			int contentResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename still honours the extra, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = ""
				.equals(filename)
				? false
				: intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, currentPlaylist.id);
			} else if (currentPlaylist != null) {
				final Resources res = getResources();
				
				if (res != null) {
					// Kept in the field so CANCEL or onDestroy can cancel the expansion while it
					// runs.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name); 
	
					if (expander != null) {
						final String[] filenames = res.getStringArray(contentResId);
						final String[] titles = res.getStringArray(titleResId);
						final String[] descriptions = res.getStringArray(descriptionResId);
						final String[] trackTypes = res.getStringArray(trackTypeResId);
						
						// Carries the folder, source, shuffle and repeat settings over to the
						// expanded playlist.
						expander.folder = currentPlaylist.folder;
						expander.source = currentPlaylist.source;
						expander.shuffleMode = currentPlaylist.shuffleMode;
						expander.repeatMode = currentPlaylist.repeatMode;
						
						expandedPlaylist = expander
							.expand(filenames, titles, descriptions, trackTypes)
							.build();
					} // end if
				} // end if
			} // end if
			
			// Checked after expand returns, so a cancel during expansion drops the result without
			// an EXPANDED broadcast.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendError(null, playlistId);
				return;
			} // end if
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(currentPlaylist);
				if (expandedPlaylist != null) {
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers calling getCurrentPlaylist get
					// the expanded playlist.
					Radio106784_PlaylistManager.currentPlaylist = expandedPlaylist;
					playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(playlistExpandedIntent);
				} // end if
				
				// Runs in the same request, so status goes EXPANDED, SAVING, then SAVED or
				// ERROR_SAVING, and a SAVED broadcast follows EXPANDED.
				if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
			} else {
				// Also reached when CANCEL came before expansion began, after the
				// CANCELLED_EXPANDING error already sent.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
				return;
			} // end if
		} else if (ACTION_SAVE.equals(action)) {
			// Writes the shared current playlist; a null playlist or filename ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist currentPlaylist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		} // end if
	} // end of onHandleIntent(Intent)
	
/**
 * Runs on the main thread as soon as the intent is delivered, while onHandleIntent waits on the
 * worker thread, so CANCEL reaches a running load or expansion without queueing behind it. The
 * CANCEL intent is still passed to super, which queues it, and onHandleIntent ignores it.
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
		cancelled = true;
		if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // Cancel loading
		if (expander != null) expander.cancel();
		stopSelf();
	} // end if
	
	return super.onStartCommand(intent, flags, startId);
} // end of onStartCommand(Intent, int, int)

/**
 * Private preferences file holding STATUS_KEY, written by instances and read by the static checks.
 */
static final String PLAYLISTMANAGER_PREFERENCES = "com.mivorio.dev516441.app480089.Radio106784.PlaylistManager";

private static final String PREFIX_ACTION_MAIN = "com.mivorio.dev516441.app480089.Radio106784.PlaylistManager.action.";

private android.support.v4.content.LocalBroadcastManager broadcastManager;

static final String ACTION_LOAD = (new StringBuilder(PREFIX_ACTION_MAIN)).append("LOAD").toString();
static final String ACTION_EXPAND = (new StringBuilder(PREFIX_ACTION_MAIN)).append("EXPAND").toString();
static final String ACTION_SAVE = (new StringBuilder(PREFIX_ACTION_MAIN)).append("SAVE").toString();
static final String ACTION_CANCEL = (new StringBuilder(PREFIX_ACTION_MAIN)).append("CANCEL").toString();

private static final String PREFIX_BROADCAST = "com.mivorio.dev516441.app480089.Radio106784.PlaylistManager.broadcast.";

static final String ACTION_BROADCAST_PLAYLIST_LOADED = (new StringBuilder(PREFIX_BROADCAST)).append("PLAYLIST_LOADED").toString();
static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = (new StringBuilder(PREFIX_BROADCAST)).append("PLAYLIST_NOT_LOADED").toString();
static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = (new StringBuilder(PREFIX_BROADCAST)).append("PLAYLIST_EXPANDED").toString();
static final String ACTION_BROADCAST_PLAYLIST_SAVED = (new StringBuilder(PREFIX_BROADCAST)).append("PLAYLIST_SAVED").toString();
static final String ACTION_BROADCAST_ERROR = (new StringBuilder(PREFIX_BROADCAST)).append("ERROR").toString();

private static final String PREFIX_EXTRA = "com.mivorio.dev516441.app480089.PlaylistManager.extra.";

static final String EXTRA_STATUS = (new StringBuilder(PREFIX_EXTRA)).append("STATUS").toString();
static final String EXTRA_FILENAME = (new StringBuilder(PREFIX_EXTRA)).append("FILENAME").toString();
static final String EXTRA_MAX_AGE_MILLISECS = (new StringBuilder(PREFIX_EXTRA)).append("MAX_AGE_MILLISECS").toString();
static final String EXTRA_PLAYLIST_ID = (new StringBuilder(PREFIX_EXTRA)).append("PLAYLIST_ID").toString();
 
static final String EXTRA_FILES_RES_ID = (new StringBuilder(PREFIX_EXTRA)).append("FILES_RES_ID").toString();
static final String EXTRA_TITLES_RES_ID = (new StringBuilder(PREFIX_EXTRA)).append("TITLES_RES_ID").toString();
static final String EXTRA_DESCRIPTIONS_RES_ID = (new StringBuilder(PREFIX_EXTRA)).append("DESCRIPTIONS_RES_ID").toString();
static final String EXTRA_TRACK_TYPES_RES_ID = (new StringBuilder(PREFIX_EXTRA)).append("TRACK_TYPES_RES_ID").toString();

static final String EXTRA_SAVE_AFTER_EXPANDING = (new StringBuilder(PREFIX_EXTRA)).append("SAVE_AFTER_EXPANDING").toString();

static final String STATUS_KEY = "STATUS"; 

/**
 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
 */
static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

/**
 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
 * setCurrentPlaylist callers in the process.
 */
private static Playlist currentPlaylist;

/**
 * Volatile because the worker thread and the main thread, in onStartCommand and onDestroy, both
 * touch these fields.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private volatile boolean cancelled;

private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;

} // end of class Radio106784_PlaylistManager
