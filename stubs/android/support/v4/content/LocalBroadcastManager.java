/*
 * Stand-in for the support library's LocalBroadcastManager, which no registry serves: only the
 * members this app calls. Delivers an intent to each registered receiver whose IntentFilter
 * matches it, asynchronously on the main looper.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the library, which keeps a single manager for the process, getInstance here makes a new
 * one whenever the application context differs.
 */
public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** In the order they registered, as they are told. */
    private final Map<BroadcastReceiver, IntentFilter> receivers = Collections.synchronizedMap(new LinkedHashMap<BroadcastReceiver, IntentFilter>());

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // A second registration of the same receiver replaces its earlier filter here, while the
        // library keeps every filter given.
        receivers.put(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public boolean sendBroadcast(final Intent intent) {
        boolean sent = false;
        List<Map.Entry<BroadcastReceiver, IntentFilter>> registered;
        synchronized (receivers) {
            registered = new ArrayList<>(receivers.entrySet());
        }
        for (final Map.Entry<BroadcastReceiver, IntentFilter> entry : registered) {
            if (entry.getValue().match(intent.getAction(), intent.getType(), intent.getScheme(),
                    intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                sent = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // a receiver unregistered meanwhile gets nothing
                        if (receivers.containsKey(entry.getKey())) {
                            entry.getKey().onReceive(appContext, intent);
                        }
                    }
                });
            }
        }
        return sent;
    }
}
