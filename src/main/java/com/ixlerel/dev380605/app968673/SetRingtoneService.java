/*
 * onHandleIntent reads the item, asset folder and sound type extras and describes the file in
 * ContentValues. It then writes the bytes through copy. From Android 10 it writes into a media
 * store entry it inserts first; on older versions it writes a file that it registers afterwards.
 * An IOException or RuntimeException at any step becomes the ERROR reply, so a failure of either
 * kind still ends in a local broadcast.
 */
package com.ixlerel.dev380605.app968673;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset of AUDIO_FOLDER, or a remote file) to the public folder of the
 * RINGTONE_TYPE, registers it with the media store and makes it the default sound of that type.
 * Broadcasts RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Namespace for the extras and the reply actions; senders and receivers must use the same
     * prefix for their keys to match.
     */
    private static final String PREFIX = "com.ixlerel.dev380605.app968673.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            // Live streams and a missing item are turned away before anything is written, which
            // ends in the ERROR reply.
            if (item == null || item.trackType.isLiveStream()) {
                throw new IOException("Not a track that can be copied");
            }
            // Any type other than notification or alarm lands in the ringtones folder, including
            // an unrecognized value; for example, TYPE_ALARM picks DIRECTORY_ALARMS.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = AudioCacheService.getFileName(item.uri);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // For each of the three known types exactly one flag is true; an unknown type sets
            // none of them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            // From Android 10 the row is inserted first and its URI is opened for writing. Before
            // that, the file is written directly and then registered by its DATA path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the media store writes the copy into the public folder
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + name);
                }
                // try-with-resources closes the stream before the catch block runs, so the delete
                // acts on a closed entry.
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(item, folder, out);
                } catch (IOException | RuntimeException e) {
                    // a failed copy leaves no empty sound behind
                    getContentResolver().delete(uri, null, null);
                    // Rethrown so that the outer handler sends ERROR.
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; a folder that cannot be made surfaces as
                // the FileNotFoundException from FileOutputStream.
                dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(item, folder, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + file);
                }
            }
            // Reached only once the entry exists, so the default is never set to a URI the insert
            // refused.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = new Intent(PREFIX + "RINGTONE_SET");
            reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            reply = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null" rather than leaving the
            // extra out.
            reply.putExtra("com.ixlerel.dev380605.app968673.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // A receiver's filter must list CATEGORY_DEFAULT to match this reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // Assets are looked up as folder/uri; for example, folder "tones" and uri "bell.mp3" give
        // "tones/bell.mp3". A null or empty folder uses the uri alone, and remote items ignore the
        // path and open their URL.
        String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
        try (InputStream in = item.isRemote() ? new URL(item.uri).openStream() : getAssets().open(path)) {
            byte[] buffer = new byte[16384];
            // The loop stops at the first read that returns 0 or -1, writing up to 16 KB per pass.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
