/*
 * Fires the single string decoded by the plain string codec from an authentication-failure
 * message's payload.
 */
package app.thin.pinned;

import app.thin.protocol.MessageType;
import app.thin.protocol.ThinControl;

public class AuthFailureReader extends SingleReader<String> {
    public AuthFailureReader(ThinControl connection) {
        super(connection, MessageType.thinPinnedClientAuthenticationFailure, PinnedCodecs.stringCodec);
    }
}
