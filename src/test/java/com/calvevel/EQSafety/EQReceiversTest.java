/*
 * Exercises the broadcast receivers and service restart paths under Robolectric at SDK 35, outside
 * the shared app test base. Each test sends a system or app broadcast and idles the main looper so
 * the receivers run. It then drains the application's queue of started services through
 * startedServices. The config is reset to an empty JSON object before every test.
 */
package com.calvevel.EQSafety;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EQReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noConfig() {
        // Every test starts from the same empty config.
        EQSettings.getInstance().setConfig("{}");
    }

    @Test
    public void bootStartsBothServices() {
        // Broadcasts are delivered through the main looper, so it must be idled before anything is
        // checked.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();

        // Boot must start exactly these two services. Collecting them into a set means duplicate
        // starts would go unnoticed.
        assertEquals(new HashSet<>(Arrays.asList(EQLocationService.class.getName(), EQNotificationService.class.getName())),
                startedServices());
    }

    @Test
    public void batteryLowAndOkayGoIntoTheSettings() {
        // The receiver stores "LOW" and "OK" in EQSettings as the battery status.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(getMainLooper()).idle();
        assertEquals("LOW", EQSettings.getInstance().getBatteryStatus());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        shadowOf(getMainLooper()).idle();
        assertEquals("OK", EQSettings.getInstance().getBatteryStatus());
    }

    /**
     * Each service sets an alarm naming itself; fired, the alarm receiver starts the service only
     * when it is not running. Another name starts nothing.
     */
    @Test
    public void theServicesAlarmsRestartAServiceThatIsNotRunning() throws Exception {
        // Creating each service schedules an alarm whose saved intent names the service by simple
        // class name in the "service" extra.
        Robolectric.buildService(EQLocationService.class).create();
        Robolectric.buildService(EQNotificationService.class).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        Set<String> named = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled)
            named.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("service"));
        assertEquals(new HashSet<>(Arrays.asList("EQLocationService", "EQNotificationService")), named);

        // Only EQNotificationService is marked as running. When both alarms fire, only
        // EQLocationService should be started.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, EQNotificationService.class);
        running.pid = 4242;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled)
            alarms.fireAlarm(alarm);
        shadowOf(getMainLooper()).idle();
        assertEquals(Collections.singleton(EQLocationService.class.getName()), startedServices());

        // An unrecognised name in "service" must start nothing.
        app.sendBroadcast(new Intent(app, EQServicesAlarmReceiver.class).putExtra("service", "EQMapFragment"));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDestroyedNotificationServiceIsStartedAgainWithItsReceiver() {
        // The restart must carry this same receiver instance, which assertSame checks.
        ResultReceiver receiver = new ResultReceiver(null);
        Intent start = new Intent(app, EQNotificationService.class).putExtra("internalReceiver", receiver);
        ServiceController<EQNotificationService> service = Robolectric.buildService(EQNotificationService.class, start)
                .create().startCommand(0, 1);

        // Destroying the service must queue a new start intent that still holds the original
        // internalReceiver extra.
        service.destroy();
        shadowOf(getMainLooper()).idle();

        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(EQNotificationService.class.getName(), restart.getComponent().getClassName());
        assertSame(receiver, restart.getParcelableExtra("internalReceiver"));
    }

    /**
     * Pops every queued start intent and empties the queue, so a later call sees only services
     * started after it.
     */
    private Set<String> startedServices() {
        Set<String> started = new HashSet<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            started.add(intent.getComponent().getClassName());
        return started;
    }
}
