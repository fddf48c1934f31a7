package com.mivorio.dev677982.app721848;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device the screens run on under Robolectric, for the start and the screen tests: the
 * stand-in server of stubs/ (StubServer on 127.0.0.1:8707, the address the playlist arrays name),
 * media info for every track (Robolectric's shadow player plays any source for a minute), the
 * services bound (AudioService, AudioCacheService) and started by intent as Android would, and
 * background tasks run in turn on the main thread.
 */
final class ScreenHost {
    /**
     * One minute in milliseconds, the length the shadow player reports for every source.
     */
    static final int DURATION = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    /** Every intent a service was started with, in order. */
    final List<Intent> started = new ArrayList<>();
    // Robolectric lists a bind with BIND_AUTO_CREATE as a start too; those are not starts.
    private final List<Intent> binds = new ArrayList<>();

    /**
     * Up to 241 tries 500 ms apart, about two minutes, before the BindException is rethrown.
     */
    ScreenHost() throws IOException, InterruptedException {
        // The port is the one the playlist arrays name; another run on this machine may hold it a while.
        for (int tries = 0; ; tries++) {
            try {
                StubServer.start(StubServer.DEFAULT_PORT);
                break;
            } catch (BindException e) {
                if (tries == 240) throw e;
                Thread.sleep(500);
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background tasks run inline on the calling thread, so their results are in place once
        // pump returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // No preparation delay, so every source, the stream included, prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The screens bind the player with its START action, the cache with no action.
        Intent player = new Intent("com.mivorio.dev677982.app721848.audio.action.START", null, app, AudioService.class);
        Intent cache = new Intent(app, AudioCacheService.class);
        // Kept so pump can tell the entries a bind leaves in the start queue; filterEquals ignores
        // extras.
        binds.add(player);
        binds.add(cache);
        // Binding hands out the same cached instances that started intents reach, so a bind and a
        // start act on one service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(player, player.getComponent(),
                service(AudioService.class).onBind(player));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        // A play intent binds the player too when it is not bound yet.
        shadowOf(app).setComponentNameAndServiceForBindService(player.getComponent(), service(AudioService.class).onBind(player));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // One instance per class, made on first use and kept for the whole host.
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Runs posted work and delivers started services until nothing is left. */
    void pump() {
        // At most 100 rounds, so a service that keeps starting one cannot loop forever; anything
        // left stays queued.
        for (int i = 0; i < 100; i++) {
            // Posted work runs first, since it may start services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            // Bind entries are neither recorded nor delivered.
            if (isBind(intent)) continue;
            started.add(intent);
            deliver(intent);
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        Class<?> type;
        try {
            // Started intents must be explicit; without a component this throws.
            type = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(type)) {
            // Each intent gets a fresh IntentService that is created, handles it and is destroyed,
            // as Android stops one when its work is done; it is not cached.
            Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
        } else {
            // The intent is already recorded, so the first start gets id 1, as on Android.
            service((Class<Service>) type).onStartCommand(intent, 0, started.size());
        }
    }

    /** The last intent a service of this type was started with, or null. */
    Intent lastStarted(Class<?> type) {
        // Searches from the newest start backwards.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).getComponent().getClassName().equals(type.getName())) return started.get(i);
        }
        return null;
    }

    void close() {
        StubServer.stop();
        // Also drops the inline or dropping task executor, so it does not carry into the next
        // test.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Robolectric's ShadowActivity keeps managed dialogs itself and prepares a dialog only when it
     * first makes it. This shadow runs Android's own showDialog/dismissDialog/removeDialog, which
     * prepare a dialog each time it is shown and keep it across a rotation, as a device does.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected void showDialog(int id) {
            // Android's one-argument showDialog passes null args.
            reflector(Dialogs.class, activity).showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Dialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Dialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Dialogs.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Dialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
