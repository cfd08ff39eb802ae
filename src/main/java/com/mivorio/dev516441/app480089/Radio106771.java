/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks download and play state for each entry. The playlist is either
 * built straight from resource arrays or loaded and expanded by the Radio106771_PlaylistManager
 * service, whose results come back as local broadcasts to PlaylistManagerReceiver. Playback
 * changes reach the screen through AudioServiceReceiver and the once-a-second progressRunnable,
 * which update the play/pause buttons, the title text and the elapsed time. onStart binds both
 * services and registers the three receivers, and onStop undoes each of these, so service
 * references and broadcasts only flow between those two callbacks. Setting a track as ringtone,
 * notification or alarm goes through a write-settings request and a storage-permission request;
 * the chosen type and index wait in fields between those steps.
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

/**
 * Handles clicks on the control bar buttons itself and serves as both the track-click and the
 * context-menu listener for PlaylistAdapter; refreshList passes this instance for both roles.
 */
public class Radio106771 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean initialized = true;

    /**
     * Static, so one checker serves every instance; isParentReachable is its only caller here.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it, and the share
     * paths use it for the fallback "listening to" text.
     */
    int appId = -1;

    /**
     * Type code of a pending set-as request, 1 ringtone, 2 notification, 3 alarm, held across the
     * write-settings screen and the storage permission prompt; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound; it is reset to -1 together with
     * pendingRequestCode whenever a request finishes or is declined.
     */
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text given to setStatusText; it is kept even when the title view is missing, saved in
     * instance state and compared against the no_track string on Stopped broadcasts.
     */
    private String statusText;

    /**
     * One Toast is created lazily and reused by showToast, so each new message replaces the text
     * of the same toast.
     */
    private Toast toast = null;

    /**
     * The starting value is replaced by applyColor, which runs at the end of onCreate and again
     * from onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private int toolbarColor;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack and
     * onStart read it to decide whether a new bind is needed.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call on playerConnection so onStart does not start a second bind
     * while one is pending; onStop clears it together with serviceBound.
     */
    private boolean bindingStarted = false;

    /**
     * View references below are looked up lazily with findViewById and null-checked at each use,
     * because the control layout comes from a ViewStub; onStop drops trackTitleView and seekBar so
     * they are looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Switches for the context menu entries and their handlers; the ringtone entry also needs
     * hasTelephony to return true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item stays and is pinned to the action bar.
     */
    private boolean showShare = true;

    /**
     * Flipped on each tick of blinkController to alternate the elapsed-time view between visible
     * and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the track
     * info results, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and elapsed time from the service's position; it reposts itself one
     * second later only while the service reports playing, so the loop ends by itself when
     * playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the bar gets that value and the
                    // time reads 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar's own message queue, so nothing is
                        // scheduled when the service is not playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the elapsed-time text is updated, and the repost goes
                // through that text view instead.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(formatTime(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * The playlist this screen shows; onServiceConnected swaps it for the service's instance when
     * both are the same playlist, so position changes are shared.
     */
    private Playlist playlist;
    /**
     * Null until playerConnection connects and again after onDestroy; most handlers check it
     * before sending intents to the service.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; context-menu cache actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;

    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; refreshList or
     * onServiceConnected plays it once both a playlist and the service exist, then resets it.
     */
    private int autoPlayIndex = -1;
    /**
     * True only on a fresh start that did not come from a notification; it asks for track 0 to be
     * played once the playlist and service are both ready.
     */
    private boolean autoPlayPending;

    /**
     * True while the track info dialog (id 2) is meant to be visible; cleared by its OK button or
     * by cancelling it, and saved across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind the progress dialog (id 3); onPrepareDialog
     * reads it to start the fetch and it is saved in instance state under GettingTrackInfo.
     */
    AudioItem pendingItem;
    /**
     * The running fetch for pendingItem; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Saved and restored under the LastBad7Html key and compared by isNewBadHtml; volatile makes a
     * write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2); onSaveInstanceState reads
     * the scroll offset of its scroll view.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Set when a refresh animation is requested before the menu exists, so onCreateOptionsMenu can
     * start it once refreshItem is found.
     */
    private boolean startProgressWhenReady = false;
    /**
     * Whether the refresh menu item is kept; onCreate sets it when the playlist can be expanded.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;

    private boolean retainingInstance;
    /**
     * True when the playlist comes from the manager's load/expand path rather than straight from
     * the resource arrays; it also decides saving in onStop and the ad reset in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * All three receivers are registered through this manager, so they only see broadcasts sent
     * inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Receiver fields stay null while unregistered; onStart creates a receiver only when its field
     * is null and onStop unregisters it and sets the field back to null.
     */
    private Radio106771.PlaylistManagerReceiver playlistManagerReceiver;
    private Radio106771.AudioServiceReceiver audioServiceReceiver;
    private Radio106771.SetRingtoneReceiver setRingtoneReceiver;

    private boolean cacheBound;
    /**
     * Started from cacheConnection and cancelled in onStop, so its result is dropped once the
     * activity stops.
     */
    private Radio106771.CacheSyncTask cacheSyncTask;

    private PendingTask pendingTask;

    /**
     * Lower-cases the prefix and appends the suffix, so the result is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }


    /**
     * Picks the control color, -1 meaning take the text color of the toolbar theme, then tints the
     * play, pause and stop icons with SRC_IN and colors the title and elapsed-time text.
     */
    private void applyColor(int color) {

        /* Hold onto the primary color. */
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            // A theme id of 0 means the toolbar_theme attribute is not set, so primaryColor keeps
            // its previous value.
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }

        // The secondary color starts as the primary one and becomes the theme's accent color, with
        // primaryColor passed as the fallback, when a toolbar theme exists.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView ofeImageView;
        TextView ofeTextView;

        // Each control is looked up and null-checked separately because the inflated control
        // layout may lack any of them.
        ofeImageView = (ImageView) findViewById(R.id.play);
        if (ofeImageView != null) {
            ofeImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ofeImageView = (ImageView) findViewById(R.id.pause);
        if (ofeImageView != null) {
            ofeImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ofeTextView = (TextView) findViewById(R.id.track_title);
        if (ofeTextView != null) {
            ofeTextView.setTextColor(primaryColor);
        }

        ofeTextView = (TextView) findViewById(R.id.time_current);
        if (ofeTextView != null) {
            ofeTextView.setTextColor(primaryColor);
        }


        ofeImageView = (ImageView) findViewById(R.id.stop);
        if (ofeImageView != null) {
            ofeImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }


    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE entries; getShuffleMode
     * reads PLAYLIST_MODE back.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev516441.app480089.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the shuffle mode to both the local playlist and the service's playlist, which may be
     * separate objects, stores the enum name, then toasts the message; callers pass null to skip
     * the toast.
     */
    private void setShuffle(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service first, then to the local playlist, stores the enum
     * name under REPEAT_MODE and shows the message only when it is non-empty.
     */
    private void setRepeat(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPrefs();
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

    /**
     * Maps a RingtoneManager type to its label string; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSetAsLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream and, for ringtones only, the device has telephony; each
     * failure shows a long toast, and success hands item, folder and type to SetRingtoneService.
     */
    private void setAsItem(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if(item != null) {
                    // Live streams are refused for every sound type because they have no fixed
                    // file to set.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds reach this branch even without telephony;
                        // only the ringtone type is blocked above.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use or after it was dropped, and does nothing if the layout has
     * no such view.
     */
    private void setTimeText(String timeText) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * True only when the service is bound and playing a playlist that isSamePlaylist matches with
     * this screen's; receivers and control updates check it so playback started elsewhere does not
     * change this screen.
     */
    private boolean isPlaybackActive() {
        if(audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(currentPlaylist);
        }
        return false;
    }

    /**
     * Does nothing unless this playlist is the active one; it refreshes title and elapsed time,
     * restarts the progress loop while playing, and sets the play/pause buttons.
     */
    private void updateStatus() {
        if(audioService != null && isPlaybackActive()) {
            if(audioService.hasCurrentTrack()) {
                // The title is rewritten only when the view reference is null, as it is after
                // playTrack or onStop drop it; setStatusText then looks the view up again.
                if(trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setStatusText(trackTitle);
                }

                int seekPosition = audioService.getPosition();
                if(seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                // Starts the once-a-second progressRunnable loop when playback is running and the
                // time view exists.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Builds "title (album, artist, year)" using only the non-empty parts, adds the uri when the
     * item asks to share it, and falls back to the bare uri when there is no title; the result is
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem itemInfo) {
        String trackTitle = "";
        if (itemInfo != null) {
            String title = itemInfo.title;
            if(title != null && title.length() > 0) {
                trackTitle = title;
                String album = itemInfo.album;
                String artist = itemInfo.artist;
                String shoutcast = itemInfo.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
                // Example: title "Song", empty album, artist "Band", year "1999" gives "Song
                // (Band, 1999)"; with no album, artist or year the parentheses are left out.
                if (hasAlbum || hasArtist || hasShoutcast) {
                    String info = "";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += (", " + artist);
                        }
                        if (hasShoutcast) {
                            info += (", " + shoutcast);
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasShoutcast) {
                            info += (", " + shoutcast);
                        }
                    } else if (hasShoutcast) {
                        info += shoutcast;
                    }
                    trackTitle += " (" + info + ")";
                }
                // The uri is added after a space, or on its own if the text so far is empty.
                if (itemInfo.shouldShareUri()) {
                    if(trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += itemInfo.uri;
                }
            } else {
                String url = itemInfo.uri;
                if(url != null && url.length() > 0) {
                    trackTitle = itemInfo.uri;
                }
            }
        }
        String message = getString(R.string.listening_to, trackTitle);
        return message;
    }

    /**
     * Shows pause and hides play only when the service is playing this screen's playlist; in every
     * other case play is shown and pause hidden.
     */
    private void updateControls(boolean isPlaying) {
        if(isPlaying && isPlaybackActive()) {
            if(playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if(playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if(pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if(pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if(playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if(playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if(pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if(pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setStatusText(String trackText) {
        statusText = trackText;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(trackText);
        }
    }

    /**
     * True when html is non-null and differs from lastBadHtml; a null argument always gives false.
     */
    private boolean isNewBadHtml(String html) {
        boolean is = false;
        if(html != null) {
            if(!html.equals(lastBadHtml)) {
                is = true;
            }
        }
        return is;
    }

    /**
     * Drops the task and pending item at once, then on the handler's thread closes the progress
     * dialog, fills the track-info fields from the item and the stream result, and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The result is compared by reference with MediaResult.empty(), so only that
                    // exact instance counts as having no stream data.
                    if(result != null && result != MediaResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        boolean hasTitle = result.getSongTitle().length() > 0;
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song title; otherwise just the item title.
                        trackInfoTitle = hasTitle ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;

                        StringBuilder sb = new StringBuilder();
                        // A nonzero status picks the online text, zero the offline text; each
                        // following line adds listener counts and the bitrate.
                        sb.append(getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Resets the scroll offset so a newly shown dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry point on a given instance for other classes in the package, forwarding to the
     * private showTrackInfo.
     */
    static void showStreamInfo(Radio106771 radio, AudioItem item, MediaResult result) {
        radio.showTrackInfo(item, result);
    }

    /**
     * Resets the saved dialog scroll offset of the given instance and returns that same 0.
     */
    static int resetTrackInfoScroll(Radio106771 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending track-info item on the given instance; the return value is always null.
     */
    static AudioItem clearTrackInfoItem(Radio106771 radio) {
        radio.pendingItem = null;
        return null;
    }

    /**
     * Clears the track-info task reference on the given instance without cancelling it; always
     * returns null.
     */
    static TrackInfoTask clearTrackInfoTask(Radio106771 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Null or empty text is ignored, so callers can pass an optional message straight through.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves both the OK and Cancel buttons, so it must tell them apart by the
     * button id; the cancel listener covers back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's current track and state
     * when its playlist is the same playlist but a different version; if the service plays another
     * playlist entirely, it returns without changing the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.init();
                if(!servicePlaylist.matches(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // When the service's index is -1 or no longer points at the item it is
                    // playing, the track is searched in newPlaylist by item and then by uri; -1
                    // from both searches leaves the new playlist's index unchanged.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if(currentTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if(currentTrack != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if(currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the service's playback state onto the new playlist whenever the service
                // already has a playlist.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // 3 is the same player type value this activity sets on the service everywhere it
            // hands over a playlist.
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: loaded and expanded playlists are adopted and
     * shown, a failed load starts an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or is on this one, so the new list can be handed to it afterwards.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat is reset to OFF for a freshly loaded list, while shuffle comes from the
                // stored preference.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist currentPlaylist = Radio106771_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saving right after a load writes the adopted list back through the manager's
                    // SAVE action.
                    savePlaylist();
                    if(playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateStatus();
                    // When the service is paused on this playlist the elapsed time starts
                    // blinking.
                    if(audioService != null && isPlaybackActive()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }

            } else if("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded from its file is rebuilt by expansion, which
                // later answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();

            } else if("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist currentPlaylist = Radio106771_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    // No save here because expandPlaylist asks the manager to save after
                    // expanding.
                    refreshList();
                    if(playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager has no current playlist, so the spinner never stays
                // on after an expansion finishes.
                stopRefreshAnimation();

            } else if("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if(statusValue != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // contain.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the screen from AudioService broadcasts; every action is ignored unless this
     * screen's playlist is the one the service is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlaybackActive()) {
                if("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);

                    // Preparing and Playing stop the blinking and show the pause button, Paused
                    // starts the blinking, and Stopped resets the bar, time and buttons.
                    switch(AudioService.PlaybackState.valueOf(playbackState)) {
                        case Preparing:
                            if(audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            if(blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing:
                            updateStatus();
                            updateControls(true);
                            if(blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updateControls(false);
                            if(blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        case Stopped:
                            if(seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateControls(false);
                            if(blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // Clears the title on stop unless it already shows the no_track text.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Each state change redraws every row so per-track state indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        // A missing extra reads as position 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(formatTime(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                        setTimeText(formatTime(seekPosition));
                    }

                } else if("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackText = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text is shown as no_track; when the player is stopped and
                    // the title is not already no_track, the title is cleared instead, matching
                    // the Stopped handling.
                    if(trackText == null || trackText.length() == 0) {
                        trackText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }

                    setStatusText(trackText);

                } else if("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {

                } else if("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title text; a missing message leaves the title as
                    // it was.
                    String trackText = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                    if(trackText != null) {
                        setStatusText(trackText);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Background pass over every playlist item that reconciles cache records with files on disk
     * and with the player's current track; it returns whether any record changed so onPostExecute
     * can redraw the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio106771 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                // With caching off, every downloaded file counts as missing, so downloaded records
                // are cleared below.
                boolean caching = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    // Only the current item of this same playlist is treated as now playing;
                    // otherwise AudioItem.empty() is used as the comparison target.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem nowPlaying;
                    if(playing) {
                        nowPlaying = activity.audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // The loop also checks isCancelled on each step so a cancel from onStop ends
                    // the pass early.
                    for (int i = 0 ; i < count && !isCancelled() ; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean isNowPlaying = item.isSameAs(nowPlaying);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record marked downloaded whose file is gone loses the flag; a
                                // record in DOWNLOADED state without the flag gains it if the file
                                // exists, or drops to NONE if it does not.
                                if (cacheItem.downloaded) {
                                    boolean cacheOnDisk = caching && activity.cachedFileExists(cacheItem.fileName);
                                    if (!cacheOnDisk) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheOnDisk = caching && activity.cachedFileExists(cacheItem.fileName);
                                    if (cacheOnDisk) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;

                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items are requested again when
                                // they can be downloaded and are not live streams; this does not
                                // mark the list as changed.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!playing || !isNowPlaying) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status is set from the player, STREAMING or
                            // PLAYING while playing and PAUSED while paused, whether or not it
                            // already had a cache record.
                            if (playing && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the disk reconciliation runs; play states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0 ; i < count && !isCancelled() ; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean cacheOnDisk = caching && activity.cachedFileExists(cacheItem.fileName);
                                    if (!cacheOnDisk) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheOnDisk = caching && activity.cachedFileExists(cacheItem.fileName);
                                    if (cacheOnDisk) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if(activity.playlist != null) {
                if(activity.audioCacheService != null) {
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object o) {
            // The Boolean from doInBackground is unboxed here; a cancelled task's result is
            // ignored.
            Boolean changed = (Boolean) o;
            if(!isCancelled()) {
                if(changed) {
                    if(activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot; the intent
     * carries only the SAVE action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.action.SAVE", null,
                this, Radio106771_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106771_playlist.json");

        Radio106771_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, then handles a pending
     * auto-play; with no RecyclerView it does nothing.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both listeners; later calls
        // only swap its playlist.
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    Radio106771.this, Radio106771.this,
                    playlist, R.layout.audio_list_row_radio106771);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if(this.playlist != null && audioService != null) {
            // An explicit auto-play index wins over autoPlayPending; a track is started only when
            // the service is stopped, or paused on another playlist, so current playback is not
            // interrupted.
            if (autoPlayIndex >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (!autoPlayPending) {
                // Nothing pending, so the flags are left untouched.
                return;
            } else {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            }
            // Auto-play flags are only consumed once the service is bound; otherwise
            // onServiceConnected handles them later.
            autoPlayPending = false;
        }
    }

    /**
     * Publishes an empty expander-built playlist as the manager's current one, asks the manager to
     * expand it from the four resource arrays and save the result, and starts the refresh
     * animation that the EXPANDED or ERROR broadcast stops.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio106771_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio106771/radio_playlist_22";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist currentPlaylist = expander.build();
        Radio106771_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106771_track_files);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106771_track_titles);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106771_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106771_track_types);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106771_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Marks the index current, hands the playlist to the service and sends its play action with
     * that index; nothing is sent unless the adapter has an item at the index and the service is
     * bound.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView must already exist, as it does after onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the view reference makes updateStatus write the new now-playing title.
            trackTitleView = null;
            // If the service was not bound, it is bound with the play intent and
            // onServiceConnected refreshes the screen; otherwise the status is refreshed now.
            if(!serviceBound) {
                bindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateStatus();
            }
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indices from the adapter are ignored.
        if(index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemIndex) {
        if(playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106771_activity_title);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings; the set-as request resumes only if
        // permission now exists or the platform predates that permission, otherwise the pending
        // request is dropped.
        if(requestCode == 50) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setAs(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int componentId = view.getId();
            if (componentId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Play restarts at the playlist's current index, or 0 when there is no
                    // playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (componentId == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (componentId == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (componentId == R.id.prev) {
                if(isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (componentId == R.id.next) {
                if(isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (componentId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE using the stored mode as the
                // starting point.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (componentId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode is treated as OFF; each click steps OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) {
                    mode = playlist.repeatMode;
                }
                switch(mode) {
                    case OFF:
                        setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if(index != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            switch (groupId) {
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop only act when the chosen index is the current track of the
                // playlist the service is playing.
                case 16:    // Pause
                    if(audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean playingPlaylist = playlist.isSamePlaylist(currentPlaylist);
                        boolean trackIsLocal = playlist.isCurrentIndex(index);
                        boolean editing = (playingPlaylist && trackIsLocal);
                        if (editing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:    // Stop
                    if(audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean playingPlaylist = playlist.isSamePlaylist(currentPlaylist);
                        boolean trackIsLocal = playlist.isCurrentIndex(index);
                        boolean editing = (playingPlaylist && trackIsLocal);
                        if (editing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // On M and newer, the system write-settings permission is needed first;
                        // requestWriteSettings stores the request and onActivityResult resumes it.
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
                            setAs(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationEnabled) {
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
                            setAs(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
                            setAs(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                case 4: // share
                    if (shareEnabled) {
                        // Share describes the chosen item via describeTrack and falls back to the
                        // app name when that text is empty.
                        intent = null;
                        if(playlist != null) {
                            AudioItem itemInfo = playlist.getItem(index);
                            if(itemInfo != null) {
                                String message = describeTrack(itemInfo);
                                if(message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 11:    // cache and play
                    if(playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isDownloadable()) {
                            if(!cacheItem.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent from matching an
                                // earlier one with an equal intent, which the platform would
                                // otherwise reuse.
                                int requestCode = IdGenerator.next();

                                Playlist ctxMenuPlaylist = playlist;
                                String title = cacheItem.title;
                                intent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                                if (ctxMenuPlaylist != null) {
                                    intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", ctxMenuPlaylist.id);
                                }
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX", Radio106771_PlaylistManager.getActionPrefix());
                                if(title != null && !title.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                                }

                                // The load intent for the saved playlist file is wrapped in its
                                // own PendingIntent with another fresh request code and travels as
                                // an extra of the play intent.
                                Intent loadIntent = Radio106771_PlaylistManager.createLoadIntent(this,
                                        "Radio106771_playlist.json");
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent autoplayIntent = PendingIntent.getService(this,
                                        requestCode, intent, 0);
                                if(autoplayIntent == null) {
                                    String toastMessage = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                                } else {
                                    // Without a bound cache service the download is started by
                                    // intent with autoplay on; otherwise the service is called
                                    // directly with the same autoplay PendingIntent.
                                    if (audioCacheService == null) {
                                        intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", cacheItem.uri);
                                        intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    } else {
                                        audioCacheService.download(cacheItem.uri, false, true, autoplayIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                case 12:    // download
                    if(playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isDownloadable()) {
                            if(!cacheItem.type.isLiveStream()) {
                                intent = null;
                                // Download only applies to downloadable items that are not live
                                // streams; the bound service is used directly when available.
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.requestDownload(cacheItem.uri);
                                }
                            }
                        }
                    }
                    break;

                case 13:    // uncache
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;

                // For the current track of the active playlist, playback stops and cached progress
                // goes to 0; for any other track only the progress is reset, and only with a bound
                // cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackIsLocal = playlist.isCurrentIndex(index);
                        boolean editing = (playingPlaylist && trackIsLocal);
                        boolean orderChanged = false;
                        if (editing) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            orderChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                                orderChanged = true;
                            }
                        }
                        if(orderChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service or, when none is bound, by
                // starting it with the DELETE action.
                case 19:    // delete
                    intent = null;
                    if(playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if(cacheItem != null) {
                            if(audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(cacheItem.uri);
                            }
                        }
                    }
                    break;

                case 6: // track info
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if(trackItem != null) {
                            // The item is stored first because onPrepareDialog(3) reads it to
                            // start the fetch.
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio106771_activity_title);

        ViewStub viewStub;
        View controls;

        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated layout keeps the id from its own layout file.
            viewStub.setInflatedId(-1);
            controls = viewStub.inflate();
            if(controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appId == -1) {
            appId = AppInfo.getAppNameResId(this);
        }

        // Check whether we're recreating a previously destroyed instance
        boolean tempTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                tempTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Pushes the restored title into the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See whether the activity is being started by a notification
        Intent launchIntent = getIntent();
        boolean launchedFromPushNotification = false;
        if (launchIntent != null) {
            this.autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchedFromPushNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Only auto-play on a fresh start that didn't come from a notification
        autoPlayPending = (savedInstanceState == null && !launchedFromPushNotification);

        if(!Radio106771_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio106771_track_types,
                    R.array.Radio106771_track_files);

            if(playlistExpandable) {
                needRefresh = true;
                long maxAge;
                // A max age of 0 is used when the track info dialog is involved; otherwise
                // 86400000 ms, which is 24 hours.
                if(showingTrackInfo || tempTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000;
                }

                Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.action.LOAD", null, this, Radio106771_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106771_playlist.json");
                intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio106771/radio_playlist_22";
                expander = expander.fromResources(this,
                        R.array.Radio106771_track_files,
                        R.array.Radio106771_track_titles,
                        R.array.Radio106771_track_descriptions,
                        R.array.Radio106771_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                // The directly built playlist is shown at once; auto-play happens here if the
                // service is already bound, otherwise in onServiceConnected.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start,
            // since saved state already restored it.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio106771_track_types,
                        R.array.Radio106771_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio106771_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColor use the toolbar theme's text color until a swatch arrives.
        applyColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder dialogBuilder;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setView(trackInfoView);

                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            Radio106771.this.pendingItem = null;
                            // Removing the dialog makes the next showDialog(3) build a new one,
                            // which triggers onPrepareDialog and a new fetch.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing telephony manager counts as telephony present; otherwise only PHONE_TYPE_NONE
     * means there is none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager == null) {
            return true;
        }
        int phoneType = telephonyManager.getPhoneType();
        return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if(showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on:
                // handled stays false so the superclass also receives the shuffle item.
                setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items apply only with a playlist; without one the superclass gets the
                // item.
                if(playlist != null) {
                    setRepeat(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String messageText = "";
                // Shares the service's now-playing text, skipping the no_track text, plus the uri
                // when the item allows it; without a current track it describes the local current
                // item, and an empty result becomes the app-name message.
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if(nowPlaying != null) {
                        if(nowPlaying.shouldShareUri()) {
                            if(messageText.length() > 0) {
                                messageText += " ";
                            }
                            messageText += nowPlaying.uri;
                        }
                    }
                } else if(playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if(currentTrack != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        messageText = describeTrack(currentItem);
                    }
                }
                if(messageText.length() == 0) {
                    messageText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;

        }
        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean superResult = super.onPrepareOptionsMenu(menu);
        return superResult;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means refreshList restores the scroll position on the next list update.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View divider;
                    View information;
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    information = trackInfoView.findViewById(R.id.artist_heading);
                    // Each optional section, artist, album, year, stream status and description,
                    // shows its heading, divider and text only when its string is non-empty, and
                    // hides all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (information != null) {
                            information.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (information != null) {
                            information.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }


                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    information = trackInfoView.findViewById(R.id.album_heading);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (information != null) {
                            information.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (information != null) {
                            information.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }


                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    information = trackInfoView.findViewById(R.id.year_heading);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (information != null) {
                            information.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (information != null) {
                            information.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    information = trackInfoView.findViewById(R.id.shoutcast_heading);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (information != null) {
                            information.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (information != null) {
                            information.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }


                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    information = trackInfoView.findViewById(R.id.description_heading);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (information != null) {
                            information.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // Restore the scroll position once the view has been laid out
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // trackInfoScrollY is read when the posted runnable runs,
                                        // so it holds the restored value.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (information != null) {
                            information.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }


                }
                break;

            case 3:
                AudioItem itemInfo = pendingItem;
                if(itemInfo != null) {
                    if(itemInfo.type.isLiveStream()) {
                        // For live streams, isNewBadHtml false shows the dialog right away with an
                        // empty result; true starts a StreamInfoTask2 fetch of the stream uri.
                        if (!isNewBadHtml(itemInfo.uri)) {
                            showTrackInfo(itemInfo, MediaResult.empty());
                        } else {
                            pendingItem = itemInfo;
                            Radio106771StreamInfoListener streamListener = new Radio106771StreamInfoListener(this, itemInfo);
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{ itemInfo.uri });
                        }
                    } else {
                        pendingItem = itemInfo;
                        Radio106771TrackInfoListener metadataListener = new Radio106771TrackInfoListener(this, itemInfo);
                        // Asset tracks are read through a file descriptor; other tracks are
                        // fetched by uri with StreamInfoTask.
                        if (itemInfo.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = itemInfo.uri;
                                // Assets live under the playlist folder when one is set, for
                                // example folder "music" and uri "a.mp3" open "music/a.mp3".
                                String basePath = playlist != null ? playlist.folder : null;
                                if(basePath != null && !"".equals(basePath)) {
                                    uri = basePath + "/" + uri;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leads to the fallback below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                // On failure the task and pending item are cleared and a fallback
                                // runnable is posted to the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio106771TrackInfoFallback(this, itemInfo));
                                }
                            }
                        } else {
                            StreamInfoTask remoteInfoTask = new StreamInfoTask(metadataListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{ itemInfo.uri });
                        }
                    }
                } else if(handler != null) {
                    // With no pending item, as when the dialog is prepared without a chosen track,
                    // an error runnable is posted instead.
                    handler.post(new Radio106771TrackInfoError(this));
                }
                break;
        }
    }

    /**
     * Stores the request, asks for confirmation, and on OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles; any other button or a
     * cancel clears the pending request.
     */
    private void requestWriteSettings(final int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Second step of a set-as request: without storage permission it asks, with an optional
     * rationale dialog, using the type 1 to 3 as the request code; with permission it runs
     * setAsItem with the matching RingtoneManager type and clears the pending request.
     */
    private void setAs(final int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio106771.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // Using the type as request code lets onRequestPermissionsResult map the answer
                // back to the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            }
        } else {
            switch (pendingRequestCode) {
                case 1: // ringtone
                    setAsItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification sound
                    setAsItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm sound
                    setAsItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are reset on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.reset();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object state = super.onRetainCustomNonConfigurationInstance();
        return state;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound) {
            if(!bindingStarted) {
                bindingStarted = true;
                Intent intent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filterAS = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
            filterAS.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterAS.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
            filterAS.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
            filterAS.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
            filterAS.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filterAS);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filterSR = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            filterSR.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            filterSR.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filterSR);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filterPM = new IntentFilter("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPM.addAction("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPM.addAction("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPM.addAction("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPM.addAction("com.mivorio.dev516441.app480089.Radio106771.PlaylistManager.broadcast.ERROR");
            filterPM.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filterPM);
            }
        }
        updateStatus();
    }

    private void restoreListPosition() {
        // Reads the index stored by saveListPosition in the activity's own preferences, 0 when
        // none was saved, and scrolls there.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if(sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        // Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
        // state name and current index when a playlist exists.
        if(layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            int firstVisibleIndex;
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            } else {
                firstVisibleIndex = firstVisibleItem;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if(sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        unbindService(cacheConnection);
        cacheBound = false;

        if(playlistExpandable
                && !Radio106771_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed bind is undone; serviceBound and bindingStarted are cleared together so
        // the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();

    }

    /**
     * On connect it takes the service from the binder, refreshes status and blinking, reconciles
     * playlists, then runs a pending auto-play with the same stopped-or-paused-elsewhere rule as
     * refreshList.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updateStatus();
            if(audioService != null && isPlaybackActive()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same as this one replaces the local
                // instance so both share one object; a missing or empty service playlist receives
                // the local one; a different non-empty playlist is left alone.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaybackActive())) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaybackActive())) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file, merges this screen's own cache file into it,
     * then starts a CacheSyncTask, so the sync sees the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio106771_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio106771.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view between visible and invisible; it runs while paused,
     * and the Preparing, Playing and Stopped handlers stop it and force the view visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always clears a request that has not yet started.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Uses the stored mode name first, then the local playlist's mode, then the service's, and
     * SEQUENTIAL when none of them exists; valueOf throws for a stored name the enum does not
     * contain.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            String savedMode = preferences.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                mode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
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

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textSwatch) {
        if(toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout musicBar =
                    (LinearLayout) findViewById(R.id.music_controls);
            if(musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }

        applyColor(textSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
