package app.thin.protocol;

import app.thin.pinned.MessageHandler;

import java.util.HashMap;

public class TypeRoutingHandler extends AbstractMessageHandler {

    private final HashMap<MessageType, MessageHandler> handlers = new HashMap<>();

    public void register(MessageHandler h) {
        handlers.put(h.getType(), h);
    }

    @Override
    protected void handleMessage(Message p) {
        // If the packet is handled, drop it on the floor.
        if (p.isHandled()) {
            return;
        }

        // Use packet type to determine handler
        final MessageHandler h = handlers.get(p.getType());

        // If handler exists, handle
        if (h != null) {
            h.handle(p);
            p.setHandled(true);
        }

    }

}
