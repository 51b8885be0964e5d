package com.calvevel.EQSafety;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * Starts the app on this machine: the server stand-in on 127.0.0.1:18080, then EQMainActivity in
 * its host, Robolectric. It does the host's part and no more: it starts the services the activity
 * starts and hands their binders to bindService, runs the main looper while the config and the
 * event load, opens the screens named in the arguments (entries of nav_items, e.g. "Schedule"),
 * prints the visible texts of the screen and saves a picture of it to target/screen.png.
 * Not a test: it runs through JUnitCore only because Robolectric's sandbox is entered that way.
 */
public class EQLauncher {

    private static final long START_MS = 10000;
    private static final long SCREEN_MS = 5000;
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;
    // A device has an ANDROID_ID; Robolectric's has none unless given one.
    private static final String DEVICE_ID = "0a1b2c3d4e5f6789";

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(18080, new File("stubs/server/data"));
        server.start();
        // Host runs in Robolectric's class loader, which has its own copy of this class's statics.
        System.setProperty("eq.screens", String.join("\n", args));
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {

        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
            // onCreate starts the services; they run before onStart binds them.
            ActivityController<EQMainActivity> controller = Robolectric.buildActivity(EQMainActivity.class).create();
            startServices();
            controller.start().postCreate(null).resume().visible();
            EQMainActivity main = controller.get();
            Activity shown = main;
            runMainLooper(START_MS);

            List<String> navItems = Arrays.asList(main.getResources().getStringArray(R.array.nav_items));
            for (String screen : System.getProperty("eq.screens", "").split("\n")) {
                if (screen.isEmpty())
                    continue;
                int id = navItems.indexOf(screen);
                if (id < 0)
                    throw new IllegalArgumentException("No screen \"" + screen + "\"; the screens are " + navItems);
                shadowOf(app).clearNextStartedActivities();
                System.out.println("Opening " + screen);
                shadowOf(main).clickMenuItem(id);
                runMainLooper(SCREEN_MS);
                // An activity started from the menu (Notification history) is launched on top.
                Intent started;
                while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                    if (started.getComponent() == null)
                        continue;
                    Class<? extends Activity> activityClass = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                    shown = Robolectric.buildActivity(activityClass, started).setup().get();
                    runMainLooper(SCREEN_MS);
                }
            }

            System.out.println("Screen of " + shown.getClass().getSimpleName() + ":");
            View decor = shown.getWindow().getDecorView();
            printTexts(decor);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
            savePicture(decor, new File("target/screen.png"));
        }

        /**
         * What the system does for startService: creates each service not yet running, hands it
         * the start intent and keeps its binder for bindService calls with that service's intent.
         * Intents for services already running (binds, restarts) are left alone.
         */
        private void startServices() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() == null || services.containsKey(intent.getComponent().getClassName()))
                    continue;
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
                services.put(intent.getComponent().getClassName(), service);
                IBinder binder = service.get().onBind(intent);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            }
        }

        /**
         * Runs the main looper in steps of 100 ms of both clock and real time, so that answers from
         * the network threads get handled.
         */
        private void runMainLooper(long millis) throws Exception {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            for (long t = 0; t < millis; t += 100) {
                looper.idleFor(Duration.ofMillis(100));
                startServices();
                Thread.sleep(100);
            }
        }

        private void printTexts(View view) {
            if (!view.isShown())
                return;
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0)
                    System.out.println("  " + text);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++)
                    printTexts(group.getChildAt(i));
            }
        }

        private void savePicture(View view, File file) throws Exception {
            view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, WIDTH, HEIGHT);
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: " + file.getAbsolutePath());
        }
    }
}
