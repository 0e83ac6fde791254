/*
 * Each codec writes one typed value into a PacketWriter, reads it back from a PacketReader into a
 * Holder, and renders it as text for logs. Writers and readers call their codecs in field order,
 * so a message's byte layout follows the order of those calls. Write logs the packer's IOException
 * and returns false. Read lets IOException reach the calling reader, which logs it and drops the
 * message. The atom codecs hand encoding to the connection, so their bytes depend on that object
 * rather than on the packet alone.
 */
package app.thin.pinned;

import app.thin.bitmap.BitmapBuffer;
import app.thin.protocol.ThinControl;
import app.util.ByteString;
import app.util.Logger;
import app.util.io.PacketReader;
import app.util.io.PacketWriter;
import app.util.value.Holder;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class PinnedCodecs {
    /**
     * These shared instances hold no fields, so one instance of each serves every reader and
     * writer that names it.
     */
    protected static final BooleanCodec booleanCodec = new BooleanCodec();
    protected static final StringCodec stringCodec = new StringCodec();
    protected static final SecretStringCodec secretStringCodec = new SecretStringCodec();

    // The remaining codecs are instantiated but not retained.
    static {
        new DataCodec();
        new U8Codec();
        new U16Codec();
        new U32Codec();
        new VariableIntCodec();
        new AtomCodec();
        new AtomStringCodec();
        new BitmapBufferCodec();
    }

    /**
     * Write reports an IOException through a false return instead of throwing. Read throws on I/O
     * failure, and every read shown here returns true otherwise. Describe builds the text placed
     * in debug log lines.
     */
    public static abstract class Codec<PrimType> {
        public abstract boolean write(PacketWriter packetWriter, PrimType value, ThinControl thinControl);

        public abstract boolean read(PacketReader packetReader, ThinControl thinControl, Holder<PrimType> holder) throws IOException;

        public abstract String describe(PrimType value);
    }

    public static class BooleanCodec extends Codec<Boolean> {
        @Override
        public boolean write(PacketWriter packer, Boolean value, ThinControl connection) {
            try {
                packer.writeBoolean(value);
                return true;
            } catch (IOException ex) {
                Logger.warning("ThinBoolean", ex);
                return false;
            }
        }

        @Override
        public boolean read(PacketReader unpacker, ThinControl connection, Holder<Boolean> holder) throws IOException {
            holder.set(unpacker.readBoolean());
            return true;
        }

        @Override
        public String describe(Boolean value) {
            return "ThinBoolean = " + value;
        }
    }

    /**
     * Prints the value in full in describe, unlike SecretStringCodec, which uses the same
     * writeString/readString wire format.
     */
    public static class StringCodec extends Codec<String> {
        @Override
        public boolean write(PacketWriter packer, String value, ThinControl connection) {
            try {
                packer.writeString(value);
                return true;
            } catch (IOException ex) {
                Logger.warning("ThinString", ex);
                return false;
            }
        }

        @Override
        public boolean read(PacketReader unpacker, ThinControl connection, Holder<String> holder) throws IOException {
            holder.set(unpacker.readString());
            return true;
        }

        @Override
        public String describe(String value) {
            return "ThinString = " + value;
        }
    }

    /**
     * Its bytes on the wire match StringCodec; only describe differs.
     */
    public static class SecretStringCodec extends Codec<String> {
        @Override
        public boolean write(PacketWriter packer, String value, ThinControl connection) {
            try {
                packer.writeString(value);
                return true;
            } catch (IOException ex) {
                Logger.warning("ThinSecretString", ex);
                return false;
            }
        }

        @Override
        public boolean read(PacketReader unpacker, ThinControl connection, Holder<String> holder) throws IOException {
            holder.set(unpacker.readString());
            return true;
        }

        @Override
        public String describe(String value) {
            // Prints one asterisk per char, so the length still shows: "abcd" gives
            // "ThinSecretString = ****".
            StringBuilder stars = new StringBuilder();
            int N = value.length();
            for (int i = 0; i < N; i++) {
                stars.append('*');
            }
            return "ThinSecretString = " + stars;
        }
    }

    /**
     * Writes raw bytes through writeBytes and wraps those returned by readBytes in a ByteString.
     * The value must be non-null, since getBytes is called on it.
     */
    public static class DataCodec extends Codec<ByteString> {
        @Override
        public boolean write(PacketWriter packer, ByteString value, ThinControl connection) {
            try {
                packer.writeBytes(value.getBytes());
                return true;
            } catch (IOException ex) {
                Logger.warning("ThinData", ex);
                return false;
            }
        }

        @Override
        public boolean read(PacketReader unpacker, ThinControl connection, Holder<ByteString> holder) throws IOException {
            holder.set(new ByteString(unpacker.readBytes()));
            return true;
        }

        @Override
        public String describe(ByteString value) {
            return "ThinData = " + value;
        }
    }

    /**
     * intValue requires a non-null Integer and is passed on with no range check here, so a value
     * such as 300 reaches writeUnsignedByte unchanged.
     */
    public static class U8Codec extends Codec<Integer> {
        @Override
        public boolean write(PacketWriter packer, Integer value, ThinControl connection) {
            try {
                packer.writeUnsignedByte(value.intValue());
                return true;
            } catch (IOException ex) {
                Logger.warning("ThinU8", ex);
                return false;
            }
        }

        @Override
        public boolean read(PacketReader unpacker, ThinControl connection, Holder<Integer> holder) throws IOException {
            holder.set(Integer.valueOf(unpacker.readUnsignedByte()));
            return true;
        }

        @Override
        public String describe(Integer value) {
            return "ThinU8 = " + value;
        }
    }

    /**
     * Follows the same pattern as U8Codec, using writeUnsignedShort and readUnsignedShort.
     */
    public static class U16Codec extends Codec<Integer> {
        @Override
        public boolean write(PacketWriter packer, Integer value, ThinControl connection) {
            try {
                packer.writeUnsignedShort(value.intValue());
                return true;
            } catch (IOException ex) {
                Logger.warning("ThinU16", ex);
                return false;
            }
        }

        @Override
        public boolean read(PacketReader unpacker, ThinControl connection, Holder<Integer> holder) throws IOException {
            holder.set(Integer.valueOf(unpacker.readUnsignedShort()));
            return true;
        }

        @Override
        public String describe(Integer value) {
            return "ThinU16 = " + value;
        }
    }

    /**
     * The value travels as a Java int through writeInt/readInt, so four bytes with the top bit set
     * come back as a negative Integer, and describe prints it negative.
     */
    public static class U32Codec extends Codec<Integer> {
        @Override
        public boolean write(PacketWriter packer, Integer value, ThinControl connection) {
            try {
                packer.writeInt(value.intValue());
                return true;
            } catch (IOException ex) {
                Logger.warning("ThinU32", ex);
                return false;
            }
        }

        @Override
        public boolean read(PacketReader unpacker, ThinControl connection, Holder<Integer> holder) throws IOException {
            holder.set(Integer.valueOf(unpacker.readInt()));
            return true;
        }

        @Override
        public String describe(Integer value) {
            return "ThinU32 = " + value;
        }
    }

    /**
     * Leaves the variable-length encoding to writeVariableInt/readVariableInt; BitmapBufferCodec
     * reads its width and height in this same form.
     */
    public static class VariableIntCodec extends Codec<Integer> {
        @Override
        public boolean write(PacketWriter packer, Integer value, ThinControl connection) {
            try {
                packer.writeVariableInt(value.intValue());
                return true;
            } catch (IOException ex) {
                Logger.warning("ThinVariableInt", ex);
                return false;
            }
        }

        @Override
        public boolean read(PacketReader unpacker, ThinControl connection, Holder<Integer> holder) throws IOException {
            holder.set(Integer.valueOf(unpacker.readVariableInt()));
            return true;
        }

        @Override
        public String describe(Integer value) {
            return "ThinVariableInt = " + value;
        }
    }

    /**
     * Atoms are encoded and decoded by the connection passed in, not by the packet
     * itself.
     */
    public static class AtomCodec extends Codec<ByteString> {
        /**
         * Write hands value.getBytes() to connection.writeAtom, which writes into the packer. Read
         * gets bytes back from connection.readAtomBytes and wraps them in a ByteString.
         */
        @Override
        public boolean write(PacketWriter packer, ByteString value, ThinControl connection) {
            try {
                connection.writeAtom(packer, value.getBytes());
                return true;
            } catch (IOException ex) {
                Logger.warning("ThinAtom", ex);
                return false;
            }
        }

        @Override
        public boolean read(PacketReader unpacker, ThinControl connection, Holder<ByteString> holder) throws IOException {
            holder.set(new ByteString(connection.readAtomBytes(unpacker)));
            return true;
        }

        @Override
        public String describe(ByteString value) {
            return "ThinAtom = " + value;
        }
    }

    /**
     * Writes through the same writeAtom as AtomCodec, using String.getBytes() with the platform
     * default charset. Reading asks the connection for a String directly through readAtomString.
     */
    public static class AtomStringCodec extends Codec<String> {
        @Override
        public boolean write(PacketWriter packer, String value, ThinControl connection) {
            try {
                connection.writeAtom(packer, value.getBytes());
                return true;
            } catch (IOException ex) {
                Logger.warning("ThinAtomString", ex);
                return false;
            }
        }

        @Override
        public boolean read(PacketReader unpacker, ThinControl connection, Holder<String> holder) throws IOException {
            holder.set(connection.readAtomString(unpacker));
            return true;
        }

        @Override
        public String describe(String value) {
            return "ThinAtomString = " + value;
        }
    }

    public static class BitmapBufferCodec extends Codec<BitmapBuffer> {
        @Override
        public boolean write(PacketWriter packer, BitmapBuffer value, ThinControl connection) {
            return true;
        }

        /**
         * Reads width and height as variable ints, then a byte block taken four bytes at a time as
         * little-endian ints; bytes 01 00 00 00 become the value 1. Trailing bytes beyond a
         * multiple of four are dropped, so 10 bytes yield 2 ints.
         */
        @Override
        public boolean read(PacketReader unpacker, ThinControl connection, Holder<BitmapBuffer> holder) throws IOException {
            int width = unpacker.readVariableInt();
            int height = unpacker.readVariableInt();
            ByteBuffer bytes = ByteBuffer.wrap(unpacker.readBytes());
            // The order must be set before asIntBuffer, because the view takes its byte order when
            // it is created.
            bytes.order(ByteOrder.LITTLE_ENDIAN);
            IntBuffer ints = bytes.asIntBuffer();
            // A view from asIntBuffer has no accessible int array, so the ints are copied into an
            // allocated IntBuffer whose array() can hand them to BitmapBuffer.
            IntBuffer intPostCopy = IntBuffer.allocate(ints.remaining());
            intPostCopy.put(ints);
            holder.set(new BitmapBuffer(width, height, intPostCopy.array()));
            return true;
        }

        @Override
        public String describe(BitmapBuffer value) {
            return "ThinBitmapBuffer = " + value;
        }
    }
}
