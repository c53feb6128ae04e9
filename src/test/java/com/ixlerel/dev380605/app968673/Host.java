package com.ixlerel.dev380605.app968673;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part that Robolectric leaves out, for the start command and the tests:
 * started and bound services are created and handed their intents until nothing is pending; the
 * device has mounted storage and a media player that plays every source it can read.
 */
final class Host {
    /**
     * Robolectric gives each test a fresh application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;
    /**
     * The shadow of the player created last; the media info provider is not handed its player, so
     * failing() reads it here.
     */
    private ShadowMediaPlayer created;

    Host() {
        // as in a new process, the app's shared state starts empty
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audioplayer_1602823179_0985cf511d_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1602823867_6f9a0eb4cb_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a source the device can read plays for 30 s; any other fails to prepare, as on a device
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(source -> readable(source) ? new ShadowMediaPlayer.MediaInfo(30000, 0) : failing());
        // an asset's data source is named by its place in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // background tasks run as they are started, their results posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both services are created now, so they exist before any screen binds or starts them.
        bindable(AudioService.class, "com.ixlerel.dev380605.app968673.audio.action.START",
                "com.ixlerel.dev380605.app968673.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.ixlerel.dev380605.app968673.AudioCache.action.START");
    }

    private static boolean readable(DataSource source) {
        // Asset sources already read "asset@<offset>" through the transform set above.
        String name = ReflectionHelpers.getField(source, "dataSource");
        if (name.startsWith("http://") || name.startsWith("https://")) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                try {
                    // Any code of 400 or above counts as unreadable, and so does a failed
                    // connection.
                    return connection.getResponseCode() < 400;
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                return false;
            }
        }
        // Assets always count as readable; any other name is taken as a local path.
        return name.startsWith("asset@") || new File(name).canRead();
    }

    /** Media that never prepares: the player that is given it reports an I/O error instead. */
    private ShadowMediaPlayer.MediaInfo failing() {
        // Captured now, because another player may be created before the post runs.
        final ShadowMediaPlayer player = created;
        new Handler(Looper.getMainLooper()).post(() -> {
            // Only a player still preparing gets the error; one reset or released in the meantime
            // is left alone.
            if (player.getState() == ShadowMediaPlayer.State.PREPARING) {
                player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        });
        // A negative preparation delay keeps the player preparing, so only the posted error ends
        // it.
        return new ShadowMediaPlayer.MediaInfo(30000, -1);
    }

    /** A service screens bind: each bind of its class with one of these actions reaches it. */
    private void bindable(Class<? extends Service> type, String... actions) {
        // onBind runs once per class; every later bind shares that binder.
        IBinder binder = service(type.getName()).onBind(new Intent(app, type));
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), binder);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // One instance per class, reused until it stops itself; settle then destroys and
                // forgets it.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    /** Hands every started intent to its service, without waiting for the work it starts. */
    boolean deliver() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each delivery gets a new, rising startId. Flags 0 marks a plain start, not a
            // redelivery.
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            delivered = true;
        }
        return delivered;
    }

    /** Hands every started intent to its service and runs all loopers until nothing is pending. */
    void settle() {
        // 500 rounds bound an app that never goes idle, so the test fails instead of hanging.
        for (int round = 0; round < 500; round++) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            // Works on a copy because idling a looper can start new ones; loopers whose thread has
            // ended are skipped.
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // a service that stopped itself goes once its queued work is done
            for (String name : new ArrayList<>(services.keySet())) {
                Service service = services.get(name);
                if (shadowOf(service).isStoppedBySelf()) {
                    services.remove(name);
                    service.onDestroy();
                    busy = true;
                }
            }
            // Any destroy or new delivery forces another round. The loop ends only when neither
            // happened and the main looper is idle.
            busy |= deliver();
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("the app does not settle");
    }

    /** Records the local broadcasts of these actions, in the order they are received. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // LocalBroadcastManager delivers on the main looper, so this list fills only after settle
        // or an idle.
        return received;
    }

    /**
     * Serves the stand-in server's files (stubs/server) on a free loopback port, and routes the
     * app's http://localhost:8000/ there.
     */
    static HttpServer serveStubs() throws IOException {
        final Path root = Paths.get("stubs", "server");
        // Port 0 takes any free port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // After normalize, the startsWith check keeps ".." paths inside stubs/server; anything
            // outside gets a 404.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            String name = file.getFileName() != null ? file.getFileName().toString() : "";
            // The content type goes by extension: .xml is an RSS feed, .html a page, and anything
            // else audio.
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                    : name.endsWith(".html") ? "text/html" : "audio/wav");
            // A length of -1 tells HttpServer there is no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        // Every URI goes through the loopback server as an HTTP proxy. The request carries the
        // full URL, and getPath keeps only its path.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return server;
    }
}
