package com.lantarex.android.pin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/**
 * Starts the app as Android would, under Robolectric as its host: the launcher intent of the main
 * screen, or a bgpinned:// link (-Dlink=...) as a user taps one. It keeps the app running for
 * -Dseconds (60), fires its alarms when due, and prints the screen's visible texts whenever they
 * change. Surefire runs it only when named: mvn -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        String link = System.getProperty("link", "");
        host.launch(link.isEmpty()
                ? host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        String shown = "";
        for (long end = System.nanoTime() + Long.getLong("seconds", 60) * 1_000_000_000L; System.nanoTime() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host.pump();
            for (ShadowAlarmManager.ScheduledAlarm alarm : host.alarms().getScheduledAlarms()) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    host.fire(alarm);
                }
            }
            String screen = host.screen();
            if (!screen.equals(shown)) {
                System.out.println("screen: " + screen);
                shown = screen;
            }
        }
        host.close();
    }
}
