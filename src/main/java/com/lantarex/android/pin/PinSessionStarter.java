/*
 * Wires the pinned session's requests to actions on the service. A start-session request opens its
 * link in another app, an unpin request unpins the service, and a stats request runs the
 * session-info task. Each slot is tied to the given lifecycle holder, so releasing the holder
 * stops all three.
 */
package com.lantarex.android.pin;

import android.content.Intent;
import android.net.Uri;

import app.observe.PairSlot;
import app.observe.SignalHolder;
import app.observe.SingleSlot;
import app.observe.VoidSlot;
import app.thin.client.PinnedClient;
import app.util.Logger;

/**
 * Acts on what the appliance asks of the pinned device: start a session, unpin, send stats.
 */
public class PinSessionStarter {

    /**
     * The service's connection must already exist, since its session is read at once. PinClient
     * paused startSession and unpinReader, so requests queued before this point reach these slots,
     * in order, once those signals are resumed.
     */
    public PinSessionStarter(final PinnedService service, SignalHolder lifecycle) {
        PinnedClient session = service.getConnection().getSession();
        session.startSession.connect(lifecycle, new PairSlot<String, Boolean>() {
            @Override
            public void call(String link, Boolean flag) {
                Logger.info(this, "Starting session " + link + " (" + flag + ")");
                // The support app on the device takes the session from its link
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                // Required when an activity is started from a service rather than from an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(intent);
            }
        });
        session.unpinReader.connect(lifecycle, new SingleSlot<String>() {
            @Override
            public void call(String message) {
                Logger.info(this, "Unpinned by the appliance: " + message);
                service.unpin();
            }
        });
        session.requestStats.connect(lifecycle, new VoidSlot() {
            @Override
            public void call() {
                service.runSessionInfoTask(false);
            }
        });
    }
}
