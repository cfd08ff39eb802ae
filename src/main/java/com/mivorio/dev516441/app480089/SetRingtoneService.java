/*
 * Copies an AudioItem's audio, from a bundled asset or a URL, into the public ringtone,
 * notification or alarm directory, registers the copy in MediaStore and makes it that type's
 * system default; the outcome goes out as a local broadcast of PREFIX plus RINGTONE_SET or ERROR,
 * with no extras.
 */
package com.mivorio.dev516441.app480089;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/*
 * Copies a track's audio to shared storage and makes it the default ringtone, notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev516441.app480089.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays ERROR unless both the MediaStore insert and setting the default succeed.
		String result = PREFIX + "ERROR";
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		try {
			Uri uri = insertSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = PREFIX + "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private Uri insertSound(AudioItem item, String folder, int type) throws IOException {
		// Notification and alarm types get their own directories; any other value, TYPE_RINGTONE
		// included, uses Ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		// The copy keeps the URI's last path segment, e.g. ".../shows/intro.mp3" becomes
		// "intro.mp3", and overwrites an older file of that name.
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
		// Assets are opened as folder/uri, e.g. folder "audio" and uri "intro.mp3" give
		// "audio/intro.mp3".
		InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// For TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM exactly one flag is true; another
		// type value sets none.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Any row already pointing at this path is removed before inserting, so repeating the
		// request leaves one row for the file.
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
		Uri uri = getContentResolver().insert(table, values);
		if (uri == null) {
			throw new IOException("MediaStore refused " + file);
		}
		return uri;
	}
}
