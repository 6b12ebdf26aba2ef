/*
 * Host stand-in for Android's starting, binding and stopping of services, which Robolectric only
 * records: pump() creates each service the app starts or binds (through Robolectric's service
 * controller), hands the binder to bindService's connection, runs onStartCommand for each start
 * and onDestroy for each stop, and runs the main looper in between.
 */
package androidhost;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class ServiceHost {
    private final Application mApp;
    private final ShadowApplication mShadow;
    private final Set<Class<? extends Service>> mBindable = new HashSet<>();
    private final Map<String, ServiceController<? extends Service>> mPrepared = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> mRunning = new HashMap<>();
    private final List<ServiceConnection> mSeenBindings = new ArrayList<>();
    private int mStartId = 0;
    private int mBindIntents = 0;

    /**
     * Declares the binders of the given bindable services, so that bindService connects to the
     * service instance that pump() then creates.
     */
    @SafeVarargs
    public ServiceHost(Application app, Class<? extends Service>... bindable) {
        mApp = app;
        mShadow = shadowOf(app);
        for (Class<? extends Service> type : bindable) {
            mBindable.add(type);
            prepare(type);
        }
    }

    private void prepare(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type);
        IBinder binder = controller.get().onBind(new Intent(mApp, type));
        mShadow.setComponentNameAndServiceForBindService(new ComponentName(mApp, type), binder);
        mPrepared.put(type.getName(), controller);
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = mRunning.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main looper and the service calls it records until nothing is left to do. */
    public void pump() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            // Robolectric lists a connection once per bindService call, so a connection bound again
            // (as onResume does) is a new bind, as is one bound after it was unbound
            List<ServiceConnection> bound = new ArrayList<>(mShadow.getBoundServiceConnections());
            List<ServiceConnection> earlier = new ArrayList<>(mSeenBindings);
            for (ServiceConnection connection : bound) {
                if (!earlier.remove(connection)) {
                    // BIND_AUTO_CREATE: the bound service is created
                    for (String type : new HashSet<>(mPrepared.keySet())) {
                        running(type);
                    }
                    mBindIntents++;
                    busy = true;
                }
            }
            mSeenBindings.clear();
            mSeenBindings.addAll(bound);
            Intent started = mShadow.getNextStartedService();
            if (started != null) {
                String type = started.getComponent().getClassName();
                if (mBindIntents > 0 && mBindable.contains(serviceClass(type))) {
                    // Robolectric records a bind among the started services: it starts nothing
                    mBindIntents--;
                } else {
                    running(type).withIntent(started).startCommand(0, ++mStartId);
                }
                busy = true;
            }
            Intent stopped = mShadow.getNextStoppedService();
            if (stopped != null) {
                stop(stopped.getComponent().getClassName());
                busy = true;
            }
        }
    }

    /** Destroys every running service. */
    public void stopAll() {
        for (String type : new HashSet<>(mRunning.keySet())) {
            stop(type);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> running(String type) {
        ServiceController<? extends Service> controller = mRunning.get(type);
        if (controller == null) {
            controller = mPrepared.remove(type);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(type));
            }
            controller.create();
            mRunning.put(type, controller);
        }
        return controller;
    }

    private void stop(String type) {
        ServiceController<? extends Service> controller = mRunning.remove(type);
        if (controller != null) {
            controller.destroy();
            if (mBindable.contains(serviceClass(type))) {
                // a later bind connects to a new instance
                prepare(serviceClass(type));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String type) {
        try {
            return (Class<? extends Service>) Class.forName(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
