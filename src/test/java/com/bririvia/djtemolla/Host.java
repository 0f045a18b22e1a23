package com.bririvia.djtemolla;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the Android host's part under Robolectric: each service that the app starts is created
 * once and handed every intent started for it, and AudioCacheService answers binds with its
 * binder. The main looper runs between deliveries. Like a new process, it starts without the
 * static state that earlier runs in this sandbox left.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    private final Intent bind = new Intent(app, AudioCacheService.class);
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    Host() throws Exception {
        // Robolectric can keep static fields between tests in the same sandbox. Clearing these
        // makes the next LocalBroadcastManager.getInstance build a new manager for this
        // application, without receivers registered by an earlier test, and leaves the cache maps
        // empty.
        for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("sCacheMaps")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // Each manager keeps its current playlist in a static field, so a load or expand from an
        // earlier test would otherwise still be current here.
        Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1582893955_ca4116f693_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1582894000_22037c0460_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1582894048_9e04dc5beb_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1582894085_e4cec4755d_PlaylistManager.setCurrentPlaylist(null);
        // The cache is built before the bind is registered, so a screen that binds gets the same
        // instance that runUntil hands the cache's started intents to.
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
        // Wall-clock deadline of 10 s; past it the run fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Drains the whole queue before idling. Intents that a service starts while handling
            // one are picked up in the same pass, in start order. startId counts from 1 across all
            // services.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.filterEquals(bind)) {
                    continue; // Robolectric lists a bind among the started services
                }
                // A started intent must name its component; an implicit one has no class to build.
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
            // The short sleep gives other threads time; the condition is checked again after every
            // delivery and idle.
            Thread.sleep(5);
        }
    }

    /**
     * Records the local broadcasts of these actions: each as the last part of its name, then the
     * value of a STATUS extra where it has one.
     */
    List<String> record(String... actions) {
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter only matches an intent whose categories it has all of, so broadcasts that carry
        // DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // "….broadcast.PLAYLIST_NOT_LOADED" with a STATUS of NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND". An action without a dot is kept whole.
                String entry = action.substring(action.lastIndexOf('.') + 1);
                for (String key : intent.getExtras() != null ? intent.getExtras().keySet() : new ArrayList<String>()) {
                    if (key.endsWith(".STATUS")) {
                        entry += " " + intent.getStringExtra(key);
                    }
                }
                heard.add(entry);
            }
        }, filter);
        // The list fills as broadcasts arrive; the receiver stays registered until the next Host
        // clears the manager.
        return heard;
    }

    /**
     * Launches a screen and runs until it shows its rows and has bound the cache.
     */
    <T extends Activity> T launch(Class<T> screen) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        // Peeking leaves the queue as it is. The launch only ends once no started intent is left
        // waiting after the rows appear.
        runUntil(() -> list.getAdapter().getItemCount() > 0 && shadowOf(app).peekNextStartedService() == null);
        return activity;
    }

    /**
     * Runs until a tapped track's info dialog or toast shows.
     */
    void awaitTrackInfo() throws Exception {
        // Also holds when no dialog has been shown, since a null is not a ProgressDialog.
        runUntil(() -> ShadowToast.getLatestToast() != null || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    /**
     * The rows that the screen shows, as "title | description", once it has laid them out.
     */
    static List<String> rows(Activity screen) {
        // Advances the clock so that layout runs. Only children that have been laid out are
        // counted, so rows beyond the list's height are left out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.track_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }
}
