/*
 * Stands in for the device under Robolectric. The constructor starts one stub web server for the
 * JVM, makes every media source a 3000 ms track and registers each service's binder for the
 * intents the screens bind with. service() keeps one instance per service class, so a binding and
 * a later start command reach the same object. until() runs the main looper and passes queued
 * start intents to deliver() until a condition holds. Build a Host before any screen or service,
 * so that bindings resolve to the cached instances.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does under Robolectric what the device does for the app: one instance of each service answers
 * both its bindings and the intents started at it, started intents are delivered until the
 * awaited condition holds, and the remote places the data names are served from stubs/www on
 * localhost. Every data source plays as a 3 second track.
 */
final class Host {

    /**
     * Static, so the first Host starts the server and every later Host in the same JVM finds it
     * non-null and reuses it.
     */
    private static StubServer server;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class, and each entry is created once. This is what lets the binder
     * registered in the constructor and an intent delivered later act on the same service.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Passed as startId to onStartCommand. It is pre-incremented, so the first delivery of each
     * Host gets 1.
     */
    private int startId;
    /** Robolectric lists a binding among the started intents; the device does not start it. */
    private final Intent bindPlayer = new Intent(AudioService.ACTION_START).setClass(app, AudioService.class);
    /**
     * until() compares each queued start intent with this and with bindPlayer by filterEquals and
     * skips any that match.
     */
    private final Intent bindCache = new Intent(app, AudioCacheService.class);

    Host() throws IOException {
        if (server == null) {
            // The port comes from the system property stub.port, or 18089 when that property is
            // unset.
            server = StubServer.start(new File("stubs/www"), Integer.getInteger("stub.port", 18089));
        }
        // Every data source reports a duration of 3000 ms and a preparation delay of 0 ms.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowApplication shadow = shadowOf(app);
        // Creating the player here caches it, so the binders below and any start intent delivered
        // later share one instance.
        AudioService player = service(AudioService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(bindPlayer,
                new ComponentName(app, AudioService.class), player.onBind(null));
        // The play action is registered to the same binder, so binding with either action reaches
        // the one player.
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.ACTION_PLAY).setClass(app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadow.setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        // Builds the service and runs onCreate only on first request. The unchecked cast holds
        // because each key maps to an instance built from that same class.
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (S) service;
    }

    /** Delivers started intents and runs the main looper until the condition holds (10 s at most). */
    void until(BooleanSupplier condition) {
        // The deadline is 10000 ms of wall-clock time. The condition is tested before any idling,
        // so a condition that is already true skips the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                // The two binding intents are dropped. Any other started intent is handed to its
                // service's onStartCommand.
                if (!next.filterEquals(bindPlayer) && !next.filterEquals(bindCache)) {
                    deliver(next);
                }
            } else {
                try {
                    // With nothing queued, sleeping 10 ms gives work on other threads time to
                    // progress before the next check.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // A last idle runs main-thread work posted by the final delivery, so the check below and
        // the caller's assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    void deliver(Intent intent) {
        try {
            // The intent must name an explicit component; its class name selects which cached
            // service receives the command.
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts a screen and waits until its list shows rows. */
    <A extends Activity> A open(Class<A> type) {
        // setup() takes the screen through create, start and resume. The wait then covers any
        // later work that sets and fills the list's adapter.
        A activity = Robolectric.buildActivity(type).setup().get();
        until(() -> rows(activity).getAdapter() != null && rows(activity).getAdapter().getItemCount() > 0);
        return activity;
    }

    static RecyclerView rows(Activity activity) {
        return activity.findViewById(R.id.recycler);
    }
}
