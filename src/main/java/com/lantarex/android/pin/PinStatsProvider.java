package com.lantarex.android.pin;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.DeviceInfo;

import com.lantarex.thinpin.android.R;

/**
 * Gives the stats that the appliance may ask for, by name.
 */
public class PinStatsProvider {

    public enum Stat {
        user_name, host_name, ip_address, device_model, phone_number, locale, scc_mode, unavailable_reason
    }

    private final Context context;
    private String sccMode = "";

    public PinStatsProvider(Context context) {
        this.context = context;
    }

    /**
     * Records a companion app's answer to an SCC mode check; it is reported as the scc_mode stat.
     */
    public void appendResponse(String response) {
        if (response != null) {
            sccMode = sccMode.isEmpty() ? response : sccMode + ", " + response;
        }
    }

    /**
     * @return the stat's value, "" for a name that is not a Stat or a value the device lacks
     */
    public String getStat(String name) {
        Stat stat;
        try {
            stat = Stat.valueOf(name);
        } catch (IllegalArgumentException e) {
            return "";
        }
        String value;
        switch (stat) {
            case user_name:
                value = DeviceInfo.getUserName(context);
                break;
            case host_name:
                value = DeviceInfo.getHostNameOrEmpty();
                break;
            case ip_address:
                value = DeviceInfo.getLocalIpAddress();
                break;
            case device_model:
                value = DeviceInfo.getDeviceModel();
                break;
            case phone_number:
                value = DeviceInfo.getPhoneNumber(context);
                break;
            case locale:
                value = DeviceInfo.LOCALE.toString();
                break;
            case scc_mode:
                value = sccMode;
                break;
            default:
                value = unavailableReason();
        }
        return value != null ? value : "";
    }

    /**
     * Why the pin is disabled now, empty when it is not.
     */
    private String unavailableReason() {
        PinnedService service = (PinnedService) context;
        if (!service.isPinDisabled()) {
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences("BG_JC_PREFS", Context.MODE_PRIVATE);
        if (prefs.getBoolean("DISABLE_GLOBAL", false)) {
            return context.getString(R.string.disconnect_disabled);
        } else if (prefs.getBoolean("DISABLE_ON_MOBILE", false) && service.isOnMobileNetwork()) {
            return context.getString(R.string.disconnect_mobile);
        } else if (prefs.getBoolean("DISABLE_ON_BATTERY", false)) {
            return context.getString(R.string.disconnect_battery);
        }
        return context.getString(R.string.disconnect_disabled);
    }
}
