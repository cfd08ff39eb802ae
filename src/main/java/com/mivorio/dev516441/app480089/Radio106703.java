/*
 * Shows one playlist of radio and audio items in a RecyclerView, plays its tracks through a bound
 * AudioService and reflects their download and cache state through a bound AudioCacheService.
 * onCreate either builds the playlist from resource arrays at once or asks the
 * Radio106703_PlaylistManager service to load or expand it, and the result comes back as a local
 * broadcast to PlaylistManagerReceiver. onStart binds both services and registers the receivers,
 * and onStop undoes all of that. playerConnection and updateList reconcile this activity's
 * playlist with the one held by the service and start any requested auto-play once. Track info is
 * fetched while progress dialog 3 is shown, then displayed in dialog 2 from fields that survive
 * recreation. Ringtone-style actions go through the write-settings and storage-permission steps
 * before SetRingtoneService is started.
 */
package com.mivorio.dev516441.app480089;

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
 * Implements its own button listener and both adapter callbacks, so updateList passes this same
 * instance to PlaylistAdapter for track clicks and for building context menus.
 */
public class Radio106703 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean enabled = true;

	/**
	 * -1 means the app-name resource is not yet resolved; onCreate fills it from AppInfo, and both
	 * share paths use it for the fallback "listening to" text.
	 */
	int brandResId = -1;

	private AudioService audioService;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * consults it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private Playlist playlist;
	/**
	 * While a permission or write-settings prompt is open, holds the context-menu group id (1, 2
	 * or 3) and the track position it applies to; -1 in both means nothing is pending, and every
	 * exit path of the prompts resets them.
	 */
	private int pendingAction = -1;
	private int pendingItemId = -1;
	private boolean retainingInstance;
	/**
	 * Set true only on a fresh launch that did not come from the notification; playerConnection or
	 * updateList consumes it once to play track 0.
	 */
	private boolean startPlayback;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; when it is 0 or more it takes
	 * precedence over startPlayback and is reset to -1 after one use.
	 */
	private int autoPlayTrack = -1;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh entry, and also null when that entry was
	 * removed; startRefreshSpinner then records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshItem;
	/**
	 * Both flags are written to the saved state; needRefresh decides whether the refresh menu
	 * entry survives onCreateOptionsMenu.
	 */
	private boolean playlistExpandable;
	private boolean cacheConnected;
	private boolean needRefresh;

	private LocalBroadcastManager localBroadcastManager;
	private Toast toast = null;
	/**
	 * Starting tint values only; applyTheme, called from onCreate and onToolbarSwatchReady,
	 * overwrites both before the controls are tinted.
	 */
	private int iconTint = -536870913;
	private int activeTint = -536870913;
	private boolean serviceBound = false;
	/**
	 * Guards against a second bindService while a bind is already in flight; onStart and
	 * playTrackAt set it, and onStop clears it with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * A non-null receiver means it is registered with localBroadcastManager; onStart registers
	 * only null ones and onStop unregisters and nulls them, so none is registered twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * These flags are read both when the context menu is built and when an item is chosen, so a
	 * disabled action is neither offered nor carried out.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Started from cacheConnection once the cache service is bound, and cancelled and dropped in
	 * onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the UI thread, so runnables posted from background track-info
	 * callbacks run on that thread and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
	 * replays it and it survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	private AudioCacheService audioCacheService;
	/**
	 * Resolves the shuffle mode in order: the saved PLAYLIST_MODE preference, then the local
	 * playlist, then the service, then SEQUENTIAL. For example, with no preference saved and
	 * playlist null but the service bound in SHUFFLE, the result is SHUFFLE. A stored name that is
	 * not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
	    Playlist.ShuffleMode mode = null;
	    SharedPreferences prefs = getAudioPrefs();
	    if (prefs != null)
	    {
	        String savedMode = prefs.getString("PLAYLIST_MODE", null);
	        if (savedMode != null)
	            mode = Playlist.ShuffleMode.valueOf(savedMode);
	    }
	    if (mode == null)
	    {
	        if (playlist != null)
	            mode = playlist.shuffleMode;
	        else if (audioService != null)
	            mode = audioService.getShuffleMode();
	        else
	            mode = Playlist.ShuffleMode.SEQUENTIAL;
	    }
	    
	    return mode;
	}
	/**
	 * Handles the AudioService binding: refreshes the now-playing area, decides whether the
	 * service or this activity owns the playlist object, and then runs any pending auto-play
	 * request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// audioService may still be null after this line, so the checks below guard each use.
			audioService = (AudioService) binder.serviceRef.get();
			
			serviceBound = true;
			
			updateNowPlaying();
			
			// A service paused on this activity's playlist makes the elapsed time blink as soon as
			// the screen reconnects.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}
			
			if (playlist != null && audioService != null)
			{
				// See if audioService is using our Playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes over this activity's playlist, with auto-play off
				// so the handover alone starts nothing.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When both describe the same playlist, this activity switches to the
					// service's instance, so current index and state are read from and written to
					// one shared object, and the adapter is pointed at it too.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// Plays the requested track only when the service is stopped, or paused on a
				// different playlist, so reconnecting never interrupts audio already running from
				// this list; the request is cleared either way so it fires once.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying()))
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPlayback = false;
					
					return;
				}
				
				if (startPlayback)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying()))
						playTrackAt(0);
					startPlayback = false;
					
					return;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Handles the AudioCacheService binding; the sync task is started only after the cache file is
	 * selected and the activity's own cache file merged in, and only once audioCacheService is
	 * set, because the task reads that field.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			
			cacheConnected = true;
			
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio106703_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio106703.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheConnected = false;
			pendingTask = null;
		}
	};
	/**
	 * Refreshes the elapsed time (and the seek bar when present) once a second; it reposts itself
	 * only while the service reports playing, so pausing or stopping ends the loop. A position of
	 * -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				// Set the progress indicator if it's there
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					// Posting through the view runs the next tick on the UI thread one second
					// later.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					// If no seek bar, then show the current time instead
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Each tick flips the elapsed-time view between visible and invisible; blinking is started on
	 * Paused and stopped on Playing, Stopped and Preparing.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	private CacheRequest pendingTask;
	/**
	 * Last track info shown, kept as plain fields so dialog 2 can be rebuilt after recreation:
	 * written to the saved state in onSaveInstanceState and read back in onCreate. onPrepareDialog
	 * hides every section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * The uri compared by hasNewHtml; volatile so a write from any thread is seen by the next
	 * read. It is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Vertical scroll offset of the track info dialog; captured on save only while the dialog is
	 * showing and applied by onPrepareDialog after layout.
	 */
	int trackInfoScrollY;

	private View trackInfoView;

	private int toolbarColor;

	/**
	 * Returns "radio_event", built by lower-casing "Radio" and appending "_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Clears pendingTask on the given activity and returns the value just stored; the other static
	 * clear and reset helpers below follow the same pattern for their own fields.
	 */
	static CacheRequest clearPendingTask(Radio106703 activity)
	{
		activity.pendingTask = null;
		return null;
	}

	/**
	 * Fills the track-info fields the same way showTrackInfo does, but without posting, dismissing
	 * or showing any dialog. With a song title "Song", trackInfoTitle becomes the item title, two
	 * line separators, then "Song".
	 */
	static void applyStreamInfo(Radio106703 activity, AudioItem item, MediaResult result)
	{
		String shoutcast;
		if (result != null && result != MediaResult.empty())
		{
			String newLine = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
				activity.trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
			else
				activity.trackInfoTitle = item.title;
			// Builds five lines: online or offline (chosen by status != 0), current and unique
			// listeners, peak, maximum, and bitrate, each from a format resource.
			shoutcast = activity.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + activity.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine + activity.getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine + activity.getString(R.string.metadata_max_listeners, result.maxListeners) + newLine + activity.getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			activity.trackInfoTitle = item.title;
			shoutcast = "";
		}
		activity.trackInfoShoutcast = shoutcast;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
	}

	/**
	 * Returns the constant false and reads no state.
	 */
	static boolean access$2600()
	{
		return false;
	}

	/**
	 * True only when the cache service is bound, the path is non-empty, and the file at the path
	 * the service resolves for it exists on disk.
	 */
	static boolean cacheFileExists(Radio106703 activity, String path)
	{
		return activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getFilePath(path)).exists();
	}

	static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	/**
	 * Static route into the private showTrackInfo for code that holds only an activity reference.
	 */
	static void showStreamInfo(Radio106703 activity, AudioItem item, MediaResult result)
	{
		activity.showTrackInfo(item, result);
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
	 * service holds a playlist that is not this activity's object but is the same playlist as
	 * newPlaylist, the current index is carried over: kept when it still points at the item the
	 * service is playing, otherwise looked up in newPlaylist by item and then by uri. Example:
	 * service index 3 but current item found at 5 in newPlaylist, so newPlaylist's index becomes
	 * 5. A service playlist for a different list returns without changing the service.
	 */
	static void syncServicePlaylist(Radio106703 activity, Playlist newPlaylist)
	{
		if (activity.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.init();
				if (!servicePlaylist.matches((Object) activity.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem()))
					{
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOf(currentItem.uri);
						}
						else
							index = -1;
					}
					// Index -1 (nothing found) is set only if isValidIndex accepts it.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copies the service's playback state even when no index was carried, so the new
				// list shows the same playing or paused state.
				newPlaylist.state = activity.audioService.getState();
			}
			// Reached also when the service had no playlist, so the new list becomes the service's
			// list in that case as well.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.playerType = 3;
		}
	}

	/**
	 * Returns the constant true and reads no state.
	 */
	static boolean access$3400()
	{
		return true;
	}

	static boolean access$3800()
	{
		return true;
	}

	static boolean access$4200()
	{
		return false;
	}

	static int clearPendingAction(Radio106703 activity)
	{
		activity.pendingAction = -1;
		return -1;
	}

	/**
	 * Returns RepeatMode.OFF, the mode every playlist built or loaded in this class starts with.
	 */
	static Playlist.RepeatMode access$4500()
	{
		return Playlist.RepeatMode.OFF;
	}

	static int clearPendingItemId(Radio106703 activity)
	{
		activity.pendingItemId = -1;
		return -1;
	}

	static int resetTrackInfoScroll(Radio106703 activity)
	{
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearTrackInfoItem(Radio106703 activity)
	{
		activity.trackInfoItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio106703 activity)
	{
		activity.trackInfoTask = null;
		return null;
	}

	/**
	 * Stops the blink only when the view exists, and forces it visible afterwards because a tick
	 * may have left it invisible.
	 */
	static void stopBlinking(Radio106703 activity)
	{
		if (activity.blinkTimer != null && activity.currentTimeView != null)
		{
			activity.blinkTimer.stop();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up lazily, since onStop drops the reference; the time text is reset even
	 * when no seek bar exists.
	 */
	static void resetSeekBar(Radio106703 activity)
	{
		if (activity.seekBar == null)
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		if (activity.seekBar != null)
			activity.seekBar.setProgress(0);
		activity.setCurrentTimeText("0:00");
	}

	static void startBlinking(Radio106703 activity)
	{
		if (activity.blinkTimer != null)
			activity.blinkTimer.start();
	}

	static int clearAutoPlayTrack(Radio106703 activity)
	{
		activity.autoPlayTrack = -1;
		return -1;
	}

	static boolean clearStartPlayback(Radio106703 activity)
	{
		activity.startPlayback = false;
		return false;
	}
	
	/**
	 * Builds the share text for an item. With no title, the uri is used; otherwise any non-empty
	 * artist, album and year are added in brackets, comma-separated. Example: title "Song", artist
	 * "A", no album, year "1999" gives "Song (A, 1999)". When the item asks for its uri to be
	 * shared, it follows after a space. The result is wrapped in the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String s = "", s1;
		
		if (item != null)
		{
			String title = item.title;
			if (title == null || title.length() <= 0)
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					s = item.uri;
			}
			else
			{
				boolean validArtist = false, validAlbum = false, validYear = false;
				
				String artist1 = item.artist;
				if (artist1 != null && artist1.length() > 0)
					validArtist = true;
				
				String album = item.album;
				if (album != null && album.length() > 0)
					validAlbum = true;
				
				String year = item.year;
				if (year != null && year.length() > 0)
					validYear = true;
				
				if (validArtist || validAlbum || validYear)
				{
					s1 = title + " (";
					if (validArtist)
					{
						s1 += artist1;
						if (validAlbum)
							s1 += ", " + album;
						if (validYear)
							s1 += ", " + year;
					}
					else
					{
						if (validAlbum)
						{
							s1 += album;
							if (validYear)
								s1 += ", " + year;
						}
						else
						{
							if (validYear)
								s1 += year;
						}
					}
					
					title = s1 + ")";
				}
				
				if (item.shouldShareUri())
					s = (title.length() > 0 ? title + " " : title) + item.uri;
				else
					s = title;
			}
		}
		return getString(R.string.listening_to, s);
	}
	
	/**
	 * Second step of the ringtone, notification and alarm actions: checks storage write
	 * permission, asking for it when missing, or starts SetRingtoneService directly when granted.
	 * The group id doubles as the permission request code, so onRequestPermissionsResult can map
	 * codes 1, 2 and 3 back to the same sound type.
	 */
	private void setItemWithPermission(int type, int position)
	{
		pendingAction = type;
		pendingItemId = position;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
		        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showChoiceDialog(message, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingAction holds the same group id as type here, so the
									// result arrives with request code 1, 2 or 3.
									ActivityCompat.requestPermissions(Radio106703.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
									break;
								// Cancel and any other button both drop the pending request, as
								// does dismissing the dialog.
								case DialogInterface.BUTTON_NEGATIVE:
									pendingAction = -1;
									pendingItemId = -1;
									break;
								default:
									pendingAction = -1;
									pendingItemId = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingAction = -1;
							pendingItemId = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Permission already granted, so the work completes here and the pending fields are
			// cleared right after; a type outside 1 to 3 does nothing.
			int ringtoneType;
			switch (type)
			{
				case 1:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					startSetRingtoneService(position, ringtoneType);
					break;
				case 2:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					startSetRingtoneService(position, ringtoneType);
					break;
				case 3:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					startSetRingtoneService(position, ringtoneType);
					break;
			}
	
			pendingAction = -1;
			pendingItemId = -1;
		}
	}
	
	/**
	 * Finishes a track-info fetch: clears the task and item first since the fetch is over, then on
	 * the UI thread dismisses progress dialog 3, stores the formatted info in the fields, and
	 * shows dialog 2, whose onPrepareDialog reads those fields. A null or empty result gives just
	 * the item title and no stream section.
	 */
	private void showTrackInfo(final AudioItem item, final MediaResult result)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Dismiss progress dialog
					removeDialog(3);
	
					String shoutcast = "";
					if (result == null || result == MediaResult.empty())
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					else
					{
						String newLine = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
						else
							trackInfoTitle = item.title;
						shoutcast = getString((result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine + getString(R.string.metadata_bitrate, result.bitrate);
					}
					
					// Place the track info into the variables to save rotation and then show it
					// from there instead of re-creating it every rotation
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new info page always opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
	
					// Show track info dialog
					showDialog(2);
	
					hasNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Passes one listener for both buttons, so callers switch on which; back or an outside tap
	 * goes to the cancel listener instead.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
	        DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only while playing and the service holds
	 * this activity's playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlaylistPlaying();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null uri counts as new, and null always returns false.
	 */
	private boolean hasNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the request, then offers the system write-settings screen for this package; request
	 * code 50 brings control back to onActivityResult, which checks again.
	 */
	private void showWriteSettingsPrompt(int type, int position)
	{
		pendingAction = type;
		pendingItemId = position;
		
		String message = getString(R.string.write_settings_permission_request);
		showChoiceDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingAction = -1;
						pendingItemId = -1;
						break;
					default:
						pendingAction = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingAction = -1;
				pendingItemId = -1;
			}
		});
	}
	
	/**
	 * Sets the mode on the local playlist and on the service's playlist (they may be the same
	 * object), then commits it to PLAYLIST_MODE, which getPlaylistMode reads before anything else.
	 * A null or empty message shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
	
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
	
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
	
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
	
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Applies the repeat mode to the service and the local playlist, then commits it to
	 * REPEAT_MODE in the shared audio preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
	
		if (message != null && message.length() > 0)
			showToast(message);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Reuses one Toast instance, replacing its text on each call; null or empty text shows
	 * nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Checks, in order, external storage, a playlist, a valid track index, a non-live item and,
	 * for the ringtone type only, telephony; the first check that fails shows a toast and returns.
	 * When all pass, the item, the playlist folder and the RingtoneManager type go to
	 * SetRingtoneService.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	
			return;
		}
	
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	
			return;
		}
	
		AudioItem item = null;
	
		if (playlist.isValidIndex(trackIndex))
			item = playlist.getItem(trackIndex);
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	
			return;
		}
	
		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	
			return;
		}
	
		// Notification and alarm sounds are allowed without telephony; only the ringtone type
		// needs it.
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	
			return;
		}
	
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	
		startService(intent);
	}
	
	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	/**
	 * themeBackColor -1 means take the text colour of the toolbar theme (leaving iconTint
	 * unchanged if that theme attribute is absent); any other value is used as is. activeTint is
	 * the theme accent with iconTint as its fallback. Play, pause, stop, track title and elapsed
	 * time are tinted with iconTint.
	 */
	private void applyTheme(int themeBackColor)
	{
		if (themeBackColor == -1)
		{
			// Figure out whether the toolbar is black or white, and change icon tint color
			int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0)
			{
				iconTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
			}
		}
		else
			iconTint = themeBackColor;
		
		activeTint = iconTint;
		int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0)
		{
			activeTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), iconTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(iconTint);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconTint);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Moves the cursor to the track, then fetches the item through the adapter; nothing happens
	 * unless that item exists and the service is bound. The service receives the playlist and a
	 * play command with TRACK_INDEX.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		// recyclerView is set in onCreate, so this assumes onCreate has run.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(trackIndex);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
			// Dropping the cached title view makes updateNowPlaying write the new track's title,
			// because it sets the title only when this reference is null.
			trackTitleView = null;
			
			// If not bound yet, the bind completes in playerConnection, which calls
			// updateNowPlaying itself.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();
		}
	}

	/**
	 * statusText keeps the last title so onSaveInstanceState can store it and onCreate can restore
	 * it.
	 */
	private void setTrackTitle(String newText)
	{
		statusText = newText;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(newText);
	}
	
	/**
	 * Labels the three RingtoneManager types used by this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	
	/**
	 * Asks the playlist manager service to rebuild the playlist from the resource arrays named in
	 * the extras. A skeleton playlist with the same path, shuffle mode and owner class goes
	 * through the manager's static slot rather than the intent. The result arrives as
	 * PLAYLIST_EXPANDED and is saved to the JSON file; the spinner started here stops on that
	 * broadcast or on ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio106703_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.path = "Radio106703/radio_playlist_7";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		
		Radio106703_PlaylistManager.setLoadedPlaylist(expander.build());

		int fileResId = R.array.Radio106703_track_files;
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", fileResId);
		int titleResId = R.array.Radio106703_track_titles;
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", titleResId);
		int descriptionResId = R.array.Radio106703_track_descriptions;
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionResId);
		int trackTypeResId = R.array.Radio106703_track_types;
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypeResId);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106703_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first call and otherwise swaps its playlist, then restores the saved
	 * scroll position. If the service is bound it runs the same one-shot auto-play rule as
	 * playerConnection, autoPlayTrack before startPlayback.
	 */
	private void updateList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106703));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		
		// Without a playlist or a bound service, any pending auto-play waits for playerConnection.
		if (playlist == null || audioService == null)
			return;
		
		if (autoPlayTrack >= 0)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
			// Starts only if the service is stopped, or paused on a different playlist, so audio
			// already playing from this list is not restarted.
			if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				playTrackAt(autoPlayTrack);
			autoPlayTrack = -1;
		}
		else if (startPlayback)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
			if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				playTrackAt(0);
		}
		else
			return;
	
		startPlayback = false;
	}
	
	/**
	 * A fixed preferences file name not tied to this class, so anything opening the same name sees
	 * the same PLAYLIST_MODE and REPEAT_MODE values.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads the activity's own preferences written by saveListState; with nothing saved it scrolls
	 * to position 0.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}
	
	/**
	 * Saves the first fully visible row (0 when none is fully visible), plus the playlist state
	 * and current index; runs on every pause and before a refresh.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Means the service holds this activity's playlist, not that audio is currently running.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before Android M no special grant exists, so writing settings is treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Shows the spinner at once when the refresh item exists, otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		boolean waitForMenuAction = false;
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		else
			waitForMenuAction = true;
		
		startProgressWhenReady = waitForMenuAction;
	}
	
	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}
	
	/**
	 * Refreshes title, elapsed time and buttons only while the service holds this activity's
	 * playlist. The title is taken from the service only when trackTitleView is null, which holds
	 * after playTrackAt and after onStop. While playing it starts the one-second progress loop.
	 */
	private void updateNowPlaying()
	{
		if (audioService == null || !isPlaylistPlaying())
			return;
		
		if (audioService.hasCurrentTrack())
		{
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			
			int position = audioService.getPosition();
			String positionString;
			if (position != -1)
				positionString = TimeFormatter.format(position);
			else
				positionString = "0:00";
			setCurrentTimeText(positionString);
			
			if (audioService.isPlaying())
			{
				if (currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			setCurrentTimeText("0:00");
		}
		
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	/**
	 * Hands the playlist to the manager through its static slot and asks it to write it to the
	 * JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.action.SAVE", null, this, Radio106703_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106703_playlist.json");
		
		Radio106703_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(intent);
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public final void onTrackClick(int position)
    {
		if (position < 0)
			return;

		playTrackAt(position);
    }

	/**
	 * Each context entry carries the action in its group id (6 info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share) and the track position in its item id; onContextItemSelected decodes both.
	 * An invalid position adds nothing.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneEnabled)
		{
			if (hasTelephony()) // i.e. if there is a cell radio, not just wifi
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationSoundEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		
		if (alarmSoundEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		
		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio106703_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Delegates to the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Code 50 returns from the write-settings screen. If the grant is now in place and a request
	 * is pending, the flow moves on to the storage-permission step; without the grant the request
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingAction != -1 && pendingItemId != -1)
				{
					setItemWithPermission(pendingAction, pendingItemId);
				}
			}
			else
			{
				pendingAction = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play sends the playlist's current index to the service. Prev and next go to the service only
	 * when it holds this playlist; otherwise they just move the local cursor and redraw the list,
	 * and without a playlist they show a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		
		final int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null)
				{
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
				startService(intent);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					return;
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					return;
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE starting from the resolved mode, so a saved
			// preference wins over the playlist's own field.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or mode
			// counts as OFF.
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		    
			switch (mode)
			{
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
	 * Decodes the action from the group id and the track position from the item id; an item id of
	 * -1 and any unknown group go to the superclass. Every known group returns true, even when its
	 * checks lead to no action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);
		
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 1:
			{
				if (!ringtoneEnabled)
					break;
				
				// Write-settings access is checked first; storage permission is handled afterwards
				// by setItemWithPermission.
				if (!canWriteSettings())
				{
					showWriteSettingsPrompt(groupId, position);

					break;
				}

				setItemWithPermission(groupId, position);

				break;
			}
			case 2:
			{
				if (!notificationSoundEnabled)
					break;
				
				if (!canWriteSettings())
				{
					showWriteSettingsPrompt(groupId, position);

					break;
				}

				setItemWithPermission(groupId, position);

				break;
			}
			case 3:
			{
				if (!alarmSoundEnabled)
					break;
				
				if (!canWriteSettings())
				{
					showWriteSettingsPrompt(groupId, position);
					
					break;
				}
				
				setItemWithPermission(groupId, position);

				break;
			}
			// Shares the selected track's text even when it is not the one playing; the app-name
			// text is used if the built text is empty.
			case 4:
			{
				if (!shareEnabled)
					break;
				
				Intent intent = null;
				int messageId = 0;
				
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null)
					{
						String shareText = buildNowPlayingText(item2);
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, AppInfo.getAppName(this, brandResId));

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					}
					else
					{
						messageId = R.string.error_could_not_get_selected_item;
						
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					messageId = R.string.error_no_playlist;
					
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null)
				{
					startActivity(intent);
				}

				break;
			}
			case 6:
			{
				if (playlist != null)
				{
					final AudioItem item2 = playlist.getItem(position);
					if (item2 != null)
					{
						// Remembers the item and opens progress dialog 3; onPrepareDialog for that
						// id starts the fetch.
						trackInfoItem = item2;
						showDialog(3);
					}
				}
				
				break;
			}
			case 11:
			{
				if (playlist == null)
					break;
				
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null && item2.isDownloadable())
				{
					if (item2.type.isLiveStream())
					{
						// Live stream, nothing to prepare
					}
					else
					{
						// Download-then-play: the PLAY intent carries the track index, player
						// type, playlist id, manager prefix, title and a PendingIntent that loads
						// the saved playlist file, and is itself wrapped in a PendingIntent given
						// to the cache service as the autoplay target. Fresh IdGenerator request
						// codes keep each PendingIntent from being matched to an earlier one,
						// since extras alone do not make them distinct.
						int requestCode = IdGenerator.next();
						
						// Sends a command to the audiocacheservice to download the file and then
						// play it using the autoplay intent
						
						Playlist playlist2 = playlist;
						String itemTitle = item2.title;
						
						Intent playAction = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this, AudioService.class);
						playAction.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);
						playAction.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
						if (playlist2 != null)
							playAction.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", playlist2.id);
						String prefix = Radio106703_PlaylistManager.getPrefix();
						playAction.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX", prefix);
						if (itemTitle != null && !itemTitle.isEmpty())
							playAction.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", itemTitle);

						Intent loadIntent = Radio106703_PlaylistManager.createLoadIntent(this, "Radio106703_playlist.json");
						
						// Make it a PendingIntent for the playAction since it has to live beyond the scope of this method
						PendingIntent pendingLoad = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playAction.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
						
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playAction, 0);
						if (pendingPlay != null)
						{
							// The bound service is called directly; otherwise the same request is
							// sent as a DOWNLOAD command that starts the cache service.
							if (audioCacheService != null)
								audioCacheService.download(item2.uri, false, true, pendingPlay);
							else
							{
								Intent download = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item2.uri);
								download.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
								download.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(download);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				if (playlist == null)
					break;
				
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null && item2.isDownloadable())
				{
					if (item2.type.isLiveStream())
					{
						// Live stream, nothing to prepare
					}
					else
					{
						// Queues a download without autoplay, either directly or through a
						// DOWNLOAD command.
						if (audioCacheService != null)
							audioCacheService.requestDownload(item2.uri);
						else
						{
							Intent intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item2.uri);
							intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; no command-intent route is used here.
				if (playlist == null || audioCacheService == null)
					break;
				
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null)
				{
					audioCacheService.cancelDownload(item2.uri);
				}
				break;
			}
			case 19:
			{
				if (playlist == null)
					break;
				
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null)
				{
					if (audioCacheService != null)
						audioCacheService.deleteCache(item2.uri);
					else
					{
						Intent intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", item2.uri);
						startService(intent);
					}
				}
				break;
			}
			// Pause applies only when the position is the service's current track in this
			// activity's playlist; other rows are ignored.
			case 16:
			{
				if (audioService == null)
					break;
				
				boolean currentTrackIsActive = false;
				if (playlist != null)
				{
					// Determine if current track is active or not
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
						if (playlist.isCurrentIndex(position))
							currentTrackIsActive = true;
				}

				if (!currentTrackIsActive)
					break;
				
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			}
			case 17:
			{
				if (audioService == null)
					break;
	
				boolean currentTrackIsActive = false;
				if (playlist != null)
				{
					// Determine if current track is active or not
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
						if (playlist.isCurrentIndex(position))
							currentTrackIsActive = true;
				}

				if (!currentTrackIsActive)
					break;
				
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			}

			// Both group ids start playback of the chosen row.
			case 15:
			case 14:
			{
				playTrackAt(position);

				break;
			}
			// Resets a track's saved progress to 0. For the service's current track playback is
			// stopped first; for other tracks only the stored progress changes, and only while the
			// cache service is bound. The list is redrawn when something changed.
			case 18:
			{
				if (audioService == null || playlist == null)
					break;
				
				// Reset position
				boolean dirty = false;
				boolean currentTrackIsActive = false;
				// Determine if current track is active or not
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
					if (playlist.isCurrentIndex(position))
						currentTrackIsActive = true;

				if (currentTrackIsActive)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();

					if (audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
					
					dirty = true;
				}
				else
				{
					if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						dirty = true;
					}
				}

				if (dirty)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}

				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}
	
	/**
	 * Sets up the controls and the list, restores track-info and menu state, reads the launch
	 * extras, then either builds the playlist now or leaves it to the playlist manager, whose
	 * result arrives by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio106703_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// Inflates the radio controls into the stub; the stub is hidden only if inflation
			// returns null.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View stubResult = stub.inflate();
			if (stubResult == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (brandResId == -1)
			brandResId = AppInfo.getAppNameResId(this);
		
		// The local flag also becomes true while a fetch was in progress (a saved trackInfoItem);
		// together with the field it picks the load's maximum age below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A recreated activity or a launch from the notification must not start playback by
		// itself.
		startPlayback = (savedInstanceState == null && !fromNotification);
		
		// When the manager is not already loading or expanding: an expandable playlist is
		// requested from the JSON file, with a maximum age of 0 while track info is showing or
		// being fetched; otherwise the playlist is built from resources at once and listed.
		if (!Radio106703_PlaylistManager.isLoadingOrExpanding(this))
		{
    		// See if automatic pre-loaded playlist should be used
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio106703_track_types, R.array.Radio106703_track_files);
			if (playlistExpandable)
			{
    			needRefresh = true;
    			
    			long maxAge;
    			if (!this.showingTrackInfo && !showingTrackInfo)
    				maxAge = 86400000L; // 24h in ms
    			else
    				maxAge = 0;
    			Intent loadIntent = new Intent("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.action.LOAD", null, this, Radio106703_PlaylistManager.class);
    			loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106703_playlist.json");
    			loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    			startService(loadIntent);
			}
			else
			{
    			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    			expander.path = "Radio106703/radio_playlist_7";
    			expander = expander.fromResources(this, R.array.Radio106703_track_files, R.array.Radio106703_track_titles, R.array.Radio106703_track_descriptions, R.array.Radio106703_track_types);
    			
    			expander.source = Playlist.PlaylistSource.AUTOMATIC;
    			expander.shuffleMode = getPlaylistMode();
    			expander.repeatMode = Playlist.RepeatMode.OFF;
    			expander.ownerClassName = getClass().getName();
    			playlist = expander.build();

    			updateList();
			}
		}
		else
		{
			// The manager is busy, so the playlist will arrive by broadcast; only a fresh start
			// recomputes the flags, since a recreation restored them above.
			if (savedInstanceState == null)
			{
    			playlistExpandable = Playlist.isExpandable(this, R.array.Radio106703_track_types, R.array.Radio106703_track_files);
    			needRefresh = playlistExpandable;
			}
			if (Radio106703_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			int rotation = display.getRotation();
			lastRotation = rotation;
		}
		// -1 takes the icon tint from the toolbar theme until onToolbarSwatchReady supplies a
		// colour.
		applyTheme(-1);
	}
	
	/**
	 * Id 2 is the track-info dialog; its view is kept in trackInfoView so onPrepareDialog can fill
	 * it and onSaveInstanceState can read its scroll. Id 3 is the progress dialog shown during a
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int which)
							{
								// Clear the track info flag
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								// Clear the track info flag
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
				// showDialog(3) creates a fresh one.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancel the task and clear flag
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							
							removeDialog(3);
						}
					}
				});
				break;
			default:
	            dialog = super.onCreateDialog(id);
				break;
	
		}
		return dialog;
	}

	/**
	 * Keeps the share entry (as an always-shown icon) only when shareMenuVisible, and the refresh
	 * entry only when needRefresh; a spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		boolean showAa = false;
			
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, showAa);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running fetch and drops the service reference before the superclass teardown.
	 */
	@Override
	public void onDestroy()
	{
		// Cleanup
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
	
		audioService = null;
	
		super.onDestroy();
	}

	/**
	 * The shuffle entries leave handled false, so the superclass also receives them; the other
	 * entries here report handled themselves.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean handled = false;
	    switch (item.getItemId())
	    {
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;

				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);

				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);

				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}

				break;
			}
			case R.id.refresh:
			{
				// Saves the scroll position before the rebuild so updateList can restore it.
				saveListState();
				expandPlaylist();
				handled = true;

				break;
			}
			// Prefers the service's now-playing text unless it equals the no_track text, appending
			// the uri when the item allows it; without a current service track it builds the text
			// from the local current item. Empty text falls back to the app name.
			case R.id.share:
			{
				String intentText = "";

				boolean badService = (audioService == null);
				
				if (!badService && audioService.hasCurrentTrack())
				{
					String serviceTitle = audioService.getNowPlayingText();
					if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
						intentText = getString(R.string.listening_to, serviceTitle);
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.shouldShareUri())
					{
						if (intentText.length() > 0)
							intentText += " ";
						
						intentText += audioItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						intentText = buildNowPlayingText(currentItem);
					}
				}
				
				if (intentText.length() == 0)
					intentText = getString(R.string.listening_to, AppInfo.getAppName(this, brandResId));
					
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, intentText);
				
				startActivity(intent);
				handled = true;

				break;
			}
			case R.id.stop:
			{
				boolean badService = (audioService == null);
				
				if (!badService)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;

				break;
			}
			default:
				break;
	    }
	    
	    return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		// Saving on every pause keeps the scroll position and current track in the preferences
		// even if the activity is then destroyed.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Fills dialog 2 from the stored fields, or starts the fetch for dialog 3. Each section's
	 * heading, divider and text are shown together or hidden together, depending on whether its
	 * string is empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// Set the title
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
	            
				// Show either artist info or nothing
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				// Show either album info or nothing
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				// Show either year info or nothing
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				// Show either shoutcast info or nothing
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				
				// Show either description or nothing
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is applied after the next layout pass, since the
							// description's height is unknown until then.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Starts the fetch for trackInfoItem. Live streams use StreamInfoTask2 unless their
			// uri equals lastBadHtml, in which case an empty result is shown at once; assets use
			// AssetInfoTask on a file descriptor; other items use StreamInfoTask. No item posts
			// the error runnable.
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				final boolean isLiveStream = item.type.isLiveStream();
				
				if (isLiveStream)
				{
					if (hasNewHtml(item.uri))
					{
						trackInfoItem = item;
						
						Radio106703StreamInfoListener successCallback = new Radio106703StreamInfoListener(this, item);
						
						StreamInfoTask2 streamTask = new StreamInfoTask2(successCallback);
						
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, MediaResult.empty());
					}
				}
				else
				{
					// Save item and get the info for it
					trackInfoItem = item;
					
					Radio106703TrackInfoListener successCallback = new Radio106703TrackInfoListener(this, item);
					
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(successCallback);
						trackInfoTask = assetTask;
						
						try
						{
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// An asset path is prefixed with the playlist folder when one is set,
							// e.g. folder "radio" and uri "a.mp3" open "radio/a.mp3".
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;
							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Radio106703TrackInfoFallback(this, item));
							}
						}
					}
					else
					{
						StreamInfoTask streamTask = new StreamInfoTask(successCallback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Radio106703TrackInfoError(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Codes 1, 2 and 3 match the group ids used as request codes in setItemWithPermission; a grant
	 * starts the service for pendingItemId. The pending fields are cleared for every code,
	 * including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtoneService(pendingItemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingAction = -1;
		pendingItemId = -1;
	}
	
	/**
	 * Ad state is reset on restart only for expandable playlists.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
			AdManager.reset();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
	 * is written and onCreate falls back to 0. A fetch in progress is saved as its item so
	 * onCreate can reopen the flow.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
		
		if (trackInfoItem != null)
			savedState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
            // Save the scroll position so we can recreate it later
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefresh);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	/**
	 * Binds the cache service on every start, paired with the unbind in onStop. The player service
	 * is bound only when neither bound nor binding, with a START intent carrying player type 3.
	 * The three receivers are registered before updateNowPlaying.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		playerMode = PodcastPreferences.getPlayerType(this);
		
		// Connect to audio service and try to start it
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			
			Intent intent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updateNowPlaying();
	}

	/**
	 * Unbinds the cache service, saves an expandable playlist unless the manager is saving or
	 * expanding, cancels the sync, unbinds the player and unregisters every receiver.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		unbindService(cacheConnection);
		cacheConnected = false;
		
		if (playlistExpandable && !Radio106703_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropping the cached views makes the next start look them up again, and lets
		// updateNowPlaying write the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * A back colour of -1 leaves the controls' background alone; the text colour goes to
	 * applyTheme, which treats -1 as "derive from the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBackColor, int toolbarTextColor)
    {
        if (toolbarBackColor != -1)
        {
            toolbarColor = toolbarBackColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyTheme(toolbarTextColor);
    }
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Reconciles cache records with files on disk and with playback, on a background thread
	 * reading the activity's fields. It returns whether any record changed so onPostExecute can
	 * redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio106703 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean dirty = false;
			Playlist playlist2 = activity.playlist;
			if (playlist2 != null && activity.audioCacheService != null)
			{
				boolean storageReady = CacheSettings.isCacheEnabled();
				boolean autoPrepareEnabled = CacheSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With the service on a different playlist, AudioItem.empty() is compared
					// instead of a real current item.
					AudioItem current = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int index = 0;
					int count = activity.playlist.size();
					// isCancelled is checked on every item, so the cancel in onStop ends the loop
					// early.
					while (index < count && !isCancelled())
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean equalsCurrent = audioItem.isSameAs(current);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem item = activity.audioCacheService.getItem(uri);
								if (item.downloaded)
								{
									boolean fileIsGood = false;
									// With the cache disabled, fileIsGood stays false, so every
									// downloaded item is marked not downloaded.
									if (storageReady)
									{
										if (activity.audioCacheService != null)
											if (item.fileName != null && item.fileName.length() > 0)
												if (new File(activity.audioCacheService.getFilePath(item.fileName)).exists())
													fileIsGood = true;
									}
									if (!fileIsGood)
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										dirty = true;
									}
								}
								else
								{
									// A record in DOWNLOADED state but not flagged downloaded is
									// flagged when its file exists, and reset to NONE otherwise.
									if (item.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileIsGood = false;
										if (storageReady)
										{
											if (activity.audioCacheService != null)
												if (item.fileName != null && item.fileName.length() > 0)
													if (new File(activity.audioCacheService.getFilePath(item.fileName)).exists())
														fileIsGood = true;
										}
										if (fileIsGood)
											activity.audioCacheService.setItemDownloaded(uri, true);
										else
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										dirty = true;
									}
								}
								CacheItem.CacheState state = item.state;
								
								// Queued records are downloaded when auto-download is on, except
								// for live streams and non-downloadable items.
								if (autoPrepareEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable())
									{
										if (!audioItem.type.isLiveStream())
										{
											activity.audioCacheService.requestDownload(audioItem.uri);
										}
									}
								}
								else
								{
									// A PLAYING or STREAMING record that is not the service's
									// current track of this playlist is set to STOPPED.
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										if (!playlistsMatch || !equalsCurrent)
										{
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											dirty = true;
										}
								}
							}
							// The current track's record follows the service: PLAYING or STREAMING
							// while playing, PAUSED while paused, unchanged otherwise.
							if (playlistsMatch)
								if (equalsCurrent)
								{
									if (activity.audioService.isPlaying())
									{
										CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
										if (activity.audioService.isStreaming())
											newState = CacheItem.CacheState.STREAMING;
										activity.audioCacheService.setItemStatus(uri, newState);
										dirty = true;
									}
									else if (activity.audioService.isPaused())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
										dirty = true;
									}
								}
						}
						index++;
					}
				}
				else
				{
					// Without a bound player service only the file-existence checks run; playing
					// and queued states are left as they are.
					int index = 0;
					int count = activity.playlist.size();
					while (index < count && !isCancelled())
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									boolean fileIsGood = false;
									if (storageReady)
									{
										if (activity.audioCacheService != null)
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
												if (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
													fileIsGood = true;
									}
									if (!fileIsGood)
									{
										activity.audioCacheService.setItemDownloaded(uri, false);
										dirty = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean fileIsGood = false;
										if (storageReady)
										{
											if (activity.audioCacheService != null)
												if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
													if (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
														fileIsGood = true;
										}
										if (fileIsGood)
											activity.audioCacheService.setItemDownloaded(uri, true);
										else
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										dirty = true;
									}
								}
							}
						}
						
						index++;
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return dirty;
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the UI thread; the list is redrawn only when the sync changed something and
			// was not cancelled.
			Boolean dirty = (Boolean) result;
			if (!isCancelled() && dirty && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Mirrors player broadcasts into the controls, ignoring every broadcast while the service
	 * holds a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlaylistPlaying())
				return;
			
			if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
				intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);

				// A missing STATE extra makes valueOf throw, since Enum.valueOf rejects null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
				switch(state)
				{
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkTimer != null)
						{
							if (currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							if (currentTimeView != null)
							{
							    blinkTimer.stop();
							    currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// Stopped clears the title, unless it is already null or shows the
						// no_track text.
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
							break;
						
						setTrackTitle("");
						
						break;
					}
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null)
						{
							if (currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				
				// Every state change redraws the list so rows can show the new playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action))
			{
				int position;
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra shows as position 0.
					position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; while the service is stopped and a real
				// title is shown, the title is blanked as the Stopped case does.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
    }
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
    }

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED replace the playlist with the
	 * one in the manager's static slot, reset repeat to OFF, reapply the shuffle mode and hand it
	 * to the service. NOT_LOADED falls back to expanding, and ERROR stops the spinner only for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean currentTrackIsActive = false;
				// Computed against the old playlist before it is replaced; a service with no
				// playlist also counts as active.
				if (audioService != null)
					currentTrackIsActive = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist returnedPlaylist = Radio106703_PlaylistManager.getLoadedPlaylist();
				if (returnedPlaylist != null)
				{
					playlist = returnedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(Radio106703.this, playlist);

					updateList();

					// A freshly loaded playlist is written back to the JSON file straight away.
					savePlaylist();

					if (currentTrackIsActive)
					{
						// Reached only with a non-null audioService, since currentTrackIsActive
						// stays false without one.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					// Restores the blink when the service was paused on this playlist.
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
						blinkTimer.start();
				}
			}
			else if ("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean currentTrackIsActive = false;
				if (audioService != null)
					currentTrackIsActive = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist returnedPlaylist = Radio106703_PlaylistManager.getLoadedPlaylist();
				if (returnedPlaylist != null)
				{
					playlist = returnedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(Radio106703.this, playlist);

					updateList();

					if (currentTrackIsActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stops the spinner whether or not a playlist was returned.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev516441.app480089.Radio106703.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
				if (statusText == null)
					return;
				
				// A status name that is not a PlaylistStatus constant makes valueOf throw; a
				// missing status returns early above.
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				
				switch (status)
				{
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
				}
			}
		}
	}
}
