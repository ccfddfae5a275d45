package com.ixlerel.dev5820.app645061;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does for the tests what Android does for the app: runs the services that it starts (one
 * instance each while it runs), binds them, and delivers local broadcasts.
 */
final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private int startId;

    Host() {
        // A new process: no receivers of earlier tests' services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // An AsyncTask's work runs where it is executed; its result still comes through the main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The running service of the class, created if it is not running. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type.getName()).get());
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(className, e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /** Hands the intent to its service, as startService does, without waiting for the work. */
    void command(Intent intent) {
        controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    /** startService, then {@link #drain()}. */
    void start(Intent intent) {
        command(intent);
        drain();
    }

    /**
     * Runs until all is done: each IntentService handles its intents (and goes when it stopped
     * itself and nothing binds it), broadcasts are delivered, and what was started meanwhile runs.
     */
    void drain() {
        while (true) {
            for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                Service service = entry.getValue().get();
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
                if (shadowOf(service).isStoppedBySelf() && !bound.contains(entry.getKey())) {
                    entry.getValue().destroy();
                    services.remove(entry.getKey());
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            command(next);
        }
    }

    /** Stops the service, as when Android ends it. */
    void stop(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type.getName());
        bound.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Makes bindService calls of the app reach the running service of the class. */
    IBinder bind(Class<? extends Service> type) {
        Service service = service(type);
        IBinder binder = service.onBind(new Intent(app, type));
        bound.add(type.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
        return binder;
    }

    /** The intents of the local broadcasts sent with the given actions from now on. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, filter);
        return received;
    }
}
