package com.lantarex.android.pin.flag;

import app.transport.ApplianceAddress;

/**
 * The address of the appliance that the device is pinned to, with the client key it presents.
 */
public class ValuedFlag extends ApplianceAddress {
    public final String key;

    public ValuedFlag(String host, int port, String company, String key) {
        super(host, port, company);
        this.key = key;
    }
}
