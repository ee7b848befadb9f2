package com.talvodex.djlelahmengalah.terbaru.jkl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import stubs.StandInServer;

/**
 * Robolectric stands in for Android as this app's host. Host does the part of Android that Robolectric leaves out
 * and no more: it runs the app's own services when the app starts or binds them, and lets the main looper run so
 * that local broadcasts arrive. The start (LaunchApp) and the tests go through it.
 */
public final class Host {

    private static final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
    private static Application owner;
    private static int startId;

    private Host() {
    }

    /** Starts the stand-in server, gives the player media for any source, and connects the two bound services. */
    public static void install() {
        StandInServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowApplication app = shadowOf(application());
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
            shadowOf(application()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(application(), cls), service.onBind(intent));
        }
    }

    /** Launches an activity the way the launcher does, then runs what it started. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        install();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(application(), cls.getName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, main).setup();
        run();
        return controller;
    }

    /** Idles the main looper and delivers every started service intent to a real service, until nothing is left. */
    public static void run() {
        ShadowApplication app = shadowOf(application());
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                deliver(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } while (app.peekNextStartedService() != null);
    }

    /** Runs the host until the condition holds (work on other threads, HTTP); fails after 10 seconds. */
    public static void runUntil(BooleanSupplier done) {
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

    /** Forgets the live services, so that the next start or bind creates them anew. */
    public static void reset() {
        live.clear();
    }

    private static void deliver(Intent intent) {
        Class<? extends Service> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(cls)) {
            // A new instance per intent; its worker thread runs onHandleIntent to the end.
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
            controller.startCommand(0, ++startId);
            Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            shadowOf(worker).idle();
            controller.destroy();
        } else {
            controller(cls).withIntent(intent).startCommand(0, ++startId);
        }
    }

    private static ServiceController<? extends Service> controller(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = live().get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            live.put(cls, controller);
        }
        return controller;
    }

    private static Map<Class<?>, ServiceController<? extends Service>> live() {
        if (owner != application()) {
            // Each test runs in a new application: the services of an earlier one are gone.
            live.clear();
            owner = application();
        }
        return live;
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }
}
