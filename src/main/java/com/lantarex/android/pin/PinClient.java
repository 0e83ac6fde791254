/*
 * Adapts the appliance client to a pinned device. It takes the client key from the pin address and
 * builds a PinnedClient session over the message router. Once connected it sends an authentication
 * request. The appliance's success or failure signals become an authentication status through
 * handleAuthResponse. The settings the appliance sends are held by the PinFlagHandler that
 * createEnvironment builds.
 */
package com.lantarex.android.pin;

import android.content.Context;

import app.connection.pin.ApplianceClient;
import app.connection.pin.ServerConnector;
import app.observe.Signal;
import app.observe.SignalHolder;
import app.observe.SingleSlot;
import app.thin.client.PinnedClient;
import app.thin.protocol.EnvironmentHandler;
import app.transport.ApplianceAddress;
import app.transport.ConnectStatus;
import app.util.DeviceInfo;
import app.util.Logger;
import app.util.Marker;

import com.lantarex.android.pin.flag.ValuedFlag;

/**
 * A connection to the pinned appliance. The whole connect and authentication run in the
 * constructor, through the hooks below, so the fields here have no initialisers: the hooks set
 * them before an initialiser would run and overwrite them.
 */
public class PinClient extends ApplianceClient<PinFlagHandler> {
    /**
     * Set in initialize; onConnected dereferences it, so initialize must have run before
     * onConnected.
     */
    private PinnedClient session;
    /**
     * Starts as the key of the pin address and is replaced by the key the appliance issues on
     * successful authentication.
     */
    private String clientKey;

    public PinClient(Marker platform, Context context, ApplianceAddress connectionInfo) {
        super(platform, context, connectionInfo);
    }

    public PinnedClient getSession() {
        return session;
    }

    @Override
    public String getClientKey() {
        return clientKey;
    }

    /**
     * The address must be a ValuedFlag, or the cast throws ClassCastException. The key is stored
     * before super.connect so that it is set by the time onConnected sends it.
     */
    @Override
    protected void connect(ApplianceAddress connectionInfo) throws ServerConnector.ConnectFailure {
        clientKey = ((ValuedFlag) connectionInfo).key;
        super.connect(connectionInfo);
    }

    @Override
    protected void initialize() {
        session = new PinnedClient(messageRouter);
        // Held back until the service listens for them (PinnedService.onConnected)
        session.startSession.pause();
        session.unpinReader.pause();
        // Both auth slots run through messageQueue and end in handleAuthResponse. On success the
        // issued key is recorded before the status is set, so getClientKey returns the new key
        // once authenticated.
        session.authSuccess.connect(messageQueue, new SingleSlot<String>() {
            @Override
            public void call(String issuedKey) {
                clientKey = issuedKey;
                handleAuthResponse(new ConnectStatus(true, "Authenticated."));
            }
        }, Signal.defaultDelegator());
        session.authFailure.connect(messageQueue, new SingleSlot<String>() {
            @Override
            public void call(String message) {
                handleAuthResponse(new ConnectStatus(false, message));
            }
        }, Signal.defaultDelegator());
    }

    @Override
    protected void onConnected(ApplianceAddress connectionInfo) {
        startProtocol();
        // Sends the company name, the current client key and the device model. The reply comes
        // back through the authSuccess or authFailure slot set up in initialize.
        session.authenticate(connectionInfo.companyName, clientKey, DeviceInfo.getDeviceModel());
        waitForAuthentication();
    }

    @Override
    protected PinFlagHandler createEnvironment(EnvironmentHandler dispatcher, SignalHolder signalHolder) {
        return new PinFlagHandler(dispatcher, signalHolder);
    }

    /**
     * Builds a status with false as its first argument, the same form the authFailure slot builds
     * from the appliance's message.
     */
    @Override
    protected ConnectStatus createErrorStatus(String message) {
        return new ConnectStatus(false, message);
    }

    @Override
    protected void registerEnvironment(SignalHolder signalHolder) {
        // The pinned settings reach the PinFlagHandler made in createEnvironment.
    }

    @Override
    protected void onAuthenticated() {
        Logger.debug(this, "Authenticated with the appliance.");
    }

    @Override
    protected void onUnauthenticated() {
        Logger.debug(this, "Not authenticated: " + getAuthStatus().message);
    }
}
