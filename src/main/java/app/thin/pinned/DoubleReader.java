/*
 * Decodes a message payload with two codecs in sequence and fires both values together as a pair
 * signal, logging each read at debug level.
 */
package app.thin.pinned;

import app.observe.PairSignal;
import app.thin.protocol.Message;
import app.thin.protocol.MessageType;
import app.thin.protocol.ThinControl;
import app.util.Logger;
import app.util.io.PacketReader;
import app.util.value.Holder;
import java.io.IOException;

class DoubleReader<PrimType1, PrimType2> extends PairSignal<PrimType1, PrimType2> implements MessageHandler {
    protected ThinControl connection;

    protected MessageType type;

    protected PinnedCodecs.Codec<PrimType1> firstCodec;

    protected PinnedCodecs.Codec<PrimType2> secondCodec;

    protected String simpleName;

    public DoubleReader(ThinControl connection, MessageType type, PinnedCodecs.Codec<PrimType1> firstCodec, PinnedCodecs.Codec<PrimType2> secondCodec) {
        this.connection = connection;
        this.type = type;
        this.firstCodec = firstCodec;
        this.secondCodec = secondCodec;
        this.simpleName = getClass().getSimpleName();
    }

    @Override
    public void handle(Message message) {
        PacketReader unpacker = new PacketReader(message.getPayload());
        Holder<PrimType1> first = new Holder<>();
        Holder<PrimType2> second = new Holder<>();
        try {
            // The && short-circuits, so when the first codec returns false the second is not read
            // and the log line says "partial". The signal still fires, with the second holder left
            // as constructed.
            boolean readOk = this.firstCodec.read(unpacker, this.connection, first) && this.secondCodec.read(unpacker, this.connection, second);
            if (shouldLogRead()) {
                Logger.debug(this.simpleName, "Reading " + (readOk ? "" : "partial ") + this.type + " -----[[ " + this.firstCodec.describe(first.get()) + ", " + this.secondCodec.describe(second.get()) + " ]]-----");
            }
            fire(first.get(), second.get());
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
     * Subclasses may return false to drop the debug line; the base class always logs.
     */
    protected boolean shouldLogRead() {
        return true;
    }
}
