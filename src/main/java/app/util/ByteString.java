package app.util;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Value wrapper over a byte array. Equality and hash codes follow the array contents, not the
 * array identity.
 */
public final class ByteString implements Comparable<ByteString> {

    private final byte[] bytes;
    
    /**
     * The parameter provided will be directly assigned to the
     * byte [] parameter internally. After calling this, the caller should no
     * longer reference the array (to avoid problems when modifying the byte
     * [], etc.).
     */
    public ByteString(byte[] bytes) {
	    if (bytes == null) {
		    throw new NullPointerException();
		}
        this.bytes = bytes;
    }

    /**
     * The returned array is referenced internally by this object so should not be modified.
     */
    public byte[] getBytes() {
        return bytes;
    }

    public int size() {
        return bytes.length;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ByteString) {
            return Arrays.equals(this.bytes, ((ByteString) obj).bytes);
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(this.bytes);
    }
    
    @Override
    public String toString() {
        try {
            // UTF-8 is always supported, so the catch is not expected to run.
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    @Override
    public int compareTo(ByteString another) {
        // Orders by length first, so a shorter string sorts before any longer one whatever its
        // bytes.
        if (this.bytes.length < another.bytes.length) {
            return -1;
        } else if (another.bytes.length < this.bytes.length) {
            return 1;
        }

        for (int i = 0; i < bytes.length; i++) {
            // Equal lengths compare bytes as signed values, e.g. 0x80 (-128) sorts before 0x7F
            // (127).
            int diff = bytes[i] - another.bytes[i];
            if (diff != 0) {
                return diff;
            }
        }

        return 0;
    }
}
