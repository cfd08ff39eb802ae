/*
 * Holds one MediaPlayer at a time: startTrack releases the old one, builds a new one from an
 * asset, a cached file or the stream URL, and prepares it asynchronously, and onPrepared starts it
 * only if it is still the current player. setState mirrors each state into the playlist,
 * broadcasts it with the now-playing text, runs the once-a-second position updates and moves the
 * service in and out of the foreground. When a PLAY names a playlist other than the one held, the
 * service fires the given PendingIntent, waits for a loader broadcast, then takes the playlist
 * from the static loadedPlaylist.
 */
package com.mivorio.dev516441.app480089;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/*
 * Plays the tracks of a playlist with a MediaPlayer. Activities bind to it (action START) and send it
 * the actions PLAY, PAUSE, STOP, NEXT and PREVIOUS; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Stopped is both the starting state and the one stopPlayback ends in; hasCurrentTrack treats
	 * every other state as having a track.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.mivorio.dev516441.app480089.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev516441.app480089.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev516441.app480089.audio.action.STOP";
	private static final String ACTION_NEXT = "com.mivorio.dev516441.app480089.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.mivorio.dev516441.app480089.audio.action.PREVIOUS";

	/**
	 * Extras a PLAY intent may carry; the three playlist extras only take effect together.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev516441.app480089.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev516441.app480089.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev516441.app480089.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * Each is sent through LocalBroadcastManager with CATEGORY_DEFAULT added.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev516441.app480089.broadcast.ERROR";

	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 480089;

	// The playlist a PlaylistManager loaded last (set from its worker thread).
	private static Playlist loadedPlaylist;

	/**
	 * Taken from the bind or PLAY intent, kept when the extra is absent, and echoed in each state
	 * broadcast.
	 */
	public int playerType;

	/**
	 * The getters read these from other threads; methods copy playlist into a local once so it
	 * can't change between the null check and its use.
	 */
	private volatile Playlist playlist;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile AudioItem currentItem;
	private volatile boolean streaming;
	private boolean autoPlay;
	private MediaPlayer player;
	private BroadcastReceiver playlistLoadReceiver;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Runs on the main looper and reposts itself only while Playing, so any other state ends the
	 * loop.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
				intent.putExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", getPosition());
				broadcast(intent);
				handler.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * All three static methods lock the class, so a receiver reads the value last set.
	 */
	static synchronized void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// The source playlist was expanded into a new one (its activity hands that over): the loaded copy is out of date.
	static synchronized void onPlaylistExpanded(Playlist source) {
		// Once this is cleared, a pending load's receiver finds null and broadcasts an error
		// instead of playing the outdated list.
		if (loadedPlaylist != null && loadedPlaylist.isSamePlaylist(source)) {
			loadedPlaylist = null;
		}
	}

	private static synchronized Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// -1 when absent; play then falls back to the current track or the first one.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Loads only when all three extras are present and the id differs from the held
			// playlist's; otherwise the held playlist plays, or an error is broadcast when there
			// is none.
			if (playlistId != null && prefix != null && loadIntent != null
					&& (playlist == null || !playlistId.equals(playlist.id))) {
				loadAndPlay(playlistId, prefix, loadIntent, index);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// Pause applies only while Playing; a PAUSE during Preparing is dropped.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
			Playlist p = playlist;
			// With no playlist, or an empty one, NEXT and PREVIOUS do nothing.
			if (p != null && p.size() > 0) {
				if (ACTION_NEXT.equals(action)) {
					p.next(Playlist.AdvanceReason.MANUAL);
				} else {
					p.previous();
				}
				// An index of -1 after the move stops playback and the service.
				if (p.getCurrentIndex() != -1) {
					startTrack(p.getCurrentIndex());
				} else {
					stopPlayback();
				}
			}
		}
		// START_NOT_STICKY: if the process is killed, the system doesn't restart the service with
		// a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The load receiver goes first, so a late reply can't start a player on a destroyed
		// service.
		cancelPlaylistLoad();
		releasePlayer();
		state = PlaybackState.Stopped;
		handler.removeCallbacks(positionUpdater);
		stopForeground(true);
		super.onDestroy();
	}

	// Has the PlaylistManager load the playlist the intent names, then plays the track in it.
	private void loadAndPlay(final String playlistId, String prefix, PendingIntent loadIntent, final int index) {
		// Only one load waits at a time; a new PLAY drops the earlier receiver.
		cancelPlaylistLoad();
		// Actions are built from the caller's prefix: "x." gives "x.broadcast.PLAYLIST_LOADED".
		final String loadedAction = prefix + "broadcast.PLAYLIST_LOADED";
		IntentFilter filter = new IntentFilter(loadedAction);
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistLoadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any of the three replies ends the wait; only LOADED with a playlist of the same
				// id plays, while NOT_LOADED, ERROR or another id broadcast an error.
				cancelPlaylistLoad();
				Playlist loaded = getLoadedPlaylist();
				if (loadedAction.equals(intent.getAction()) && loaded != null && playlistId.equals(loaded.id)) {
					setPlaylist(loaded);
					play(index);
				} else {
					broadcastError(getString(R.string.error_no_playlist));
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistLoadReceiver, filter);
		try {
			// The receiver is registered before sending, so a quick reply isn't missed.
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			cancelPlaylistLoad();
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	private void cancelPlaylistLoad() {
		if (playlistLoadReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadReceiver);
			playlistLoadReceiver = null;
		}
	}

	// Plays the track at index (the current one when invalid); resumes it when it is the paused current track.
	private void play(int index) {
		Playlist p = playlist;
		if (p == null || p.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// An out-of-range index, such as -1 from a PLAY without TRACK_INDEX, becomes the current
		// index when that is valid, else 0.
		if (!p.isValidIndex(index)) {
			index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
		}
		// With the same index and the same item on a live player, a Paused track resumes and a
		// Playing or Preparing one is left alone, so PLAY never restarts the current track.
		if (player != null && state != PlaybackState.Stopped && p.isCurrentIndex(index)
				&& AudioItem.areSame(p.getItem(index), currentItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack(index);
	}

	private void startTrack(int index) {
		Playlist p = playlist;
		// Callers have already checked that playlist is non-null and index usable; the old player
		// is released before the new one replaces it.
		releasePlayer();
		p.setCurrentIndex(index);
		AudioItem item = p.getItem(index);
		currentItem = item;
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				streaming = false;
				// Assets open relative to the playlist's folder: folder "music" and uri "a.mp3"
				// open "music/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(p.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				// A stored cache file that still exists plays locally; otherwise the uri is
				// streamed and streaming is set.
				String file = getCachedFile(item.uri);
				streaming = file == null;
				player.setDataSource(streaming ? item.uri : file);
			}
			// Preparing is broadcast before prepareAsync, so listeners see it before Playing.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Any setup failure stops the service and reports the exception text.
			fail(e.toString());
		}
	}

	// @return the file the audio cache holds for uri, or null
	private static String getCachedFile(String uri) {
		// Only the index the cache service holds under "audio_cache.dat" is consulted.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if (cache != null && cache.isStored(uri)) {
			String path = cache.getFilePath(uri);
			// The index may still list a file that is gone, so the file itself is checked too.
			if (path.length() > 0 && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignores a late callback from a player that was already replaced.
		if (mp == player) {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Playlist p = playlist;
		if (mp != player || p == null) {
			return;
		}
		// the playlist's repeat and shuffle modes choose the next track, or none
		if (p.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
			// In ONE_TRACK mode the index is left as it is, so the same track starts again.
			p.next(Playlist.AdvanceReason.MANUAL);
		}
		if (p.getCurrentIndex() != -1) {
			startTrack(p.getCurrentIndex());
		} else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail("Playback error " + what + " (" + extra + ")");
		}
		// Returning true marks the error as handled, so MediaPlayer doesn't also call
		// onCompletion.
		return true;
	}

	private void fail(String message) {
		stopPlayback();
		broadcastError(message);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Ends the service itself through stopSelf, not just playback; the Stopped broadcast is sent
	 * only when the state actually changes.
	 */
	void stopPlayback() {
		releasePlayer();
		currentItem = null;
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
		stopSelf();
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Playlist p = playlist;
		if (p != null) {
			p.state = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra("com.mivorio.dev516441.app480089.extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
		intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
		// Removing first keeps at most one updater loop: Playing posts a fresh one and every other
		// state leaves none.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			handler.post(positionUpdater);
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			// Paused leaves the foreground but keeps the notification; Preparing and Stopped
			// remove it.
			stopForeground(newState != PlaybackState.Paused);
		}
	}

	// Shows what plays; a tap reopens the playing station.
	private android.app.Notification buildNotification() {
		// Channels exist from API 26; creating one again with the same id only updates it.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getNowPlayingText())
				.setOngoing(true);
		Playlist p = playlist;
		if (p != null && p.name != null) {
			// The playlist's name is used as the class name of the activity to open, with a
			// fromNotification extra set to true.
			Intent intent = new Intent().setClassName(this, p.name);
			intent.putExtra("fromNotification", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
			// PendingIntent and update its extras.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	PlaybackState getState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	boolean hasCurrentTrack() {
		return state != PlaybackState.Stopped;
	}

	boolean isStreaming() {
		return streaming;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getNowPlayingText() {
		AudioItem item = currentItem;
		if (item == null || state == PlaybackState.Stopped) {
			return getString(R.string.no_track);
		}
		// An empty or null title falls back to the uri.
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	// @return the position in the current track in milliseconds, or -1
	int getPosition() {
		MediaPlayer mp = player;
		// Only Playing and Paused have a position; Preparing and Stopped give -1.
		return mp != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? mp.getCurrentPosition() : -1;
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	Playlist.ShuffleMode getShuffleMode() {
		Playlist p = playlist;
		// SEQUENTIAL when no playlist is held.
		return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		Playlist p = playlist;
		// Without a playlist the mode is dropped, not kept for later.
		if (p != null) {
			p.repeatMode = repeatMode;
		}
	}
}
