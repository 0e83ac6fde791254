package com.lantarex.android.pin;

import android.content.Context;

import app.connection.pin.ServerConnector;
import app.connection.service.AppContextHolder;
import app.transport.ApplianceAddress;
import app.util.Marker;

/**
 * Connects to the pinned appliance on a worker thread and hands the client on through results.
 */
public class PinClientFactory extends ServerConnector<PinClient> {

    public PinClientFactory(AppContextHolder platform, Context context) {
        super(platform, context);
    }

    @Override
    protected PinClient createClient(Marker platform, Context context, ApplianceAddress connectionInfo) {
        return new PinClient(platform, context, connectionInfo);
    }
}
