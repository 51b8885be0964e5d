/*
 * Drives the app through Robolectric's controllers in the order the system would, for the launcher
 * and the tests. launch sets the device id and creates EQMainActivity, then calls startServices,
 * so the services that onCreate asked for exist and their binders are registered before onStart
 * binds to them. runMainLooper advances the looper clock and real time together and calls
 * startServices after every step, so services started later are picked up too. nextStartedActivity
 * builds the activities the app started. The services map and the activities list hold everything
 * that stop later tears down, activities first and services after.
 */
package com.calvevel.EQSafety;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app in Robolectric, for the launcher and the tests: a device id,
 * the services that the app starts (created, started and bound as the system would), the activities
 * that it starts, and the main looper run in real time so that answers from the network get handled.
 */
public class EQHost {

    // A device has an ANDROID_ID; Robolectric's has none unless given one.
    public static final String DEVICE_ID = "0a1b2c3d4e5f6789";

    /**
     * Keyed by the class name from the start intent's component. A later start intent for a name
     * already here goes to that controller's onStartCommand; it does not create a second instance.
     * The map is public so callers can reach a running service through get().
     */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every activity controller built here, in launch order, so that stop can end each one.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /**
     * Opens EQMainActivity with the intent (null for the launcher's). onCreate starts the services;
     * they run before onStart binds them.
     */
    public ActivityController<EQMainActivity> launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written before the activity is created, because EQLocationService reads ANDROID_ID in
        // its own onCreate.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // Only create runs here. The intents that onCreate passed to startService wait in the
        // shadow application's queue until startServices drains them.
        ActivityController<EQMainActivity> controller = Robolectric.buildActivity(EQMainActivity.class, intent).create();
        // Must come before start(). onStart binds to the services, and a bind reaches a service
        // only after startServices has registered that service's binder for the intent.
        startServices();
        activities.add(controller);
        // postCreate gets a null saved-state bundle, as on a first launch.
        return controller.start().postCreate(null).resume().visible();
    }

    /**
     * What the system does for startService: creates each service not yet running, hands it the
     * start intent and keeps its binder for bindService calls with that service's intent. A start
     * of a running service reaches its onStartCommand.
     */
    public void startServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Each getNextStartedService call removes one intent from the queue. A start queued while
        // an earlier service is being created is therefore handled in this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent without an explicit component can't be mapped to a class, so it is
            // dropped.
            if (intent.getComponent() == null)
                continue;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service != null) {
                // A service that is already running gets another onStartCommand, always with start
                // id 2. It is not created again or bound again.
                service.withIntent(intent).startCommand(0, 2);
                continue;
            }
            // asSubclass throws ClassCastException when the named class is not a Service.
            Class<? extends Service> serviceClass = Class.forName(name).asSubclass(Service.class);
            // A new service runs onCreate and then onStartCommand with start id 1, in the same
            // order as on a device.
            service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
            services.put(name, service);
            // onBind is called once, with the first start intent. The binder it returns is what
            // later bindService calls for that intent receive.
            IBinder binder = service.get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        }
    }

    /**
     * Builds and shows the next activity that the app started, or returns null when there is none.
     */
    public Activity nextStartedActivity() throws Exception {
        Intent started;
        // Intents with no component are skipped. The method returns after the first activity it
        // builds, so callers loop until null to see every queued activity.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() == null)
                continue;
            Class<? extends Activity> activityClass = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and visible in one call.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, started).setup();
            activities.add(controller);
            return controller.get();
        }
        return null;
    }

    /**
     * Runs the main looper in steps of 100 ms of both clock and real time.
     */
    public void runMainLooper(long millis) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Time is rounded up to whole steps. For example, 250 ms runs the loop for t = 0, 100 and
        // 200, which is 300 ms of clock time.
        for (long t = 0; t < millis; t += 100) {
            // Runs every main-looper task that falls due within the next 100 ms of Robolectric's
            // clock.
            looper.idleFor(Duration.ofMillis(100));
            // Services started by those tasks are created in the same step.
            startServices();
            // Network and socket threads run outside the looper's clock. The real sleep gives them
            // time to finish, and whatever they post to the main looper runs in the next step.
            Thread.sleep(100);
        }
    }

    /**
     * Ends the app as the system would: its activities are closed, then its services destroyed,
     * closing their sockets.
     */
    public void stop() {
        // Each activity goes through pause, stop and destroy, in launch order.
        for (ActivityController<? extends Activity> activity : activities)
            activity.pause().stop().destroy();
        // The list is cleared so that a second stop does not end these activities again.
        activities.clear();
        stopServices();
    }

    /**
     * Destroys the services, closing their sockets.
     */
    public void stopServices() {
        // Each service's onDestroy runs. The map is cleared afterwards, so a later startServices
        // creates fresh instances.
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
        services.clear();
    }
}
