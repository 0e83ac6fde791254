/*
 * Frames thin-protocol messages in both directions. serialize writes one byte giving the header
 * size, then a header of variable ints, then the payload. The header holds the message code and
 * the payload length, plus a request id and an inner code when a reply is involved. Parsing reads
 * the same frame back as a state machine: the caller passes each chunk to parse or parseChunk.
 * Each return value gives the byte count of the next chunk, 0 once type and payload are set, or -1
 * when the frame is rejected. An error, or any call after completion, sends the state back to the
 * start.
 */
package app.thin.protocol;

import app.util.Defaults;
import app.util.io.PacketReader;
import app.util.io.PacketWriter;

import java.io.IOException;

public class Message {
    /**
     * Steps through an incoming frame. Each parseChunk call consumes one chunk and moves one step
     * forward, or back to STATE_UNINITIALIZED on a rejection or an IOException.
     */
    private enum ReadState {
        STATE_UNINITIALIZED,
        STATE_READ_HEADER_SIZE,
        STATE_READ_HEADER,
        STATE_READ_PAYLOAD,
        STATE_COMPLETE,
    }

    private ReadState state = ReadState.STATE_UNINITIALIZED;
    private MessageType type = MessageType.thinReserved;
    /**
     * Replaced by the payload chunk in STATE_READ_PAYLOAD; a parsed message whose header announces
     * a zero length keeps this default.
     */
    private byte[] payload = Defaults.EMPTY_BYTES;
    private boolean handled = false;

    /**
     * Read by serialize only when type is thinResponse, where its code follows the request id in
     * the header.
     */
    private ResponseType responseType;
    /**
     * Zero means no reply is tied to the message. A positive id on any type but thinResponse makes
     * serialize wrap the message as thinResponseRequested. Parsing sets it from a
     * thinResponseRequested header.
     */
    private int requestId;

    public Message(MessageType thinMessageType, int requestId, byte[] payload, ResponseType responseType) {
        this.type = thinMessageType;
        this.requestId = requestId;
        this.payload = payload;
        this.responseType = responseType;
    }

    public Message() {}

    public Message(MessageType thinMessageType, byte[] payload) {
        this.type = thinMessageType;
        this.payload = payload;
    }

    /**
     * Feeds the next chunk to the parser.
     *
     * @return number of bytes to read next, 0 when the message is complete, -1 on error
     */
    public int parse(byte[] data) throws IOException {
        // Treats the whole array as the chunk, so the caller must size each read by the previous
        // return value.
        return parseChunk(data, 0, data.length);
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] serialize() throws IOException {
        boolean requested = false;
        PacketWriter header = new PacketWriter();
        // Example: a request with id 7 and type T gets the outer code thinResponseRequested, then
        // the length, then 7, then T's code. A thinResponse carries the id and the response code
        // instead. An id of zero or below sends the type directly.
        if (type != MessageType.thinResponse && requestId > 0) {
            requested = true;
        }
        header.writeVariableInt((requested ? MessageType.thinResponseRequested : type).getCode());
        header.writeVariableInt(payload.length);

        if (requested) {
            header.writeVariableInt(requestId);
            header.writeVariableInt(type.getCode());
        } else if (type == MessageType.thinResponse) {
            header.writeVariableInt(requestId);
            header.writeVariableInt(responseType.getCode());
        }

        // The frame is one size byte, then the header, then the payload. For example, a two-byte
        // header (a code and a length, each under 128) with a 5-byte payload gives 1 + 2 + 5 = 8
        // bytes, starting with 2.
        PacketWriter message = new PacketWriter(header.size() + 1 + payload.length);
        // Only the low seven bits of the header size are kept, so the byte reads back as a
        // non-negative size.
        message.writeByte(header.size() & 0x7f);
        message.write(header.toByteArray());

        if (payload.length > 0) {
            message.write(payload);
        }
        return message.toByteArray();
    }

    public MessageType getType() {
        return type;
    }

