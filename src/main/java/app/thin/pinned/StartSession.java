/*
 * Reads a start-session message as a string, then a boolean, and fires both together as one pair
 * signal.
 */
package app.thin.pinned;

import app.thin.protocol.MessageType;
import app.thin.protocol.ThinControl;

public class StartSession extends DoubleReader<String, Boolean> {
    public StartSession(ThinControl connection) {
        super(connection, MessageType.thinPinnedClientStartSession, PinnedCodecs.stringCodec, PinnedCodecs.booleanCodec);
    }
}
