/*
 * Starts StubServer on port 18080 with its data directory, then runs the nested Host class as a
 * one-test JUnit run so that its body executes inside Robolectric's sandbox. The screen names from
 * the command line reach the sandbox as a system property joined with newlines, which both class
 * loaders can see. Host launches the main activity and runs the looper, clicks each named menu
 * entry and follows any activity that entry started. At the end it prints the texts and draws the
 * last screen shown. The exit code is 0 only when the run had no failures.
 */
package com.calvevel.EQSafety;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * Starts the app on this machine: the server stand-in on 127.0.0.1:18080, then EQMainActivity in
 * its host, Robolectric. It does the host's part (EQHost) and no more: it runs the main looper
 * while the config and the event load, opens the screens named in the arguments (entries of
 * nav_items, e.g. "Schedule"), prints the visible texts of the screen and saves a picture of it to target/screen.png.
 * Not a test: it runs through JUnitCore only because Robolectric's sandbox is entered that way.
 */
public class EQLauncher {

    /**
     * Looper time in milliseconds for the first load, before any screen is opened. Each 100 ms
     * step also sleeps 100 ms in real time, so this is about ten seconds of wall time as well.
     */
    private static final long START_MS = 10000;
    /**
     * Looper time given after each menu click and after each activity that the click started.
     */
    private static final long SCREEN_MS = 5000;
    /**
     * Size in pixels of the saved picture. The decor view is measured and laid out to exactly this
     * size.
     */
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;

    public static void main(String[] args) throws Exception {
        // The server runs in this JVM outside the sandbox. It is stopped only after the JUnit run
        // returns, so it answers for the whole run.
        StubServer server = new StubServer(18080, new File("stubs/server/data"));
        server.start();
        // Host runs in Robolectric's class loader, which has its own copy of this class's statics.
        System.setProperty("eq.screens", String.join("\n", args));
        // Runs Host.run as a test. Its failures come back in the Result rather than being thrown.
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        server.stop();
        // System.exit ends the JVM even if non-daemon threads from the run are still alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The runner builds the sandbox for SDK 35 and uses ShadowHandlerResultReceiver in place of
     * Robolectric's own ResultReceiver shadow. Native graphics mode makes drawing produce real
     * pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = ShadowHandlerResultReceiver.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {

        private final EQHost host = new EQHost();

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // launch takes the app through resume with no intent, as a start from the launcher
            // icon would.
            EQMainActivity main = host.launch(null).get();
            Activity shown = main;
            // Gives the config request and the socket time to answer before any screen is opened.
            host.runMainLooper(START_MS);

            // Screen names are matched exactly against nav_items, and the index found is used as
            // the id of the menu item clicked. This relies on the menu item ids being those array
            // positions.
            List<String> navItems = Arrays.asList(main.getResources().getStringArray(R.array.nav_items));
            // With no arguments the property splits into one empty string, which is skipped, so
            // the launch screen is the one described.
            for (String screen : System.getProperty("eq.screens", "").split("\n")) {
                if (screen.isEmpty())
                    continue;
                int id = navItems.indexOf(screen);
                // An unknown name fails the whole run, and the message lists the valid names.
                if (id < 0)
                    throw new IllegalArgumentException("No screen \"" + screen + "\"; the screens are " + navItems);
                // Clears starts left over from earlier steps, so that only activities started by
                // this click are followed below.
                shadowOf(app).clearNextStartedActivities();
                System.out.println("Opening " + screen);
                shadowOf(main).clickMenuItem(id);
                host.runMainLooper(SCREEN_MS);
                // An activity started from the menu (Notification history) is launched on top.
                Activity started;
                // Each started activity becomes the one shown, after its own looper run. Any
                // activity it starts in turn is followed the same way.
                while ((started = host.nextStartedActivity()) != null) {
                    shown = started;
                    host.runMainLooper(SCREEN_MS);
                }
            }

            System.out.println("Screen of " + shown.getClass().getSimpleName() + ":");
            View decor = shown.getWindow().getDecorView();
            printTexts(decor);
            // getLatestDialog returns the most recent dialog of the whole run, so it is printed
            // only while it is still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
            // The picture shows only the activity's window; an open dialog's window is not drawn
            // into it.
            savePicture(decor, new File("target/screen.png"));
        }

        private void printTexts(View view) {
            // isShown is false when the view or any ancestor is not visible, so hidden subtrees
            // are skipped.
            if (!view.isShown())
                return;
            // A view can be both a TextView and a ViewGroup. Its own text is printed before its
            // children, depth first in child order.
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
            // Forces an exact 480 by 800 measure and layout before drawing, so the picture has
            // that size whatever size the window had.
            view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, WIDTH, HEIGHT);
            Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // Creates the target directory and any other missing parent directories.
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the screen: " + file.getAbsolutePath());
        }
    }
}
