/*
 * Robolectric tests of the ways the app gets pinned: a PIN intent from another app, an app link,
 * and managed configuration. They also cover the refusals for a wrong key, a second link and a
 * link to a host other than the locked one. Tests that connect run a real appliance process and
 * read its printed lines to follow the handshake from the server side.
 */
package com.lantarex.android.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class PinTest {
    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void pinIntentFromAnotherAppConnectsAndReportsTheHost() throws Exception {
        // The receiver is installed before the service starts, so the status broadcast sent while
        // pinning is addressed to it.
        host.installStatusReceiver();
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            host.start(Host.pinIntent(appliance.port, ApplianceProcess.KEY));
            // The appliance prints the key it issued after "issued=", and the regex drops
            // everything up to that point, leaving only the key.
            String issued = host.awaitLine(appliance, "authenticated ").replaceAll(".* issued=", "");
            host.await(() -> host.service().getConnection());

            assertTrue(host.service().getConnection().isSocketConnected());
            // The stored key is now the one the appliance issued, not the deployment key the
            // intent carried.
            assertEquals(issued, host.prefs().getString("PIN_KEY_PREF", null));
            assertEquals("Pinned to localhost", shadowOf(host.service()).getLastForegroundNotification().extras.getString("android.text"));
            assertEquals("localhost", host.lastStatusHost());
        }
    }

    @Test
    public void wrongKeyFailsAuthenticationAndSchedulesAReconnect() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            host.start(Host.pinIntent(appliance.port, "wrong"));
            host.awaitLine(appliance, "authentication refused");
            // A refused key leaves no connection but schedules a RECONNECT alarm, which await
            // returns once it exists.
            host.await(() -> host.alarm("com.lantarex.android.pin.RECONNECT"));

            assertNull(host.service().getConnection());
            assertEquals(PinnedService.PinState.RECONNECTING, PinnedService.getPinControl().getPinState().getState());
        }
    }

    @Test
    public void bgpinnedLinkPinsAndASecondLinkIsRefused() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(appliance.link())));
            host.awaitLine(appliance, "authenticated ");
            host.await(() -> host.screen().startsWith("Pinned to localhost | Connected since"));

            // A second link is refused while the device is pinned. The dialog has an empty title,
            // hence the bare colon in the expected text.
            host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(appliance.link())));
            assertTrue(host.screen(), host.screen().endsWith("[: This device is already pinned. Unpin it before pinning it to another appliance.]"));
        }
    }

    @Test
    public void linkToAnotherHostIsRefusedWhileTheHostIsLocked() throws Exception {
        // A stored known host other than localhost, together with URLLocked in the restrictions,
        // means the link's host may not be used.
        host.prefs().edit().putString("PIN_LAST_KNOWN_HOST_PREF", "appliance.example.com").apply();
        Bundle locked = new Bundle();
        locked.putBoolean("URLLocked", true);
        host.restrictions(locked);
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("bgpinned://localhost:1?company=Acme&key=k")));

        assertTrue(host.screen(), host.screen().endsWith("[Company Error: This device may only be pinned to the appliance set by your administrator.]"));
        // No host was stored, so the refused link changed nothing.
        assertNull(host.prefs().getString("PIN_HOST_PREF", null));
    }

    @Test
    public void managedConfigurationPinsAndALockedChangeMovesTheDevice() throws Exception {
        // Two appliances with different company names let the test tell which one the device moved
        // to.
        try (ApplianceProcess first = new ApplianceProcess(); ApplianceProcess second = new ApplianceProcess("Globex", new String[0])) {
            host.restrictions(managed(first));
            // The BOOT action starts the service without a PIN intent, so the connection comes
            // from the managed configuration.
            host.start(new Intent("com.lantarex.android.pin.BOOT"));
            host.awaitLine(first, "authenticated ");
            host.await(() -> host.service().getConnection());

            host.restrictions(managed(second));
            host.app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
            // Moving to the second appliance first disconnects from the first.
            host.awaitLine(first, "disconnected");
            host.awaitLine(second, "authenticated ");
            PinClient moved = host.await(() -> host.service().getConnection());
            assertEquals(second.port, host.service().getPinPort());
            assertEquals("Globex", host.prefs().getString("PIN_COMPANY_PREF", null));
            assertTrue(moved.isSocketConnected());
        }
    }

    private static Bundle managed(ApplianceProcess appliance) {
        Bundle config = new Bundle();
        config.putString("ApplianceURL", "https://localhost:" + appliance.port);
        config.putString("CompanyAPIName", appliance.company);
        config.putString("MassDeploymentKey", ApplianceProcess.KEY);
        // URLLocked is set in both bundles, and a change of configuration still moves the device.
        config.putBoolean("URLLocked", true);
        return config;
    }
}
