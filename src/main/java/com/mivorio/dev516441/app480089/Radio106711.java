/*
 * Drives a radio playlist screen: it shows the stations in a RecyclerView, controls a bound
 * AudioService through start-service intents, and mirrors that service's state in the play/pause
 * buttons, the time label and the title text. Playlist data comes either straight from resource
 * arrays or from Radio106711_PlaylistManager, which answers LOAD/EXPAND/SAVE requests with local
 * broadcasts. A bound AudioCacheService holds download records, which a background
 * PlaylistCacheTask reconciles with files on disk and with the current playback state. Per-row
 * context menus set ringtones behind two permission gates, share, fetch track or stream info into
 * a managed dialog, and manage cached downloads. Binding and receiver registration happen in
 * onStart and are undone in onStop, so service references are only valid between the two.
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
 * The activity is its own listener for the control buttons, for row taps and for per-row context
 * menus, so every UI entry point ends up in the methods below.
 */
public class Radio106711 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Shared across instances and consulted only by isParentReachable with the "material" key.
     */
    private static MivorioActivity.ParentChecker appInfo = new MivorioActivity.ParentChecker();
    private int swatchColor;
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy; nearly every method null-checks
     * it because the binding is asynchronous.
     */
    private AudioService audioService;
    private Radio106711.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Radio106711.SetRingtoneReceiver setRingtoneReceiver;
    private Radio106711.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Radio106711.PlaylistCacheTask playlistCacheTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3. It is saved as "GettingTrackInfo" so a
     * rotation during a fetch can restart it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask currentTrackInfoTask;
    /**
     * Compared with an item URI by isNewHtml and carried across recreation under the
     * "LastBad7Html" key; volatile because it is read from more than one thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist that the manager service must expand; it
     * gates loading, saving in onStop and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the playlist and the service are ready; set only
     * on a fresh launch that did not come from a notification.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh action should be expanded once the options menu exists;
     * onCreateOptionsMenu consumes it.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the info dialog (id 2) should be shown. Dismissing or cancelling clears it, so a
     * recreated activity does not reopen a closed dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingTask pendingConnection;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet set; onCreate replaces it and the share fallback passes it to
     * AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Together with pendingRequestCode, this remembers which sound type and which row a permission
     * flow is for; -1 in both means no flow is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingRequestCode = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBound and serviceBinding together stop onStart from binding twice while an earlier
     * bind is still on its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean textBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from background task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by refreshList or onServiceConnected, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for the playback service. On connect it makes the activity and the service agree
     * on one Playlist object and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service through a reference whose get() may give null, which is
            // why the following steps check audioService again.
            Radio106711.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio106711.this.serviceBound = true;
            Radio106711.this.updatePlaybackUi();
            // The service may already be paused on this playlist when the activity returns, so the
            // time label starts blinking without waiting for a state broadcast.
            if (Radio106711.this.audioService != null && Radio106711.this.isPlayingPlaylist() && Radio106711.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio106711.this.textBlinker != null) {
                    Radio106711.this.textBlinker.start();
                }
            }

            if (Radio106711.this.playlist != null && Radio106711.this.audioService != null) {
                Playlist servicePlaylist = Radio106711.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays the same playlist, its object replaces the
                    // local one so that the current index and state come from the service and the
                    // adapter shows them.
                    if (Radio106711.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio106711.this.playlist = servicePlaylist;
                        Radio106711.this.audioService.playerType = 3;
                        Radio106711.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio106711.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes the activity's
                    // instead.
                    Radio106711.this.audioService.setPlaylist(Radio106711.this.playlist);
                    Radio106711.this.audioService.playerType = 3;
                    Radio106711.this.audioService.setAutoPlay(false);
                }

                if (Radio106711.this.autoPlayTrack >= 0) {
                    // Since && binds tighter than ||, this reads: stopped, or paused on some other
                    // playlist. Pausing on this playlist is kept as the user left it.
                    if (Radio106711.this.audioService.isStopped() || Radio106711.this.audioService.isPaused() && !Radio106711.this.isPlayingPlaylist()) {
                        Radio106711.this.playTrack(Radio106711.this.autoPlayTrack);
                    }
                    // Both flags are cleared whether or not playback started, so auto-play is
                    // tried at most once per launch.
                    Radio106711.this.autoPlayTrack = -1;
                    Radio106711.this.autoPlayPending = false;
                } else if (Radio106711.this.autoPlayPending) {
                    if (Radio106711.this.audioService.isStopped() || Radio106711.this.audioService.isPaused() && !Radio106711.this.isPlayingPlaylist()) {
                        Radio106711.this.playTrack(0);
                    }
                    Radio106711.this.autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio106711.this.serviceBound = false;
        }
    };
    /**
     * Connection for the download cache. Each connect selects the shared cache file, folds in this
     * activity's own cache file, and then starts a fresh reconciliation task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio106711.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio106711.this.cacheBound = true;
            Radio106711.this.audioCacheService.selectFile("audio_cache.dat");
            // Merges records from the per-activity file into the selected file; per the method
            // name, the source file is then deleted.
            Radio106711.this.audioCacheService.mergeAndDelete("Radio106711_cache.dat");
            // A new task is made on every connection because an AsyncTask runs only once; onStop
            // cancels it.
            Radio106711.this.playlistCacheTask = new PlaylistCacheTask();
            Radio106711.this.playlistCacheTask.activity = Radio106711.this;
            Radio106711.this.playlistCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio106711.this.cacheBound = false;
            Radio106711.this.pendingConnection = null;
        }
    };
    /**
     * Each tick flips the time label between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
     * label's space, so the controls do not shift while it blinks during pause.
     */
    private BlinkController textBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Radio106711.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                if (Radio106711.this.textBlinkVisible) {
                    view = Radio106711.this.timeCurrentView;
                    visibility = 0;
                } else {
                    view = Radio106711.this.timeCurrentView;
                    visibility = 4;
                }

                view.setVisibility(visibility);
                // The flag is flipped after applying it, so the first tick after a stop/start
                // shows whatever state the flag last held.
                Radio106711.this.textBlinkVisible = !Radio106711.this.textBlinkVisible;
            }

        }
    });
    /**
     * Self-rescheduling progress loop. Each run reads the service position and reposts itself
     * after 1000 ms only while the service reports playing, so it ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio106711.this.audioService != null) {
                int position;
                if (Radio106711.this.seekBar != null) {
                    // A position of -1 means the service has no position, and the label shows
                    // "0:00" instead of a formatted time.
                    if ((position = Radio106711.this.audioService.getPosition()) != -1) {
                        Radio106711.this.seekBar.setProgress(position);
                        Radio106711.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio106711.this.seekBar.setProgress(position);
                        Radio106711.this.setTimeText("0:00");
                    }

                    if (Radio106711.this.audioService.isPlaying()) {
                        // The seek bar is used as the posting target when it exists; otherwise the
                        // time label is.
                        Radio106711.this.seekBar.postDelayed(Radio106711.this.progressUpdater, 1000L);
                    }
                } else {
                    if ((position = Radio106711.this.audioService.getPosition()) != -1) {
                        Radio106711.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio106711.this.setTimeText("0:00");
                    }

                    if (Radio106711.this.audioService.isPlaying()) {
                        Radio106711.this.timeCurrentView.postDelayed(Radio106711.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Static entry point that takes the activity explicitly and forwards to the private
     * showTrackInfo.
     */
    static void showStreamInfo(Radio106711 radio, AudioItem item, MediaResult result) {
        radio.showTrackInfo(item, result);
    }

    /**
     * Zeroes the info dialog's saved scroll offset and always returns 0.
     */
    static int resetTrackInfoScroll(Radio106711 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Drops the pending info item and always returns null.
     */
    static AudioItem clearTrackInfoItem(Radio106711 activity) {
        activity.pendingTrackItem = null;
        return null;
    }

    /**
     * Forgets the running info task without cancelling it and always returns null.
     */
    static TrackInfoTask clearTrackInfoTask(Radio106711 activity) {
        activity.currentTrackInfoTask = null;
        return null;
    }

    /**
     * Builds the share text for one item. Worked example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". If the item says to share its URI, " " plus the URI is
     * appended. With no title the URI alone is used. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only if at least one of the three fields is non-empty,
                // and the fields are joined with ", " in artist, album, year order.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                text = item.shouldShareUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(com.mivorio.dev516441.app480089.R.string.listening_to, text);
    }

    /**
     * Second permission gate, for external-storage writes. permissionType 1, 2 or 3 picks
     * ringtone, notification or alarm, and requestCode carries the playlist row. With the
     * permission already granted it calls setAsSound at once; otherwise the permission type
     * doubles as the request code so onRequestPermissionsResult can tell the sound type.
     */
    private void setRingtoneWithPermission(int permissionType, int requestCode) {
        this.pendingPermissionType = permissionType;
        this.pendingRequestCode = requestCode;
        // A checkSelfPermission result of 0 is PERMISSION_GRANTED; anything else starts the
        // request flow.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(com.mivorio.dev516441.app480089.R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons: -2 is the negative button and -1 the
                        // positive one. Any other outcome clears the pending flow, as a cancel
                        // does.
                        switch (which) {
                            case -2:
                                Radio106711.this.pendingPermissionType = -1;
                                Radio106711.this.pendingRequestCode = -1;
                                break;
                            case -1:
                                // The stored pendingPermissionType is used as the request code,
                                // matching the direct request below.
                                ActivityCompat.requestPermissions(Radio106711.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio106711.this.pendingPermissionType);
                                break;
                            default:
                                Radio106711.this.pendingPermissionType = -1;
                                Radio106711.this.pendingRequestCode = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio106711.this.pendingPermissionType = -1;
                        Radio106711.this.pendingRequestCode = -1;
                    }
                };
                this.showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            }

        } else {
            // Maps permission type to the sound-type code that setAsSound and soundTypeName
            // accept: 1 to 1, 2 to 2, 3 to 4. Type 3 must become 4, because soundTypeName throws
            // for 3.
            switch (permissionType) {
                case 1:
                    this.setAsSound(requestCode, 1);
                    break;
                case 2:
                    this.setAsSound(requestCode, 2);
                    break;
                case 3:
                    this.setAsSound(requestCode, 4);
            }

            this.pendingPermissionType = -1;
            this.pendingRequestCode = -1;
        }
    }

    /**
     * First permission gate, for system-settings writes, which ringtone changes need. After the
     * user confirms, the system screen for the package in the URI opens with request code 50, and
     * onActivityResult resumes the flow from the saved pending fields.
     */
    private void requestWriteSettingsPermission(int permissionType, int requestCode) {
        this.pendingPermissionType = permissionType;
        this.pendingRequestCode = requestCode;
        this.showConfirmDialog(this.getString(com.mivorio.dev516441.app480089.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio106711.this.pendingPermissionType = -1;
                        Radio106711.this.pendingRequestCode = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                        Radio106711.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio106711.this.pendingPermissionType = -1;
                        Radio106711.this.pendingRequestCode = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio106711.this.pendingPermissionType = -1;
                Radio106711.this.pendingRequestCode = -1;
            }
        });
    }

    /**
     * Completion path for an info fetch. It clears the task references at once and then posts to
     * the UI thread, where it removes the progress dialog, fills the info fields and shows dialog
     * 2.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult result) {
        this.currentTrackInfoTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (result != null && result != MediaResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // With a song title from the stream, the dialog title becomes the item
                        // title, two line separators, then the song title. Otherwise it is the
                        // item title alone.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + result.getSongTitle() : item.title;

                        String shoutcast = "";
                        // A non-zero status is shown as online. The listener counts and bitrate
                        // follow, each on its own line.
                        if (result.status != 0) {
                            shoutcast = shoutcast + getString(com.mivorio.dev516441.app480089.R.string.metadata_status_online);
                        } else {
                            shoutcast = shoutcast + getString(com.mivorio.dev516441.app480089.R.string.metadata_status_offline);
                        }

                        shoutcast = shoutcast + lineSep + getString(com.mivorio.dev516441.app480089.R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
                        shoutcast = shoutcast + lineSep + getString(com.mivorio.dev516441.app480089.R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
                        shoutcast = shoutcast + lineSep + getString(com.mivorio.dev516441.app480089.R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
                        shoutcast = shoutcast + lineSep + getString(com.mivorio.dev516441.app480089.R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides those three sections for results shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * The mode is written to both the activity's playlist and the service's, which can be
     * different objects, and saved as "PLAYLIST_MODE". getPlaylistMode reads that key before
     * anything else, so the choice outlasts the activity.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist plr = null;
        if (audioService != null) {
            plr = audioService.getPlaylist();
        }

        if (plr != null) {
            plr.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so the new value is on disk before the toast
                // shows.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Same pattern as setShuffleMode: the service and the local playlist get the mode, and it is
     * saved under "REPEAT_MODE". A null or empty message suppresses the toast, as the menu
     * handlers use.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Positive and negative buttons share clickListener, which tells them apart by the which
     * argument; a back press or outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is visible only when playing is true and the service's playlist is this one; otherwise
     * play is visible. Buttons are looked up lazily and toggled between VISIBLE (0) and GONE (8).
     */
    private void updateControls(boolean playing) {
        boolean showPause;
        if (playing && this.isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.mivorio.dev516441.app480089.R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.mivorio.dev516441.app480089.R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * True only with a bound cache service, a non-empty file name and a file that exists at the
     * path the service resolves for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; with lastBadHtml null, every
     * non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its position. If the service
     * has a playlist that differs from the activity's current one and is not the same playlist as
     * the new one, it returns without touching the service. Otherwise the current index is carried
     * over and the service's playback state is copied before the hand-off.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when it points at the item the
                    // service is actually playing. Otherwise the current item is looked up in the
                    // new list, first as an item and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new playlist's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state onto the new object so the adapter can show
                // the playing row correctly.
                newPlaylist.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so rapid messages replace each other instead of queueing. Null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * An argument of -1 asks for the color to come from the toolbar theme's text color; if the
     * theme attribute is missing, toolbarColor keeps its previous value. toolbarTextColor is
     * derived from it, and the control icons and labels are tinted with toolbarColor.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeRef = ThemeUtils.getThemeResId(this, com.mivorio.dev516441.app480089.R.attr.toolbar_theme);
            if (themeRef != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRef));
                this.toolbarColor = color;
            }
        } else {
            this.toolbarColor = color;
        }

        this.toolbarTextColor = this.toolbarColor;
        int themeRef = ThemeUtils.getThemeResId(this, com.mivorio.dev516441.app480089.R.attr.toolbar_theme);
        if (themeRef != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRef), this.toolbarColor);
        }

        ImageView imageView;
        if ((imageView = (ImageView) this.findViewById(com.mivorio.dev516441.app480089.R.id.play)) != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        if ((imageView = (ImageView) this.findViewById(com.mivorio.dev516441.app480089.R.id.pause)) != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        if ((textView = (TextView) this.findViewById(com.mivorio.dev516441.app480089.R.id.track_title)) != null) {
            textView.setTextColor(this.toolbarColor);
        }

        if ((textView = (TextView) this.findViewById(com.mivorio.dev516441.app480089.R.id.time_current)) != null) {
            textView.setTextColor(this.toolbarColor);
        }

        if ((imageView = (ImageView) this.findViewById(com.mivorio.dev516441.app480089.R.id.stop)) != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks run in this order: external storage mounted, playlist present, row index valid, item
     * not a live stream, and for ringtones a phone radio. Then SetRingtoneService is started with
     * the item, the playlist folder and the sound type. Each failure shows a long toast naming the
     * problem.
     */
    private void setAsSound(int index, int ringtoneType) {
        AudioItem item;
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if ((item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null) != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.mivorio.dev516441.app480089.R.string.unable_to_set_live_stream, this.soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type (1) needs telephony; notification and alarm sounds
                    // are allowed on devices without a phone.
                    if (!this.isPhoneAvailable() && ringtoneType == 1) {
                        Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.mivorio.dev516441.app480089.R.string.unable_to_set_no_external_storage, this.soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the label up lazily because it lives in the stub-inflated controls and is forgotten in
     * some paths.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(com.mivorio.dev516441.app480089.R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * Starts playback of one row. It moves the local cursor, gives the service this playlist and
     * sends the play action with TRACK_INDEX. If not yet bound, it binds with flag 1
     * (BIND_AUTO_CREATE); otherwise it refreshes the UI at once.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so a row outside the adapter's range makes the method
        // do nothing beyond moving the cursor.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view forces updatePlaybackUi to fetch the service's
            // now-playing text again, because it sets the title only when this view is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * statusText is the source of truth: it is saved across recreation and compared against
     * no_track by the stop handlers.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(com.mivorio.dev516441.app480089.R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Accepts only the sound-type codes 1, 2 and 4 and throws IllegalArgumentException for
     * anything else, including the permission type 3.
     */
    private String soundTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case 1:
            return this.getString(com.mivorio.dev516441.app480089.R.string.ringtone);
        case 2:
            return this.getString(com.mivorio.dev516441.app480089.R.string.notification_sound);
        case 4:
            return this.getString(com.mivorio.dev516441.app480089.R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Always yields "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to expand the resource-defined playlist. A placeholder playlist is
     * built and handed over through the manager's static slot first, then the EXPAND intent sends
     * the four resource array ids and the file name, with a save after expanding. The refresh
     * spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void loadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106711.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio106711_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio106711/radio_playlist_15";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio106711_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev516441.app480089.R.array.Radio106711_track_files);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev516441.app480089.R.array.Radio106711_track_titles);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev516441.app480089.R.array.Radio106711_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev516441.app480089.R.array.Radio106711_track_types);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106711_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and swapping its
     * data afterwards, then restores the saved scroll position. After that it consumes a pending
     * auto-play the same way onServiceConnected does. Without a bound service the auto-play stays
     * pending for the connection callback.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.mivorio.dev516441.app480089.R.layout.audio_list_row_radio106711));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Compares with the service's playlist: a stopped service, or one paused on
                // another list, starts the requested row.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With neither an explicit row nor a pending launch auto-play, nothing is started
                // and the flags stay as they are.
                if (!this.autoPlayPending) {
                    return;
                }

                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }

    }

    /**
     * A named preferences file for modes, separate from the activity-private getPreferences file
     * that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Lookup order: saved "PLAYLIST_MODE", then the local playlist's mode, then the service's,
     * then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = this.getPrefs();
        String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if ((mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : null) == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the saved "listIndex", which defaults to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;
        if ((prefs = getPreferences(Context.MODE_PRIVATE)) != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }

    }

    /**
     * Saves the first fully visible row. -1, which the layout manager returns when no row is fully
     * visible, is stored as 0. The playlist's state name and current index are saved alongside.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }

            SharedPreferences prefs;
            if ((prefs = getPreferences(Context.MODE_PRIVATE)) != null) {
                SharedPreferences.Editor editor;
                if ((editor = prefs.edit()) != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * The key predicate behind most UI updates: the service exists and is playing the same
     * playlist as this screen. Broadcasts are ignored while it is false.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23 on, writing system settings needs the user's explicit grant; on older versions
     * it is always allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as available. Only a phone type of 0 (PHONE_TYPE_NONE)
     * reports no phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager;
        return (telephonyManager = (TelephonyManager) this.getSystemService("phone")) == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the request is remembered in startProgressWhenReady and
     * carried out by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Also clears the deferred request, so a menu created later does not start the spinner.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes title, time, progress loop and buttons, but only while the service plays this
     * playlist. The title is reloaded only when the cached title view is null, which playTrack and
     * onStop arrange.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            int position;
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                if ((position = this.audioService.getPosition()) != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying()) {
                    if (this.timeCurrentView != null) {
                        // Starts the once-a-second progress loop; progressUpdater stops reposting
                        // itself when playback ends.
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                    }
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updateControls(this.audioService.isPlaying());
        }

    }

    /**
     * Publishes the playlist through the manager's static slot before sending SAVE, so the service
     * side finds the object to write to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106711.PlaylistManager.action.SAVE", (Uri) null, this, Radio106711_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106711_playlist.json");
        Radio106711_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative indices, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
            analyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the row
     * index, which is how onContextItemSelected knows both. The track-info entry appears only for
     * a non-null item, and ringtone additionally needs a phone radio.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, com.mivorio.dev516441.app480089.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev516441.app480089.R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.isPhoneAvailable()) {
                menu.add(1, index, 0, com.mivorio.dev516441.app480089.R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, index, 0, com.mivorio.dev516441.app480089.R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, index, 0, com.mivorio.dev516441.app480089.R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, com.mivorio.dev516441.app480089.R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.mivorio.dev516441.app480089.R.string.Radio106711_activity_title);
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
        return this.getResources().getStringArray(com.mivorio.dev516441.app480089.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return appInfo.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen (request 50). If the grant was given, the flow
     * resumes through the storage-permission gate with the saved row; otherwise the pending flow
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingRequestCode != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingRequestCode);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingRequestCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop are sent to the service as
     * start-service actions. Prev and next go to the service only when it plays this playlist;
     * otherwise they just move the local cursor and redraw the list, and they toast when there is
     * no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.mivorio.dev516441.app480089.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    // The playlist's current index is sent as the start row, or 0 without a
                    // playlist.
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == com.mivorio.dev516441.app480089.R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == com.mivorio.dev516441.app480089.R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if (id == com.mivorio.dev516441.app480089.R.id.prev) {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter;
                        if ((adapter = this.recyclerView.getAdapter()) != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                if (id == com.mivorio.dev516441.app480089.R.id.next) {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter;
                        if ((adapter = this.recyclerView.getAdapter()) != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                if (id == com.mivorio.dev516441.app480089.R.id.indicator_shuffle) {
                    Playlist.ShuffleMode mode = this.getPlaylistMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.mivorio.dev516441.app480089.R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.mivorio.dev516441.app480089.R.string.audio_shuffle_is_off));
                    }

                    return;
                }

                if (id == com.mivorio.dev516441.app480089.R.id.indicator_repeat) {
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; a missing
                    // playlist or mode counts as OFF.
                    Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.mivorio.dev516441.app480089.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.mivorio.dev516441.app480089.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.mivorio.dev516441.app480089.R.string.repeat_is_off));
                    }
                }
            }
        }

    }

    /**
     * Dispatches context-menu actions by group id, with the item id as the playlist row. An item
     * id of -1, or a group not listed, goes to the superclass. Every listed group reports the
     * event as handled, even when its checks end up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        int itemId;
        if ((itemId = item.getItemId()) != -1) {
            AudioItem track;
            switch (item.getGroupId()) {
            case 1:
                // The sound groups 1–3 first check the write-settings grant, then the storage
                // permission inside setRingtoneWithPermission. Both gates carry the permission
                // type and row.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        track = this.playlist.getItem(itemId);
                        if (track != null) {
                            String share = this.buildNowPlayingText(track);
                            // Falls back to "listening to" plus the app name when the item gave no
                            // text.
                            if (share.length() == 0) {
                                share = this.getString(com.mivorio.dev516441.app480089.R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", share);
                        } else {
                            Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    track = this.playlist.getItem(itemId);
                    if (track != null) {
                        // Stores the item and shows progress dialog 3. The fetch itself starts in
                        // onPrepareDialog, which runs each time that dialog is shown.
                        this.pendingTrackItem = track;
                        this.showDialog(3);
                    }
                }
                break;
            // Download and then auto-play: a PendingIntent that plays this row is built for the
            // cache service to fire when the download ends. Each PendingIntent gets its own
            // IdGenerator request code so the system does not treat the two as one.
            case 11:
                if (this.playlist != null) {
                    track = this.playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY", (Uri) null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX", Radio106711_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio106711_PlaylistManager.createLoadIntent(this, "Radio106711_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // Uses the bound cache service directly when connected, and otherwise
                            // starts it with a DOWNLOAD intent that carries the same auto-play
                            // PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(intent);
                            }

                            analyticsEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }

                        // Reached only when getService returned no PendingIntent.
                        Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Queues a download without auto-play; live streams and non-downloadable items are
            // skipped.
            case 12:
                if (this.playlist != null) {
                    track = this.playlist.getItem(itemId);
                    if (track == null || !track.isDownloadable() || track.type.isLiveStream()) {
                        break;
                    }

                    if (this.audioCacheService != null) {
                        this.audioCacheService.requestDownload(track.uri);
                        break;
                    }

                    intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", track.uri);
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                    this.startService(intent);
                }
                break;
            // Cancelling needs the bound cache service; without it the action does nothing.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    track = this.playlist.getItem(itemId);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(itemId);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the row is the service's current track on this
            // playlist, so an action on another row has no effect.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            // Resets the row's saved progress to 0; if that row is playing now, playback is
            // stopped first. The list is redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter;
                        if ((adapter = this.recyclerView.getAdapter()) != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // unbound.
            case 19:
                if (this.playlist != null) {
                    track = this.playlist.getItem(itemId);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(track.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", track.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Setup order matters: the controls stub is inflated before the buttons are looked up, the
     * list is configured before refreshList may run, and saved state is restored before it decides
     * how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.mivorio.dev516441.app480089.R.string.Radio106711_activity_title);

        ViewStub stub;
        if ((stub = (ViewStub) this.findViewById(com.mivorio.dev516441.app480089.R.id.music_controls)) != null) {
            stub.setLayoutResource(com.mivorio.dev516441.app480089.R.layout.radio_controls);
            // -1 (View.NO_ID) makes the inflated layout keep its own root id instead of the
            // stub's.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.mivorio.dev516441.app480089.R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.mivorio.dev516441.app480089.R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(com.mivorio.dev516441.app480089.R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code uses recyclerView without null checks.
        this.recyclerView = (RecyclerView) this.findViewById(com.mivorio.dev516441.app480089.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was under way, which also counts as needing the
            // info dialog.
            if ((this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent;
        if ((intent = this.getIntent()) != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is armed only on a first launch, not on recreation or when opened
        // from the notification.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is already loading, no second request is sent; its broadcast will deliver
        // the playlist.
        if (!Radio106711_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev516441.app480089.R.array.Radio106711_track_types, com.mivorio.dev516441.app480089.R.array.Radio106711_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A cached playlist may be up to 86,400,000 ms (24 × 60 × 60 × 1000, one day) old.
                // With the info dialog involved, 0 is passed instead.
                if (!this.showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                Intent loadIntent = new Intent("com.mivorio.dev516441.app480089.Radio106711.PlaylistManager.action.LOAD", (Uri) null, this, Radio106711_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106711_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            } else {
                // A non-expandable playlist is built from the resource arrays at once, with no
                // service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio106711/radio_playlist_15";
                Playlist.PlaylistExpander resources = expander.fromResources(this, com.mivorio.dev516441.app480089.R.array.Radio106711_track_files, com.mivorio.dev516441.app480089.R.array.Radio106711_track_titles, com.mivorio.dev516441.app480089.R.array.Radio106711_track_descriptions, com.mivorio.dev516441.app480089.R.array.Radio106711_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = this.getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = this.getClass().getName();
                this.playlist = resources.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Recomputed only on a first launch; on recreation the restored values stand.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev516441.app480089.R.array.Radio106711_track_types, com.mivorio.dev516441.app480089.R.array.Radio106711_track_files);
            }

            if (Radio106711_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(com.mivorio.dev516441.app480089.R.id.contentAdLayout));
        Display display;
        if ((display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay()) != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes the control tint come from the toolbar theme until a palette swatch arrives.
        this.applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the info view and 3 is the "getting track info" spinner. Each is
     * created once and cached, so per-show content is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev516441.app480089.R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    Radio106711.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Radio106711.this.showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(com.mivorio.dev516441.app480089.R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the spinner stops the fetch and removes dialog 3, so the next
                    // request builds a fresh one.
                    if (Radio106711.this.currentTrackInfoTask != null) {
                        Radio106711.this.currentTrackInfoTask.cancel(true);
                        Radio106711.this.currentTrackInfoTask = null;
                        Radio106711.this.pendingTrackItem = null;
                        Radio106711.this.removeDialog(3);
                    }

                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is pinned with 2 (SHOW_AS_ACTION_ALWAYS) or removed. The refresh item is kept
     * only when needRefreshAction is set, and then a deferred spinner request is carried out.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;
        (inflater = this.getMenuInflater()).inflate(com.mivorio.dev516441.app480089.R.menu.radio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem;
            if ((shareItem = menu.findItem(com.mivorio.dev516441.app480089.R.id.share)) != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(com.mivorio.dev516441.app480089.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev516441.app480089.R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.mivorio.dev516441.app480089.R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev516441.app480089.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(com.mivorio.dev516441.app480089.R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch so its callback does not reach a destroyed activity, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
        if (this.currentTrackInfoTask != null) {
            this.currentTrackInfoTask.cancel(true);
            this.currentTrackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items not marked handled fall through to the superclass. That includes the shuffle items,
     * and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
        case com.mivorio.dev516441.app480089.R.id.goto_current_track:
            handled = true;
            // This item always answers with the no_current_track toast.
            Toast.makeText(this, com.mivorio.dev516441.app480089.R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case com.mivorio.dev516441.app480089.R.id.refresh:
            handled = true;
            // The position is saved before reloading so refreshList scrolls back to it when the
            // new list arrives.
            this.saveListState();
            this.loadPlaylist();
            analyticsEventName();
            this.getActivityTitleForAnalytics();
            break;
        case com.mivorio.dev516441.app480089.R.id.repeat_mode_all:
            if (this.playlist != null) {
                handled = true;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
            }
            break;
        case com.mivorio.dev516441.app480089.R.id.repeat_mode_off:
            if (this.playlist != null) {
                handled = true;
                this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
            }
            break;
        case com.mivorio.dev516441.app480089.R.id.repeat_mode_single:
            if (this.playlist != null) {
                handled = true;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
            }
            break;
        case com.mivorio.dev516441.app480089.R.id.share:
            handled = true;
            // Share text priority: the service's now-playing text unless it is no_track, plus the
            // item URI when the item allows it. Next comes the local current item's text, and last
            // the app-name fallback.
            String text = "";
            if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                String title = this.audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(this.getString(com.mivorio.dev516441.app480089.R.string.no_track))) {
                    text = this.getString(com.mivorio.dev516441.app480089.R.string.listening_to, title);
                }

                AudioItem item = this.audioService.getCurrentItem();
                if (item != null && item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                text = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }

            String shareText = text.length() == 0 ? this.getString(com.mivorio.dev516441.app480089.R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            break;
        case com.mivorio.dev516441.app480089.R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
            break;
        case com.mivorio.dev516441.app480089.R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
            break;
        case com.mivorio.dev516441.app480089.R.id.stop:
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
            }
            handled = true;
        }

        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and playlist state every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Refills the cached dialogs on each show. For dialog 2, each of five sections (title aside)
     * is shown with its text or hidden with GONE when empty; for dialog 3, the right fetch task is
     * started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView;
                if ((textView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.title_text)) != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(com.mivorio.dev516441.app480089.R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.artist_heading);
                View line = this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }

                    if (line != null) {
                        line.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }

                    if (line != null) {
                        line.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.album_heading);
                line = this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }

                    if (line != null) {
                        line.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }

                    if (line != null) {
                        line.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.year_heading);
                line = this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }

                    if (line != null) {
                        line.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }

                    if (line != null) {
                        line.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }

                    if (line != null) {
                        line.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }

                    if (line != null) {
                        line.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.description_heading);
                line = this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }

                    if (line != null) {
                        line.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(0);
                        final ScrollView scrollView;
                        if ((scrollView = (ScrollView) this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.scrollview)) != null) {
                            // Posted so the scroll runs after layout, when the text height is
                            // known; scrolling earlier would be clamped to zero.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio106711.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }

                    if (line != null) {
                        line.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use StreamInfoTask2 only when isNewHtml accepts the URI; otherwise an
            // empty result is shown at once. Other items read asset metadata or stream tags.
            // Without a pending item an error runnable is posted.
            AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        Radio106711StreamInfoListener callback = new Radio106711StreamInfoListener(this, item);
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        this.currentTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, MediaResult.empty());
                    }
                    return;
                }

                this.pendingTrackItem = item;
                Radio106711TrackInfoListener callback = new Radio106711TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.currentTrackInfoTask = assetTask;

                    try {
                        String url = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets live under the playlist folder when one is set: folder "music"
                        // and uri "a.mp3" give "music/a.mp3". An empty or null folder uses the uri
                        // as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTrackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio106711TrackInfoFallback(this, item));
                        }
                    }
                    return;
                }

                StreamInfoTask streamTask = new StreamInfoTask(callback);
                this.currentTrackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            if (this.handler != null) {
                this.handler.post(new Radio106711TrackInfoError(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the permission type. A first grant result of 0 (PERMISSION_GRANTED) runs
     * setAsSound for the stored row with type 1, 2 or 4. The pending flow is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                this.setAsSound(this.pendingRequestCode, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                this.setAsSound(this.pendingRequestCode, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0) {
                this.setAsSound(this.pendingRequestCode, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingRequestCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // AdManager is reset only for expandable playlists.
        if (this.playlistExpandable) {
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
        // Marks a configuration-change restart; onPause sets it back to false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, fetch state and refresh flags that onCreate reads back. The
     * scroll offset is read from the live view only while the dialog is showing; otherwise no
     * offset is saved and restore defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem item;
        if ((item = this.pendingTrackItem) != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.mivorio.dev516441.app480089.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each only if not already
     * present. The audio service is bound with a START action and PLAYER_TYPE 3. The cache service
     * is bound on every start because onStop always unbinds it.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            (filter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED")).addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio106711.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            (filter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET")).addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio106711.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            (filter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106711.PlaylistManager.broadcast.PLAYLIST_LOADED")).addAction("com.mivorio.dev516441.app480089.Radio106711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106711.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app480089.Radio106711.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio106711.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless a save is running, cancels the cache
     * task, unbinds and unregisters. Cached views are cleared so later lookups and the title
     * refresh start over, and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio106711_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.playlistCacheTask != null) {
            this.playlistCacheTask.cancel(true);
            this.playlistCacheTask = null;
        }

        this.unbindService(this.cacheConnection);
        this.cacheBound = false;

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A swatch of -1 means none arrived and the controls background stays. The text color is
     * always applied through applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout controls;
            if ((controls = (LinearLayout) this.findViewById(com.mivorio.dev516441.app480089.R.id.music_controls)) != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(com.mivorio.dev516441.app480089.R.layout.audio_main);
    }

    /**
     * Background reconciliation of cache records for each playlist row. It clears download flags
     * whose files are gone, confirms DOWNLOADED records, queues auto-downloads, resets stale
     * PLAYING/STREAMING rows, and mirrors the service's state onto the current row. It returns
     * whether any record changed, so the list is redrawn only then.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio106711 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so no row
                    // matches as current.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;

                    // The loop checks isCancelled each row so onStop's cancel ends it early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only if caching is enabled and
                                    // the file is on disk.
                                    if (!(cacheAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current row that is neither playing nor paused keeps its
                                    // record unchanged.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = this.activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; play states are left
                    // alone.
                    int size = this.activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only if the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED install the manager's playlist with
     * repeat OFF and the saved shuffle mode, sync it to the service and redraw the list; only
     * LOADED also saves and refreshes the playback UI. NOT_LOADED falls back to expanding from
     * resources. ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.mivorio.dev516441.app480089.Radio106711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: the service is updated only if it is
                // bound and has no playlist or the same one this screen had before.
                if (Radio106711.this.audioService == null || Radio106711.this.audioService.getPlaylist() != null && !Radio106711.this.audioService.getPlaylist().isSamePlaylist(Radio106711.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio106711.this.getPlaylistMode();
                Playlist list = Radio106711_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    Radio106711.this.playlist = list;
                    Radio106711.this.playlist.repeatMode = repeat;
                    Radio106711.this.playlist.shuffleMode = shuffle;
                    Radio106711.this.syncServicePlaylist(Radio106711.this.playlist);
                    Radio106711.this.refreshList();
                    Radio106711.this.savePlaylist();
                    if (updateService) {
                        Radio106711.this.audioService.setPlaylist(Radio106711.this.playlist);
                        Radio106711.this.audioService.playerType = 3;
                    }

                    Radio106711.this.updatePlaybackUi();
                    // Restarts the blink if the service is paused on this playlist, matching
                    // onServiceConnected.
                    if (Radio106711.this.audioService != null && Radio106711.this.isPlayingPlaylist() && Radio106711.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio106711.this.textBlinker != null) {
                            Radio106711.this.textBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app480089.Radio106711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio106711.this.loadPlaylist();
            } else if ("com.mivorio.dev516441.app480089.Radio106711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio106711.this.audioService == null || Radio106711.this.audioService.getPlaylist() != null && !Radio106711.this.audioService.getPlaylist().isSamePlaylist(Radio106711.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio106711.this.getPlaylistMode();
                Playlist list = Radio106711_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    Radio106711.this.playlist = list;
                    Radio106711.this.playlist.repeatMode = repeat;
                    Radio106711.this.playlist.shuffleMode = shuffle;
                    Radio106711.this.syncServicePlaylist(Radio106711.this.playlist);
                    Radio106711.this.refreshList();
                    if (updateService) {
                        Radio106711.this.audioService.setPlaylist(Radio106711.this.playlist);
                        Radio106711.this.audioService.playerType = 3;
                    }
                }

                Radio106711.this.hideRefreshAction();
            } else if (!"com.mivorio.dev516441.app480089.Radio106711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev516441.app480089.Radio106711.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status;
                if ((status = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS")) != null) {
                    // The STATUS extra must hold a PlaylistStatus name, or valueOf throws; only
                    // ERROR_EXPANDING has an effect.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio106711.this.hideRefreshAction();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Mirrors AudioService broadcasts, but only while the service plays this screen's playlist.
     * State changes update the title, buttons, blink, progress and list. Position updates move the
     * seek bar and time. Text changes set the title. Errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio106711.this.isPlayingPlaylist()) {
                if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be a PlaybackState name; a null or unknown value makes
                    // valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio106711.this.audioService != null) {
                            Radio106711.this.setTrackTitle(Radio106711.this.audioService.getNowPlayingText());
                        }

                        Radio106711.this.updateControls(true);
                        if (Radio106711.this.textBlinker != null && Radio106711.this.timeCurrentView != null) {
                            Radio106711.this.textBlinker.stop();
                            Radio106711.this.timeCurrentView.setVisibility(0);
                        }

                        if (Radio106711.this.seekBar != null) {
                            Radio106711.this.seekBar.setProgress(0);
                        }

                        Radio106711.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        if (Radio106711.this.seekBar == null) {
                            Radio106711.this.seekBar = (SeekBar) Radio106711.this.findViewById(com.mivorio.dev516441.app480089.R.id.seekbar);
                        }

                        if (Radio106711.this.seekBar != null) {
                            Radio106711.this.seekBar.setProgress(0);
                        }

                        Radio106711.this.setTimeText("0:00");
                        Radio106711.this.updateControls(false);
                        if (Radio106711.this.textBlinker != null && Radio106711.this.timeCurrentView != null) {
                            Radio106711.this.textBlinker.stop();
                            Radio106711.this.timeCurrentView.setVisibility(0);
                        }

                        // Clears the title on stop unless it already reads no_track.
                        if (Radio106711.this.statusText != null && !Radio106711.this.statusText.equals(Radio106711.this.getString(com.mivorio.dev516441.app480089.R.string.no_track))) {
                            Radio106711.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio106711.this.updatePlaybackUi();
                        Radio106711.this.updateControls(true);
                        if (Radio106711.this.textBlinker != null && Radio106711.this.timeCurrentView != null) {
                            Radio106711.this.textBlinker.stop();
                            Radio106711.this.timeCurrentView.setVisibility(0);
                        }
                        break;
                    case Paused:
                        Radio106711.this.updateControls(false);
                        if (Radio106711.this.textBlinker != null) {
                            Radio106711.this.textBlinker.start();
                        }
                        break;
                    default:
                        break;
                    }

                    // Every state change redraws the list so the row markers follow playback.
                    RecyclerView.Adapter adapter;
                    if ((adapter = Radio106711.this.recyclerView.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio106711.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                        Radio106711.this.seekBar.setProgress(position);
                        Radio106711.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                        Radio106711.this.setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text that arrives while stopped and a
                    // title is already shown becomes blank, so a stopped player does not show a
                    // stale track.
                    if (text == null || text.length() == 0) {
                        text = Radio106711.this.getString(com.mivorio.dev516441.app480089.R.string.no_track);
                    } else if (Radio106711.this.audioService != null && Radio106711.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio106711.this.statusText != null && !Radio106711.this.statusText.equals(Radio106711.this.getString(com.mivorio.dev516441.app480089.R.string.no_track))) {
                        text = "";
                    }

                    Radio106711.this.setTrackTitle(text);
                } else if (!"com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio106711.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }
}
