/*
 * Encodes three values with three codecs, in order, into one packet and sends it as a single
 * Message. The request id and response type go into the Message unchanged.
 */
package app.thin.pinned;

import app.thin.protocol.Message;
import app.thin.protocol.MessageType;
import app.thin.protocol.ResponseType;
import app.thin.protocol.ThinControl;
import app.util.Logger;
import app.util.io.PacketWriter;

class TripleWriter<PrimType1, PrimType2, PrimType3> extends BaseMessage {
    protected PinnedCodecs.Codec<PrimType1> firstCodec;

    protected PinnedCodecs.Codec<PrimType2> secondCodec;

    protected PinnedCodecs.Codec<PrimType3> thirdCodec;

    TripleWriter(ThinControl connection, MessageType type, PinnedCodecs.Codec<PrimType1> firstCodec, PinnedCodecs.Codec<PrimType2> secondCodec, PinnedCodecs.Codec<PrimType3> thirdCodec) {
        super(connection, type);
        this.firstCodec = firstCodec;
        this.secondCodec = secondCodec;
        this.thirdCodec = thirdCodec;
    }

    public void write(PrimType1 first, PrimType2 second, PrimType3 third, int requestId, ResponseType responseType) {
        PacketWriter packer = new PacketWriter();
        // The && stops at the first codec that returns false, so later values are not written. If
        // the second fails, the packer holds only the first value, but it is then discarded and
        // nothing is sent.
        boolean writeOk = this.firstCodec.write(packer, first, this.connection) && this.secondCodec.write(packer, second, this.connection) && this.thirdCodec.write(packer, third, this.connection);
        if (!writeOk) {
            Logger.warning(this.simpleName, "Writing " + this.type + " FAILED");
            return;
        }
        // Logging comes only after all three values are encoded, so a failed write leaves just the
        // FAILED warning. On success, the three describe texts go into one debug line.
        if (shouldLog()) {
            Logger.debug(this.simpleName, "Writing " + this.type + " -----[[ " + this.firstCodec.describe(first) + ", " + this.secondCodec.describe(second) + ", " + this.thirdCodec.describe(third) + " ]]-----");
        }
        // PinnedClient always passes 0 for requestId and RESPONSE_TIMEOUT for responseType.
        send(new Message(this.type, requestId, packer.toByteArray(), responseType));
    }
}
