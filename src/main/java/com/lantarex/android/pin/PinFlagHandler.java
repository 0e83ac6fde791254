/*
 * Maps each pinned setting the appliance sends onto a typed value. The ping interval, the
 * uninstall restriction and the requested stat names are stored in public fields. The reconnect
 * delay and the offline-day limit are not kept here; they are fired as static events on
 * PinnedService. Values that fail to parse, and values sent with an error, are logged and dropped,
 * so the previous value stays in place.
 */
package com.lantarex.android.pin;

import app.connection.settings.BooleanEnvironment;
import app.connection.settings.EnvironmentMonitor;
import app.connection.settings.EnvironmentValue;
import app.connection.settings.IntegerEnvironment;
import app.observe.SignalHolder;
import app.thin.protocol.EnvironmentHandler;
import app.thin.protocol.ThinEnvironment;
import app.util.ByteString;
import app.util.Logger;
import app.util.PropertyCodec;

import java.util.Vector;

/**
 * Holds the settings that the appliance gives a pinned client.
 */
public class PinFlagHandler extends EnvironmentMonitor {
    /**
     * Seconds between pings.
     */
    public final IntegerEnvironment pingInterval = new IntegerEnvironment();
    /**
     * Set through setByKey. As EnvironmentValueTest shows, "1" sets true, "" sets false, and an
     * unknown key such as "yes" leaves the value unchanged.
     */
    public final BooleanEnvironment restrictUninstall = new BooleanEnvironment();
    /**
     * Names of the stats that the appliance asks for.
     */
    public final EnvironmentValue<Vector<String>> stats = new EnvironmentValue<Vector<String>>() {
        @Override
        protected void registerStates() {
        }

        @Override
        protected Vector<String> defaultValue() {
            return new Vector<>();
        }
    };

    public PinFlagHandler(EnvironmentHandler dispatcher, SignalHolder holder) {
        super(dispatcher, holder);
    }

    @Override
    protected void onEnvironmentChanged(ThinEnvironment environment, String value) {
        try {
            switch (environment) {
                case ENV_PINNED_PING_INTERVAL:
                    pingInterval.setValue(Integer.valueOf(value));
                    break;
                case ENV_PINNED_RESTRICT_UNINSTALL:
                    restrictUninstall.setByKey(value);
                    break;
                case ENV_PINNED_STATS:
                    // Decoded as a property list with empty entries dropped, so
                    // ";device_model;;locale" gives device_model and locale.
                    stats.setValue(PropertyCodec.decode(value));
                    break;
                case ENV_PINNED_RECONNECT_DELAY:
                    PinnedService.reconnectDelayEvents.fire(Integer.valueOf(value));
                    break;
                case ENV_PINNED_MAX_OFFLINE_DAYS:
                    PinnedService.maxOfflineDaysEvents.fire(Integer.valueOf(value));
                    break;
                default:
            }
        } catch (NumberFormatException e) {
            Logger.warning(this, "Ignoring " + environment.name() + " = " + value);
        }
    }

    @Override
    protected void onEnvironmentChangedWithError(ThinEnvironment environment, String value, ByteString error) {
        Logger.warning(this, "Ignoring " + environment.name() + " = " + value + " [" + error + "]");
    }
}
