/*
 * Static helpers that read facts about the device, its user, its network and its locale through
 * Android system services. hasPermission is the gate that every contacts or phone-number read goes
 * through. LOCALE is computed once by detectLocale when the class loads. The name and network
 * lookups each try their sources in a fixed order and return a fallback value instead of failing.
 */
package app.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Process;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import app.locale.LanguageCode;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

/**
 * Returns information about the device (model, user's phone number, etc.)
 */
public class DeviceInfo {

    /**
     * Set once, when the class is first loaded, from the default locale at that moment, so a later
     * change of system locale does not update it.
     */
    public final static LanguageCode LOCALE = detectLocale();

    private final static String TAG = DeviceInfo.class.getName();

    /**
     * Private, so the class is used only through its static members.
     */
    private DeviceInfo() {
    }

    /**
     * Determine if the current process has a given permission.
     * 
     * @param context
     *            The current application context.
     * @param requestedPermissionName
     *            The permission you are checking for (from the Manifest.permission class).
     * @return Whether the user has the given permission. False if not.
     */
    public static boolean hasPermission(Context context, String requestedPermissionName) {
        // Checks against this process's own pid and uid, so the answer is about this app; any
        // result other than PERMISSION_GRANTED counts as false.
        return PackageManager.PERMISSION_GRANTED == context.checkPermission(requestedPermissionName,
                Process.myPid(), Process.myUid());
    }

