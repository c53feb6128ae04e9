/*
 * Handles one request at a time on the IntentService worker thread. It reads the named private
 * file into a cache map, registers the map for other services to find, and answers with a local
 * broadcast whose action is the prefix plus the result word.
 */
package com.ixlerel.dev380605.app968673;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file, registers its map under the file name (AudioCacheService.putCacheMap) and
 * answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev380605.app968673.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev380605.app968673.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev380605.app968673.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // The flag defaults to false and is only passed back; acting on it is up to the receiver.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        try (InputStream in = context.openFileInput(filename)) {
            // All bytes are gathered before decoding, so a UTF-8 character split across two
            // 8192-byte reads still decodes correctly.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of file, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
        }
    }
}
