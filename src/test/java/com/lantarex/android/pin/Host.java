package com.lantarex.android.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.RestrictionsManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the app under Robolectric, and no more: a new process, the battery
 * state and managed configuration a device has, the services and alarms the app asks for, and
 * the main looper.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<PinnedService> service;
    ActivityController<PinnedActivity> activity;
    private int startId = 0;

    Host() {
        // a new process: the service has not published its control yet
        ReflectionHelpers.setStaticField(PinnedService.class, "pinControl", null);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        app.sendStickyBroadcast(battery);
        restrictions(new Bundle());
    }

    void restrictions(Bundle bundle) {
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(bundle);
    }

    PinnedActivity launch(Intent intent) {
        activity = Robolectric.buildActivity(PinnedActivity.class, intent).setup();
        pump();
        return activity.get();
    }

    PinnedService service() {
        return service.get();
    }

    /**
     * Runs the main looper and starts each service the app started: onCreate once, then
     * onStartCommand.
     */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(PinnedService.class, next).create();
            }
            service.withIntent(next).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void start(Intent intent) {
        intent.setClass(app, PinnedService.class);
        app.startService(intent);
        pump();
    }

    /**
     * Pumps until the condition gives a value other than null or false.
     */
    <T> T await(Callable<T> condition) throws Exception {
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            pump();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        fail("timed out");
        return null;
    }

    String awaitLine(ApplianceProcess appliance, String prefix) throws Exception {
        return await(() -> appliance.take(prefix));
    }

    static Intent pinIntent(int port, String key) {
        Intent pin = new Intent("com.lantarex.android.pin.PIN");
        pin.putExtra("PIN_HOST_PREF", "localhost");
        pin.putExtra("PIN_PORT_PREF", port);
        pin.putExtra("PIN_COMPANY_PREF", ApplianceProcess.COMPANY);
        pin.putExtra("PIN_KEY_PREF", key);
        return pin;
    }

    /**
     * Pins through the service's PIN action and waits until the service holds the connection.
     */
    PinClient pin(ApplianceProcess appliance) throws Exception {
        start(pinIntent(appliance.port, ApplianceProcess.KEY));
        awaitLine(appliance, "environment ");
        // connected, with the appliance's settings applied
        return await(() -> prefs().contains("MAX_OFFLINE_DAYS") ? service().getConnection() : null);
    }

    static final ComponentName STATUS_RECEIVER = new ComponentName("com.example.mdm", "com.example.mdm.PinStatusReceiver");

    /**
     * Installs another app's receiver of the service's status broadcast.
     */
    void installStatusReceiver() {
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(STATUS_RECEIVER);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(STATUS_RECEIVER, new IntentFilter("com.lantarex.android.pin.PIN_STATUS_RESPONSE"));
    }

    /**
     * @return the host named by the last status broadcast, which must have gone to that receiver
     */
    String lastStatusHost() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent status = broadcasts.get(broadcasts.size() - 1);
        assertEquals(STATUS_RECEIVER, status.getComponent());
        return status.getStringExtra("com.lantarex.android.pin.PIN_HOST");
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("BG_JC_PREFS", Context.MODE_PRIVATE);
    }

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms().fireAlarm(alarm);
        pump();
    }

    /**
     * The texts a person sees: the shown text views of the screen, then an open dialog's.
     */
    String screen() {
        StringBuilder texts = new StringBuilder();
        collect(activity.get().getWindow().getDecorView(), texts);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            texts.append(" [").append(shadow.getTitle()).append(": ").append(shadow.getMessage()).append("]");
        }
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Ends the app as its process would end: the connection closes and the app's threads stop.
     * What they hand to the main looper runs here; Robolectric would otherwise run it while it sets
     * up the next test, before that test's application exists.
     */
    void close() throws Exception {
        if (service != null) {
            await(() -> {
                if (service().getConnection() != null) {
                    service().disconnect();
                }
                return !appThreadsRunning();
            });
        }
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    private static boolean appThreadsRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String name = thread.getKey().getName();
            if (name.equals("ConnectThread") || name.equals("MessageReader") || Arrays.toString(thread.getValue()).contains("SessionInfoTask")) {
                return true;
            }
        }
        return false;
    }
}
