/*
 * Sends the authentication message as three strings in order, each written by the secret codec so
 * its log shows only asterisks.
 */
package app.thin.pinned;

import app.thin.protocol.MessageType;
import app.thin.protocol.ThinControl;

public class AuthWriter extends TripleWriter<String, String, String> {
    public AuthWriter(ThinControl connection) {
        super(connection, MessageType.thinPinnedClientAuthentication, PinnedCodecs.secretStringCodec, PinnedCodecs.secretStringCodec, PinnedCodecs.secretStringCodec);
    }
}
