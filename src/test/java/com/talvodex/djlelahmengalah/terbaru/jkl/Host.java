/*
 * Drives the app under Robolectric as the system would. Started service intents are taken from the
 * shadow application's queue and handed to real service instances. Binds to AudioService and
 * AudioCacheService are answered with their binders, and the main looper is idled so posted work
 * and local broadcasts run. install prepares StandInServer, the media player and the bind hooks,
 * while launch, run and runUntil move the app forward. live and reset make each test, or each
 * simulated restart, begin with no services and cleared statics; plain services keep one instance
 * in live, while each IntentService intent gets a new one.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import stubs.StandInServer;

/**
 * Robolectric stands in for Android as this app's host. Host does the part of Android that Robolectric leaves out
 * and no more: it runs the app's own services when the app starts or binds them, and lets the main looper run so
 * that local broadcasts arrive. The start (LaunchApp) and the tests go through it.
 */
public final class Host {

    /**
     * One controller per plain service class, for the current application only; live() clears it
     * when the test's application changes.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
    /**
     * The application that live belongs to, compared by reference.
     */
    private static Application owner;
    /**
     * Start ids for startCommand; reset leaves this alone, so ids keep rising across tests.
     */
    private static int startId;

    private Host() {
    }

    /**
     * Starts the stand-in server, gives the player media for any source, and connects the two bound services. A test
     * that registers receivers before it launches a screen calls this first.
     */
    public static void install() {
        StandInServer.start();
        // Every data source reports 60000 ms of media with no preparation delay, so players can
        // prepare whatever they are given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowApplication app = shadowOf(application());
        // With false, unbindService does not call onServiceDisconnected on the connection.
        app.setUnbindServiceCallsOnServiceDisconnected(false);
        // The screens bind AudioService with its START or PLAY intent, and AudioCacheService with its START intent.
        connect(AudioService.class, "com.talvodex.djlelahmengalah.terbaru.jkl.audio.action.START",
                "com.talvodex.djlelahmengalah.terbaru.jkl.audio.action.PLAY");
        connect(AudioCacheService.class, "com.talvodex.djlelahmengalah.terbaru.jkl.AudioCache.action.START");
    }

    private static void connect(Class<? extends Service> cls, String... actions) {
        Service service = controller(cls).get();
        for (String action : actions) {
            Intent intent = new Intent(action, null, application(), cls);
            // Robolectric answers bindService for an equal intent with this component and binder.
            // The binder comes from the instance in live, so screens and started intents reach the
            // same service object.
            shadowOf(application()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(application(), cls), service.onBind(intent));
        }
    }

    /** Launches an activity the way the launcher does, then runs what it started. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        install();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(application(), cls.getName());
        // setup takes the activity through create to resume and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(cls, main).setup();
        // Drains the services and broadcasts that the screen started while coming up.
        run();
        return controller;
    }

    /** Idles the main looper and delivers every started service intent to a real service, until nothing is left. */
    public static void run() {
        ShadowApplication app = shadowOf(application());
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Each delivery is followed by an idle, so the broadcasts and posts it made run before
            // the next intent.
            while ((intent = app.getNextStartedService()) != null) {
                deliver(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } while (app.peekNextStartedService() != null);
    }

    /** Runs the host until the condition holds (work on other threads, HTTP); fails after 10 seconds. */
    public static void runUntil(BooleanSupplier done) {
        // Each poll runs the host first, so work finished on other threads gets its main-thread
        // callbacks before done is checked.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                // The short sleep lets background downloads progress without a busy spin.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The live instance of a plain service, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = live().get(cls);
        return controller == null ? null : (T) controller.get();
    }

    /**
     * A new process: the live services, the local broadcast receivers and the app's statics are gone, and the next
     * start or bind creates the services anew.
     */
    public static void reset() {
        live.clear();
        // Dropping the singleton also drops every registered local receiver.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Clears the playlists that the managers hold through their static setters.
        Audio503074_PlaylistManager.setCurrentPlaylist(null);
        Audio503109_PlaylistManager.setLoadedPlaylist(null);
        Audio503111_PlaylistManager.setCurrentPlaylist(null);
        Audio503113_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void deliver(Intent intent) {
        Class<? extends Service> cls;
        try {
            // Started intents name their service by component, and the class is loaded from that
            // name.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(cls)) {
            // A new instance per intent; its worker thread runs onHandleIntent to the end.
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
            controller.startCommand(0, ++startId);
            // mServiceLooper is the IntentService's own worker looper; idling it runs the queued
            // onHandleIntent on the test thread before destroy quits it.
            Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            shadowOf(worker).idle();
            controller.destroy();
        } else {
            // A plain service keeps one instance that receives every start, as a running service
            // would.
            controller(cls).withIntent(intent).startCommand(0, ++startId);
        }
    }

    private static ServiceController<? extends Service> controller(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = live().get(cls);
        if (controller == null) {
            // create runs onCreate once, on first use.
            controller = Robolectric.buildService(cls).create();
            live.put(cls, controller);
        }
        return controller;
    }

    private static Map<Class<?>, ServiceController<? extends Service>> live() {
        // Robolectric gives each test a new Application, so a change of reference marks a new test
        // even when reset was not called.
        if (owner != application()) {
            // Each test runs in a new application, as in a new process.
            reset();
            owner = application();
        }
        return live;
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Android's managed dialogs, installed by robolectric.properties. Robolectric's activity shadow keeps a table of
     * its own instead: it prepares a dialog only when it creates it, does not dismiss it on removeDialog and leaves it
     * out of the saved state.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        /**
         * Direct calls run Activity's own implementation and bypass this shadow, so the
         * framework's managed-dialog table is used.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }
}
