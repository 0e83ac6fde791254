package com.lantarex.android.pin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the pin service when the device has booted, so that it reconnects.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent start = new Intent(context, PinnedService.class);
            start.setAction("com.lantarex.android.pin.BOOT");
            context.startService(start);
        }
    }
}
