/*
 * Keeps the device pinned to a remote host. A long-running service reads the pin configuration
 * from shared preferences and asks a client factory to connect. An accepted client becomes the
 * live connection, which the service keeps alive with alarm-driven pings, and when it ends the
 * service schedules reconnects with a growing delay. Intents delivered to onStartCommand drive the
 * pin, ping, reconnect, status and deployment paths, while a broadcast receiver reacts to network
 * and power changes and a restriction watcher applies managed configuration. Every PinState change
 * fires pinStateEvents, and PinControl exposes the toggles. Slots hang on lifecycleEvents
 * (released on destroy) or sessionLifecycle (released when a connection ends).
 */
package com.lantarex.android.pin;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import app.connection.service.AppContextHolder;
import app.connection.settings.EnvironmentValue;
import app.deploy.RestrictionListener;
import app.deploy.RestrictionWatcher;
import app.observe.PairSignal;
import app.observe.PairSlot;
import app.observe.SignalHolder;
import app.observe.SingleSignal;
import app.observe.SingleSlot;
import app.util.Logger;
import app.util.PropertyCodec;
import app.util.PropertyMap;

import com.lantarex.android.pin.flag.ValuedFlag;
import com.lantarex.thinpin.android.R;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PinnedService extends Service {

    /**
     * Shared across instances; onCreate fires controllerEvents with the new PinControl, and its
     * slots copy the other two signals' values into the RECONNECT_DELAY and MAX_OFFLINE_DAYS
     * preferences.
     */
    public static final SingleSignal<PinControl> controllerEvents = new SingleSignal<>();
    public static final SingleSignal<Integer> reconnectDelayEvents = new SingleSignal<>();
    public static final SingleSignal<Integer> maxOfflineDaysEvents = new SingleSignal<>();

    private static final String TAG = PinnedService.class.getSimpleName();
    /**
     * Replaced on every onCreate, so getPinControl returns null until the service has been created
     * once.
     */
    private static PinControl pinControl;
    private final PinState pinState = new PinState();
    /**
     * Holds slots that live as long as the service; onDestroy releases it.
     */
    private final SignalHolder lifecycleEvents = new SignalHolder();
    /**
     * Holds slots tied to one connection; the authResult slot releases it when that connection
     * ends, detaching itself too.
     */
    private final SignalHolder sessionLifecycle = new SignalHolder();
    private final SingleSignal<PinState> pinStateEvents = new SingleSignal<>();
    private final PairSignal<String, Boolean> prefChanges = new PairSignal<>();
    private RestrictionWatcher restrictionWatcher;
    private BroadcastReceiver connectivityReceiver;
    private PinSessionStarter statusWatcher;
    private PinStatsProvider statsProvider;
    private SharedPreferences prefs;
    private ConnectivityManager connectivityManager;
    private PinClient connection;
    private AlarmManager alarmManager;
    /**
     * Seeded from the sticky battery intent in onCreate and kept current by the power broadcasts.
     */
    private boolean pluggedIn;
    /**
     * Null lets isDisabled decide from preferences; true or false, set by toggleDisabled,
     * overrides every other rule until onConnected, a session end or the reconnecting branch of
     * disableWithReason clears it.
     */
    private Boolean disabledOverride;
    private PinClientFactory clientFactory;
    private AsyncTask<Boolean,Void,Void> sessionInfoTask;
    /**
     * Message 0 is posted 7 seconds after an ADHOC_SESSION_CHECK; while it is queued isDisabled
     * reports true, and on delivery the notification is dropped and a reconnect is tried unless
     * one is already pending.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            stopForeground(true);
            tryConnect(true);
            return true;
        }
    });
    /**
     * Multiplies the base reconnect delay; cancelReconnect and an explicit PIN intent reset it to
     * 0.
     */
    private int reconnectAttempts = 0;

    public static PinControl getPinControl() {
        return pinControl;
    }

    private boolean isNetworkConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Looks only at the active network; with none active it returns false, so the mobile rule does
     * not apply.
     */
    boolean isOnMobileNetwork() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private boolean isDisabled() {
        boolean disabledOnBattery = prefs.getBoolean("DISABLE_ON_BATTERY", false) && !pluggedIn;
        boolean disabledOnMobile = prefs.getBoolean("DISABLE_ON_MOBILE", false) && isOnMobileNetwork();
        boolean disabledGlobal = prefs.getBoolean("DISABLE_GLOBAL", false);
        boolean disabledPendingReconnect = handler.hasMessages(0);
        // The override wins over all four reasons. For example, with the override null,
        // DISABLE_ON_BATTERY set and the device unplugged, the result is true; with the override
        // false the same case gives false.
        return (disabledOverride != null) ? disabledOverride : disabledOnBattery || disabledOnMobile || disabledGlobal || disabledPendingReconnect;
    }

    /**
     * Nothing is scheduled while disabled or once unpinned, because unpin stores a null host.
     */
    private void retryConnect() {
        if (!isDisabled() && prefs.getString("PIN_HOST_PREF", null) != null) {
            Logger.debug(TAG, "Reconnecting.");
            pinState.setState(PinState.RECONNECTING);
            scheduleReconnect();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        pinControl = new PinControl();
        clientFactory = new PinClientFactory(new AppContextHolder(this), this);
        statsProvider = new PinStatsProvider(this);
        // Every pin setting, rule and timestamp below lives in this one private preferences file.
        prefs = getSharedPreferences("BG_JC_PREFS", Context.MODE_PRIVATE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; the id must match the one the notification builder
        // uses in showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel("com.lantarex.thinpin.android", getString(R.string.app_name), importance);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // A null receiver only returns the current sticky battery intent; EXTRA_PLUGGED of 0 means
        // the device runs on battery.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        pluggedIn = plugged != 0;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        // Connected through lifecycleEvents so these slots detach in onDestroy.
        reconnectDelayEvents.connect(lifecycleEvents, new SingleSlot<Integer>() {
            @Override
            public void call(Integer value) {
                prefs.edit().putInt("RECONNECT_DELAY", value).apply();
            }
        });

        maxOfflineDaysEvents.connect(lifecycleEvents, new SingleSlot<Integer>() {
            @Override
            public void call(Integer value) {
                prefs.edit().putInt("MAX_OFFLINE_DAYS", value).apply();
            }
        });

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        Logger.info(TAG, "Connectivity change.");
                        // Only a regained network with no live connection triggers a connect;
                        // losing the network does nothing here.
                        if (isNetworkConnected() && connection == null) {
                            tryConnect(false);
                        }
                        break;
                    case Intent.ACTION_POWER_CONNECTED:
                        Logger.info(TAG, "Power source connected.");
                        pluggedIn = true;
                        // Plugging in lifts only the battery reason; tryConnect still checks the
                        // other rules.
                        if (prefs.getBoolean("DISABLE_ON_BATTERY", false)) {
                            tryConnect(false);
                        }
                        break;
                    case Intent.ACTION_POWER_DISCONNECTED:
                        Logger.info(TAG, "Power source disconnected.");
                        pluggedIn = false;
                        if (prefs.getBoolean("DISABLE_ON_BATTERY", false)) {
                            disableWithReason(getString(R.string.disconnect_battery));
                        }
                        break;
                }
            }
        };
        registerReceiver(connectivityReceiver, filter);

        // Receives the outcome of each connect request made through connectTo.
        clientFactory.results.connect(lifecycleEvents, new SingleSlot<PinClient>() {
            @Override
            public void call(PinClient client) {
                // Unless the state is 5 or the session already holds a queued unpin request, an
                // accepted client becomes the live connection and a rejected one leads to a
                // scheduled retry.
                if (!pinState.isState(5) && !client.getSession().unpinReader.hasQueued()) {
                    if (client.getAuthStatus().accepted == true) {
                        onConnected(client);
                    } else {
                        retryConnect();
                    }
                } else {
                    // Otherwise the local pin is cleared first, and only an accepted client can
                    // carry the unpin message to the server before it is closed.
                    unpin();
                    if (client.getAuthStatus().accepted == true) {
                        client.getSession().unpin("Unpinned by client.");
                        client.onConnectionClosed(false);
                    }
                }
            }
        });

        // The listener applies managed configuration through handleMassDeployment, both the
        // initial bundle and later changes.
        if (restrictionWatcher == null) {
            restrictionWatcher = new RestrictionWatcher(this, new RestrictionListener() {
                @Override
                public void onRestrictionsChanged(Bundle bundle, boolean initial) {
                    handleMassDeployment(bundle);
                }
            });
        }

        // Connects from saved preferences if a host is stored, then hands the control object to
        // listeners.
        tryConnect(false);
        controllerEvents.fire(pinControl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Alarms already set are left in place; a later alarm intent restarts the service through
        // onStartCommand.
        unregisterReceiver(connectivityReceiver);
        restrictionWatcher.stop();
        lifecycleEvents.release();
        handler.removeMessages(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which takes the same path as boot.
        String action = intent != null ? intent.getAction() : null;
        if (action == null || action.equals("com.lantarex.android.pin.BOOT")) {
            tryConnect(false);
        } else if (action.equals("com.lantarex.android.pin.PIN")) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // Battery optimisation exemption exists only from Android M; the settings screen is
            // opened from the service, so it needs FLAG_ACTIVITY_NEW_TASK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!powerManager.isIgnoringBatteryOptimizations("com.lantarex.thinpin.android")) {
                    Intent pinWarningIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    pinWarningIntent.setData(Uri.parse("package:com.lantarex.thinpin.android"));
                    pinWarningIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(pinWarningIntent);
                }
            }
            // An explicit pin lifts the global disable and restarts the backoff from zero.
            prefs.edit().putBoolean("DISABLE_GLOBAL", false).apply();
            reconnectAttempts = 0;
            String currentHost = prefs.getString("PIN_HOST_PREF", null);
            String newHost = intent.getStringExtra("PIN_HOST_PREF");
            // Only the first pin takes effect: a stored host blocks a new one, and a locked host
            // must match the last known host. The port defaults to 443.
            if (currentHost == null && isHostAllowed(newHost)) {
                int port = intent.getIntExtra("PIN_PORT_PREF", 443);
                String name = intent.getStringExtra("PIN_COMPANY_PREF");
                String key = intent.getStringExtra("PIN_KEY_PREF");
                savePinConfig(newHost, port, key, name);
                connectTo(newHost, port, name, key);
            }
        } else if (action.equals("com.lantarex.android.pin.PING")) {
            // Without a live socket the stale client is dropped; otherwise each ping schedules the
            // next, so pings form a chain of alarms.
            if (connection == null || !connection.isSocketConnected()) {
                Logger.warning(this, "tried to ping without server connection");
                connection = null;
            } else {
                try {
                    connection.getMessageRouter().sendPing();
                    schedulePing();
                } catch (IOException e) {
                    Logger.error(this, e);
                }
            }
        } else if (action.equals("com.lantarex.android.pin.STATUS_CHECK")) {
            broadcastStatus(getPinnedHost());
        } else if (action.equals("com.lantarex.android.pin.ADHOC_SESSION_CHECK")) {
            if (connection != null) {
                // The reason string is only logged; the session-info task reports stats and then
                // disconnects.
                disableWithReason(getString(R.string.session_in_progress));
            }
            showNotification(getPinnedHost());
            // Removing first means a repeated check restarts the 7000 ms window rather than
            // stacking messages.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 1000 * 7);
        } else if (action.equals("com.lantarex.android.pin.SCC_MODE_RESPONSE")) {
            statsProvider.appendResponse(intent.getStringExtra("com.lantarex.android.pin.SCC_MODE"));
        } else if (action.equals("com.lantarex.android.pin.RECONNECT")) {
            Logger.debug(TAG, "Attempting to reconnect.");
            // Example: a last change 200 days ago gives 200.0, which exceeds the default 180, so
            // the device unpins. With no timestamp ever recorded the default is now, giving 0.
            double daysOffline = (System.currentTimeMillis() - getLastConnectionChange()) / (double) TimeUnit.DAYS.toMillis(1);
            if (daysOffline > prefs.getInt("MAX_OFFLINE_DAYS", 180)) {
                unpin();
            } else {
                tryConnect(false);
            }
        } else if (action.equals("com.lantarex.android.pin.MASS_PIN")) {
            // Deployment links apply only when unpinned and allowed by the host lock; otherwise
            // prefChanges carries a message string and a flag to listeners.
            if (intent.getData() != null) {
                if (pinState.isState(PinState.UNPINNED)) {
                    if (isHostAllowed(intent.getData().getHost())) {
                        handleDeploymentUri(intent.getData());
                    } else {
                        prefChanges.fire(getString(R.string.msg_appliance_url_locked), true);
                    }
                } else {
                    prefChanges.fire(getString(R.string.error_pin_config), false);
                }
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which reconnects.
        return Service.START_STICKY;
    }

    /**
     * Each matching receiver gets its own copy addressed by explicit component, which newer
     * Android versions deliver to manifest receivers where an implicit broadcast may not be. The
     * host extra is omitted when unpinned.
     */
    private void broadcastStatus(String host) {
        Intent broadcast = new Intent("com.lantarex.android.pin.PIN_STATUS_RESPONSE");
        if (host != null) {
            broadcast.putExtra("com.lantarex.android.pin.PIN_HOST", host);
        }
        PackageManager manager = getPackageManager();
        List<ResolveInfo> subscribedReceivers = manager.queryBroadcastReceivers(broadcast, 0);
        for (ResolveInfo receiver : subscribedReceivers) {
            Intent intent = new Intent(broadcast);
            intent.setComponent(new ComponentName(receiver.activityInfo.applicationInfo.packageName, receiver.activityInfo.name));
            sendBroadcast(intent);
        }
    }

    private void cancelPing() {
        Logger.debug(this, "Canceling next ping.");
        Intent pingIntent = new Intent(this, PinnedService.class);
        pingIntent.setAction("com.lantarex.android.pin.PING");
        // PendingIntents compare by component, action and request code, so this matches the one
        // schedulePing created.
        PendingIntent pingPendingIntent = PendingIntent.getService(this, 0, pingIntent, 0);
        alarmManager.cancel(pingPendingIntent);
    }

    private void cancelReconnect() {
        Logger.debug(this, "Canceling reconnect.");
        reconnectAttempts = 0;
        Intent intent = new Intent(this, PinnedService.class);
        intent.setAction("com.lantarex.android.pin.RECONNECT");
        // Matches the PendingIntent from scheduleReconnect by the same component, action and
        // request code 0.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        alarmManager.cancel(pendingIntent);
    }

    public int getPinPort() {
        return prefs.getInt("PIN_PORT_PREF", 0);
    }

    public PinClient getConnection() {
        return connection;
    }

    public boolean isPinDisabled() {
        return isDisabled();
    }

    /**
     * The timestamp feeds the offline-days check on RECONNECT.
     */
    public void recordConnectionChange() {
        prefs.edit().putLong("LAST_CONNECTION_CHANGE", System.currentTimeMillis()).apply();
    }

    @SuppressLint({"NewApi"})
    public void schedulePing() {
        Intent intent = new Intent(this, PinnedService.class);
        intent.setAction("com.lantarex.android.pin.PING");
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        // Reads the live connection, so this must only run while connection is set. Example: an
        // interval of 300 s gives 300000 ms, so the window opens 260000 ms from now and lasts
        // 30000 ms, firing at least 10 s before the interval elapses.
        int pingInterval = connection.getEnvironment().pingInterval.getValue() * 1000;
        this.alarmManager.setWindow(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + pingInterval) - 40000, 30000, pendingIntent);
    }

    @SuppressLint({"NewApi"})
    public void scheduleReconnect() {
        Intent intent = new Intent(this, PinnedService.class);
        intent.setAction("com.lantarex.android.pin.RECONNECT");
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

        // The delay is stored in seconds; when unset, a random 0–59 second base is drawn on every
        // call.
        long initialWaitMillis = prefs.getInt(
                "RECONNECT_DELAY", (int) (Math.random() * 60)
        ) * 1000;

        Logger.debug(TAG, "Reconnect state: " + reconnectAttempts);

        // The post-increment makes the first retry immediate. Example with a 30 s base: attempts
        // 0, 1 and 2 give 0, 30000 and 60000 ms, capped at 12 hours (43200000 ms).
        long reconnectTime = Math.min(initialWaitMillis * reconnectAttempts++, TimeUnit.HOURS.toMillis(12));
        // The window is the last tenth before the target: for 60000 ms it starts at +54000 and
        // lasts 6000 ms.
        long windowSize = (long) (0.1 * reconnectTime);
        long reconnectWindowStart = System.currentTimeMillis() + reconnectTime - windowSize;
        this.alarmManager.setWindow(AlarmManager.RTC_WAKEUP, reconnectWindowStart, windowSize, pendingIntent);
    }

    public void unpin() {
        prefs.edit()
                .remove("CAN_UNPIN")
                .remove("RECONNECT_DELAY")
                .remove("MAX_OFFLINE_DAYS")
                .apply();
        // UNPINNED is set before disconnect, so the authResult slot sees it and broadcasts an
        // empty status instead of retrying.
        pinState.setState(PinState.UNPINNED);
        savePinConfig(null, 0, null, null);
        disconnect();
        stopForeground(true);
    }

    /**
     * Uses the fixed id 78124, so each call replaces the same foreground notification.
     */
    private void showNotification(String host) {
        String text = getString(R.string.not_pinned);
        if (host != null) {
            text = getString(R.string.pinned_to) + " " + host;
        }
        Intent launchIntent = new Intent(this, PinnedActivity.class);
        PendingIntent launchPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "com.lantarex.thinpin.android");
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setContentIntent(launchPendingIntent);
        builder.setSmallIcon(R.drawable.ic_pin_white_24dp);
        builder.setColor(getResources().getColor(R.color.orange));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(text);
        startForeground(78124, builder.build());
    }

    /**
     * With the lock off any host passes. With it on, the host must equal the last known host, and
     * a missing last known host rejects every host.
     */
    private boolean isHostAllowed(String host) {
        String lastKnownHost = prefs.getString("PIN_LAST_KNOWN_HOST_PREF", null);
        return !(prefs.getBoolean("PIN_HOST_LOCKED", false) &&
                (lastKnownHost == null || !lastKnownHost.equals(host)));
    }

    public long getLastConnectionChange() {
        // Defaults to now when never recorded, so a fresh install counts as 0 days offline.
        return prefs.getLong("LAST_CONNECTION_CHANGE", System.currentTimeMillis());
    }

    /**
     * Returns true only when a connect request was issued. With a live connection, or during a
     * pending reconnect when called with reconnect true, it re-sets the current state just to
     * refire pinStateEvents. When enabled but no host is stored, it returns false and leaves the
     * state unchanged.
     */
    private boolean tryConnect(boolean reconnect) {
        boolean skip = reconnect && pinState.isState(PinState.RECONNECTING);
        if (connection != null || skip) {
            pinState.setState(pinState.getState());
        } else if (!isDisabled()) {
            String hostname = this.prefs.getString("PIN_HOST_PREF", null);
            if (hostname != null) {
                connectTo(hostname, this.prefs.getInt("PIN_PORT_PREF", 443), this.prefs
                        .getString("PIN_COMPANY_PREF", ""), this.prefs
                        .getString("PIN_KEY_PREF", ""));
                return true;
            }
        } else {
            pinState.setState(PinState.DISABLED);
        }
        return false;
    }

    public String getPinnedHost() {
        return prefs.getString("PIN_HOST_PREF", null);
    }

    private void onConnected(PinClient associatedPinClient) {
        Logger.debug(this, "Connection to server succeeded.");
        this.connection = associatedPinClient;

        EnvironmentValue<Boolean> unpinnable = associatedPinClient.getEnvironment().restrictUninstall;
        // CAN_UNPIN holds the inverse of restrictUninstall and is kept in sync by slots that die
        // with this session.
        this.prefs.edit().putBoolean("CAN_UNPIN", !unpinnable.getValue()).apply();
        unpinnable.changeNotifier.connect(sessionLifecycle, new PairSlot<Boolean, Boolean>() {
            @Override
            public void call(Boolean oldVal, Boolean newVal) {
                prefs.edit().putBoolean("CAN_UNPIN", !newVal).apply();
            }
        });
        associatedPinClient.getEnvironment().restrictUninstall.changeNotifier.connect(sessionLifecycle, new PairSlot<Boolean, Boolean>() {
            @Override
            public void call(Boolean oldVal, Boolean newVal) {
                prefs.edit().putBoolean("CAN_UNPIN", !newVal).apply();
            }
        });

        // The order matters: the timestamp and CONNECTED come first, the backoff is cleared, and
        // schedulePing runs only after connection is set on the field above.
        recordConnectionChange();
        pinState.setState(PinState.CONNECTED);
        cancelReconnect();
        new PinSessionStarter(this, sessionLifecycle);
        associatedPinClient.getSession().startSession.resume();
        // Stores the key the client now reports, replacing the one used to connect.
        prefs.edit().putString("PIN_KEY_PREF", associatedPinClient.getClientKey()).apply();
        schedulePing();
        String host = getPinnedHost();
        showNotification(host);
        broadcastStatus(host);
        // Fires once the connection ends, with true for an unexpected loss. Releasing
        // sessionLifecycle detaches this slot and the CAN_UNPIN slots.
        associatedPinClient.authResult.connect(sessionLifecycle, new SingleSlot<Boolean>() {
            @Override
            public void call(Boolean unexpectedEnd) {
                Logger.debug(PinnedService.TAG, "Connection to server " + (unexpectedEnd ? "lost unexpectedly." : "ended as expected."));
                recordConnectionChange();
                sessionLifecycle.release();
                // A pinned device records OFFLINE or DISABLED and then lets retryConnect decide
                // whether to move to RECONNECTING; an unpinned one only broadcasts the empty
                // status.
                if (!pinState.isState(PinState.UNPINNED)) {
                    if (unexpectedEnd) {
                        pinState.setState(PinState.OFFLINE);
                    } else {
                        pinState.setState(PinState.DISABLED);
                    }
                    retryConnect();
                } else {
                    broadcastStatus(null);
                }
                // Cancels a stats upload still running for the ended connection.
                if (sessionInfoTask != null) {
                    PinnedService.this.sessionInfoTask.cancel(true);
                    PinnedService.this.sessionInfoTask = null;
                }
                cancelPing();
                connection = null;
                statusWatcher = null;
                disabledOverride = null;
            }
        });
        // A manual enable or disable lasts only until a connection succeeds.
        disabledOverride = null;
        // The unpin reader resumes last, after all session slots are connected.
        associatedPinClient.getSession().unpinReader.resume();
    }

    private void savePinConfig(String host, int port, String key, String company) {
        // PIN_ORIGINAL_KEY_PREF receives the key stored before this call. A null host, as passed
        // by unpin, leaves the last known host untouched so a host lock still matches it.
        final SharedPreferences.Editor edit = prefs.edit()
                .putString("PIN_HOST_PREF", host)
                .putString("PIN_ORIGINAL_KEY_PREF", prefs.getString("PIN_KEY_PREF", null))
                .putInt("PIN_PORT_PREF", port)
                .putString("PIN_KEY_PREF", key)
                .putString("PIN_COMPANY_PREF", company);
        if (host != null) edit.putString("PIN_LAST_KNOWN_HOST_PREF", host);
        edit.apply();
    }

    private void handleMassDeployment(Bundle extras) {
        String applianceUrl = extras.getString("ApplianceURL");
        String company = extras.getString("CompanyAPIName");
        String key = extras.getString("MassDeploymentKey");
        boolean locked = extras.getBoolean("URLLocked");
        // The lock flag is written even when the other fields are missing.
        prefs.edit().putBoolean("PIN_HOST_LOCKED", locked).apply();
        if (applianceUrl != null && company != null && key != null) {
            if (Uri.parse(applianceUrl).isRelative()) {
                applianceUrl = "https://" + applianceUrl;
            }
            // A locked deployment that points elsewhere unpins first. Because that sets UNPINNED,
            // the check below re-pins within the same call.
            if (!pinState.isState(PinState.UNPINNED) && locked) {
                String currentHost = prefs.getString("PIN_HOST_PREF", "");
                String currentCompany = prefs.getString("PIN_COMPANY_PREF", "");
                if (!currentHost.equals(Uri.parse(applianceUrl).getHost()) || !currentCompany.equals(company)) {
                    unpin();
                }
            }
            if (pinState.isState(PinState.UNPINNED)) {
                // Packs company and key as query parameters so both deployment paths share
                // handleDeploymentUri.
                Uri pinUri = Uri.parse(applianceUrl).buildUpon()
                        .appendQueryParameter("company", company)
                        .appendQueryParameter("key", key)
                        .build();
                handleDeploymentUri(pinUri);
            }
        }
    }

    private void handleDeploymentUri(Uri deploymentUri) {
        String host = deploymentUri.getHost();
        // getPort returns -1 when the URI names no port, which falls back to 443.
        int port = deploymentUri.getPort();
        if (port == -1) {
            port = 443;
        }
        String company = deploymentUri.getQueryParameter("company");
        savePinConfig(host,
                port,
                deploymentUri.getQueryParameter("key"),
                company);
        tryConnect(false);
    }

    /**
     * With a live connection that is not disabled, stats are reported before disconnecting, and it
     * returns true; the state then changes through the authResult slot. While reconnecting, it
     * cancels the alarm and marks DISABLED directly. In any other case it does nothing and returns
     * false.
     */
    private boolean disableWithReason(String reason) {
        if (!pinState.isState(PinState.DISABLED) && this.connection != null) {
            Logger.debug(this, "Disabling: " + reason);
            runSessionInfoTask(true);
            return true;
        } else if (pinState.isState(PinState.RECONNECTING)) {
            disabledOverride = null;
            cancelReconnect();
            pinState.setState(PinState.DISABLED);
        }
        return false;
    }

    /**
     * Cancels any earlier task, so at most one upload is pending; each task captures the
     * connection when it is created.
     */
    public void runSessionInfoTask(boolean shouldDisconnect) {
        if (sessionInfoTask != null) {
            sessionInfoTask.cancel(true);
        }
        sessionInfoTask = new SessionInfoTask();
        sessionInfoTask.execute(shouldDisconnect);
    }

    public class PinControl {

        public PinControl() {
        }

        /**
         * The override is set before acting, so the isDisabled call inside tryConnect sees false
         * and connects despite the preference rules.
         */
        boolean toggleDisabled() {
            if (!pinState.isState(PinState.DISABLED)) {
                disabledOverride = true;
                return disableWithReason(getString(R.string.disconnect_disabled));
            } else {
                disabledOverride = false;
                return tryConnect(false);
            }
        }

        /**
         * Returns false without side effects when the value is unchanged. When the battery rule
         * does not apply, tryConnect(true) skips if a reconnect alarm is already pending.
         */
        boolean setDisableOnBattery(boolean value) {
            if (prefs.getBoolean("DISABLE_ON_BATTERY", false) != value) {
                prefs.edit().putBoolean("DISABLE_ON_BATTERY", value).apply();
                Logger.info(TAG, "Preference changed: DISABLE_ON_BATTERY, new value: " + value);
                if (!pluggedIn && value) {
                    return disableWithReason(getString(R.string.disconnect_battery));
                } else {
                    return tryConnect(true);
                }
            }
            return false;
        }

        /**
         * Follows the same pattern: unchanged values are ignored, enabling disables now, and
         * clearing tries to reconnect.
         */
        boolean setDisableGlobal(boolean value) {
            if (prefs.getBoolean("DISABLE_GLOBAL", false) != value) {
                prefs.edit().putBoolean("DISABLE_GLOBAL", value).apply();
                Logger.info(TAG, "Preference changed: DISABLE_GLOBAL, new value: " + value);
                if (value) {
                    return disableWithReason(getString(R.string.disconnect_disabled));
                } else {
                    return tryConnect(true);
                }
            }
            return false;
        }

        /**
         * Disables only if the device is on a mobile network right now; otherwise it tries to
         * reconnect.
         */
        boolean setDisableOnMobile(boolean value) {
            if (prefs.getBoolean("DISABLE_ON_MOBILE", false) != value) {
                prefs.edit().putBoolean("DISABLE_ON_MOBILE", value).apply();
                Logger.info(TAG, "Preference changed: DISABLE_ON_MOBILE, new value: " + value);
                if (isOnMobileNetwork() && value) {
                    return disableWithReason(getString(R.string.disconnect_mobile));
                } else {
                    return tryConnect(true);
                }
            }
            return false;
        }

        PairSignal<String, Boolean> getPrefChanges() {
            return prefChanges;
        }

        PinState getPinState() {
            return pinState;
        }

        boolean canUnpin() {
            return prefs.getBoolean("CAN_UNPIN", false);
        }

        boolean isDisabledState() {
            return pinState.isState(PinState.DISABLED);
        }

        /**
         * Without a connection it connects with the saved settings, passing a null host if none is
         * stored; the unpin then depends on the factory result handler in onCreate.
         */
        void notifyUnpin() {
            if (connection != null) {
                connection.getSession().unpin("Unpinned by client.");
            } else {
                String hostname = prefs.getString("PIN_HOST_PREF", null);
                connectTo(hostname, prefs.getInt("PIN_PORT_PREF", 443), prefs
                        .getString("PIN_COMPANY_PREF", ""), prefs
                        .getString("PIN_KEY_PREF", ""));
            }
        }

        SingleSignal<PinState> getStateEvents() {
            return pinStateEvents;
        }
    }

    /**
     * setState fires pinStateEvents even when the value is unchanged, which tryConnect relies on
     * to refresh listeners.
     */
    public class PinState {
        public static final int RECONNECTING = 3;
        public static final int CONNECTED = 1;
        public static final int UNPINNED = 0;
        public static final int DISABLED = 4;
        public static final int OFFLINE = 2;

        private int state = UNPINNED;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
            PinnedService.this.pinStateEvents.fire(this);
        }

        public boolean isState(int state) {
            return this.state == state;
        }
    }

    private void connectTo(String hostName, int port, String company, String key) {
        // Drops the request while the factory is already connecting; the result arrives through
        // clientFactory.results.
        if (!this.clientFactory.isConnecting()) {
            this.clientFactory.connect(new ValuedFlag(hostName, port, company, key));
        }
    }

    public void disconnect() {
        if (connection != null) {
            Logger.info(this, "Disconnecting from server.");
            // Closing the connection ends the session through authResult, which handles state and
            // retries.
            connection.onConnectionClosed(false);
        } else {
            // Without a connection, only the pending reconnect alarm and the backoff count are
            // cleared.
            cancelReconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only as a started service.
        return null;
    }

    private class SessionInfoTask extends AsyncTask<Boolean, Void, Void> {
        // Taken on the main thread, which may drop the service's connection while the task runs.
        private final PinClient client = connection;

        @Override
        protected Void doInBackground(Boolean... disconnect) {
            PropertyMap dataMap = new PropertyMap();
            // Collects each stat the server's environment lists, skipping empty values, and checks
            // for cancellation between stats and before sending.
            for (String stat : client.getEnvironment().stats.getValue()) {
                if (isCancelled()) {
                    return null;
                }
                String data = statsProvider.getStat(stat);
                if (!data.equals("")) {
                    dataMap.put(stat, data);
                }
            }
            // unavailable_reason is always included, even when empty.
            dataMap.put(PinStatsProvider.Stat.unavailable_reason.name(), statsProvider.getStat(PinStatsProvider.Stat.unavailable_reason.name()));
            String encodedStats = PropertyCodec.encode(dataMap);
            if (isCancelled()) {
                return null;
            }
            client.getSession().updateStats(encodedStats);
            // Clears the field only if no newer task has replaced this one.
            if (sessionInfoTask == this) {
                sessionInfoTask = null;
            }
            // disconnect[0] is the shouldDisconnect value passed to runSessionInfoTask.
            if (disconnect[0]) {
                disconnect();
            }
            return null;
        }
    }
}
