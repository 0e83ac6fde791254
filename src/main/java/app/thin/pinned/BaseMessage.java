/*
 * Holds the state every writer shares: the connection, the message type, and the class's simple
 * name, which serves as the log tag.
 */
package app.thin.pinned;

import app.thin.protocol.Message;
import app.thin.protocol.MessageType;
import app.thin.protocol.ThinControl;
import app.util.Logger;
import java.io.IOException;

abstract class BaseMessage {
    protected final ThinControl connection;
    protected final MessageType type;
    protected final String simpleName;

    protected BaseMessage(ThinControl connection, MessageType type) {
        this.connection = connection;
        this.type = type;
        this.simpleName = getClass().getSimpleName();
    }

    /**
     * A failed firePacket is logged as a warning and not rethrown, so callers of write never see a
     * send error.
     */
    protected void send(Message message) {
        try {
            this.connection.firePacket(message);
        } catch (IOException ex) {
            Logger.warning(this.simpleName, ex);
        }
    }

    protected boolean shouldLog() {
        return true;
    }
}
