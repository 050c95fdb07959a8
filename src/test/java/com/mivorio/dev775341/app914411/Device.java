/*
 * Replaces Android's service dispatch in Robolectric tests. One instance per service class is kept
 * in a map, startService calls are queued by the ContextImpl shadow, and pump hands them to
 * onStartCommand. Pump also idles the main looper and waits for AsyncTask and other looper
 * threads. Binds are answered up front by registering the real binders of AudioCacheService and
 * AudioService. Every entry point first calls app(), which notices a new test's Application and
 * resets all static state, so services, queued intents and singletons never carry over between
 * tests.
 */
package com.mivorio.dev775341.app914411;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadPoolExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;

/** Stands in for Android's service dispatch: started intents reach one instance per service, binds get its binder. */
public final class Device {
    /**
     * The Application that the static state belongs to. It is compared by identity to detect that
     * a new test has begun.
     */
    private static Application app;
    /**
     * Service instances keyed by class name. They are created lazily by service and reused for
     * every start and bind in the test.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * A concurrent queue, because startService may run on background threads while pump polls on
     * the test thread.
     */
    private static final Queue<Intent> started = new ConcurrentLinkedQueue<>();
    /**
     * Incremented before each delivery, so start ids begin at 1 in every test.
     */
    private static int startId;
    private static boolean bound;
    /** Background work left over from earlier tests, which pump does not wait for. */
    private static Collection<Looper> staleLoopers = new HashSet<>();
    /**
     * The number of AsyncTask threads already active when the test began; busyInBackground only
     * counts activity beyond this.
     */
    private static int staleTasks;

    /** Notes each startService (Robolectric's own list also holds bound intents); see robolectric.properties. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class StartedServices extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            synchronized (Device.class) {
                // Calling app() under the class lock means a start in a new test first clears the
                // previous test's queue. This intent then joins a fresh queue.
                app();
                started.add(intent);
            }
            // The superclass call keeps Robolectric's own record and supplies the return value.
            return super.startService(intent);
        }
    }

    private Device() {
    }

    /** Launches cls through its MAIN/LAUNCHER entry in the manifest, with the extras of extras. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent extras) {
        // The binders must be registered before the activity's onCreate can bind to the services.
        bindServices();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent intent = null;
        // Scans every launcher entry of this package; if several match the class name, the last
        // one wins.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(cls.getName())) {
                intent = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (intent == null) {
            throw new IllegalStateException(cls.getName() + " has no launcher entry");
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Robolectric's setup runs create, start, post-create, resume and visible. The pump
        // afterwards delivers whatever those callbacks started.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        pump();
        return controller;
    }

    /** The running instance of cls, created on first use. */
    public static <T extends Service> T service(Class<T> cls) {
        bindServices();
        Service service = services.get(cls.getName());
        if (service == null) {
            // create runs onCreate once per test. Later calls return this same object.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return cls.cast(service);
    }

    /** Delivers started intents and runs main-thread and background work until all is quiet (at most 10 s). */
    public static void pump() {
        bindServices();
        // Rounds repeat until ten in a row find nothing to do, or until 10 s of wall time pass. On
        // the deadline the method simply returns, with no error, even if work remains.
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            boolean busy = false;
            Intent intent;
            while ((intent = next()) != null) {
                busy = true;
                ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
                // Intents that resolve to no service, or to another package, are dropped silently.
                // The queue is drained in order, so a cancel started before a load is delivered
                // first.
                if (info != null && app.getPackageName().equals(info.serviceInfo.packageName)) {
                    // Delivery always goes to the shared instance, so a service started twice gets
                    // two onStartCommand calls on one object.
                    service(serviceClass(info.serviceInfo.name)).onStartCommand(intent, 0, ++startId);
                }
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                // Idling runs the main-thread messages that are due at the current fake time.
                // Delayed ones wait until a test moves the clock.
                main.idle();
                busy = true;
            }
            // Any activity in a round resets the count of quiet rounds to zero.
            quiet = busy ? 0 : quiet + 1;
            if (!busy) {
                try {
                    // A quiet round sleeps, for longer while background threads are busy, so they
                    // can post their results. If they are still busy afterwards, the round does
                    // not count as quiet.
                    Thread.sleep(busyInBackground() ? 50 : 10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                if (busyInBackground()) {
                    quiet = 0;
                }
            }
        }
    }

    /**
     * Synchronized with app(), so a reset and a poll never interleave.
     */
    private static synchronized Intent next() {
        app();
        return started.poll();
    }

    private static boolean busyInBackground() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A task beyond those already active at the start of the test, or any queued task, counts
        // as busy.
        if (pool.getActiveCount() > staleTasks || !pool.getQueue().isEmpty()) {
            return true;
        }
        // Another looper counts as busy only while its thread is alive and it either has pending
        // messages or its thread is runnable. Loopers from earlier tests are skipped, since their
        // threads may never go quiet.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && !staleLoopers.contains(looper) && looper.getThread().isAlive()
                    && (!shadowOf(looper).isIdle() || looper.getThread().getState() == Thread.State.RUNNABLE)) {
                return true;
            }
        }
        return false;
    }

    /** Binds answer with the real binders: AudioCacheService for its intent, AudioService for any other. */
    private static void bindServices() {
        app();
        if (!bound) {
            bound = true;
            // AudioCacheService's binder answers only binds whose intent matches this one.
            // AudioService's binder answers any other bind.
            bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
            bind(AudioService.class, null);
        }
    }

    private static void bind(Class<? extends Service> cls, Intent intent) {
        Service service = service(cls);
        ComponentName name = new ComponentName(app, cls);
        if (intent == null) {
            // With no intent given, the binder is registered by component as the answer for binds
            // that match no registered intent.
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, cls)));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            // The name comes from the manifest's resolve result. A missing class means the
            // manifest and the code disagree, and the pump fails.
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the app's process, as Android may once the user has left it: the next launch starts afresh. */
    public static synchronized void restartProcess() {
        // Clearing app forces app() to run its reset even though the Application is the same
        // object. This drops the services, the singletons and the queued intents, as a new process
        // would.
        app = null;
        app();
    }

    /** The test's application. Each test runs as a new app process, so the last one's process-wide state goes. */
    public static synchronized Application app() {
        // Robolectric gives each test a new Application, so an identity change marks a new test.
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            try {
                // Both static singletons are nulled through reflection. If either field is
                // renamed, getDeclaredField throws and every test fails with
                // IllegalStateException.
                for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                        AudioCacheService.class.getDeclaredField("caches")}) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            services.clear();
            started.clear();
            startId = 0;
            bound = false;
            // The loopers and active AsyncTask threads that exist now are recorded as stale, so
            // busyInBackground ignores them for this test.
            staleLoopers = new HashSet<>(ShadowLooper.getAllLoopers());
            staleTasks = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount();
        }
        return app;
    }
}
