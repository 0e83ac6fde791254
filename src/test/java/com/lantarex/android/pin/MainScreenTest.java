/*
 * Robolectric tests of what the main screen shows when not pinned and when pinned, that a
 * destroyed screen stops receiving updates, and how the overlay settings button behaves. Screen
 * text is read through Host.screen, which joins the visible text views with " | ". Assertions
 * therefore compare prefixes or parts of that joined string.
 */
package com.lantarex.android.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantarex.thinpin.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void freshInstallShowsNotPinnedAndStartsTheService() {
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        PinnedActivity activity = host.launch(launcher);

        // Launching from the launcher intent alone is enough to start the service. Host.pump
        // creates the service from the start request the activity made.
        assertNotNull("service started", host.service);
        assertTrue(host.screen(), host.screen().startsWith("Not pinned"));
        assertTrue(host.screen(), host.screen().contains("2.2.6-32106e43"));
        // The status icon is checked by the drawable resource it was created from: the pin-off
        // icon when not pinned.
        ImageView icon = activity.findViewById(R.id.pin_status_icon);
        assertEquals(R.drawable.ic_pin_off_black_48dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pinnedShowsTheHostAndSinceWhenItIsConnected() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            host.pin(appliance);
            PinnedActivity activity = host.launch(new Intent(Intent.ACTION_MAIN));

            // The expected time is formatted with the default date-time format from the stored
            // LAST_CONNECTION_CHANGE milliseconds, so it follows the same locale as the screen's
            // text.
            String since = DateFormat.getDateTimeInstance().format(new Date(host.prefs().getLong("LAST_CONNECTION_CHANGE", 0)));
            // The texts appear in view order: host, connection state, time, then the Disable and
            // Unpin buttons.
            assertTrue(host.screen(), host.screen().startsWith("Pinned to localhost | Connected since | " + since + " | Disable | Unpin"));
            ImageView icon = activity.findViewById(R.id.pin_status_icon);
            assertEquals(R.drawable.ic_pin_black_48dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aDestroyedScreenNoLongerFollowsTheService() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            // Keeps a view of the first screen so its text can still be read after that screen is
            // destroyed.
            TextView destroyed = host.launch(new Intent(Intent.ACTION_MAIN)).findViewById(R.id.pin_status_message);
            // The first screen is destroyed before pinning, so any update it still received would
            // show in this kept view.
            host.activity.pause().stop().destroy();
            host.launch(new Intent(Intent.ACTION_MAIN));

            host.pin(appliance);
            host.await(() -> host.screen().startsWith("Pinned to localhost"));
            // The old view still reads "Not pinned" while the live screen shows the pin, so the
            // destroyed screen was not updated.
            assertEquals("Not pinned", destroyed.getText().toString());
        }
    }

    @Test
    public void settingsButtonShowsUntilOverlaysAreAllowedAndOpensTheirSettings() {
        PinnedActivity activity = host.launch(new Intent(Intent.ACTION_MAIN));
        Button settings = activity.findViewById(R.id.settings_button);
        assertEquals(View.VISIBLE, settings.getVisibility());

        settings.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", opened.getAction());
        assertEquals("package:com.lantarex.thinpin.android", opened.getDataString());

        // After overlays are granted, passing through pause and resume is what lets the screen
        // hide the button.
        ShadowSettings.setCanDrawOverlays(true);
        host.activity.pause().resume();
        assertEquals(View.GONE, settings.getVisibility());
    }
}
