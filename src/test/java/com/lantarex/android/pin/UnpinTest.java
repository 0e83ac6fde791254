/*
 * Robolectric tests of unpinning, from the main screen and from the appliance, run against a live
 * appliance process. The unpin button follows the appliance's restrict setting, and a confirmed
 * unpin sends the client's reason, after which the stored host, CAN_UNPIN and the connection are
 * gone and the screen shows Not pinned. An unpin that arrives while the client is still
 * authenticating must be held and carried out once the service runs.
 */
package com.lantarex.android.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.lantarex.thinpin.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UnpinTest {
    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void unpinButtonIsDisabledWhileTheApplianceRestrictsUninstall() throws Exception {
        // restrict=1 must disable the button, so a click opens no confirmation dialog.
        try (ApplianceProcess appliance = new ApplianceProcess("restrict=1")) {
            host.pin(appliance);
            Button unpin = host.launch(new Intent(Intent.ACTION_MAIN)).findViewById(R.id.pinned_unpin);

            assertFalse(unpin.isEnabled());
            unpin.performClick();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void confirmedUnpinIsSentAndTheAppliancesAnswerClearsThePin() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            host.pin(appliance);
            Button unpin = host.launch(new Intent(Intent.ACTION_MAIN)).findViewById(R.id.pinned_unpin);
            assertTrue(unpin.isEnabled());

            unpin.performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            // The screen dump is the failure message, and its last text must be the dialog's
            // question.
            assertTrue(host.screen(), host.screen().endsWith("Unpin this device from the appliance?]"));
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The client sends its own reason; the appliance answers with an UNPIN of its own, and
            // the checks below expect the pin cleared after that.
            assertEquals("unpin Unpinned by client.", host.awaitLine(appliance, "unpin "));
            host.await(() -> host.screen().startsWith("Not pinned"));
            assertNull(host.prefs().getString("PIN_HOST_PREF", null));
            assertFalse(host.prefs().contains("CAN_UNPIN"));
            assertNull(host.service().getConnection());
        }
    }

    @Test
    public void applianceOrderedUnpinLeavesTheDeviceNotPinned() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            host.pin(appliance);
            host.launch(new Intent(Intent.ACTION_MAIN));

            // An unpin that the appliance starts needs no confirmation on the device and also ends
            // in Not pinned.
            appliance.command("unpin");
            host.await(() -> host.screen().startsWith("Not pinned"));
            assertNull(host.prefs().getString("PIN_HOST_PREF", null));
        }
    }

    @Test
    public void unpinArrivingDuringAuthenticationIsQueuedAndActedOn() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            host.start(Host.pinIntent(appliance.port, ApplianceProcess.KEY));
            // the service does not run until the main looper does: the unpin reaches a paused reader
            appliance.awaitQuietly("environment ");
            appliance.command("unpin");
            Thread.sleep(500);

            // The held unpin is acted on once the service runs: the client answers with its reason
            // and the pin ends UNPINNED.
            assertEquals("unpin Unpinned by client.", host.awaitLine(appliance, "unpin "));
            assertNull(host.prefs().getString("PIN_HOST_PREF", null));
            assertEquals(PinnedService.PinState.UNPINNED, PinnedService.getPinControl().getPinState().getState());
        }
    }
}
