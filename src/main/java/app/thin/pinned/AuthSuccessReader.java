/*
 * Decodes the string payload of an authentication-success message and fires it as a single-value
 * signal.
 */
package app.thin.pinned;

import app.thin.protocol.MessageType;
import app.thin.protocol.ThinControl;

public class AuthSuccessReader extends SingleReader<String> {
    public AuthSuccessReader(ThinControl connection) {
        super(connection, MessageType.thinPinnedClientAuthenticationSuccess, PinnedCodecs.stringCodec);
    }
}
