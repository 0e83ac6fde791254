/*
 * Fires the single string carried by an incoming unpin message, decoded by the plain string codec.
 */
package app.thin.pinned;

import app.thin.protocol.MessageType;
import app.thin.protocol.ThinControl;

public class UnpinReader extends SingleReader<String> {
    public UnpinReader(ThinControl connection) {
        super(connection, MessageType.thinPinnedClientUnpin, PinnedCodecs.stringCodec);
    }
}
