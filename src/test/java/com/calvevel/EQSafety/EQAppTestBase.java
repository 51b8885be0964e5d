/*
 * Base class for end-to-end app tests. One StubServer serves stubs/server/data on port 18080 for a
 * whole test class, and each test gets its own EQHost. Before each test the process-wide
 * singletons are reset. launch opens EQMainActivity and pumps the main looper until EQSettings has
 * an API base URL. After each test the host is stopped. A subclass that stops the server must put
 * a running one back into server on the same port, so that later tests and stopServer find it.
 */
package com.calvevel.EQSafety;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;

/**
 * Runs the app as the launcher does: the server stand-in on the port that config_server_url names,
 * and EQMainActivity with its services in Robolectric (EQHost).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowHandlerResultReceiver.class)
public abstract class EQAppTestBase {

    protected static StubServer server;
    /**
     * An instance field, and JUnit builds a new test object for each test method, so no host state
     * carries over between tests.
     */
    protected final EQHost host = new EQHost();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(18080, new File("stubs/server/data"));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * EQSettings and LocalBroadcastManager are one for the process: each test starts with them as
     * a new process of the app finds them.
     */
    @Before
    public void resetSettings() {
        // Clearing the cached LocalBroadcastManager keeps receivers registered in an earlier test
        // from getting this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        EQSettings settings = EQSettings.getInstance();
        settings.init(RuntimeEnvironment.getApplication());
        settings.setShareMyLocation(null);
        settings.setBatteryStatus(null);
        settings.setConfig("{}");
    }

    @After
    public void stopApp() {
        host.stop();
    }

    /**
     * Opens the main activity and runs it until the config has loaded.
     */
    protected EQMainActivity launch() throws Exception {
        EQMainActivity main = host.launch(null).get();
        waitFor(() -> EQSettings.getInstance().getApiBaseUrl() != null, 10000);
        return main;
    }

    /**
     * Runs the main looper until the condition holds, failing after millis.
     */
    protected void waitFor(BooleanSupplier condition, long millis) throws Exception {
        // The condition is checked before each step, so one that already holds returns at once. t
        // counts 100 ms slices of looper time, not wall-clock time, so millis 10000 allows 100
        // slices before the assertion fails.
        for (long t = 0; !condition.getAsBoolean(); t += 100) {
            assertTrue("timed out", t < millis);
            host.runMainLooper(100);
        }
    }
}
