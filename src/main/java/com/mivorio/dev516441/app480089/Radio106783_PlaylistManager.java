/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Each phase is reported by a local broadcast and written as a status name to private
 * SharedPreferences, where the static isLoading, isSaving and isExpanding helpers read it back. A
 * load stores its playlist in a static field. Expand builds a new playlist from four string-array
 * resources plus that playlist's folder, source and modes, and save writes it out, so both need a
 * prior load or setLoadedPlaylist. Cancel intents are caught in onStartCommand on the main thread
 * and set volatile flags that the worker checks after each step.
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

public class Radio106783_PlaylistManager extends IntentService {
    public static final String EXTRA_PREFIX = "com.mivorio.dev516441.app480089.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000, which fits in int arithmetic before
     * widening to long.
     */
    public static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PREFIX = "broadcast.";
    /**
     * Broadcasts go out with ACTION_PREFIX prepended to these values, so receivers must filter on
     * the combined string.
     */
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String PREFS_STATUS = "STATUS";

    public static final String ACTION_PREFIX = "com.mivorio.dev516441.app480089.Radio106783.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static Playlist loadedPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 makes loadPlaylist accept a saved copy however old it is.
     */
    static Intent newLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Radio106783_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent; 
    }

    public Radio106783_PlaylistManager() {
        super("Radio106783_PlaylistManager");
    }

    /**
     * Returns null when the copy is stale, missing, unreadable, cancelled or failed. In the
     * cancelled and failed cases it sets no status, so the LOADING set by the caller stays in
     * place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the default max age and a copy saved two hours earlier, age is
					// 7,200,000 and the playlist is read. A timestamp later than start gives a
					// negative age, which counts as STALE unless the max age is non-positive.
					long age = start - loader.timestamp;
					// A non-positive max age accepts a saved copy of any age
					if ((maxAgeMs <= 0) || (age >= 0 && age <= maxAgeMs)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist aPlaylist) {
        loadedPlaylist = aPlaylist;
    }

    /**
     * Stores the status in the field and in preferences; commit writes synchronously, so the
     * static query helpers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        putStatus(PREFS_STATUS, status);
    }

    /**
     * error stays true when the playlist or filename is missing or empty, or when save throws.
     * Those cases end in ERROR_SAVING plus an error broadcast; a successful save sends
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist aPlaylist, String aFileName) {
        boolean error = true;
        if (aPlaylist != null && aFileName != null && !"".equals(aFileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(aPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, aFileName);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(aFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(aFileName, null);
        }
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus aStatus = readStatus(c);
        return (aStatus == PlaylistStatus.EXPANDING); 
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus aStatus = readStatus(c);
        // EXPANDING also counts as loading here.
        return (aStatus == PlaylistStatus.LOADING) || (aStatus == PlaylistStatus.EXPANDING); 
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus aStatus = readStatus(c);
        // EXPANDING also counts as saving, since an expand may end with a save.
        return (aStatus == PlaylistStatus.SAVING) || (aStatus == PlaylistStatus.EXPANDING); 
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Otherwise it parses the enum name that
     * putStatus stored.
     */
    private static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev516441.app480089.Radio106783.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Radio106783_PlaylistManager.PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void sendPlaylistSaved(String aFileName) {
        Intent anIntent = new Intent();
        anIntent.setAction(ACTION_PREFIX + ACTION_PLAYLIST_SAVED);
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtra(EXTRA_FILENAME, aFileName);
        broadcaster.sendBroadcast(anIntent);
    }

    private void putStatus(String key, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev516441.app480089.Radio106783.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, val.name());
                edit.commit();
            }
        }
    }

    private void sendError(String aFileName, String aPlaylistId) {
        Intent anIntent = new Intent();
        anIntent.setAction(ACTION_PREFIX + ACTION_ERROR);
        anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so a receiver can tell which phase failed. The filename
        // and playlist id are added only when non-null.
        anIntent.putExtra(EXTRA_STATUS, status.name());
        if (aFileName != null) {
            anIntent.putExtra(EXTRA_FILENAME, aFileName);
        }
        if (aPlaylistId != null) {
            anIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        }
        broadcaster.sendBroadcast(anIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses broadcaster, so it has to be set here before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. That lets a
            // cancel reach the loader and expander while the worker thread is still busy with an
            // earlier intent.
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

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a running or pending load or expansion is
        // cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				// A missing or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist aPlaylist = loadPlaylist(filename, maxAgeMs);
					// Any one of the service flag, the loader or the expander being cancelled
					// turns the result into CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (aPlaylist != null) {
							if (aPlaylist != null) {
								Intent anIntent = new Intent();
								anIntent.setAction(ACTION_PREFIX + ACTION_PLAYLIST_LOADED);
								anIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = aPlaylist;
								anIntent.putExtra(EXTRA_FILENAME, filename);
								anIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
								broadcaster.sendBroadcast(anIntent);
							}
						} else {
							// Sent when loadPlaylist returned null. The status extra tells
							// receivers whether the copy was STALE, NOT_FOUND or ERROR_LOADING.
							Intent anIntent = new Intent();
							anIntent.setAction(ACTION_PREFIX + ACTION_PLAYLIST_NOT_LOADED);
							anIntent.addCategory(Intent.CATEGORY_DEFAULT);
							anIntent.putExtra(EXTRA_STATUS, status.name());
							anIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(anIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist aPlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (aPlaylist != null) {
					String netPlaylistId = aPlaylist.id;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					// Each array id defaults to 0, which is not a valid resource id, so callers
					// must supply all four for getStringArray to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, aPlaylist.id);
					} else if (aPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander copies the id, name, folder, source and shuffle and
							// repeat modes from the loaded playlist, so only the track lists come
							// from resources.
							expander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.name);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								expander.folder = aPlaylist.folder;
								expander.source = aPlaylist.source;
								expander.shuffleMode = aPlaylist.shuffleMode;
								expander.repeatMode = aPlaylist.repeatMode;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation seen during expansion wins over a built result, and is
					// reported with the id read before expanding.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, netPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(aPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the static playlist means a later SAVE or EXPAND works on
							// the expanded playlist.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, netPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load or expand left in the static field. A null
				// playlist or filename ends in ERROR_SAVING.
				Playlist aPlaylist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(aPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
}
