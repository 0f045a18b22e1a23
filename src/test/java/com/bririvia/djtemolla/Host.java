package com.bririvia.djtemolla;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the Android host's part under Robolectric: each service that the app starts is created
 * once and handed every intent started for it, and AudioCacheService answers binds with its
 * binder. The main looper runs between deliveries.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    private final Intent bind = new Intent(app, AudioCacheService.class);
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    Host() {
        cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(bind));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /**
     * Delivers started intents and runs the main looper until the condition holds.
     */
    void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.filterEquals(bind)) {
                    continue; // Robolectric lists a bind among the started services
                }
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }
}
