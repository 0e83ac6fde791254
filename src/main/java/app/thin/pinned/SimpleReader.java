/*
 * Handles messages whose payload is not read: handle writes a debug line and fires a void signal
 * with no value.
 */
package app.thin.pinned;

import app.observe.VoidSignal;
import app.thin.protocol.Message;
import app.thin.protocol.MessageType;
import app.thin.protocol.ThinControl;
import app.util.Logger;

class SimpleReader extends VoidSignal implements MessageHandler {
    protected MessageType type;
    protected String simpleName;

    public SimpleReader(ThinControl connection, MessageType type) {
        this.type = type;
        this.simpleName = getClass().getSimpleName();
    }

    @Override
    public void handle(Message message) {
        if (shouldLogReads()) {
            Logger.debug(this.simpleName, "Reading " + this.type);
        }
        fire();
    }

    @Override
    public MessageType getType() {
        return this.type;
    }

    /**
     * Subclasses may return false to drop the debug line; the base class always logs.
     */
    protected boolean shouldLogReads() {
        return true;
    }
}
