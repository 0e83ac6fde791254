/*
 * Fires a void signal when a request-stats-update message arrives; SimpleReader does not read its
 * payload.
 */
package app.thin.pinned;

import app.thin.protocol.MessageType;
import app.thin.protocol.ThinControl;

public class RequestStatsUpdate extends SimpleReader {
    public RequestStatsUpdate(ThinControl connection) {
        super(connection, MessageType.thinPinnedClientRequestStatsUpdate);
    }
}
