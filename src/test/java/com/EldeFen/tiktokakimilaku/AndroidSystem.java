package com.EldeFen.tiktokakimilaku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the Android system's part that Robolectric leaves out: each started service runs in one
 * instance per class, AudioCacheService is bound, and MediaPlayer (a device) accepts any file.
 */
final class AndroidSystem {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    AndroidSystem() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService().onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    AudioCacheService cacheService() {
        return (AudioCacheService) service(AudioCacheService.class.getName());
    }

    Service service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Delivers started services and runs the main looper until done holds, for ten seconds at most. */
    void runUntil(BooleanSupplier done) {
        final long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric lists a bindService call among the started services: it starts nothing.
                if (started.getAction() == null && started.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                    continue;
                }
                service(started.getComponent().getClassName()).onStartCommand(started, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches Audio308491 with the web_dir setting at webDir and waits for its track list. */
    ActivityController<Audio308491> launch(String webDir) {
        app.getSharedPreferences(Audio308491.SETTINGS, Context.MODE_PRIVATE).edit().putString("web_dir", webDir).commit();
        final ActivityController<Audio308491> controller = Robolectric.buildActivity(Audio308491.class).setup();
        runUntil(() -> !controller.get().tracks.isEmpty());
        return controller;
    }

    /** Starts the service with the intent, after clearing the broadcasts sent so far, and waits for one with the action. */
    Intent send(Intent intent, String action) {
        shadowOf(app).clearBroadcastIntents();
        app.startService(intent);
        runUntil(() -> broadcast(action) != null);
        return broadcast(action);
    }

    /** The last broadcast sent with this action, or null. */
    Intent broadcast(String action) {
        Intent last = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                last = sent;
            }
        }
        return last;
    }
}