    /**
     * Tries sources in a fixed order: the profile contact's display name, then the first account
     * of the type below with a non-empty name, then the line-1 phone number, then a label built
     * from the SIM state or radio type. Each path returns a non-null string.
     */
    public static String getUserName(Context context) {

        // Look for a contact info card owned by the user.
        if (hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            Logger.info(TAG, "Checking for name from contacts");
            // Passing no projection or selection returns every column of the device owner's
            // profile row.
            Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    null, null, null, null);
            // Every branch closes the cursor before moving on. A null or empty cursor, or an empty
            // display name, falls through to the account lookup.
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    // Only the first profile row is read.
                    String displayName = c.getString(c.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
                    c.close();
                    if (displayName != null && displayName.length() > 0) {
                        Logger.info(TAG, "Returning name from Contact's Display name "
                                + displayName);
                        return displayName;
                    }
                } else {
                    c.close();
                }
            } else {
                if (c != null) {
                    c.close();
                }
            }
        }

        Logger.info(TAG, "Checking for name from accounts");
        // If a google account is found we use it as the username.
        AccountManager am = AccountManager.get(context);
        // This lookup is not gated by hasPermission. The first account with a non-empty name wins.
        Account[] accounts = am.getAccountsByType("com.google");
        for (Account account : accounts) {
            String name = account.name;
            if (name != null && name.length() > 0) {
                Logger.info(TAG, "Returning name from Accounts " + name);
                return name;
            }
        }

        // Check if the phone number can be retrieved from the device.
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can be null or empty when the number is not stored on the SIM, and then
        // the SIM-state labels are used instead.
        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            String phoneNumber = tm.getLine1Number();
            if (phoneNumber != null && phoneNumber.length() > 0) {
                Logger.info(TAG, "Returning name from TelephonyManager " + phoneNumber);
                return phoneNumber;
            }

        }

        // Find out what kind of SIM we have.
        switch (tm.getSimState()) {
        case TelephonyManager.SIM_STATE_UNKNOWN:
            return "Android Device (SIM Unknown)";
        case TelephonyManager.SIM_STATE_ABSENT:
            return "Android Device";
        case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            return "Android Device (SIM Pin Required)";
        case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            return "Android Device (SIM PUK Required)";
        case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
            return "Android Device (Locked SIM Card)";
        default:
            // Otherwise fall back to the kind of phone radio.
            switch (tm.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_GSM:
                return "Android Device (GSM)";
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "Android Device (CDMA)";
            default:
                return "Unknown Android Device";
            }
        }
    }

    /**
     * Callers get "" instead of null when no interface has a resolvable hostname or the interface
     * lookup failed.
     */
    public static String getHostNameOrEmpty() {
        String hostNameString = findHostName();
        if (hostNameString == null) {
            hostNameString = "";
        }
        return hostNameString;

    }

    /**
     * Returns the text form of the first non-loopback IPv4 address, in the order the interfaces
     * and their addresses are listed. A SocketException is logged, and "" is returned both on that
     * error and when no such address exists.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {

                    if (!inetAddress.isLoopbackAddress()) {

                        // Ignore IPv6.
                        if (inetAddress.getAddress().length == 4) {
                            return inetAddress.getHostAddress();
                        }

                    }
                }
            }
        } catch (SocketException ex) {
            Logger.error(TAG, ex);
        }
        return "";
    }

    /**
     * Maps the default locale's string, such as "pt_BR", to the nearest supported LanguageCode by
     * its language prefix, with region checks only for Spanish, Portuguese and Chinese. An empty
     * or unmatched locale gives EN_US.
     */
    private static LanguageCode detectLocale() {
        String localeString = Locale.getDefault().toString();

        Logger.info(TAG, "Determined that device locale is "
                + localeString);

        if (localeString == null || localeString.length() == 0) {
            return LanguageCode.EN_US;
        }

        localeString = localeString.toLowerCase(Locale.US);
        Logger.debug(TAG, "Calculating closest match to " + localeString);
        if (localeString.startsWith("en")) {
            return LanguageCode.EN_US;
        } else if (localeString.startsWith("de")) {
            return LanguageCode.DE;
        } else if (localeString.startsWith("fi")) {
            return LanguageCode.FI;
        } else if (localeString.startsWith("fr")) {
            return LanguageCode.FR;
        } else if (localeString.startsWith("it")) {
            return LanguageCode.IT;
        } else if (localeString.startsWith("nl")) {
            return LanguageCode.NL;
        } else if (localeString.startsWith("tr")) {
            return LanguageCode.TR;
        } else if (localeString.startsWith("ja")) {
            return LanguageCode.JA;
        } else if (localeString.startsWith("sv")) {
            return LanguageCode.SV_SE;
        } else if (localeString.startsWith("es")) {
            // Only an exact "es_es" gives ES_SP, so "es_MX" becomes "es_mx" and returns ES.
            if (localeString.equals("es_es")) {
                return LanguageCode.ES_SP;
            }
            return LanguageCode.ES;
        } else if (localeString.startsWith("pt")) {
            // Both "pt_br" and any other Portuguese form, including a bare "pt", return PT_BR.
            // Only an exact "pt_pt" gives PT_PT.
            if (localeString.equals("pt_br")) {
                return LanguageCode.PT_BR;
            } else if (localeString.equals("pt_pt")) {
                return LanguageCode.PT_PT;
            } else {
                return LanguageCode.PT_BR;
            }
        } else if (localeString.startsWith("zh")) {
            // This is an exact match, so "zh_hk" takes the else branch and returns ZH_HANS.
            if (localeString.equals("zh_tw")) {
                // Traditional chinese
                return LanguageCode.ZH;
            } else {
                // All other variations (_cn, etc.)
                return LanguageCode.ZH_HANS;
            }
        }

        // Reached by any language not listed above, for example "ko_kr".
        Logger.error(TAG, "Unable to find a match, returning EN_US for locale: "
                + localeString);

        return LanguageCode.EN_US;
    }

    /**
     * For example, a MODEL of "X1" and a DEVICE of "x1dev" give "X1 (x1dev)". A null field appears
     * as "null" in the result.
     */
    public static String getDeviceModel() {
        return "" + android.os.Build.MODEL + " (" + android.os.Build.DEVICE + ")";
    }

    /**
     * Without READ_PHONE_STATE this returns null, and unlike getUserName it has no fallback. With
     * the permission it may still return null or an empty string.
     */
    public static String getPhoneNumber(Context context) {
        String phoneNumber = null;
        if (DeviceInfo.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = tm.getLine1Number();
        }
        return phoneNumber;
    }

    /**
     * Walks every non-loopback address on every interface, and keeps the hostname of the last
     * address whose canonical name differs from its numeric form. An address found later therefore
     * replaces an earlier one. Returns null when no address qualifies or when the interface
     * listing throws a SocketException.
     */
    private static String findHostName() {
        String hostName = null;

        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {

                    if (!inetAddress.isLoopbackAddress()) {
                        // getCanonicalHostName may do a reverse DNS lookup, so this loop can block
                        // on the network.
                        String hostnameStr = inetAddress.getCanonicalHostName();

                        // The IP address is returned when a hostname does not exist.
                        // Otherwise, a hostname is returned.
                        if (!hostnameStr.equals(inetAddress.getHostAddress())) {
                            // The name stored here comes from getHostName, not from the canonical
                            // name compared above.
                            hostName = inetAddress.getHostName();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Logger.error(TAG, ex);
        }

        return hostName;
    }

}
