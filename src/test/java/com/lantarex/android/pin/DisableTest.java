/*
 * Robolectric tests of the ways the pinned service is told to drop its connection: the Disable
 * button, the global disable box, and the boxes that disable on battery or on a mobile network.
 * Each test pins to a freshly started appliance process through Host and flips one control. It
 * then checks three sides of the disconnect: the reason in the appliance's stats line, the
 * "Disabled since" text on screen, and a null connection in the service. Where the control can be
 * reversed, the test waits for the appliance to print authenticated again.
 */
package com.lantarex.android.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.lantarex.thinpin.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DisableTest {
    /**
     * A new Host for each test clears the service's static control and sends a plugged-in battery
     * broadcast, so each test starts with nothing pinned and on AC power.
     */
    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        // Disconnects and waits for the app's connection threads to stop, so their work does not
        // run while the next test is being set up.
        host.close();
    }

    private PinnedActivity pinned(ApplianceProcess appliance) throws Exception {
        host.pin(appliance);
        // The service already holds the connection from pin, so the screen opens in its connected
        // state.
        return host.launch(new Intent(Intent.ACTION_MAIN));
    }

    private void assertDisconnected(ApplianceProcess appliance, String reason) throws Exception {
        // The reason travels to the appliance in its stats line, so matching it shows which
        // setting caused the disconnect.
        assertTrue(host.awaitLine(appliance, "stats ").contains("unavailable_reason=" + reason));
        host.awaitLine(appliance, "disconnected");
        host.await(() -> host.screen().contains("Disabled since"));
        assertNull(host.service().getConnection());
    }

    @Test
    public void disableButtonSendsTheReasonAndEnableConnectsAgain() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            Button toggle = pinned(appliance).findViewById(R.id.pinned_enable);
            assertEquals("Disable", toggle.getText().toString());

            toggle.performClick();
            assertDisconnected(appliance, "Disabled by the user.");
            assertEquals("Enable", toggle.getText().toString());
            // Waits until no MessageWriter thread remains, so the writer of the closed connection
            // has ended before the second click connects again.
            host.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MessageWriter")));

            toggle.performClick();
            host.awaitLine(appliance, "authenticated ");
            host.await(() -> host.screen().contains("Connected since"));
        }
    }

    @Test
    public void disableGloballyDisconnectsUntilUnchecked() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            CheckBox global = pinned(appliance).findViewById(R.id.pinned_disable_global);

            global.performClick();
            assertDisconnected(appliance, "Disabled by the user.");
            // The box's state is kept under DISABLE_GLOBAL in the app's preferences.
            assertTrue(host.prefs().getBoolean("DISABLE_GLOBAL", false));

            global.performClick();
            host.awaitLine(appliance, "authenticated ");
            host.await(() -> host.service().getConnection());
        }
    }

    @Test
    public void disableOnBatteryFollowsThePowerBroadcasts() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            CheckBox battery = pinned(appliance).findViewById(R.id.pinned_disable_on_battery);
            // Host starts on AC power, so checking the box leaves the socket connected until the
            // power-disconnected broadcast below.
            battery.performClick();
            assertTrue(host.service().getConnection().isSocketConnected());

            host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
            assertDisconnected(appliance, "Disabled while on battery.");

            host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
            host.awaitLine(appliance, "authenticated ");
            host.await(() -> host.service().getConnection());
        }
    }

    @Test
    public void disableOnMobileIsHiddenWithoutTelephonyAndDisconnectsOnAMobileNetwork() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            // Before the telephony feature is declared, the mobile box is hidden on the first
            // screen.
            assertEquals(View.GONE, pinned(appliance).findViewById(R.id.pinned_disable_on_mobile).getVisibility());

            // The feature and a connected mobile network are both set before a new screen is
            // launched, because visibility is checked on that new screen.
            shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
            ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            CheckBox mobile = host.launch(new Intent(Intent.ACTION_MAIN)).findViewById(R.id.pinned_disable_on_mobile);
            assertEquals(View.VISIBLE, mobile.getVisibility());

            mobile.performClick();
            assertDisconnected(appliance, "Disabled on mobile networks.");
        }
    }
}
