/*
 * Robolectric tests that start the pinned service with its action intents (PING, RECONNECT,
 * STATUS_CHECK, SCC_MODE_RESPONSE, ADHOC_SESSION_CHECK, boot) and check what follows: alarms in
 * the shadow AlarmManager, stored preferences, the pin state, started activities and the lines a
 * separately run appliance process prints. Most tests pin against an ApplianceProcess built from
 * key=value settings and close it with try-with-resources, so the appliance is gone before
 * tearDown closes the Host. The Host does the pinning, starts the service and waits for conditions
 * that arrive from other threads.
 */
package com.lantarex.android.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.util.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServiceActionsTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own Host, and
     * tearDown closes it even when the test fails.
     */
    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Rounds the gap between the alarm's trigger time and now to whole seconds, so the time the
     * test itself takes does not break exact assertions: a trigger 79,600 ms away reads as 80.
     */
    private static long secondsFromNow(ShadowAlarmManager.ScheduledAlarm alarm) {
        return Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0);
    }

    @Test
    public void pingReachesTheApplianceAndTheNextIsScheduledAtItsInterval() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess("ping=120")) {
            host.pin(appliance);
            // Cancels the PING alarm left by pinning, so the alarm read at the end can only have
            // been scheduled by the ping started below.
            host.app.getSystemService(AlarmManager.class).cancel(host.alarm("com.lantarex.android.pin.PING").operation);

            host.start(new Intent("com.lantarex.android.pin.PING"));
            host.awaitLine(appliance, "ping");
            // Expects the next ping 80 seconds out (120 - 40) for the appliance's ping=120
            // setting.
            assertEquals(120 - 40, secondsFromNow(host.alarm("com.lantarex.android.pin.PING")));
        }
    }

    @Test
    public void pingWithoutAConnectionOnlyWarns() {
        host.start(new Intent("com.lantarex.android.pin.PING"));

        // With nothing pinned the service has no connection, and the missing PING alarm shows that
        // no further ping was scheduled.
        assertNull(host.service().getConnection());
        assertNull(host.alarm("com.lantarex.android.pin.PING"));
    }

    @Test
    public void lostConnectionGoesOfflineAndReconnectsWithBackOff() throws Exception {
        // Not in try-with-resources: the appliance is closed right after pinning, to drop the live
        // connection.
        ApplianceProcess appliance = new ApplianceProcess("reconnect=30");
        host.pin(appliance);
        appliance.close();

        ShadowAlarmManager.ScheduledAlarm first = host.await(() -> host.alarm("com.lantarex.android.pin.RECONNECT"));
        assertEquals(PinnedService.PinState.RECONNECTING, PinnedService.getPinControl().getPinState().getState());
        // The first reconnect is due at once, 0 seconds from now; after each fired attempt against
        // the closed appliance the next delay grows, to 30 - 3 = 27 seconds and then 60 - 6 = 54.
        assertEquals(0, secondsFromNow(first));
        host.fire(first);
        ShadowAlarmManager.ScheduledAlarm second = host.await(() -> host.alarm("com.lantarex.android.pin.RECONNECT"));
        assertEquals(30 - 3, secondsFromNow(second));
        host.fire(second);
        assertEquals(60 - 6, secondsFromNow(host.await(() -> host.alarm("com.lantarex.android.pin.RECONNECT"))));
    }

    @Test
    public void reconnectPastTheMaxOfflineDaysUnpins() {
        // The last connection change lies 8 days back against a 7-day limit, so the RECONNECT
        // start must clear the stored host and leave the pin state UNPINNED.
        host.prefs().edit().putString("PIN_HOST_PREF", "appliance.example.com").putInt("MAX_OFFLINE_DAYS", 7)
                .putLong("LAST_CONNECTION_CHANGE", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).putBoolean("DISABLE_GLOBAL", true).apply();
        host.start(new Intent("com.lantarex.android.pin.RECONNECT"));

        assertNull(host.prefs().getString("PIN_HOST_PREF", null));
        assertEquals(PinnedService.PinState.UNPINNED, PinnedService.getPinControl().getPinState().getState());
    }

    @Test
    public void applianceSettingsAreStoredAndUsed() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess("ping=600", "reconnect=45", "restrict=1", "offline=9", "stats=locale")) {
            PinClient client = host.pin(appliance);
            // The stored settings appear asynchronously after pinning, so the test waits for one
            // of them before reading any.
            host.await(() -> host.prefs().contains("MAX_OFFLINE_DAYS"));

            // Each appliance setting lands in its own place: reconnect=45 and offline=9 in
            // preferences, restrict=1 as CAN_UNPIN false, stats and ping=600 in the client's
            // environment.
            assertEquals(45, host.prefs().getInt("RECONNECT_DELAY", 0));
            assertEquals(9, host.prefs().getInt("MAX_OFFLINE_DAYS", 0));
            assertEquals(false, host.prefs().getBoolean("CAN_UNPIN", true));
            assertEquals(List.of("locale"), client.getEnvironment().stats.getValue());
            assertEquals(Integer.valueOf(600), client.getEnvironment().pingInterval.getValue());
        }
    }

    @Test
    public void statsRequestSendsTheAskedDeviceInfo() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess("stats=locale;device_model;no_such_stat")) {
            host.pin(appliance);
            appliance.command("stats");

            // The reply holds the asked stats as device_model then locale, leaves out no_such_stat
            // and adds an empty unavailable_reason; the appliance prints the ';'-joined pairs as
            // ', ' inside braces.
            assertEquals("stats {device_model=" + DeviceInfo.getDeviceModel() + ", locale=" + DeviceInfo.LOCALE
                    + ", unavailable_reason=}", host.awaitLine(appliance, "stats "));
        }
    }

    @Test
    public void statsTaskRunsOnWhenAFailedPingDropsTheConnection() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            PinClient client = host.pin(appliance);
            List<Runnable> background = new ArrayList<>();
            // AsyncTask work now goes into this list instead of running, which holds the stats
            // task back until the test runs it by hand.
            ShadowPausedAsyncTask.overrideExecutor(background::add);
            appliance.command("stats");
            host.await(() -> !background.isEmpty());

            appliance.close();
            // Polls at most 1500 times with 10 ms pauses, about 15 seconds, and stops early once
            // the client sees its socket closed.
            for (int i = 0; i < 1500 && client.isSocketConnected(); i++) {
                Thread.sleep(10);
            }
            // the ping alarm goes off before the main looper hears that the connection was lost
            host.service().onStartCommand(new Intent("com.lantarex.android.pin.PING"), 0, 100);
            assertNull(host.service().getConnection());
            // The captured stats task runs only now, after the connection is gone; the test passes
            // as long as it finishes without throwing.
            background.get(0).run();
        }
    }

    @Test
    public void sccModeResponseIsReportedInTheStats() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess("stats=scc_mode")) {
            host.pin(appliance);
            // The SCC mode answer is delivered before the stats request, so the appliance must
            // then see scc_mode=supported among the stats.
            host.start(new Intent("com.lantarex.android.pin.SCC_MODE_RESPONSE").putExtra("com.lantarex.android.pin.SCC_MODE", "supported"));
            appliance.command("stats");

            assertEquals("stats {scc_mode=supported, unavailable_reason=}", host.awaitLine(appliance, "stats "));
        }
    }

    @Test
    public void startSessionOpensTheLinkInANewTask() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            host.pin(appliance);
            // Asks the client to open this link, with true as the flag the appliance sends after
            // it.
            appliance.command("session https://support.example.com/session/42 true");

            // getNextStartedActivity consumes each started intent, so any activity that is not a
            // VIEW is skipped and the poll keeps going until a VIEW one appears.
            Intent view = host.await(() -> {
                Intent started = shadowOf(host.app).getNextStartedActivity();
                return started != null && Intent.ACTION_VIEW.equals(started.getAction()) ? started : null;
            });
            assertEquals(Uri.parse("https://support.example.com/session/42"), view.getData());
            assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void statusCheckAnswersEachReceiverWithThePinnedHost() {
        // The status receiver keeps the host that each STATUS_CHECK answer carries, and
        // lastStatusHost gives the latest one.
        host.installStatusReceiver();
        host.prefs().edit().putString("PIN_HOST_PREF", "appliance.example.com").putBoolean("DISABLE_GLOBAL", true).apply();
        host.start(new Intent("com.lantarex.android.pin.STATUS_CHECK"));

        assertEquals("appliance.example.com", host.lastStatusHost());
    }

    @Test
    public void adhocSessionDisconnectsAndReconnectsAfterSevenSeconds() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            host.pin(appliance);
            host.start(new Intent("com.lantarex.android.pin.ADHOC_SESSION_CHECK"));

            // The ad hoc session check first drops the connection, which the appliance logs as
            // disconnected, and a foreground notification stays up meanwhile.
            host.awaitLine(appliance, "disconnected");
            assertNotNull(shadowOf(host.service()).getLastForegroundNotification());
            // Advances the paused main looper's clock by seven seconds, running the delayed work
            // that leads to a new authentication.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            host.awaitLine(appliance, "authenticated ");
            host.await(() -> host.service().getConnection());
        }
    }

    @Test
    public void bootCompletedStartsTheServiceAndReconnects() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            host.pin(appliance);
            // Destroying the service and clearing the Host's reference means the assertion below
            // passes only if the boot broadcast creates a new service.
            host.service.destroy();
            host.service = null;

            host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // Runs the broadcast, and the service start it leads to, on the main looper.
            host.pump();
            assertNotNull("service started", host.service);
            host.awaitLine(appliance, "authenticated ");
            host.await(() -> host.service().getConnection());
        }
    }
}
