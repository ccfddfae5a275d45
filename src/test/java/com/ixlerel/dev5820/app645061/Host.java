package com.ixlerel.dev5820.app645061;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Does for the tests what Android does for the app: runs services, delivers local broadcasts. */
final class Host {

    private Host() {
    }

    /** Creates the service and hands it the intent, as startService does. */
    static <T extends Service> ServiceController<T> start(Class<T> service, Intent intent) {
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /** Waits until an IntentService has handled its intents, then delivers what it sent. */
    static void drain(ServiceController<?> controller) {
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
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
