package com.jalbevex.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the player screen under Robolectric: starts the services that the app
 * starts, one instance a class, hands the bound AudioCacheService to the screen, and runs the main
 * looper while the services' worker threads finish.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> started = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private final Intent bindIntent = new Intent(app, AudioCacheService.class);
    private final List<ActivityController<AudioplayerActivity>> screens = new ArrayList<>();
    private static final List<AppHost> hosts = new ArrayList<>();

    AppHost() {
        hosts.add(this);
        // A new start begins with no registered cache map and no shared playlist.
        AudioCacheService.putCache(app.getString(R.string.cache_filename), null);
        Audioplayer_1611025179_e175aec18b_PlaylistManager.setSharedPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class.getName(), cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    AudioplayerActivity launch() {
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        screens.add(controller);
        runUntil(() -> controller.get().findViewById(R.id.track_list) != null
                && ((android.support.v7.widget.RecyclerView) controller.get().findViewById(R.id.track_list)).getChildCount() > 0);
        return controller.get();
    }

    /** Ends the test's screens and services, which would otherwise still get the next test's broadcasts. */
    static void close() {
        for (AppHost host : hosts) {
            host.screens.forEach(ActivityController::destroy);
            host.services.values().forEach(Service::onDestroy);
        }
        hosts.clear();
    }

    <T extends Service> T service(Class<T> cls) {
        return cls.cast(services.get(cls.getName()));
    }

    /**
     * Starts what the app asked to start and idles the main looper until done holds.
     */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void start(Intent intent) {
        if (intent.filterEquals(bindIntent)) {
            return;     // Robolectric lists a bind among the starts
        }
        started.add(intent);
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            }
            catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        service.onStartCommand(intent, 0, started.size());
    }
}
