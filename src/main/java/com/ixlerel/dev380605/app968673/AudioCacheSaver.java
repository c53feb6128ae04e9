/*
 * Persists a registered cache map to the app's private file of the same name on the IntentService
 * worker thread, one request at a time. The map's own lock is taken while it is turned into JSON.
 * The other cache services share enterForeground and write with this class.
 */
package com.ixlerel.dev380605.app968673;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file,
 * then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev380605.app968673.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev380605.app968673.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started as a foreground service, it has to enter the foreground itself. */
    static void enterForeground(Service service) {
        // Below Android O nothing is done, and the service runs as a plain background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification, new Notification.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        }
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            out.write(map.toJson().getBytes("UTF-8"));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground once per instance, before it handles any intent.
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The result stays ERROR when no map is registered under the name, and the file is then
        // left untouched.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
