/*
 * Encodes one value with a codec and sends it as a Message carrying the caller's request id and
 * response type.
 */
package app.thin.pinned;

import app.thin.protocol.Message;
import app.thin.protocol.MessageType;
import app.thin.protocol.ResponseType;
import app.thin.protocol.ThinControl;
import app.util.Logger;
import app.util.io.PacketWriter;

class SingleWriter<PrimType1> extends BaseMessage {
    protected PinnedCodecs.Codec<PrimType1> codec;

    SingleWriter(ThinControl connection, MessageType type, PinnedCodecs.Codec<PrimType1> codec) {
        super(connection, type);
        this.codec = codec;
    }

    public void write(PrimType1 value, int requestId, ResponseType responseType) {
        PacketWriter packer = new PacketWriter();
        // If the codec returns false, the method returns early, with no debug line and no message
        // sent.
        boolean writeOk = this.codec.write(packer, value, this.connection);
        if (!writeOk) {
            Logger.warning(this.simpleName, "Writing " + this.type + " FAILED");
            return;
        }
        if (shouldLog()) {
            Logger.debug(this.simpleName, "Writing " + this.type + " -----[[ " + this.codec.describe(value) + " ]]-----");
        }
        // The payload bytes are taken from the packer only after a successful encode. Send logs
        // and swallows any I/O error.
        send(new Message(this.type, requestId, packer.toByteArray(), responseType));
    }
}
