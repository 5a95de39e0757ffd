/*
 * Each step() idles the main looper, turns every recorded start into a start command or a bind,
 * and then destroys the services that have stopped themselves. runUntil and runFor repeat step()
 * between short sleeps so that worker threads can progress. The running map, keyed by class name,
 * holds at most one instance per service. A single counter hands out start ids across all
 * services, and each service's last id is kept for matching stopSelf.
 */
package com.cydevia.lagupeterpan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the system's part for the app's services under Robolectric, which only records their
 * starts: creates each started service, hands it its start commands, registers its binder for
 * bindService, and destroys it once it has stopped itself after its last command. Robolectric
 * records a bindService as a start too: an intent without action to a service that binds is one.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Shared by all services and starting at 1, so ids rise across services, not per service.
     */
    private int startId;

    /** Runs the main looper and the started services until the condition holds, 10 s at most. */
    void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails the test after 10 s of unmet condition.
            assertTrue("timed out", System.currentTimeMillis() < end);
            step();
            // Gives service worker threads time to post their results to the main looper.
            Thread.sleep(5);
        }
    }

    /** Runs the main looper and the started services for the given time. */
    void runFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
        // One more step after the deadline, so work queued in the last pass is run.
        step();
    }

    /** The running instance of a service, or null. */
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    void step() throws Exception {
        Looper mainLooper = Looper.getMainLooper();
        shadowOf(mainLooper).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent);
            // Idles after each start, so main-thread work that a start queued, such as further
            // startService calls, is picked up in the same loop.
            shadowOf(mainLooper).idle();
        }
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            // stopSelf() records id 0 and always stops. stopSelf(id) stops only when id is the
            // service's last start id: with starts 4 and 5, stopSelf(4) leaves it running.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(entry.getKey()))) {
                entry.getValue().destroy();
                it.remove();
            }
        }
        // Runs main-thread work posted from onDestroy.
        shadowOf(mainLooper).idle();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            running.put(name, controller);
            // onBind is called once at creation. A non-null binder is registered so that a later
            // bindService receives it.
            IBinder binder = controller.get().onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
            }
        }
        // An actionless intent to a service that binds is a recorded bindService, so it gets no
        // start command and uses no start id.
        if (intent.getAction() == null && controller.get().onBind(intent) != null) {
            return;
        }
        lastStartIds.put(name, ++startId);
        controller.get().onStartCommand(intent, 0, startId);
    }
}
