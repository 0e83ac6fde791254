/*
 * Sends an unpin message with one string payload, using the same message type that UnpinReader
 * handles.
 */
package app.thin.pinned;

import app.thin.protocol.MessageType;
import app.thin.protocol.ThinControl;

public class UnpinWriter extends SingleWriter<String> {
    public UnpinWriter(ThinControl connection) {
        super(connection, MessageType.thinPinnedClientUnpin, PinnedCodecs.stringCodec);
    }
}
