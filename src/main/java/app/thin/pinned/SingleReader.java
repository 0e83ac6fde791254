/*
 * Decodes a message payload with one codec and fires the value as a single-value signal, logging
 * each read at debug level.
 */
package app.thin.pinned;

import app.observe.SingleSignal;
import app.thin.protocol.Message;
import app.thin.protocol.MessageType;
import app.thin.protocol.ThinControl;
import app.util.Logger;
import app.util.io.PacketReader;
import app.util.value.Holder;
import java.io.IOException;

abstract class SingleReader<PrimType1> extends SingleSignal<PrimType1> implements MessageHandler {
    protected ThinControl connection;

    protected MessageType type;

    protected PinnedCodecs.Codec<PrimType1> codec;

    protected String simpleName;

    public SingleReader(ThinControl connection, MessageType type, PinnedCodecs.Codec<PrimType1> codec) {
        this.connection = connection;
        this.type = type;
        this.codec = codec;
        this.simpleName = getClass().getSimpleName();
    }

    @Override
    public void handle(Message message) {
        PacketReader unpacker = new PacketReader(message.getPayload());
        Holder<PrimType1> value = new Holder<>();
        try {
            // The codec's boolean result is not checked, so the signal fires after any read that
            // completes without an IOException.
            this.codec.read(unpacker, this.connection, value);
            if (shouldLogRead()) {
                Logger.debug(this.simpleName, "Reading " + this.type + " -----[[ " + this.codec.describe(value.get()) + " ]]-----");
            }
            fire(value.get());
        } catch (IOException ex) {
            Logger.warning(this.simpleName, "Reading " + this.type + " FAILED");
            Logger.warning(this.simpleName, ex);
        }
    }

    @Override
    public MessageType getType() {
        return this.type;
    }

    /**
     * Subclasses may return false to skip the debug line; the base class always logs.
     */
    protected boolean shouldLogRead() {
        return true;
    }
}
