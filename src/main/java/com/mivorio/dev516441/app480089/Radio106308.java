/*
 * Runs a radio playlist screen that lists tracks in a RecyclerView and drives a bound AudioService
 * for playback and a bound AudioCacheService for downloads. The playlist is either built straight
 * from resource arrays or obtained from Radio106308_PlaylistManager, which loads, expands and
 * saves it and reports back through local broadcasts that PlaylistManagerReceiver handles. onStart
 * binds both services and registers the receivers, and onStop unbinds and unregisters them, so
 * service-dependent code checks audioService and audioCacheService for null. Once the cache
 * service connects, CacheSyncTask reconciles cache records with files on disk and with the current
 * playback. Menu and context-menu handlers cover sharing, downloads, track info dialogs and a
 * permission chain for setting a ringtone.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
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

public class Radio106308 extends MivorioActivity implements
		android.view.View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Background pass that brings each playlist item's cache record into line with the files on
	 * disk and the audio service's playback state. owner must be set before execute(), as
	 * cacheConnection does. The task returns a boxed flag that says whether any record changed,
	 * and onPostExecute uses it to decide whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Activity whose playlist and services are read; every access in the task goes through
		 * this reference.
		 */
		Radio106308 owner;

		@Override
		protected final Object doInBackground(Object aobj[]) {
			Playlist current = owner.playlist;
			boolean changed = false;
			// Nothing runs unless both a playlist and a bound cache service exist; otherwise
			// changed stays false and the list is not redrawn.
			if (current != null && owner.audioCacheService != null) {
				// Both settings are read once, so a whole pass applies the same cache and
				// auto-download rules to every item.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With the audio service bound, the pass also syncs playing, streaming and paused
				// states; without it, the else branch only reconciles downloaded flags.
				if (owner.audioService != null) {
					// When the service is playing another playlist, the item from
					// AudioItem.empty() is compared instead of the service's current item.
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem;
					if (samePlaylist)
						currentItem = owner.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int k = owner.playlist.size();
					changed = false;
					for (int l = 0; l < k; l++) {
						// Checked per item so that cancel(true) from onStop ends the loop early on
						// a long playlist.
						if (isCancelled())
							break;
						AudioItem item = owner.playlist.getItem(l);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (owner.audioCacheService.hasItem(uri)) {
							CacheItem cacheitem = owner.audioCacheService.getItem(uri);
							// A downloaded flag is kept only while caching is enabled and the
							// cached file still exists. For example, after caching is turned off,
							// every flagged item is set to not downloaded and the list is marked
							// changed.
							if (cacheitem.downloaded) {
								if (!(cacheEnabled && owner.cacheFileExists(cacheitem.fileName))) {
									owner.audioCacheService.setItemDownloaded(uri, false);
									changed = true;
								}
							} else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && owner.cacheFileExists(cacheitem.fileName))
									owner.audioCacheService.setItemDownloaded(uri, true);
								else
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							// The state is read from the record fetched above, before the updates
							// in this iteration.
							CacheItem.CacheState state = cacheitem.state;
							// Queued items are handed to the download queue only when
							// auto-download is on and the item is downloadable and not a live
							// stream.
							if (autoDownload
									&& state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream())
									owner.audioCacheService
											.requestDownload(item.uri);
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !isCurrentItem)) {
								owner.audioCacheService
										.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped service leaves the status
						// as it is.
						if (samePlaylist && isCurrentItem) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming())
									owner.audioCacheService
											.setItemStatus(uri,
													CacheItem.CacheState.STREAMING);
								else
									owner.audioCacheService
											.setItemStatus(uri,
													CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setItemStatus(uri,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service, only the downloaded-flag rules from the branch
					// above are applied.
					int i = owner.playlist.size();
					changed = false;
					for (int j = 0; j < i; j++) {
						if (isCancelled())
							break;
						AudioItem item = owner.playlist.getItem(j);
						if (item == null)
							continue;
						String uri = item.uri;
						if (owner.audioCacheService.hasItem(uri)) {
							CacheItem cacheitem = owner.audioCacheService.getItem(uri);
							if (cacheitem.downloaded) {
								// Consistent records skip the changed flag, so an unchanged list
								// is not redrawn.
								if (cacheEnabled && owner.cacheFileExists(cacheitem.fileName))
									continue;
								owner.audioCacheService.setItemDownloaded(uri, false);
							} else {
								// Records that are neither flagged nor in the DOWNLOADED state
								// need no change.
								if (cacheitem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && owner.cacheFileExists(cacheitem.fileName))
									owner.audioCacheService.setItemDownloaded(uri, true);
								else
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			// Autoboxed to Boolean; onPostExecute casts it back.
			return changed;
		}

		/**
		 * A cancelled run does nothing further, so a list left behind by onStop is not touched.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			// doInBackground returns the boxed flag on every path, so this unboxing does not meet
			// null.
			Boolean changed = (Boolean) obj;
			// The list is redrawn only for a run that finished, changed at least one record, and
			// still has a RecyclerView.
			if (!isCancelled() && changed.booleanValue()
					&& owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles AudioService broadcasts that onStart registers. Every action is ignored unless the
	 * service is playing this activity's playlist, so playback of another list does not change
	 * this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED"
					.equals(s)) {
				String s3 = intent
						.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev516441.app480089.extra.PLAYER_TYPE",
						0);
				// Enum.valueOf throws NullPointerException if the STATE extra is missing and
				// IllegalArgumentException if it is not a constant name.
				switch (AudioService.PlaybackState.valueOf(s3)) {
				// While preparing, the title shows the service's text, the pause button shows, and
				// the seek bar and clock restart from zero.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				// On stop, the title is cleared unless it already shows the no_track text.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				// updatePlaybackUi restarts the once-a-second progress updates.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// A paused track shows the play button and makes the time display blink.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// After any state change the rows are redrawn so their status icons match.
				// recyclerView is dereferenced without a null check here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED"
					.equals(s)) {
				// The SEEK_POSITION extra defaults to 0. The seek bar can be null after onStop, so
				// only the clock text is updated then.
				if (seekBar != null) {
					int j = intent
							.getIntExtra(
									"com.mivorio.dev516441.app480089.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(j);
					setCurrentTime(TimeFormatter.format(j));
				} else {
					int i = intent
							.getIntExtra(
									"com.mivorio.dev516441.app480089.extra.SEEK_POSITION",
									0);
					setCurrentTime(TimeFormatter.format(i));
				}
				return;
			}
			if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(s)) {
				String s2 = intent
						.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
				// Non-empty text is replaced with an empty title when the service is stopped and
				// the title isn't no_track, which matches the Stopped case. Missing or empty text
				// shows no_track.
				if (s2 != null && s2.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText
									.equals(getString(R.string.no_track)))
						s2 = "";
				} else {
					s2 = getString(R.string.no_track);
				}
				setTrackTitle(s2);
				return;
			}
			// TRACK_CHANGED takes no action; only ERROR shows its message, as the title text.
			if (!"com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED"
					.equals(s)
					&& "com.mivorio.dev516441.app480089.broadcast.ERROR"
							.equals(s)) {
				String s1 = intent
						.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
				if (s1 != null) {
					setTrackTitle(s1);
				}
			}
		}
	}

	/**
	 * Handles Radio106308_PlaylistManager results. The new playlist is passed through the
	 * manager's static getLoadedPlaylist, not through the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if ("com.mivorio.dev516441.app480089.Radio106308.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(s)) {
				// flag allows the new playlist to go to the service only when the service is bound
				// and has either no playlist or this same playlist, so a different list that is
				// playing is not replaced.
				boolean flag = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					flag = false;
				}
				// Each load resets repeat to OFF and takes shuffle from the stored mode.
				Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shufflemode = getPlaylistMode();
				Playlist loaded = Radio106308_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					// applyPlaylistToService carries over the service's current index and state.
					// populateList rebinds the adapter and may start auto-play, and savePlaylist
					// writes the list back through the manager.
					applyPlaylistToService(Radio106308.this, playlist);
					populateList();
					savePlaylist();
					if (flag) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// Restores blinking when this playlist is paused in the service.
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// When the manager reports that no playlist was loaded, an expansion is started. The
			// refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
			// arrives.
			if ("com.mivorio.dev516441.app480089.Radio106308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(s)) {
				expandPlaylist();
				return;
			}
			// Handled like PLAYLIST_LOADED, except that no save is sent from here and no playback
			// UI refresh is done. expandPlaylist already asks the manager to save after expanding.
			if ("com.mivorio.dev516441.app480089.Radio106308.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(s)) {
				boolean flag1 = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					flag1 = false;
				}
				Playlist.RepeatMode repeatmode1 = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shufflemode1 = getPlaylistMode();
				Playlist expanded = Radio106308_PlaylistManager.getLoadedPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatmode1;
					playlist.shuffleMode = shufflemode1;
					applyPlaylistToService(Radio106308.this, playlist);
					populateList();
					if (flag1) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The progress is hidden even when the manager returned no playlist.
				hideRefreshItem();
				return;
			}
			// PLAYLIST_SAVED needs no handling. For ERROR, only the ERROR_EXPANDING status hides
			// the refresh progress; valueOf throws on a status name that isn't a constant.
			if (!"com.mivorio.dev516441.app480089.Radio106308.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(s)
					&& "com.mivorio.dev516441.app480089.Radio106308.PlaylistManager.broadcast.ERROR"
							.equals(s)) {
				String s5 = intent
						.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
				if (s5 != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s5);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshItem();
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
			String s = intent.getAction();
			if (!"com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(s)) {
				"com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(s);
			}
		}
	}

	/**
	 * Builds "radio_event" from the lowercased type word and a fixed suffix.
	 */
	private static String getEventName() {
		return (new StringBuilder()).append("Radio".toLowerCase()).append(
				"_event").toString();
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED. setRingtone checks this before it hands
	 * a track to the ringtone service.
	 */
	private static boolean isExternalStorageMounted() {
		boolean flag = false;
		if ("mounted".equals(Environment.getExternalStorageState()))
			flag = true;
		return flag;
	}

	/**
	 * A phone type of 0 means the device has no telephony radio. A missing TelephonyManager counts
	 * as capable. The result hides the ringtone option and blocks setting a ringtone.
	 */
	private boolean isPhoneCapable() {
		boolean flag;
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
		if (telephonymanager == null)
			flag = true;
		else if (telephonymanager.getPhoneType() == 0)
			flag = false;
		else
			flag = true;
		return flag;
	}

	/**
	 * From API 23 the app must hold an explicit write-settings grant; earlier versions report
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean flag = true;
		if (android.os.Build.VERSION.SDK_INT >= 23)
			flag = Settings.System.canWrite(this);
		return flag;
	}

	/**
	 * Copies the service's playback position into playlist1 before giving it to the service. If
	 * the service's list matches the activity's playlist, the index is left alone. If it is a
	 * different playlist, nothing is changed. Otherwise the index comes from the service's current
	 * item, found by item and then by URI. Example: the service plays an item at index 3 of its
	 * copy and the new list holds it at 5, so index 5 is set.
	 */
	private static void applyPlaylistToService(Radio106308 audioactivity,
			Playlist playlist1) {
		if (audioactivity.audioService != null && playlist1 != null) {
			Playlist playlist2 = audioactivity.audioService.getPlaylist();
			if (playlist2 != null) {
				Playlist.init();
				if (!playlist2.matches((Object) audioactivity.playlist)) {
					if (!playlist2.isSamePlaylist(playlist1)) {
						return;
					}
					int index = playlist2.getCurrentIndex();
					// The service's stored index is trusted only if the item there is the item the
					// service reports as current.
					if (index == -1 || !AudioItem.areSame(playlist2.getItem(index), audioactivity.audioService.getCurrentItem())) {
						AudioItem current = audioactivity.audioService.getCurrentItem();
						if (current != null) {
							index = playlist1.indexOf(current);
							if (index == -1) {
								index = playlist1.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one that no longer fits the new list, leaves playlist1's
					// index unchanged.
					if (playlist1.isValidIndex(index)) {
						playlist1.setCurrentIndex(index);
					}
				}
				// The state is copied whenever the service holds any playlist, so the rows show
				// the right playing or paused marker.
				playlist1.state = audioactivity.audioService.getState();
			}
			audioactivity.audioService.setPlaylist(playlist1);
			audioactivity.audioService.playerType = 3;
		}
	}

	/**
	 * Package-level entry point that forwards to the private showTrackInfo.
	 */
	static void showStreamInfo(Radio106308 audioactivity, AudioItem audioitem, MediaResult mediaresult) {
		audioactivity.showTrackInfo(audioitem, mediaresult);
	}

	/**
	 * Resets the dialog scroll offset and returns the value it set.
	 */
	static int resetTrackInfoScroll(Radio106308 activity)
	{
		activity.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Clears the item whose info was being fetched and returns the value it set.
	 */
	static AudioItem clearTrackInfoItem(Radio106308 activity)
	{
		activity.pendingItem = null;
		return null;
	}

	/**
	 * Drops the reference to the running info task and returns the value it set.
	 */
	static TrackInfoTask clearTrackInfoTask(Radio106308 activity)
	{
		activity.metadataTask = null;
		return null;
	}

	/**
	 * False for a null or empty name or an unbound cache service. Otherwise it checks the file at
	 * the path the cache service gives for that name.
	 */
	private boolean cacheFileExists(String s) {
		return audioCacheService != null && s != null && s.length() > 0
				&& new File(audioCacheService.getFilePath(s)).exists();
	}

	/**
	 * Leaves the time VISIBLE (0) after stopping, so it isn't left hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(0);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The seek bar is looked up again because onStop clears the cached reference.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * An argument of -1 takes the text colour from the toolbar theme attribute; any other value is
	 * used as the tint directly. If the attribute is missing, the previous themeColor is kept. The
	 * tint is then applied to the play, pause and stop icons and to the title and time text.
	 */
	private void applyToolbarTheme(int i) {
		int j;
		if (i == -1) {
			j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (j != 0) {
				i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, j));
				themeColor = i;
			}
		} else {
			themeColor = i;
		}
		toolbarColor = themeColor;
		j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		// toolbarColor becomes the theme's accent colour, falling back to themeColor.
		if (j != 0)
			toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, j), themeColor);
		ImageView imageview = (ImageView) findViewById(R.id.play);
		if (imageview != null)
			imageview.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview1 = (ImageView) findViewById(R.id.pause);
		if (imageview1 != null)
			imageview1.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView textview = (TextView) findViewById(R.id.track_title);
		if (textview != null)
			textview.setTextColor(themeColor);
		TextView textview1 = (TextView) findViewById(R.id.time_current);
		if (textview1 != null)
			textview1.setTextColor(themeColor);

		ImageView imageview2 = (ImageView) findViewById(R.id.stop);
		if (imageview2 != null)
			imageview2.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * True only for a non-null string that differs from lastBadHtml. onPrepareDialog uses it to
	 * choose between fetching stream info and showing the item without it.
	 */
	private boolean isDifferentHtml(String s) {
		boolean flag = false;
		if (s != null) {
			if (!s.equals(lastBadHtml))
				flag = true;
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * Common gate for the receivers and buttons: true only when the bound service's playlist is
	 * the same playlist as this screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored PLAYLIST_MODE wins. Without one, the mode comes from the playlist, then from the
	 * service, and then defaults to SEQUENTIAL. valueOf throws if the stored name is not a
	 * constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String stored = getPrefs().getString("PLAYLIST_MODE", null);
		if (stored != null)
			mode = Playlist.ShuffleMode.valueOf(stored);
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Type 1 gives the ringtone label, 2 the notification label and 4 the alarm label. Any other
	 * value throws, so callers pass only these three.
	 */
	private String getRingtoneTypeName(int i) {
		int j = R.string.ringtone;
		switch (i) {
		default:
			throw new IllegalArgumentException(
					(new StringBuilder()).append("Invalid type: ").append(i)
							.toString());

		case 1:
			break;

		case 2:
			j = R.string.notification_sound;
			break;

		case 4:
			j = R.string.alarm_sound;
			break;
		}
		return getString(j);
	}

	/**
	 * Builds share text as listening_to with the title and any details in brackets. Example: title
	 * "Song", artist "A", year "1999" gives "Song (A, 1999)"; album "B" alone gives "Song (B)".
	 * When the item should share its URI, the URI follows after a space. With no title the URI is
	 * used alone, and a null item yields listening_to with an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioitem) {
		String text = "";
		if (audioitem != null) {
			String title = audioitem.title;
			if (title != null && title.length() > 0) {
				String artist = audioitem.artist;
				String album = audioitem.album;
				String year = audioitem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String s = title + " (";
					if (hasArtist) {
						s = s + artist;
						if (hasAlbum)
							s = s + ", " + album;
						if (hasYear)
							s = s + ", " + year;
					} else if (!hasAlbum) {
						if (hasYear)
							s = s + year;
					} else {
						s = s + album;
						if (hasYear)
							s = s + ", " + year;
					}
					title = s + ")";
				}
				text = audioitem.shouldShareUri()
						? (title.length() > 0 ? title + " " : title) + audioitem.uri
						: title;
			} else {
				String uri = audioitem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioitem.uri;
				}
			}
		}
		return getString(R.string.listening_to, new Object[] { text });
	}

	/**
	 * Asks the playlist manager service to expand the playlist from the resource arrays passed as
	 * ids. Before the request, the expander's build is stored as the manager's loaded playlist,
	 * carrying this activity's path, modes and owner class. The manager replies with
	 * PLAYLIST_EXPANDED or ERROR, and the refresh progress is shown until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev516441.app480089.Radio106308.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio106308_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Radio106308/radio_playlist_1";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = getClass().getName();
		Radio106308_PlaylistManager.setLoadedPlaylist(pe.build());
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio106308_track_files);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio106308_track_titles);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio106308_track_descriptions);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio106308_track_types);
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
				"Radio106308_playlist.json");
		intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll row. Auto-play from an AutoPlayTrack extra takes precedence over the
	 * first-launch default of track 0. Either one plays only if the service is stopped, or paused
	 * on a different list. The flags are cleared only when both playlist and service exist, so
	 * onServiceConnected can still act on them later.
	 */
	private void populateList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			RecyclerView recyclerview = recyclerView;
			PlaylistAdapter playlistadapter = new PlaylistAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_radio106308);
			recyclerview.setAdapter(playlistadapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !flag) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending)
					return;
				boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !flag) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Stores the request code and the track index passed as j, then makes sure
	 * WRITE_EXTERNAL_STORAGE is held. A result of 0 is PERMISSION_GRANTED. If a rationale is due,
	 * a dialog asks first: OK (-1) requests the permission, and Cancel or back clears the pending
	 * values. With the permission already held, codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
	 */
	private void requestRingtonePermission(int i, int j) {
		pendingRequestCode = i;
		pendingRingtoneType = j;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String s = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case -1:
							ActivityCompat.requestPermissions(
									Radio106308.this,
									new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(s, onclicklistener, oncancellistener);
				return;
			}
			// The permission result arrives in onRequestPermissionsResult with the same code and
			// the same code-to-type mapping.
			ActivityCompat.requestPermissions(
					this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
					i);
			return;
		}
		switch (i) {
		case 1:
			setRingtone(j, 1);
			break;

		case 2:
			setRingtone(j, 2);
			break;

		case 3:
			setRingtone(j, 4);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Asks the user to grant write-settings access. OK opens the system screen for this package
	 * with request code 50; onActivityResult then restarts the storage-permission step if access
	 * was granted. Cancel or back clears the pending values.
	 */
	private void requestWriteSettingsPermission(int i, int j) {
		pendingRequestCode = i;
		pendingRingtoneType = j;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case -1: {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
							Radio106308.this.startActivityForResult(intent, 50);
							break;
						}
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Reads "listIndex" from this activity's own preferences, defaulting to row 0.
	 */
	private void restoreScrollPosition() {
		SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedpreferences != null) {
			int i = sharedpreferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(i);
		}
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE request
	 * starts, because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev516441.app480089.Radio106308.PlaylistManager.action.SAVE",
				null, this, Radio106308_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
				"Radio106308_playlist.json");
		Radio106308_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, together with the
	 * playlist's state name and current index. commit writes synchronously. playlist.state is
	 * dereferenced without a null check.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == -1)
				i = 0;
			SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);

			if (sharedpreferences != null) {
				android.content.SharedPreferences.Editor editor = sharedpreferences
						.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.state.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The view is found lazily because onStop clears cached views and callers can run before the
	 * layout lookup.
	 */
	private void setCurrentTime(String s) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	/**
	 * j is the track index and i the ringtone type. The checks run in order: external storage,
	 * playlist, valid index, not a live stream, then telephony, which applies only to type 1. Each
	 * failure shows a toast. Otherwise SetRingtoneService receives the item, its folder and the
	 * type.
	 */
	private void setRingtone(int j, int i) {
		if (!isExternalStorageMounted()) {
			String s = getString(R.string.unable_to_set_no_external_storage,
					new Object[] { getRingtoneTypeName(i) });
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem audioitem = null;
			if (playlist.isValidIndex(j)) {
				audioitem = playlist.getItem(j);
			}
			if (audioitem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else if (audioitem.type.isLiveStream()) {
				String s1 = getString(
						R.string.unable_to_set_live_stream,
						new Object[] { getRingtoneTypeName(i) });
				Toast.makeText(this, s1, Toast.LENGTH_LONG).show();
			} else if (!isPhoneCapable() && i == 1) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.show();
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", audioitem);
				intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", i);
				startService(intent);
			}
		}
	}

	/**
	 * The same click listener serves OK and Cancel; its which argument (-1 for positive) tells
	 * them apart. Back or an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String s,
			DialogInterface.OnClickListener onclicklistener,
			DialogInterface.OnCancelListener oncancellistener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		builder.setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener)
				.setOnCancelListener(oncancellistener).create().show();
	}

	/**
	 * When the menu has not been created yet, the request is deferred through progressWhenReady,
	 * and onCreateOptionsMenu replays it.
	 */
	private void showRefreshItem() {
		boolean flag = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			flag = false;
		} else {
			flag = true;
		}
		progressWhenReady = flag;
	}

	/**
	 * Clears the deferred flag as well, so a later menu creation does not show stale progress.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * One Toast is reused, so quick toggles replace the text instead of queueing messages.
	 */
	private void showToast(String s) {

		if (s != null && s.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Fills the track info fields and shows dialog 2 on the handler created with the activity. The
	 * task and pending item are cleared first, so a later onPrepareDialog(3) does not start
	 * another fetch.
	 */
	private void showTrackInfo(final AudioItem item,
			final MediaResult info) {
		metadataTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);
					// MediaResult.empty() is compared by identity; an empty or null result leaves
					// out the stream block.
					if (info != null && info != MediaResult.empty()) {

						// Example: item title "Radio X" and song title "Track" give "Radio X", a
						// blank line, then "Track".
						String s = System.getProperty("line.separator");
						String s1 = "";
						if (info.getSongTitle().length() > 0)
							s1 = (new StringBuilder()).append(item.title)
									.append(s).append(s).append(info.getSongTitle())
									.toString();
						else
							s1 = item.title;
						trackInfoTitle = s1;
						// Builds lines for offline or online (status 0 means offline), current and
						// unique listeners, peak, maximum and bitrate, separated by the platform
						// line separator.
						StringBuilder stringbuilder = (new StringBuilder())
								.append(

								getString(info.status == 0 ? R.string.metadata_status_offline
										: R.string.metadata_status_online))
								.append(s)
								.append(
										getString(
												R.string.metadata_current_listeners,
												new Object[] {
														Integer.valueOf(info.currentListeners),
														Integer
																.valueOf(info.uniqueListeners) }))
								.append(s)
								.append(
										getString(
												R.string.metadata_peak_listeners,
												new Object[] { Integer
														.valueOf(info.peakListeners) }))
								.append(s)
								.append(
										getString(
												R.string.metadata_max_listeners,
												new Object[] { Integer
														.valueOf(info.maxListeners) }))
								.append(s)
								.append(
										getString(
												R.string.metadata_bitrate,
												new Object[] { Integer
														.valueOf(info.bitrate) }));
						String s2 = stringbuilder.toString();
						trackInfoShoutcast = s2;
					} else {

						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// These fields are blank for stream info, so onPrepareDialog hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isDifferentHtml(item.uri);
				}

			});
		}
	}

	/**
	 * The pause button shows only when flag is true and this playlist is the one playing;
	 * otherwise play shows. Visibility 8 is GONE and 0 is VISIBLE.
	 */
	private void updatePlayPauseButtons(boolean flag) {
		boolean flag1 = false;
		if (flag && isPlayingThisPlaylist())
			flag1 = true;
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (flag1)
				playButton.setVisibility(8);
			else
				playButton.setVisibility(0);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (flag1)
				pauseButton.setVisibility(0);
			else
				pauseButton.setVisibility(8);
	}

	/**
	 * -1 until onCreate resolves the app name resource used in fallback share text.
	 */
	int appIconRes;

	/**
	 * -1 means no pending ringtone request. These two fields carry the request across the
	 * permission dialog and the system settings screen.
	 */
	private int pendingRequestCode;
	/**
	 * Holds the track index passed along with the request code.
	 */
	private int pendingRingtoneType;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode;
	private Toast toast;
	private int themeColor;
	private int toolbarColor;
	private boolean cacheBound;
	/**
	 * Prevents a second bindService while a bind to the audio service is still pending.
	 */
	private boolean bindRequested;
	/**
	 * These four flags control context-menu entries and the matching handlers; the constructor
	 * sets share on and the other three off.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean showShareAction;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared to no_track.
	 */
	private String statusText;
	private int accentColor;
	private View trackInfoView;
	/**
	 * Scroll offset of the description area, captured when state is saved and reapplied when the
	 * dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog. They are saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value makes onPrepareDialog(3) start a fetch,
	 * and it is saved across recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch, cancelled from the progress dialog and in onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared by isDifferentHtml and saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes through the manager. It decides whether onStop saves and
	 * whether onRestart resets ads.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from a notification; track 0 is auto-played once
	 * the service and playlist are both ready.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the menu is built, and null while the refresh action is removed.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefresh;
	/**
	 * True while dialog 2 is open; the dialog's OK and cancel listeners reset it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PendingTask trackInfoLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private static boolean enabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean audioBound;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private BlinkController blinker;
	private boolean blinkVisible;
	private Runnable progressUpdater;
	private final Handler uiHandler;
	/**
	 * Display rotation recorded in onCreate; -1 means it was not read.
	 */
	private int lastRotation;
	/**
	 * Track index from the AutoPlayTrack extra, or -1 for none.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;

	/**
	 * Sets defaults before onCreate. The colours are the initial tint until applyToolbarTheme
	 * resolves the theme.
	 */
	public Radio106308() {
		appIconRes = -1;
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
		playbackMode = PlayerType.STREAM;
		toast = null;
		themeColor = 0xdfffffff;
		toolbarColor = 0xdfffffff;
		audioBound = false;
		bindRequested = false;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = true;
		showShareAction = true;
		blinkVisible = false;
		uiHandler = new Handler();
		lastRotation = -1;
		autoPlayTrack = -1;
		// When the audio service connects, the activity adopts the service's copy of this playlist
		// if the service already holds it, so both share one index and state. If the service holds
		// no tracks, it is given this playlist instead. Pending auto-play is then resolved with
		// the same rules as populateList.
		audioConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName componentname,
					IBinder ibinder) {
				audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef
						.get();
				audioBound = true;
				updatePlaybackUi();
				if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					startBlinking();
				// Example: the service already holds this playlist with 5 tracks, so the activity
				// swaps to that instance and the adapter shows it.
				if (playlist != null && audioService != null) {
					Playlist playlist1 = audioService.getPlaylist();
					if (playlist1 != null && playlist1.size() != 0) {
						if (playlist.isSamePlaylist(playlist1)) {
							playlist = playlist1;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(playlist1);
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					// AutoPlayTrack wins over the first-launch default, and both flags are cleared
					// so populateList will not play again.
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped()
								|| audioService.isPaused() && !isPlayingThisPlaylist()) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
						return;
					}
					if (autoPlayPending) {
						if (audioService.isStopped()
								|| audioService.isPaused() && !isPlayingThisPlaylist()) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentname) {
				audioBound = false;
			}
		};
		// The shared cache file is selected and this activity's older cache file is merged into
		// it. Only then does the sync task start, so it reads the merged records.
		cacheConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName componentname,
					IBinder ibinder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef
						.get();
				cacheBound = true;
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Radio106308_cache.dat");
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.owner = Radio106308.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentname) {
				cacheBound = false;
				// Dropping the loader on disconnect keeps it from outliving the service.
				trackInfoLoader = null;
			}
		};
		// Toggles the time between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the view's
		// space, so the controls do not shift while blinking.
		blinker = new BlinkController(new Runnable() {

			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible)
						currentTimeView.setVisibility(0);
					else
						currentTimeView.setVisibility(4);
					blinkVisible = !blinkVisible;
				}
			}
		});
		// Updates the seek bar and clock once a second. It reposts itself only while the service
		// is playing, so it stops once playback stops. A position of -1 shows 0:00.
		progressUpdater = new Runnable() {

			@Override
			public final void run() {
				if (audioService == null) {
					return;
				}
				if (seekBar != null) {
					int i = audioService.getPosition();
					if (i != -1) {
						seekBar.setProgress(i);
						setCurrentTime(TimeFormatter
								.format(i));
					} else {
						seekBar.setProgress(i);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater,
								1000L);
				} else {

					int j = audioService.getPosition();
					if (j != -1) {
						setCurrentTime(TimeFormatter
								.format(j));
					} else {
						setCurrentTime("0:00");
					}
					// Without a seek bar, the repost goes through the time view, which is assumed
					// present.
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater,
								1000L);
				}
			}
		};
	}

	/**
	 * Selects the track in the playlist, reads it back through the adapter, and starts the
	 * service's play action with TRACK_INDEX. The service is bound here if onStart's bind has not
	 * completed.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		AudioItem audioitem = null;

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (adapter != null)
			audioitem = adapter.getItem(index);

		if ((audioitem != null) && (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;

			this.audioService.setAutoPlay(false);

			Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			localIntent
					.putExtra(
							"com.mivorio.dev516441.app480089.extra.TRACK_INDEX",
							index);

			startService(localIntent);
			// Clearing the cached title view makes updatePlaybackUi set the title, because it sets
			// the title only while that reference is null.
			this.trackTitleView = null;
			if (!this.audioBound) {
				this.bindRequested = true;
				bindService(localIntent, this.audioConnection, 1);
			} else {

				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is kept even when the view is missing, so state saving and the no_track checks
	 * still see it.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Acts only while this playlist is the service's. It sets the title when the view isn't cached
	 * yet, shows the position, and starts the once-a-second updater while playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int i = audioService.getPosition();
				if (i != -1)
					setCurrentTime(TimeFormatter.format(i));
				else
					setCurrentTime("0:00");
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000L);
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Share is pinned as an action (2 is SHOW_AS_ACTION_ALWAYS) when enabled, and removed
	 * otherwise. Refresh is kept only when the playlist can be refreshed. A progress request made
	 * before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem menuitem1 = menu.findItem(R.id.share);
			if (menuitem1 != null) {
				menuitem1.setShowAsAction(2);
				if (menuitem1 != null) {
					menuitem1.setShowAsAction(2);
					menuitem1.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows fetch progress; onPrepareDialog fills both each
	 * time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			};
			DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialoginterface) {
					showingTrackInfo = false;
				}
			};
			dialog = new AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, onclicklistener).setOnCancelListener(oncancellistener).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// showDialog(3) builds a new one.
			DialogInterface.OnCancelListener oncancellistener1 = new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			};
			progressDialog.setOnCancelListener(oncancellistener1);
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Returns true for handled items; unhandled items, including both shuffle items, also reach
	 * super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean flag;
		switch (menuitem.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			flag = true;
			break;

		case R.id.refresh:
			// The scroll row is saved before expanding, so populateList can restore it when
			// PLAYLIST_EXPANDED arrives.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			flag = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				flag = true;
				break;
			}
			flag = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				flag = true;
				break;
			}
			flag = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				flag = true;
				break;
			}
			flag = false;
			break;

		case R.id.share:
			String s3 = "";
			String s1;
			// Example: the service's text "Station" on an item that shares its URI gives
			// listening_to("Station") followed by a space and the URI. Without a current track in
			// the service, the playlist's selected item is used, and the app name is the last
			// fallback.
			if (audioService != null && audioService.hasCurrentTrack()) {
				s1 = audioService.getNowPlayingText();
				if (s1 != null && s1.length() > 0
						&& !s1.equals(getString(R.string.no_track)))
					s3 = getString(R.string.listening_to,
							new Object[] { s1 });
				AudioItem audioitem1 = audioService.getCurrentItem();
				if (audioitem1 != null && audioitem1.shouldShareUri()) {
					if (s3.length() > 0)
						s3 = (new StringBuilder()).append(s3).append(" ")
								.toString();
					s3 = (new StringBuilder()).append(s3)
							.append(audioitem1.uri).toString();
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				s3 = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (s3.length() == 0)
				s3 = getString(R.string.listening_to,
						new Object[] { AppInfo.getAppName(this, appIconRes) });
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", s3);
			startActivity(intent);
			flag = true;
			break;

		case R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			flag = false;
			break;

		case R.id.shuffle_mode_on:
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			flag = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent1 = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent1);
			}
			flag = true;
			break;

		default:
			flag = false;
			break;
		}

		return flag || super.onOptionsItemSelected(menuitem);
	}

	/**
	 * Sets the mode on both the activity's and the service's playlist objects and stores it as
	 * PLAYLIST_MODE, which getPlaylistMode reads on the next load. A non-empty message is shown as
	 * a toast.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode through the service and on the activity's playlist, and stores it as
	 * REPEAT_MODE. A non-empty message is shown as a toast.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll row on every pause so a later populateList can restore it.
		savePosition();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		default:
			break;

		case 2:
			// Each field's heading, divider and text rows are hidden (8) when the field is empty
			// and shown (0) otherwise; the title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titletextview = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titletextview != null) {
					String s;
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
						s = getString(R.string.track_has_no_title);
					else
						s = trackInfoTitle;
					titletextview.setText(s);
				}
				View artistheading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistline = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artisttextview = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistheading != null)
						artistheading.setVisibility(8);
					if (artistline != null)
						artistline.setVisibility(8);
					if (artisttextview != null)
						artisttextview.setVisibility(8);
				} else {

					if (artistheading != null)
						artistheading.setVisibility(0);

					if (artistline != null)
						artistline.setVisibility(0);
					if (artisttextview != null) {
						artisttextview.setText(trackInfoArtist);
						artisttextview.setVisibility(0);
					}
				}
				View albumheading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumline = trackInfoView
						.findViewById(R.id.album_line);

				TextView albumtextview = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumheading != null)
						albumheading.setVisibility(8);
					if (albumline != null)
						albumline.setVisibility(8);

					if (albumtextview != null)
						albumtextview.setVisibility(8);
				} else {
					if (albumheading != null)
						albumheading.setVisibility(0);
					if (albumline != null)
						albumline.setVisibility(0);
					if (albumtextview != null) {
						albumtextview.setText(trackInfoAlbum);
						albumtextview.setVisibility(0);
					}
				}
				View yearheading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearline = trackInfoView.findViewById(R.id.year_line);
				TextView yeartextview = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearheading != null)
						yearheading.setVisibility(8);
					if (yearline != null)
						yearline.setVisibility(8);
					if (yeartextview != null)
						yeartextview.setVisibility(8);
				} else {
					if (yearheading != null)
						yearheading.setVisibility(0);
					if (yearline != null)
						yearline.setVisibility(0);
					if (yeartextview != null) {
						yeartextview.setText(trackInfoYear);
						yeartextview.setVisibility(0);
					}
				}
				View shoutcastheading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastline = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcasttextview = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null
						|| trackInfoShoutcast.length() <= 0) {
					if (shoutcastheading != null)
						shoutcastheading.setVisibility(8);
					if (shoutcastline != null)
						shoutcastline.setVisibility(8);
					if (shoutcasttextview != null)
						shoutcasttextview.setVisibility(8);
				} else {
					if (shoutcastheading != null)
						shoutcastheading.setVisibility(0);
					if (shoutcastline != null)
						shoutcastline.setVisibility(0);
					if (shoutcasttextview != null) {
						shoutcasttextview.setText(trackInfoShoutcast);
						shoutcasttextview.setVisibility(0);
					}
				}
				View descriptionheading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionline = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptiontextview = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription == null
						|| trackInfoDescription.length() <= 0) {
					if (descriptionheading != null)
						descriptionheading.setVisibility(8);
					if (descriptionline != null)
						descriptionline.setVisibility(8);
					if (descriptiontextview != null)
						descriptiontextview.setVisibility(8);
				} else {
					if (descriptionheading != null)
						descriptionheading.setVisibility(0);
					if (descriptionline != null)
						descriptionline.setVisibility(0);
					if (descriptiontextview != null) {
						descriptiontextview.setText(trackInfoDescription);
						descriptiontextview.setVisibility(0);
						final ScrollView scrollview = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// The scroll is posted so it runs after the text is laid out;
							// scrolling immediately would be limited by the old content height.
							Runnable runnable = new Runnable() {
								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							};
							scrollview.post(runnable);
						}
					}
				}
			}
			break;

		case 3:
			// Starts the fetch for pendingItem. A live stream whose URI passes isDifferentHtml
			// gets a stream info task. Any other live stream shows right away with no stream
			// details. An asset is read through an asset file descriptor. Everything else goes
			// through StreamInfoTask. The callbacks end in showTrackInfo.
			AudioItem audioitem = pendingItem;
			if (audioitem != null) {
				if (audioitem.type.isLiveStream()) {
					if (isDifferentHtml(audioitem.uri)) {
						pendingItem = audioitem;
						Radio106308StreamInfoListener callback = new Radio106308StreamInfoListener(this, audioitem);
						StreamInfoTask2 streaminfotask = new StreamInfoTask2(callback);
						metadataTask = streaminfotask;
						streaminfotask.execute(new String[] { audioitem.uri });
						return;
					}
					showTrackInfo(audioitem, MediaResult.empty());
					return;
				}
				pendingItem = audioitem;
				Radio106308TrackInfoListener callback1 = new Radio106308TrackInfoListener(this, audioitem);
				if (audioitem.isAsset()) {
					AssetInfoTask assetinfotask = new AssetInfoTask(callback1);
					metadataTask = assetinfotask;
					try {
						String s2 = audioitem.uri;
						String s3 = playlist.folder;
						// Example: folder "radio" and URI "a.mp3" give "radio/a.mp3"; a null or
						// empty folder gives "a.mp3".
						String s1 = s3 != null && !"".equals(s3) ? s3 + "/" + s2 : s2;
						assetinfotask.execute(new AssetFileDescriptor[] { getAssets().openFd(s1) });
						return;
					} catch (IOException ioexception) {
						ioexception.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Radio106308TrackInfoFallback(this, audioitem));
						}
						return;
					}
				}
				StreamInfoTask fileinfotask = new StreamInfoTask(callback1);
				metadataTask = fileinfotask;
				fileinfotask.execute(new String[] { audioitem.uri });
				return;
			}
			// With no pending item, an error runnable is posted instead.
			if (uiHandler != null) {
				uiHandler.post(new Radio106308TrackInfoError(this));
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean flag = super.onPrepareOptionsMenu(menu);
		return flag;
	}

	/**
	 * Codes 1, 2 and 3 map to ringtone types 1, 2 and 4, with the track index from
	 * pendingRingtoneType. A result of 0 means granted. The pending values are cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int i, String[] permissions, int[] results) {
		switch (i) {
		case 1:
			if (results.length > 0 && results[0] == 0) {
				setRingtone(pendingRingtoneType, 1);
			}
			break;
		case 2:
			if (results.length > 0 && results[0] == 0) {
				setRingtone(pendingRingtoneType, 2);
			}
			break;
		case 3:
			if (results.length > 0 && results[0] == 0) {
				setRingtone(pendingRingtoneType, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(i, permissions, results);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// AdManager is reset only when the playlist comes through the manager.
		if (playlistExpandable)
			AdManager.reset();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {

		super.onRestoreInstanceState(bundle);

	}

	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {

		super.onSaveInstanceState(bundle);
		// The keys written here are read back in onCreate. The scroll offset is taken from the
		// live view only while the dialog is showing.
		if (pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);

	}

	@Override
	public void onStart() {

		// The audio service is bound with the START action and player type 3 unless it is already
		// bound or a bind is pending; 1 is BIND_AUTO_CREATE. The cache service is bound on every
		// start.
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev516441.app480089.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, 1);

		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// Each receiver is registered with the local broadcast manager only if absent. onStop
		// unregisters it and clears the field, so every start registers it again.
		if (audioReceiver == null) {
			IntentFilter intentfilter = new IntentFilter(
					"com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
			intentfilter
					.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter
					.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
			intentfilter
					.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
			intentfilter
					.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentfilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentfilter1 = new IntentFilter(
					"com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
			intentfilter1
					.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
			intentfilter1.addCategory("android.intent.category.DEFAULT");

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
		}
		if (playlistReceiver == null) {
			IntentFilter intentfilter2 = new IntentFilter(
					"com.mivorio.dev516441.app480089.Radio106308.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter2
					.addAction("com.mivorio.dev516441.app480089.Radio106308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter2
					.addAction("com.mivorio.dev516441.app480089.Radio106308.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter2
					.addAction("com.mivorio.dev516441.app480089.Radio106308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter2
					.addAction("com.mivorio.dev516441.app480089.Radio106308.PlaylistManager.broadcast.ERROR");
			intentfilter2.addCategory("android.intent.category.DEFAULT");


			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
		}
		updatePlaybackUi();

	}

	@Override
	public void onStop() {

		super.onStop();
		// The playlist is saved unless the manager is already saving it.
		if (playlistExpandable && !Radio106308_PlaylistManager.isSaving(this))
			savePlaylist();
		// The sync task is cancelled before the cache service is unbound, which ends its loop at
		// the next item.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped; setTrackTitle, updatePlaybackUi and resetProgress look them up
		// again when needed.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();

	}

	@Override
	protected void onToolbarSwatchReady(int swatchDarkColor, int swatchLightColor) {

		// A dark swatch of -1 leaves the control bar background as it is. The light swatch goes to
		// applyToolbarTheme, where -1 means reading the colour from the theme.
		if (swatchDarkColor != -1) {
			accentColor = swatchDarkColor;
			LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearlayout != null)
				linearlayout.setBackgroundColor(accentColor);

		}
		applyToolbarTheme(swatchLightColor);

	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio106308_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean flag = parentChecker.isReachable(this, "material");

		return flag;

	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onActivityResult(int i, int j, Intent intent) {

		// Code 50 comes back from the write-settings screen. If access was granted and a request
		// is pending, the storage-permission step runs again; otherwise the pending values are
		// cleared.
		if (i == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					requestRingtonePermission(pendingRequestCode,
							pendingRingtoneType);
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(i, j, intent);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play pushes this playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and next go through the service only when it plays this playlist; otherwise
	 * they move the local selection and redraw the rows.
	 */
	@Override
	public void onClick(View view) {

		if (view == null)
			return;
		int i = view.getId();
		if (i == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra(
						"com.mivorio.dev516441.app480089.extra.TRACK_INDEX",
						playlist == null ? 0 : playlist.getCurrentIndex());
				intent.putExtra(
						"com.mivorio.dev516441.app480089.extra.PLAYER_TYPE",
						3);

				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else {
			if (i == R.id.pause) {
				if (audioService != null) {
					Intent intent1 = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent1);
				}
			} else {
				if (i == R.id.stop) {
					if (audioService != null) {
						Intent intent2 = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent2);
					}
				} else {
					if (i == R.id.prev) {
						if (isPlayingThisPlaylist()) {
							Intent intent3 = new Intent(
									audioService.getPreviousAction(), null,
									this, audioService.getClass());
							startService(intent3);
						} else if (playlist != null) {
							playlist.previous();

							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						if (i == R.id.next) {
							if (isPlayingThisPlaylist()) {
								Intent intent4 = new Intent(
										audioService.getNextAction(),
										null, this,
										audioService.getClass());
								startService(intent4);
							} else if (playlist != null) {

								playlist.next(Playlist.AdvanceReason.MANUAL);

								RecyclerView.Adapter adapter1 = recyclerView
										.getAdapter();
								if (adapter1 != null)
									adapter1.notifyDataSetChanged();
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							if (i == R.id.indicator_shuffle) {
								// The toggle reads the stored mode, so it flips from whatever
								// getPlaylistMode resolves.
								if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
									String s1 = getString(R.string.audio_shuffle_is_on);
									applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, s1);
								} else {
									String s2 = getString(R.string.audio_shuffle_is_off);
									applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, s2);
								}
							} else if (i == R.id.indicator_repeat) {

								// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a
								// missing playlist or mode counts as OFF.
								Playlist.RepeatMode repeatmode = playlist != null && playlist.repeatMode != null
										? playlist.repeatMode : Playlist.RepeatMode.OFF;
								switch (repeatmode) {
								case OFF:
									String s3 = getString(R.string.repeating_current_song);
									applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, s3);
									break;

								case ONE_TRACK:
									String s4 = getString(R.string.repeating_all_songs);
									applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, s4);
									break;

								case ALL_TRACKS:
									String s5 = getString(R.string.repeat_is_off);
									applyRepeatMode(Playlist.RepeatMode.OFF, s5);
									break;
								default:
									break;
								}

							}
						}
					}
				}
			}
		}

	}

	/**
	 * The item id is the track index and the group id picks the action, matching
	 * onCreateTrackMenu. Group 6 opens the info progress dialog, which starts the fetch. An item
	 * id of -1 and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		int i = menuitem.getItemId();
		if (i != -1) {
			int groupId = menuitem.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
				// Groups 1, 2 and 3 need write-settings access first. Without it, they go to the
				// system settings screen before the storage-permission step.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings())
							requestRingtonePermission(1, i);
						else
							requestWriteSettingsPermission(1, i);
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings())
							requestRingtonePermission(2, i);
						else
							requestWriteSettingsPermission(2, i);
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings())
							requestRingtonePermission(3, i);
						else
							requestWriteSettingsPermission(3, i);
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioitem = playlist.getItem(i);
							if (audioitem != null) {
								String s = buildNowPlayingText(audioitem);
								String s1 = s.length() == 0
										? getString(R.string.listening_to,
												new Object[] { AppInfo.getAppName(this, appIconRes) })
										: s;
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", s1);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				// Downloads the track and starts playback when it finishes. A PLAY intent for the
				// track, with player type, playlist id, manager prefix, title and a pending intent
				// that reloads the saved playlist file, is wrapped in a PendingIntent. Fresh
				// request codes from IdGenerator keep these from matching earlier pending intents,
				// which would otherwise be reused because intents that differ only in extras count
				// as equal.
				case 11:
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(i);
						if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist current = playlist;
							String title = audioitem.title;
							Intent playIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", i);
							playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
							if (current != null) {
								playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID",
										current.id);
							}
							playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
									Radio106308_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
							}
							Intent loadIntent = Radio106308_PlaylistManager.createLoadIntent(this,
									"Radio106308_playlist.json");
							playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (service != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioitem.uri, false, true, service);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI",
											audioitem.uri);
									downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT",
											service);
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
				case 12:
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(i);
						if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
							// A plain download; the DOWNLOAD intent route is used only when the
							// cache service isn't bound.
							if (audioCacheService == null) {
								Intent intent2 = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI",
										audioitem.uri);
								intent2.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
								startService(intent2);
							} else {
								audioCacheService.requestDownload(audioitem.uri);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioitem = playlist.getItem(i);
						if (audioitem != null) {
							audioCacheService.cancelDownload(audioitem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(i);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the selected track is the current track of this
				// playlist in the service.
				case 16:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
					break;
				// Resets the saved progress to 0. If the track is the one playing, playback is
				// stopped first. Otherwise the reset needs a bound cache service. The rows are
				// redrawn only when something was reset.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(i), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(i), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the cached file, through an intent when the cache service isn't bound.
				case 19:
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(i);
						if (audioitem != null) {
							if (audioCacheService == null) {
								Intent intent2 = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI",
										audioitem.uri);
								startService(intent2);
							} else {
								audioCacheService.deleteCache(audioitem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuitem);
				}
			} else if (playlist != null) {
				AudioItem audioitem = playlist.getItem(i);
				if (audioitem != null) {
					pendingItem = audioitem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuitem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio106308_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIconRes == -1) {
			appIconRes = AppInfo.getAppNameResId(this);
		}

		boolean onScreenMsg;

		// Restores the dialog and status fields saved in onSaveInstanceState. A pending fetch
		// counts as a message on screen.
		if (savedInstanceState != null) {
			onScreenMsg = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = onScreenMsg;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				onScreenMsg = true;
			}
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			onScreenMsg = false;
		}

		Intent startIntent = getIntent();
		boolean fromNotification;

		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		// Track 0 auto-plays only on a fresh launch that did not come from a notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is not already loading, either a LOAD request is sent for an expandable
		// playlist or the playlist is built from the resource arrays right away. If it is loading,
		// its broadcast will deliver the playlist, and the flags are only recomputed on a fresh
		// start.
		if (!Radio106308_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio106308_track_types,
					R.array.Radio106308_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, and 0 when the track
				// info dialog or a pending fetch is being restored.
				long maxAge = !showingTrackInfo && !onScreenMsg ? 86400000L : 0L;

				Intent playListLoader = new Intent(
						"com.mivorio.dev516441.app480089.Radio106308.PlaylistManager.action.LOAD",
						null, this,
						Radio106308_PlaylistManager.class);
				playListLoader.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME",
						"Radio106308_playlist.json");
				playListLoader.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

				startService(playListLoader);

			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Radio106308/radio_playlist_1";

				Playlist.PlaylistExpander loaded = pe.fromResources(this,
						R.array.Radio106308_track_files,
						R.array.Radio106308_track_titles,
						R.array.Radio106308_track_descriptions,
						R.array.Radio106308_track_types);

				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();

				playlist = loaded.build();
				populateList();
			}

		} else {

			if (savedInstanceState == null) {

				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio106308_track_types,
						R.array.Radio106308_track_files);
				needRefresh = playlistExpandable;
			}


			// Shows refresh progress again if an expansion is still running from before
			// recreation.
			if (Radio106308_PlaylistManager.isExpanding(this)) {
				showRefreshItem();

			}

		}

		// volume keys control the music stream
		setVolumeControlStream(3 /* AudioManager.STREAM_MUSIC */);
		LinearLayout layAdContent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layAdContent);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Records the rotation at creation; other code compares against it.
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take the tint from the toolbar theme.
		applyToolbarTheme(-1);

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layAdContent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layAdContent);
	}

	@Override
	public void onDestroy() {

		// Cancels any running info fetch and drops the service reference before the activity is
		// destroyed.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();

	}

	@Override
	public void onTrackClick(int i) {
		// Negative positions from the adapter are ignored.
		if (i >= 0) {
			playTrack(i);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Menu items use the track index as the item id and the action as the group id, which
	 * onContextItemSelected decodes. The info entry appears only for a non-null item. The ringtone
	 * entry also requires a telephony radio.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu contextmenu, int i) {
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem audioitem = playlist.getItem(i);
			if (audioitem != null) {
				contextmenu.setHeaderTitle(audioitem.title);
				contextmenu.add(6, i, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneCapable()) {
				contextmenu.add(1, i, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextmenu.add(2, i, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextmenu.add(3, i, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextmenu.add(4, i, 0,
						R.string.audio_context_menu_share);
			}
		}
	}
}
