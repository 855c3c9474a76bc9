/*
 * Handles each intent on the IntentService worker thread. It opens the track's source, adds a
 * MediaStore audio row flagged for one sound type, copies the bytes into that row, and makes it
 * the system default. An IOException or RuntimeException at any step replaces the result with an
 * ERROR intent carrying the message. Either outcome then goes out as a local broadcast.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (a bundled asset or a remote file) through MediaStore into the shared Ringtones,
 * Notifications or Alarms folder and makes it the default sound of its type (1 ringtone,
 * 2 notification, 4 alarm, as in RingtoneManager). The outcome is a local RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Action and extra keys are the full class name plus a suffix, so senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.SetRingtoneService.";
    private static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";
    private static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // With no type given, the default is ringtone. A type other than ringtone or notification
        // goes to the Alarms folder below.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(RINGTONE_SET);
        // An asset path is the folder extra, a slash and the url, e.g. "songs" and "a.mp3" open
        // "songs/a.mp3"; any other track is read from its url.
        try (InputStream in = item.isLocalFile() ? getAssets().open(intent.getStringExtra(AUDIO_FOLDER) + "/" + item.url)
                : new URL(item.url).openStream()) {
            String dir = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            // The last path segment names the file and, by its extension, the MIME type;
            // guessContentTypeFromName gives null for an unknown extension.
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Each flag is true only when the type is its own constant.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From API 29 MediaStore places the file itself; before, the row names the shared path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + "/");
            } else {
                // Before API 29, the DATA column holds a full path inside the shared public
                // folder.
                File folder = Environment.getExternalStoragePublicDirectory(dir);
                folder.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(folder, name).getPath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri means no row was made; throwing here skips the copy and sends ERROR.
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies 8 KB at a time until read returns -1. The output stream closes before the
                // default changes.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Reached only after the whole copy; type chooses which default now points at the new
            // row.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the extra is always
            // set.
            result = new Intent(ERROR).putExtra(ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only receivers registered with LocalBroadcastManager in this process get the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
