package com.lannerel.myapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for services under Robolectric, where startService and bindService only
 * record the request: one running instance per service class, each started intent delivered to
 * it, IntentService work waited for, and bound clients handed the service's binder.
 */
public final class ServiceHost {
    private final Application app;
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    public ServiceHost(Application app) {
        this.app = app;
        // Each test is a new process: the support library's LocalBroadcastManager singleton would
        // otherwise still hold the receivers of earlier tests' activities.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The running instance of the class, created on demand.
     */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
        }
        return cls.cast(controller.get());
    }

    /**
     * Lets a later bindService to this class connect to its running instance.
     */
    public void offerBinding(Class<? extends Service> cls) {
        IBinder binder = service(cls).onBind(new Intent(app, cls));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
    }

    /**
     * Delivers every recorded start request to its service, waits for IntentService work and the
     * main looper, and repeats until no new request is left. Returns how many were delivered.
     */
    public int deliverStarted() {
        int delivered = 0;
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered++) {
            Class<? extends Service> cls = serviceClass(intent);
            Service service = service(cls);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                shadowOf(workerLooper((IntentService) service)).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(service).isStoppedBySelf() && service instanceof IntentService) {
                running.remove(cls).destroy();
            }
        }
        return delivered;
    }

    /**
     * The user's part: long-presses a row of the list and picks the context-menu item of the
     * group, then lets the main looper run.
     */
    static void chooseFromRowMenu(Activity activity, RecyclerView list, int position, int group) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem choice = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group)
                choice = menu.getItem(i);
        }
        assertNotNull(choice);
        activity.onContextItemSelected(choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
