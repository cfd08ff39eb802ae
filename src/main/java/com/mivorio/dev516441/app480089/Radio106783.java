/*
 * Shows a radio playlist in a list and drives playback through a bound AudioService, with
 * downloads and cache state handled by a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or, when those arrays mark it as expandable, loaded, expanded and
 * saved by the Radio106783_PlaylistManager service. That service gets and returns the Playlist
 * object through its static setLoadedPlaylist and getLoadedPlaylist, and reports results by local
 * broadcast. onStart binds the services and registers the receivers, and onStop saves, unbinds and
 * unregisters them. The fields playlist, audioService and audioCacheService are shared by the
 * menus, the dialogs and the receivers. Two managed dialogs handle track info: dialog 3 shows
 * progress while a fetch task runs, and it then hands over to dialog 2.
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
 * A single activity serves as the click listener for the transport buttons and as the row-click
 * and row-menu listener for the PlaylistAdapter it builds in refreshPlaylistView.
 */
public class Radio106783 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener,
            PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so every instance shares one checker; isParentReachable passes it this activity
     * together with the fixed string "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean sharedFlag = true;
    /**
     * As a Java int, 0xFFFFFFFF equals -1, so the accentColor == -1 test in onCreate passes on a
     * fresh instance and replaces this value with AppInfo.getAppNameResId(this).
     */
    int accentColor = 0xFFFFFFFF;
    /**
     * Request codes 1 to 3 serve both as pendingRequestType and as the runtime-permission request
     * code, so onRequestPermissionsResult can map each one back to its RingtoneManager type.
     */
    static final int PERMISSION_REQUEST_WRITE_RINGTONE_ID = 1;
    static final int PERMISSION_REQUEST_WRITE_NOTIFICATION_ID = 2;
    static final int PERMISSION_REQUEST_WRITE_ALARM_ID = 3;
    /**
     * Request code passed to startActivityForResult for the system write-settings screen, and
     * checked in onActivityResult when the user returns.
     */
    protected static final int MANAGE_WRITE_SETTINGS_REQUEST_ID = 50;
    /**
     * Written into audioService.playerType and into the PLAYER_TYPE extra of START and PLAY
     * intents, so the service gets the same player type on every path.
     */
    private static final int MEDIA_PLAYER_TYPE = 3;
    /**
     * A value of -1 in this field or in pendingItemIndex means no ringtone-style action is
     * waiting. The two are set together and cleared together at every point where a permission
     * step ends.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Replaced in onStart by the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Every setTrackTitle call also stores its text here. The text is saved under "StatusText" and
     * put back in onCreate, and it is compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;        // for orientation change
    /**
     * Holds the URL that isNewHtml compares against; a live stream whose uri equals it skips the
     * network fetch and opens the info dialog with an empty result. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The fetch task now running for dialog 3. onDestroy and the progress dialog's cancel listener
     * cancel it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    private CacheRequest loadTask;

    /**
     * Created in onCreate; the receivers registered in onStart have to be unregistered from this
     * same manager in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    /**
     * Both theme colours start as a translucent white and are recomputed by every applyTheme call.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeColorDark = 0xDFFFFFFF;

    /**
     * serviceBinding is set before bindService and serviceBound once onServiceConnected runs.
     * Together they stop onStart from binding the audio service a second time while a bind is
     * already in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Both are null until their ServiceConnection delivers the binder, so every use in this class
     * checks them for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * These flags decide which entries onCreateTrackMenu adds and whether the toolbar shows the
     * share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Kept so the refresh spinner can expand or collapse the item's action view. It is null
     * whenever the refresh item has been removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * True when the playlist is expandable. This keeps the refresh item in the options menu, and
     * the value is saved under "NeedRefreshAction".
     */
    private boolean refreshNeeded;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds "title (artist, album, year)" using only the parts that are non-empty, adds the uri
     * when the item allows sharing it, and wraps the whole in the listening_to string. A null
     * item, or one with neither title nor uri, still returns listening_to formatted with an empty
     * argument.
     */
    private String getNowPlayingText(AudioItem item) {
        StringBuilder sb = new StringBuilder();
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasA = artist != null && artist.length() > 0;
                boolean hasR = album != null && album.length() > 0;
                boolean hasY = year != null && year.length() > 0;
                sb.append(item.title);
                // The parentheses appear only when at least one of artist, album or year is
                // present, and commas go only between parts that are present. Example: title
                // "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)".
                if (hasA || hasR || hasY) {
                    sb.append(" (");
                    if (hasA) {
                        sb.append(artist);
                        if (hasR) {
                            sb.append(", ").append(album);
                        }
                        if (hasY) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasR) {
                        sb.append(album);
                        if (hasY) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasY) {
                        sb.append(year);
                    }
                    sb.append(")");
                }
                // When shouldShareUri is true, the uri follows the text after a single space.
                if (item.shouldShareUri()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
            } else {
                // With no title, the uri alone stands in for the description, and shouldShareUri
                // is not consulted on this path.
                String title = item.uri;
                if (title != null && title.length() > 0) {
                    sb.append(item.uri);
                }
            }
        }
        return getString(R.string.listening_to, sb.toString());
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public final void onTrackClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) from a row being removed, is
        // ignored so that playTrack never gets it.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry uses its group id to encode the action and its item id to carry the row
        // position; onContextItemSelected reads both back. Nothing is added unless the position is
        // valid in the current playlist.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 is the track-info action, and it is added only when the item could be
                // read.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony hardware, while notification and alarm
            // sounds do not.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share item is pinned to the toolbar with its own icon;
        // otherwise it is removed from the menu altogether.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. If startRefreshSpinner ran
        // before the menu existed, it left progressPending set, and the spinner is started here
        // now that refreshItem is available.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            // refreshItem is cleared so the spinner methods never touch an item that has been
            // removed from the menu.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result marks the item as handled here; when it stays false, the item is passed on to the
        // superclass.
        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items take effect only once a playlist exists; without one they fall
                // through to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                // This screen does not scroll to a playing track, and it reports that with a toast
                // instead.
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first, so that refreshPlaylistView can restore it
                // once the expanded list comes back.
                result = true;
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                // The stop request goes as an intent to the service's own class with the action it
                // supplies, rather than as a direct method call on it.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.share :
                String msg = "";
                // The message is chosen from the first source that has one: the service's
                // now-playing text together with the current item's uri, then the playlist's
                // current item, then the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String t = audioService.getNowPlayingText();
                    // The no_track placeholder is left out so that "no track" is never shared as
                    // if it were a track.
                    if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, t);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        msg = getNowPlayingText(audioItem);
                    }
                }
                // An empty message falls back to listening_to formatted with the app name.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(sendIntent);
                result = true;
                break;
        }
        if (result) {
            return result;
        }
        return super.onOptionsItemSelected(item);
    }

    private static String getEventName() {
        // Always yields "radio_event", because "Radio" lowercased is "radio".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display labels and throws
     * IllegalArgumentException for any other value. Every call in this class passes one of the
     * three constants.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Runs its checks in this order: storage mounted, playlist present, index valid, item not a
     * live stream, and telephony available when the type is a ringtone. Each failed check shows a
     * toast. When all pass, the work goes to SetRingtoneService as an intent carrying the item,
     * the playlist folder and the type.
     */
    private void setRingtone(final int index, final int type) {
        if (isStorageMounted()) {
            if (playlist != null) {

                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {

                    // A live stream has no fixed file to assign, so it is rejected for any sound
                    // type, and the toast names that type.
                    if (audioItem.type.isLiveStream()) {
                        String msg1 = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, msg1, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only TYPE_RINGTONE needs telephony; notification and alarm sounds go ahead
                    // on devices without it.
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg2 = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg2, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only MEDIA_MOUNTED counts. A card mounted read-only reports MEDIA_MOUNTED_READ_ONLY and so
     * fails this check.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as a phone being available; otherwise any phone type other
     * than PHONE_TYPE_NONE counts.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean phoneIsAvailable = false;
        if (tManager == null) {
            phoneIsAvailable = true;
        } else {
            int phoneType = tManager.getPhoneType();
            phoneIsAvailable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return phoneIsAvailable;

    }

    private boolean canWriteSettings() {
        boolean havePermission = true;
        // Before API 23 the WRITE_SETTINGS permission is granted at install time, so only
        // Marshmallow and later ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            havePermission = Settings.System.canWrite(this);
        }
        return havePermission;
    }

    /**
     * Saves the pending action and asks the user to grant write-settings access. OK opens the
     * system screen with request code 50, and onActivityResult resumes the action from the saved
     * fields. Cancel, back or any other button clears them.
     */
    private void requestSettingsPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingItemIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showPermissionDialog uses one listener for both buttons, so the which value is
                // what tells OK from Cancel.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI sends the user straight to this app's entry on the
                        // write-settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app480089"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_ID);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * The second permission step: it records the pending action, then either asks for
     * WRITE_EXTERNAL_STORAGE, explaining first when the system says to, or runs setRingtone
     * straight away when access is already granted. The request code is the requestType, so
     * onRequestPermissionsResult can recover the sound type.
     */
    private void handleStoragePermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        // WRITE_EXTERNAL_STORAGE permission is required
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            final int requestId = requestType;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again once the user accepts it.

                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType serves as the request code here. It still
                                // holds the requestType stored above unless another request
                                // replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Radio106783.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);

                                break;
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                // Maps each request code to its RingtoneManager type; any other code does nothing
                // and only clears the pending fields.
                case PERMISSION_REQUEST_WRITE_RINGTONE_ID:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_NOTIFICATION_ID:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_ALARM_ID:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The action ran synchronously, so nothing is pending any more.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by which. The cancel listener
     * covers closing the dialog without pressing a button, such as the back key, so that pending
     * state is still cleared then.
     */
    private void showPermissionDialog(String message,
                DialogInterface.OnClickListener listener,
                DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The item index comes from pendingItemIndex, which was stored before the request. An
        // empty grantResults array, which arrives when the request is interrupted, is treated as a
        // denial.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_RINGTONE_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_NOTIFICATION_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_ALARM_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared whatever the outcome, including for codes handled by the
        // superclass.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is read from canWriteSettings rather than from resultCode, because the user
        // may have changed the toggle and then returned by any route.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_ID) {
            if (canWriteSettings()) {
                // A -1 in either field means the request was abandoned, so the storage step is
                // skipped.
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set from the track-type and file resource arrays, or restored from the bundle. It decides
     * between loading through the manager and building directly, whether onStop saves, and whether
     * onRestart resets ads.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification. refreshPlaylistView or
     * onServiceConnected uses it once to start track 0.
     */
    private boolean autoStartPending;
    /**
     * Remembers a spinner request made before the refresh menu item existed. It is saved under
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;

    /**
     * Expands the refresh item's action view when the item exists; otherwise it sets
     * progressPending so that onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        progressPending = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            progressPending = true;
        }
    }
    /**
     * progressPending is cleared even when there is no item, so a later menu creation won't
     * restart a spinner that is no longer wanted.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Requests that the manager rebuild the playlist from the resource arrays. The empty Playlist
     * descriptor carries the path, source, shuffle mode, an OFF repeat mode and the owner class.
     * The manager replies with PLAYLIST_EXPANDED or ERROR, and the spinner started here stays up
     * until one of those arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106783.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio106783_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio106783/radio_playlist_33";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The descriptor is handed over through the manager's static setter before the service
        // intent is sent.
        Radio106783_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio106783_track_files);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio106783_track_titles);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio106783_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio106783_track_types);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106783_playlist.json");
        // The save-after-expanding flag asks the manager to write the result to the JSON file.
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Publishes the current playlist through the same static handoff and starts the SAVE action
     * for the playlist's JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app480089.Radio106783.PlaylistManager.action.SAVE", null,
                this, Radio106783_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", "Radio106783_playlist.json");
        Radio106783_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the controls are inflated and the buttons wired before the list is
        // set up, and all saved state is restored before the playlist source is chosen. Ads,
        // display rotation and theming come last.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio106783_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            // NO_ID lets the inflated controls keep the id set in their own layout, rather than
            // taking the stub's id.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The button fields start null, so the first creation looks them up; after that each
        // forwards its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes in the list's contents don't change the
        // view's own dimensions.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // True on a fresh instance because the field starts as 0xFFFFFFFF, which is -1.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // These keys must match the ones onSaveInstanceState writes; the strings are used as they
        // stand.
        final String showingTrackInfoKey = "ShowingTrackInfo";
        final String lastBadHtmlKey = "LastBad7Html";
        final String trackInfoAudioItemKey = "GettingTrackInfo";
        final String titleKey = "TrackInfoTitle";
        final String albumKey = "TrackInfoAlbum";
        final String artistKey = "TrackInfoArtist";
        final String yearKey = "TrackInfoYear";
        final String shoutcastKey = "TrackInfoShoutcast";
        final String descriptionKey = "TrackInfoDescription";
        final String scrollKey = "TrackInfoScrollY";
        final String statusKey = "StatusText";

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(showingTrackInfoKey);
            lastBadHtml = savedInstanceState.getString(lastBadHtmlKey);
            trackInfoItem = savedInstanceState.getParcelable(trackInfoAudioItemKey);
            // A saved item means a fetch was in progress when the state was saved. That changes
            // the max age sent to the manager further down.
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(titleKey);
            trackAlbum = savedInstanceState.getString(albumKey);
            trackArtist = savedInstanceState.getString(artistKey);
            trackYear = savedInstanceState.getString(yearKey);
            trackShoutcast = savedInstanceState.getString(shoutcastKey);
            trackDescription = savedInstanceState.getString(descriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(scrollKey, 0);
            statusText = savedInstanceState.getString(statusKey);
            // Puts the last status text back into the title view after a rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Need to see if notification was used to start service. In that case we don't need to start playback
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent does not ask for a specific track.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autostart happens only on first creation, so a rotation or a return from the
        // notification does not restart playback.
        autoStartPending = (savedInstanceState == null && !fromNotification);

        // If the manager is already loading, for example after a rotation, no second request is
        // started; the flags are recomputed and the spinner is restored.
        boolean requested = Radio106783_PlaylistManager.isLoading(this);
        if (!requested) {

            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio106783_track_types,
                    R.array.Radio106783_track_files);

            // A non-expandable list is built at once from the four resource arrays and shown
            // without touching the manager.
            if (!playlistExpandable) {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio106783/radio_playlist_33";
                Playlist.PlaylistExpander withResources = expander
                        .fromResources(this,
                                R.array.Radio106783_track_files,
                                R.array.Radio106783_track_titles,
                                R.array.Radio106783_track_descriptions,
                                R.array.Radio106783_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistView();

            } else {
                // The cached JSON is requested with a maximum age of MILLISECS_IN_DAY, which is
                // 86,400,000 ms. That becomes 0 when the track-info dialog was showing or being
                // fetched at save time. The reply arrives as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                refreshNeeded = true;
                long restoredTimeStamp = 0L;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    restoredTimeStamp = MILLISECS_IN_DAY;
                }

                Intent i = new Intent("com.mivorio.dev516441.app480089.Radio106783.PlaylistManager.action.LOAD", null,
                        this, Radio106783_PlaylistManager.class);
                String playlistFileName = "Radio106783_playlist.json";
                i.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.FILENAME", playlistFileName);
                i.putExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.MAX_AGE_MILLISECS", restoredTimeStamp);
                startService(i);
            }
        } else {
            // After a recreation these flags come from the bundle; only a fresh start recomputes
            // them from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio106783_track_types,
                        R.array.Radio106783_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If an expansion is still running, the spinner is shown again for it.
            if (Radio106783_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyTheme to read the colour from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // cancel(true) allows the running task to be interrupted. Clearing the references means no
        // later callback finds a live item.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] ids = getResources().getStringArray(R.array.activity_000_classes);
        return ids;
    }

    // Track info dialog state
    boolean showingTrackInfo;
    /**
     * Non-null only while a dialog-3 fetch is pending; it is saved as a parcelable under
     * "GettingTrackInfo".
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog applies it again through a posted scroll.
     */
    int trackInfoScrollY;
    /**
     * Inflated once when dialog 2 is created, then refilled by onPrepareDialog each time that
     * dialog is shown.
     */
    private View trackInfoView;
    /**
     * Filled by showTrackInfo and kept across recreation; an empty or null value hides that
     * section of the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        // Id 2 is the info dialog and id 3 is the progress dialog shown during a fetch. Other ids
        // go to the superclass.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflated with no parent because the AlertDialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                View root = trackInfoView;
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(root)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // filled again or reported as showing in the saved state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling the wait stops the task and drops the item. removeDialog
                        // discards the managed instance, so the next showDialog(3) builds a new
                        // one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog. For id 2 it copies the stored strings into the
        // view, and for id 3 it starts the fetch that matches the item's type.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or missing title is replaced by the track_has_no_title string.
                textView.setText(
                        (trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title)));
            }

            // Each optional section shows its heading, its separator line and its text only when
            // the value is non-empty. showTrackInfo sets artist, album and year to "", so those
            // three stay hidden in dialogs it opens.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View heading_line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (heading_line != null)heading_line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (heading_line != null) heading_line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            heading_line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (heading_line != null) heading_line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (heading_line != null) heading_line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            heading_line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (heading_line != null) heading_line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (heading_line != null) heading_line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            heading_line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (heading_line != null) heading_line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (heading_line != null) heading_line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            heading_line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (heading_line != null) heading_line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The view hierarchy has to start rendering before scrolling can happen.
                    final ScrollView scrollView= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Scrolls the description back to the restored offset once the
                                // layout pass has run.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (heading_line != null) heading_line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        } else if (id == 3 && trackInfoItem != null) {
            final AudioItem audioItem = trackInfoItem;
            // A live stream is fetched only when its uri differs from lastBadHtml; otherwise the
            // info dialog opens at once with an empty result.
            if (audioItem.type.isLiveStream()) {
                if (isNewHtml(audioItem.uri)) {
                    trackInfoItem = audioItem;
                    Radio106783StreamInfoListener listener = new Radio106783StreamInfoListener(this, audioItem);
                    StreamInfoTask2 liveTask = new StreamInfoTask2(listener);
                    infoTask = liveTask;
                    liveTask.execute(new String[] { audioItem.uri });
                } else {
                    showTrackInfo(audioItem, MediaResult.empty());
                }
            } else {
                // A non-live item is fetched either from the APK assets or from its uri, and both
                // paths report to the same listener.
                trackInfoItem = audioItem;
                Radio106783TrackInfoListener listener = new Radio106783TrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        // The asset path gets the playlist folder as a prefix: folder "radio" and
                        // uri "a.mp3" give "radio/a.mp3". A null or empty folder leaves the uri
                        // unchanged.
                        String resource = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            resource = folder + "/" + resource;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(resource);
                        assetTask.execute(new AssetFileDescriptor[] { afd });
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio106783TrackInfoFallback(this, audioItem));
                        }
                    }
                } else {
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    infoTask = streamTask;
                    streamTask.execute(new String[] { audioItem.uri });
                }
            }
        } else if (id == 3) {
            if (handler != null) {
                handler.post(new Radio106783TrackInfoError(this));
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106783_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * A null url is never new, so a live stream with a null uri shows empty info without starting
     * a fetch.
     */
    private boolean isNewHtml(String url) {
        boolean result = (url != null && !url.equals(lastBadHtml));
        return result;
    }

    /**
     * Static entry points that take the activity as an argument. showStreamInfo reaches the
     * private showTrackInfo, and each of the others clears one field and returns the constant it
     * set.
     */
    static void showStreamInfo(Radio106783 radio, AudioItem audioItem, MediaResult result) {
        radio.showTrackInfo(audioItem, result);
    }

    static int resetTrackInfoScroll(Radio106783 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Radio106783 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio106783 radio) {
        radio.infoTask = null;
        return null;
    }

    /**
     * Clears the task and item at once, so a save made now records no pending fetch. The dialog
     * switch runs on the handler: it drops the progress dialog, builds the title and the stream
     * statistics, fills the track fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final MediaResult result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title = audioItem.title;
                    String shoutcast = "";

                    // The comparison is by reference to MediaResult.empty(). An empty result skips
                    // the statistics, so trackShoutcast stays "" and that section stays hidden.
                    if (result != null && result != MediaResult.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // The song title goes below the item title after two line separators,
                            // for example "Station", a blank line, then "Song".
                            title += lineBreak + lineBreak + result.getSongTitle();
                        }
                        int template = R.string.metadata_status_offline;
                        // A non-zero status chooses the online template and zero chooses the
                        // offline one. The listener, peak, max and bitrate lines follow, one per
                        // line.
                        if (result.status != 0) {
                            template = R.string.metadata_status_online;
                        }
                        String text = getString(template);
                        shoutcast += text;

                        text = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        shoutcast += lineBreak + text;
                        text = getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        shoutcast += lineBreak + text;
                        text = getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        shoutcast += lineBreak + text;
                        text = getString(R.string.metadata_bitrate,
                                result.bitrate);
                        shoutcast += lineBreak + text;
                    }

                    trackTitle = title;
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Keeps statusText in step with the title view so a rotation can restore it. titleView is
     * looked up lazily because onStop and playTrack set it to null.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

        /**
         * Looked up in onCreate and again by updateControls whenever a field is still null.
         */
        private ImageButton playButton;
        private ImageButton pauseButton;
        private ImageButton stopButton;

    /**
     * Set true while the activity hands over its retained instance during a configuration change,
     * and cleared at the next onPause.
     */
    private boolean retainingInstance;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id is the action. An item id of -1 is not
        // a row entry, so it goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 6 :
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Storing the item before showDialog(3) is required, because
                        // onPrepareDialog reads trackInfoItem to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1 :
                if (ringtoneEnabled) {
                    // Setting a sound takes two grants: write-settings access comes first, and
                    // then storage permission, before setRingtone runs.
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_WRITE_RINGTONE_ID, index);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_WRITE_RINGTONE_ID, index);
                    }
                }
                break;
            case 2 :
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_WRITE_NOTIFICATION_ID, index);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_WRITE_NOTIFICATION_ID, index);
                    }
                }
                break;
            case 3 :
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_WRITE_ALARM_ID, index);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_WRITE_ALARM_ID, index);
                    }
                }
                break;
            case 4 :
                if (shareEnabled) {
                    // sendIntent stays null after any error toast, so the share sheet opens only
                    // when an item was found.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String msg = getNowPlayingText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 11 :
                // Download the track, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams can be downloaded and then
                    // played.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes matter because PendingIntent matching ignores
                        // extras. Two PLAY intents for different tracks under one request code
                        // would otherwise resolve to the same PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app480089.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", MEDIA_PLAYER_TYPE);
                        if (current != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio106783_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app480089.extra.TITLE", title);
                        }
                        // A nested PendingIntent that reloads this playlist's JSON goes along with
                        // the PLAY intent, together with the manager's action prefix and the
                        // playlist id.
                        Intent loadIntent = Radio106783_PlaylistManager.newLoadIntent(this,
                                "Radio106783_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; without one, a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12 :
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same download without autoplay: an intent when unbound, requestDownload
                        // when bound.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app480089.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13 :
                // Cancelling needs the bound service; when it is unbound, the request is dropped.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups simply play the row.
            case 14 :
            case 15 :
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16 :
                // Pause and stop act only when this list is the service's list and the row is its
                // current track. Autoplay is turned off first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = MEDIA_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17 :
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = MEDIA_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18 :
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track, playback stops and the saved progress is reset to 0.
                    // For any other row only the progress is reset, which needs the cache service.
                    // The list redraws only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = MEDIA_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19 :
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached copy, either directly or through a DELETE intent when
                        // the cache service is unbound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app480089.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app480089.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start so a changed preference takes effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags stop a second bind while one is pending or already held.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app480089.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", MEDIA_PLAYER_TYPE);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // PLAYER_TYPE extra ride along in the binding intent.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and, to match, unbound on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // onStop sets each receiver to null, so the next start registers it again; the null check
        // stops a double registration within one started period.
        if (audioServiceReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.mivorio.dev516441.app480089.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, actionFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, actionFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev516441.app480089.Radio106783.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter.addAction("com.mivorio.dev516441.app480089.Radio106783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("com.mivorio.dev516441.app480089.Radio106783.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("com.mivorio.dev516441.app480089.Radio106783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("com.mivorio.dev516441.app480089.Radio106783.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, actionFilter);
            }
        }
        // Has no effect until the audio service is connected and holds this playlist.
        refreshPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back on stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Radio106783_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task reads this activity's services, so it is cancelled before they are
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again lazily after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are reset only for the expandable playlist case.
        if (playlistExpandable) {
            AdManager.reset();
        }
    }

    /**
     * Display rotation read in onCreate, or -1 if no display was returned.
     */
    private int rotation = -1;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a fetch is pending; its presence on restore sets
        // gettingTrackInfo in onCreate.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only when the info dialog is up, so
        // trackInfoScrollY holds its latest position.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // These three flags and the status text use the same keys that onCreate reads back.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private SharedPreferences getPrefs() {
        // A private preferences file shared under this fixed name. It is separate from
        // getPreferences, which saveListState uses for per-activity scroll and track data.
        return getSharedPreferences("com.mivorio.dev516441.app480089.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Priority order: the saved PLAYLIST_MODE name, then the activity playlist's mode, then the
     * service's mode, then SEQUENTIAL. The saved string has to be a ShuffleMode constant name,
     * since Enum.valueOf throws IllegalArgumentException for any other.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Each is null while unregistered, which is how onStart and onStop know what to register or
     * remove.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Updates the transport controls, title and time display from AudioService broadcasts, but
     * only while the service holds this activity's playlist. The list is redrawn after every state
     * change so the row indicators follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev516441.app480089.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", 0);

                // The STATE extra has to be a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // true shows the pause button, and the time display stops blinking and
                        // becomes visible again.
                        updateControls(true);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlayerState posts progressUpdater, which starts the once-a-second
                        // time updates.
                        refreshPlayerState();
                        updateControls(true);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updateControls(false);
                        if (blinkHelper != null) {
                            // Blinking the time is how a paused track is shown.
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        if (blinkHelper != null) {
                            if (currentTimeView != null) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked unless it already shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app480089.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0 and shows "0:00".
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app480089.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev516441.app480089.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, other
                // text is blanked instead, unless the title already shows the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app480089.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app480089.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev516441.app480089.extra.ERROR_MESSAGE");
                // Service error messages replace the track title.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app480089.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app480089.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies manager results. A loaded or expanded playlist replaces the activity's list and goes
     * to the service, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app480089.Radio106783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist is replaced: the service has no playlist, or it
                // holds the old one. Only then is the new list pushed to it.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist always gets repeat OFF and the current saved or derived
                // shuffle mode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio106783_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Transfer to audioService and use audioService as reference
                    transferPlaylist(playlist);

                    refreshPlaylistView();
                    // The newly loaded list is written back through the SAVE action.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = MEDIA_PLAYER_TYPE;
                    }

                    refreshPlayerState();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev516441.app480089.Radio106783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale cached file leads to a rebuild from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev516441.app480089.Radio106783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio106783_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Transfer to audioService and use audioService as reference
                    transferPlaylist(playlist);

                    refreshPlaylistView();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = MEDIA_PLAYER_TYPE;
                    }
                }
                // The spinner stops even when the manager handed over no playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev516441.app480089.Radio106783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app480089.Radio106783.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusText = intent.getStringExtra("com.mivorio.dev516441.app480089.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    // The STATUS extra has to name a PlaylistStatus constant; only ERROR_EXPANDING
                    // is acted on.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
                    switch (playlistStatus) {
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

    /**
     * Gives newRef to the service and sets the player type. When the service already holds a
     * playlist, newRef takes on the service's playback state. If that playlist differs from the
     * activity's list, the method returns without changes unless it matches newRef, and in that
     * case the current index is carried over.
     */
    private void transferPlaylist(Playlist newRef) {
        if (audioService != null && newRef != null) {
            Playlist oldRef = audioService.getPlaylist();
            if (oldRef != null) {
                Playlist.init();
                if (!oldRef.isSamePlaylist(playlist)) {
                    if (!oldRef.isSamePlaylist(newRef)) {
                        return;
                    }
                    int index = oldRef.getCurrentIndex();
                    // When the old index is -1 or no longer points at the service's current item,
                    // the item is looked up in newRef first as an object and then by uri. If both
                    // fail, the index stays -1, and isValidIndex below leaves newRef's index
                    // unchanged.
                    if (index == -1 || !AudioItem.areSame(oldRef.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newRef.indexOf(audioItem);
                            if (index == -1) {
                                index = newRef.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newRef.isValidIndex(index)) {
                        newRef.setCurrentIndex(index);
                    }
                }
                newRef.state = audioService.getState();
            }
            audioService.setPlaylist(newRef);
            audioService.playerType = MEDIA_PLAYER_TYPE;
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whether or not audio is
     * actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    /**
     * Shows the service position once a second. It reschedules itself only while the service
     * reports playing, so pausing or stopping ends the loop. It posts through the seek bar when
     * there is one, otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is available, so the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int MILLISECS_IN_SECOND = 1000;
                    int position = audioService.getPosition();

                    if (position != -1) {
                        String text = TimeFormatter.format(position);
                        setCurrentTime(text);
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, MILLISECS_IN_SECOND);
                    }
                }
            }
        }
    };

    /**
     * The time view is looked up on first use; every later call reuses it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updateControls(boolean play) {
        // The pause button shows only when playback is requested and the service holds this list.
        // Otherwise the play button shows, so exactly one of the two is visible.
        boolean mon = play && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mon) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mon) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the playlist to the service and sends PLAY for its current index,
                    // or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = MEDIA_PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev516441.app480089.extra.PLAYER_TYPE", MEDIA_PLAYER_TYPE);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // Previous and next go to the service when this list is the one playing. Otherwise
                // they move only the local cursor and redraw the list.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads getPlaylistMode, so the saved preference decides the mode it
                // starts from.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF. Each tap cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, which can be
     * separate objects. It then saves the mode name under PLAYLIST_MODE, where getPlaylistMode
     * reads it first, and shows a toast when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist oldPlaylist = null;
        if (audioService != null) {
            oldPlaylist = audioService.getPlaylist();
        }
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = shuffleMode;
        }
        // Persist shuffle mode in simple prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());           // save prefs
                // commit writes synchronously, so the mode is stored before any later
                // getPlaylistMode call.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Applies the mode through the service's setter and on the activity's playlist, saves its name
     * under REPEAT_MODE, and shows a toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Persist repeat mode in simple prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());           // save prefs
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * False unless the cache service is bound and the path is non-empty; the cache name is turned
     * into a file path by getFilePath.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Brings the cache states of the playlist items in line with the cache service and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Has to be set before execute, because doInBackground reads every field through it.
         */
        Radio106783 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Works through the playlist and repairs each cached item's record. A downloaded flag is
         * checked against the file on disk, and a DOWNLOADED state without that flag is either
         * promoted or reset to NONE. Queued items are requested again, and stale PLAYING or
         * STREAMING marks are set to STOPPED. The current track is marked from the service.
         * Without the audio service only the file checks run.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean listChanged = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When caching is disabled checkFiles is false, so !(false && …) is true and every
                // downloaded flag gets cleared.
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {

                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this isn't the service's list, each item is compared against an empty
                    // item rather than the service's current item.
                    AudioItem current = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled each time, so onStop can end it partway through.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(current);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(checkFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are requested again only when auto download is on
                                // and the item is downloadable and not live.
                                if (cacheQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !currentTrack)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The service's state decides the current track's mark: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other state leaves
                            // the mark as it is.
                            if (isCurrentPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(checkFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Returned as a Boolean that onPostExecute unboxes.
            return listChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;
            // A cancelled task never redraws, because the activity may already be stopped.
            if (!isCancelled()) {
                if (listChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * -1 means the colour is read from the toolbar theme's text colour, and any other value is
     * used directly. The dark variant comes from the theme's accent with themeColor as its
     * fallback. The play, pause and stop icons and the title and time text are then recoloured.
     */
    private void applyTheme(int newColor) {
        if (newColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                int temp = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                themeColor = temp;
            }
        } else {
            themeColor = newColor;

        }
        // Without a toolbar theme attribute, the dark colour is the same as themeColor.
        themeColorDark = themeColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), themeColor);
        }

        int id = R.id.play;
        ImageView image = (ImageView) findViewById(id);
        if (image != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colours with the theme colour.
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        id = R.id.pause;
        image = (ImageView) findViewById(id);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        id = R.id.track_title;
        TextView text = (TextView) findViewById(id);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        id = R.id.time_current;
        text = (TextView) findViewById(id);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        id = R.id.stop;
        image = (ImageView) findViewById(id);
        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int background, int newColor) {
        // -1 means no background swatch, so the control bar keeps its colour; applyTheme still
        // runs with the new colour.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(newColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        String version = "material";
        return parentChecker.isReachable(this, version);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onPause() {
        // The scroll position and track are saved on every pause, so refreshPlaylistView can
        // restore them.
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    /**
     * Keys in the per-activity preferences that saveListState writes and restoreScrollPosition
     * reads.
     */
    private static final String EXTRA_AUDIO_LIST_FIRST_ITEM = "listIndex";
    private static final String CURRENT_TRACK_EXTRA = "currentTrack";
    private static final String PLAYER_STATE_EXTRA = "playerState";

    /**
     * Saves the first fully visible row, where NO_POSITION (-1) becomes 0, and also the playlist's
     * state name and current index. Nothing is written before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_AUDIO_LIST_FIRST_ITEM, currentIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_EXTRA, playlist.state.name());
                        editor.putInt(CURRENT_TRACK_EXTRA, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the adapter on first use and after that only swaps its playlist, then restores the
     * saved scroll. Once both the playlist and the service are available it handles any pending
     * autoplay. An explicit track wins over the autostart of track 0, and either request is used
     * up here.
     */
    protected void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio106783);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (pendingAutoPlayTrack >= 0) {
                    boolean isUsingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Playback starts when the service is stopped, or when it is paused on some
                    // other playlist. A paused track in this same list is left alone.
                    boolean shouldPlay = audioService.isStopped();
                    if (!shouldPlay && audioService.isPaused()) {
                        if (!isUsingSamePlaylist) {
                            shouldPlay = true;
                        }
                    }
                    if (shouldPlay) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    boolean isUsingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean shouldPlay = audioService.isStopped();
                    if (!shouldPlay && audioService.isPaused()) {
                        if (!isUsingSamePlaylist) {
                            shouldPlay = true;
                        }
                    }
                    if (shouldPlay) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }
    }

    private void restoreScrollPosition() {
        int currentIndex = -1;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // With no saved value the list scrolls to row 0.
            currentIndex = preferences.getInt(EXTRA_AUDIO_LIST_FIRST_ITEM, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
    }

    /**
     * Sets the current index, reads the item through the adapter, and sends PLAY with the
     * position. Nothing happens before the adapter and the service exist.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = MEDIA_PLAYER_TYPE;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev516441.app480089.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView lets refreshPlayerState, which sets the title only when
                // titleView is null, write the new track's title.
                titleView = null;
                // If the service isn't bound yet, the PLAY intent is used to bind it, and
                // onServiceConnected refreshes the state later.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerState();
                }
            }
        }
    }

    private void refreshPlayerState() {
        // Works only when the service holds this playlist. It updates the title, the time and the
        // buttons, and starts progressUpdater while playing.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    String text = TimeFormatter.format(position);
                    setCurrentTime(text);
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }
    /**
     * The activity's playlist; onServiceConnected may swap it for the service's instance so that
     * both share one object.
     */
    private Playlist playlist;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, read with get(), and this class uses it
            // for direct method calls.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerState();

            // A paused track of this list makes the time display blink right away.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this list. A service holding
                // the same list is kept as it is, and its object is adopted so the current index
                // and state are shared.
                if (temp == null || temp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = MEDIA_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(temp)) {
                    playlist = temp;
                    audioService.playerType = MEDIA_PLAYER_TYPE;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(temp);
                    }
                }
                // Same autoplay rule as in refreshPlaylistView, and whichever of the two runs
                // first uses up the request.
                if (pendingAutoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying())) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying())) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when the connection is lost, such as when the service's process
            // dies, and not on unbindService.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Selects the shared audio_cache.dat file and passes this screen's own cache file to
            // mergeAndDelete. It then starts the sync task, which needs the service to be set.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio106783_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio106783.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * -1 means no track has been asked for. The value comes from the AutoPlayTrack extra and is
     * used by whichever of refreshPlaylistView and onServiceConnected first has both a playlist
     * and the service.
     */
    private int pendingAutoPlayTrack = -1;

    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Each run switches the time view between visible and invisible using titleVisible. It is
     * started while paused and stopped, with the view forced visible, on play, prepare and stop.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (titleVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });
    private boolean titleVisible = false;

    /**
     * Reuses one Toast, so quick taps replace the text shown instead of queueing up several
     * toasts.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Created with the activity on the main thread, so the runnables posted from fetch results run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    // maximum age of a stored playlist before it is reloaded
    private static final long MILLISECS_IN_DAY = 1000L * 60L * 60L * 24L;
}
