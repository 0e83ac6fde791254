/*
 * Lists response kinds with their integer codes; the static block indexes each code to the first
 * constant declared with it, and getCode returns the stored value.
 */
package app.thin.protocol;

import android.util.SparseArray;

import java.util.EnumSet;

public enum ResponseType implements CodedEnum {
    RESPONSE_TIMEOUT(0),
    RESPONSE_ERRORCODE(1),
    RESPONSE_RAW(2),
    RESPONSE_INT(3),
    ;

    private final int code;
    private static final SparseArray<ResponseType> codeIndex = new SparseArray<>();

    static {
        for (ResponseType response : EnumSet.allOf(ResponseType.class)) {
            if (codeIndex.indexOfKey(response.code) < 0) {
                codeIndex.put(response.code, response);
            }
        }
    }

    ResponseType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