    /**
     * Reads from data[headerOffset] up to, but not including, data[readLength]; readLength is an
     * end index, not a length. With offset 2 and readLength 6, the four bytes at 2 to 5 are copied
     * into a fresh reader. The whole-array case reads data directly, so an empty array is
     * accepted. An empty range inside a non-empty array returns -1 before the state is touched.
     */
    public int parseChunk(byte[] data, int headerOffset, int readLength) throws IOException {
        try {
            final PacketReader packet;

            if (headerOffset == 0 && readLength == data.length) {
                packet = new PacketReader(data);
            } else if (readLength > headerOffset) {
                byte[] newData = new byte[readLength - headerOffset];
                System.arraycopy(data, headerOffset, newData, 0, newData.length);
                packet = new PacketReader(newData);
            } else {
                return -1;
            }

            switch (state) {
                case STATE_UNINITIALIZED:
                    // The first call only starts the frame; its data is ignored, and the caller is
                    // asked for the single size byte.
                    state = ReadState.STATE_READ_HEADER_SIZE;
                    return 1;
                case STATE_READ_HEADER_SIZE:
                    if (data.length < 1) {
                        /* the header length did not arrive (too short) */
                        state = ReadState.STATE_UNINITIALIZED;
                        return -1;
                    }
                    int headerSize = packet.readUnsignedByte();
                    // Type and payload length take at least one byte each, so a size under 2
                    // cannot hold a header; a size byte of 1 returns -1.
                    if (headerSize < 2) {
                        /* the header length is invalid (too short) */
                        state = ReadState.STATE_UNINITIALIZED;
                        return -1;
                    }
                    state = ReadState.STATE_READ_HEADER;
                    return headerSize;
                case STATE_READ_HEADER:
                    if (data.length < 1) {
                        /* the header did not arrive (too short) */
                        state = ReadState.STATE_UNINITIALIZED;
                        return -1;
                    }
                    // A truncated header makes the reader throw EOFException. The catch below
                    // resets the state and rethrows it.
                    type = MessageType.fromCode(packet.readVariableInt());

                    if (type == null) {
                        // Unknown message codes map to thinReserved.
                        type = MessageType.thinReserved;
                    }

                    int payloadSize = packet.readVariableInt();

                    // For thinResponseRequested the outer code is only a wrapper. The request id
                    // and the inner message code follow, and the inner code becomes the type, so
                    // requestId is available for a reply. Other types pass through unchanged.
                    switch (type) {
                        case thinResponseRequested:
                            requestId = packet.readVariableInt();
                            type = MessageType.fromCode(packet.readVariableInt());
                            if (type == null) {
                                type = MessageType.thinReserved;
                            }
                            break;
                        case thinResponse:
                            throw new IOException("thinResponse not handled in client");
                    }

                    // A length whose variable int sets the top bit decodes as negative; ff ff ff
                    // ff 0f gives -1.
                    if (payloadSize < 0) {
                        /* the payload length is invalid (negative) */
                        state = ReadState.STATE_UNINITIALIZED;
                        return -1;
                    }

                    if (payloadSize == 0) {
                        /* an empty payload completes the message */
                        state = ReadState.STATE_COMPLETE;
                        return 0;
                    }

                    state = ReadState.STATE_READ_PAYLOAD;
                    // The caller reads exactly this many bytes and passes them as the final chunk.
                    return payloadSize;
                case STATE_READ_PAYLOAD:
                    // Keeps the passed array itself as the payload.
                    payload = data;
                    state = ReadState.STATE_COMPLETE;
                    return 0;
                // A Message parses only one frame: a chunk after completion is rejected and the
                // state rewinds.
                case STATE_COMPLETE:
                    state = ReadState.STATE_UNINITIALIZED;
                    return -1;
                default:
                    return -1;
            }
        } catch (IOException e) {
            // Resetting before rethrowing lets the same instance start a new frame after a failed
            // one.
            state = ReadState.STATE_UNINITIALIZED;
            throw e;
        }
    }

    public void setHandled(boolean v) {
        handled = v;
    }

    public boolean isHandled() {
        return handled;
    }
}
