/*
 * Runs queued download requests one at a time on a worker thread, streaming an HTTP response into
 * TO_PATH plus ".part" and renaming that onto TO_PATH once complete. Each stage goes out as a
 * local broadcast carrying every extra of the request. A cancel request marks its FROM_URI in a
 * set shared between the main thread, which adds to it as soon as the cancel is delivered, and the
 * worker, which checks it before each chunk and once more after the last.
 */
package com.ixlerel.dev380605.app968673;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), through a partial file that becomes TO_PATH once
 * complete. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each echoing the
 * request's extras; a response of one of the UNACCEPTABLE_MIME_TYPES is refused, and action.CANCEL
 * stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.ixlerel.dev380605.app968673.FileDownloader.action.CANCEL";
    private static final String PREFIX = "com.ixlerel.dev380605.app968673.FileDownloader.broadcast.";
    private static final String EXTRA = "com.ixlerel.dev380605.app968673.extra.";
    private static final long PROGRESS_INTERVAL = 500L;

    /**
     * Concurrent because the main thread adds to it in onStartCommand while the download thread
     * removes from it.
     */
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handled here, as the queued download it cancels may be running now
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (CANCEL.equals(request.getAction())) {
            // the downloads queued before this cancel have ended: one that came too late is dropped
            cancelled.remove(request.getStringExtra(EXTRA + "FROM_URI"));
            return;
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status of 400 or more fails the download with an ERROR broadcast; lower codes go
            // on.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            // Parameters are cut off and the case is folded, so "Audio/MPEG; charset=x" is
            // compared as "audio/mpeg".
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable type " + mimeType + " for " + uri);
            }
            // -1 when the server sends no length, and that value is sent as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            send(request, "DOWNLOADING", null);
            target.getParentFile().mkdirs();
            long done = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled.remove(uri)) {
                        // The stream is closed before the partial file is deleted; leaving the try
                        // block closes it again.
                        out.close();
                        part.delete();
                        send(request, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always reports; after that at
                    // most one progress broadcast goes out per 500 ms. Example: chunks 200 and 600
                    // ms after a report give one more report, at 600 ms.
                    if (now - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = now;
                        Intent progress = reply(request, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // A cancel that arrives after the last chunk is still honoured here.
            if (cancelled.remove(uri)) {
                part.delete();
                send(request, "CANCELLED", null);
            } else if ((target.delete() || !target.exists()) && part.renameTo(target)) {
                send(request, "DOWNLOADED", null);
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // Every failure removes the partial file, and the message goes out as ERROR_MESSAGE
            // when there is one.
            part.delete();
            send(request, "ERROR", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(Intent request, String name) {
        Intent intent = new Intent(PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a listener tell which download a broadcast is about.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent request, String name, String error) {
        Intent intent = reply(request, name);
        if (error != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
