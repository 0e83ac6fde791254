package app.thin.pinned;

import app.thin.protocol.Message;
import app.thin.protocol.MessageType;

/**
 * Contract for inbound handlers: which message type a handler serves, and what it does with a
 * received message.
 */
public interface MessageHandler {
    MessageType getType();

    void handle(Message message);
}
