/*
 * Sends a stats-update message whose payload is one string, logged in full by the plain string
 * codec.
 */
package app.thin.pinned;

import app.thin.protocol.MessageType;
import app.thin.protocol.ThinControl;

public class StatsUpdateWriter extends SingleWriter<String> {
    public StatsUpdateWriter(ThinControl connection) {
        super(connection, MessageType.thinPinnedClientStatsUpdate, PinnedCodecs.stringCodec);
    }
}
