/*
 * Keeps per-group environment variables for a ThinControl connection, sending local changes out
 * and applying incoming ones. storeVariable writes a new or changed value into the group's map and
 * into a pending-changes map. When flush is set, every pending change for that group is packed
 * into one thinControlSetEnvironment message, fired on the connection, and the pending map is
 * cleared. Incoming thinControlSetEnvironment messages reach handleMessage through the observer
 * registration made in the constructor. They are decoded and merged, and the changed keys are
 * announced on changeNotifier together with the group id.
 */
package app.thin.protocol;

import app.util.ByteString;
import app.util.Logger;
import app.observe.PairSignal;
import app.util.io.PacketReader;
import app.util.io.PacketWriter;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

public class EnvironmentHandler extends AbstractMessageHandler {
    private ThinControl connection;

    // Keyed by group.
    private Map<ByteString, Map<ThinEnvironment, String>> environments;
    /**
     * Values set locally since the last successful flush, per group; emptied only when a flush
     * sends them.
     */
    private Map<ByteString, Map<ThinEnvironment, String>> changedEnvironments;

    /**
     * Fired with the keys whose value changed and their group; an empty key set means the group's
     * environment was cleared.
     */
    public PairSignal<EnumSet<ThinEnvironment>, ByteString> changeNotifier = new PairSignal<>();

    public EnvironmentHandler(ThinControl connection) {
        connection.addObserver(this);
        this.connection = connection;
        reset();
    }

    /**
     * Drops all stored and pending values for every group without firing changeNotifier.
     */
    public final void reset() {
        environments = new TreeMap<>();
        changedEnvironments = new TreeMap<>();
    }

    public void setVariable(ThinEnvironment key, String value, ByteString group, boolean flush) {
        // With forceNotify false, re-setting a key to the value it already holds queues nothing.
        storeVariable(key, value, group, flush, false);
    }

    public void storeVariable(ThinEnvironment key, String value, ByteString group, boolean flush, boolean forceNotify) {
        Map<ThinEnvironment, String> env = environments.get(group);
        Map<ThinEnvironment, String> envChanges = changedEnvironments.get(group);

        if (env == null) {
            environments.put(group, new EnumMap<>(ThinEnvironment.class));
            env = environments.get(group);
        }

        if (envChanges == null) {
            changedEnvironments.put(group, new EnumMap<>(ThinEnvironment.class));
            envChanges = changedEnvironments.get(group);
        }

        // ENV_RESERVED is never stored. Example: if a key holds "1", setting "1" again without
        // forceNotify leaves both maps untouched, while setting "2" updates both.
        if (key != ThinEnvironment.ENV_RESERVED && (!env.containsKey(key) || !env.get(key).equals(value) || forceNotify)) {
            // Environment does not contain key, holds a different value, or a change
            // is being forced.
            env.put(key, value);
            envChanges.put(key, value);
        }

        // Changes accumulate across calls until one passes flush; an empty pending map sends no
        // message.
        if (flush && !envChanges.isEmpty()) {
            try {
                PacketWriter packet = new PacketWriter();
                // Wire layout: change count, then code/string pairs, then the group bytes last,
                // the order handleMessage reads back.
                packet.writeVariableInt(envChanges.size());
                for (Map.Entry<ThinEnvironment, String> update : envChanges.entrySet()) {
                    packet.writeVariableInt(update.getKey().getCode());
                    packet.writeString(update.getValue());
                }
                packet.writeBytes(group.getBytes());
                connection.firePacket(new Message(MessageType.thinControlSetEnvironment, packet.toByteArray()));
                // Reached only if building and firing did not throw IOException, so after such a
                // failure the pending changes stay queued for the next flush.
                envChanges.clear();
            } catch (IOException e) {
                Logger.error(this, e);
            }
        }
    }

    /**
     * Answers from local state only: nullValue when the group or key was never stored, otherwise
     * the stored string.
     */
    public String getVariable(ThinEnvironment key, String nullValue, ByteString group) {
        Map<ThinEnvironment, String> env = environments.get(group);

        if (env == null) {
            return nullValue;
        } else if (!env.containsKey(key)) {
            return nullValue;
        } else {
            return env.get(key);
        }
    }

    @Override
    protected void handleMessage(Message message) {
        // Repeats the check made in update, so a direct call also ignores handled messages.
        if (message.isHandled()) {
            return;
        }

        try {
            switch (message.getType()) {
                case thinControlSetEnvironment:
                    // Marked handled before decoding, so it stays handled even if reading the
                    // payload throws.
                    message.setHandled(true);
                    PacketReader packet = new PacketReader(message.getPayload());
                    EnumMap<ThinEnvironment, String> newValues = new EnumMap<>(ThinEnvironment.class);

                    int numChanges = packet.readVariableInt();

                    for (int i = 0; i < numChanges; i++) {
                        int keyValue = packet.readVariableInt();
                        String keyContents = packet.readString();

                        // Codes that ThinEnvironment does not recognize are logged and skipped but
                        // still counted in numChanges.
                        ThinEnvironment key = ThinEnvironment.fromValue(keyValue);

                        if (key != null) {
                            newValues.put(key, keyContents);
                        } else {
                            Logger.debug(EnvironmentHandler.class, "Unrecognized Environment variable received: " + keyValue + " (0x" + Integer.toHexString(keyValue) + ")");
                        }
                    }

                    ByteString groupId = new ByteString(packet.readBytes());
                    Map<ThinEnvironment, String> groupEnvironment = environments.get(groupId);

                    if (groupEnvironment == null) {
                        environments.put(groupId, new EnumMap<>(ThinEnvironment.class));
                        groupEnvironment = environments.get(groupId);
                    }

                    EnumSet<ThinEnvironment> changed = EnumSet.noneOf(ThinEnvironment.class);
                    // The test uses the wire count, not newValues, so an update whose keys were
                    // all unrecognized changes nothing instead of clearing the group.
                    if (numChanges == 0) {
                        // An empty update clears the group's environment
                        groupEnvironment.clear();
                        changeNotifier.fire(changed, groupId);
                    } else {
                        // Only copy if different
                        for (Map.Entry<ThinEnvironment, String> entry : newValues.entrySet()) {
                            // An absent key compares against null, so a new key counts as changed,
                            // and so does a different value; an equal value is skipped.
                            if (!entry.getValue().equals(groupEnvironment.get(entry.getKey()))) {
                                groupEnvironment.put(entry.getKey(), entry.getValue());
                                changed.add(entry.getKey());
                            }
                        }

                        // No signal when every received value matched what was already stored.
                        if (!changed.isEmpty()) {
                            changeNotifier.fire(changed, groupId);
                        }
                    }
                    break;
                default:
                    // Explicitly unmarked so that other AbstractMessageHandler observers still
                    // pass it on to their handleMessage.
                    message.setHandled(false);
            }
        } catch (IOException e) {
            Logger.warning(this, e);
        }
    }

}
