/*
 * STAND-IN host part, not part of the app: under Robolectric, bindService and startService only
 * record their intents. This shadow (registered for every test in robolectric.properties) does the
 * host's part as a phone would: the first bind or start of one of the app's services creates it
 * (and binds it with the bind intent), and every startService intent reaches its onStartCommand.
 */
package standin;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /** The application the running services belong to: each test has a new one. */
    private static Application owner;

    static {
        // the app's server addresses must point at the stand-in before any app class reads them
        Host.server();
    }

    @Implementation
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        boolean bound = super.bindService(service, conn, flags);
        ServiceController<? extends Service> controller = controller(service);
        if (controller != null) {
            controller.withIntent(service).bind();
        }
        return bound;
    }

    @Implementation
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        ServiceController<? extends Service> controller = controller(service);
        if (controller != null) {
            // Straight to the service: ServiceController.startCommand would also run the main
            // looper inside the caller, which may be a fragment transaction.
            controller.get().onStartCommand(service, 0, 0);
        }
        return name;
    }

    /** The running service an intent names, created on first use; null for other apps' services. */
    public static synchronized <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    private static synchronized ServiceController<? extends Service> controller(Intent intent) {
        if (intent.getComponent() == null) {
            return null;
        }
        if (owner != RuntimeEnvironment.getApplication()) {
            running.clear();
            owner = RuntimeEnvironment.getApplication();
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                return null;
            }
            running.put(name, controller);
        }
        return controller;
    }
}
