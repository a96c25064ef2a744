/*
 * The constructor must run before a test starts anything. It resets the local broadcast singleton,
 * creates the one AudioCacheService, registers the recorder, binds the service and makes
 * AsyncTasks run inline. run then drains the started services one at a time, idling the main
 * looper after each so its broadcasts and posted work are delivered before the next.
 */
package com.ixdevo.doundou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the Android host's part in the tests: runs each service that the app starts with the intent
 * it was started with, binds AudioCacheService, and records the local broadcasts.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    final List<Intent> broadcasts = new ArrayList<>();

    Host(String... actions) throws Exception {
        // One process per test: no receiver of an earlier test's services may hear this one's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a new manager with no
        // receivers.
        instance.set(null, null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists it; intents with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Any bindService for AudioCacheService receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // AsyncTasks run on the calling thread, so their results exist when run returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the intent, then runs every service started until none is left. */
    Host start(Intent intent) throws Exception {
        app.startService(intent);
        return run();
    }

    Host run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioCacheService.class) {
                // Every start goes to the single instance, so its state carries across starts.
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Other services are created fresh for each intent.
                handle(Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().get(), intent);
            }
        }
        return this;
    }

    static void handle(IntentService service, Intent intent) throws Exception {
        // Reflection is needed because onHandleIntent is protected in IntentService.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** The last broadcast received with this action, or null. */
    Intent last(String action) {
        // Scans from the end so the newest match is returned.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }
}
