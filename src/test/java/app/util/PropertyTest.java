/*
 * Checks the round trip of PropertyCodec's escaping, and PropertyMap's key order and null
 * handling.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class PropertyTest {

    @Test
    public void codecEscapesSeparatorsAndControlCharacters() {
        PropertyMap map = new PropertyMap();
        map.put("b;c=", "x=y;\\");
        map.put("a", "line\nnul\0del\u007f");
        String encoded = PropertyCodec.encode(map);

        // Entries are sorted by key and joined by ';'. Newline, NUL, DEL, ';' and backslash are
        // escaped, and so is '=' inside a key, but '=' inside a value is not.
        assertEquals("a=line\\nnul\\0del\\d;b\\;c\\==x=y\\;\\\\", encoded);
        assertEquals(Arrays.asList("a=line\nnul\0del\u007f", "b;c==x=y;\\"), PropertyCodec.decode(encoded));
        // Empty entries between separators are dropped.
        assertEquals(Arrays.asList("device_model", "locale"), PropertyCodec.decode(";device_model;;locale"));
    }

    @Test
    public void mapKeepsKeysSortedAndOverwritesValues() {
        PropertyMap map = new PropertyMap();
        map.put("locale", "en-us");
        map.put("B", null);
        map.put("device_model", "one");
        map.put("device_model", "two");
        map.put(null, "ignored");

        // Keys sort in String order, so uppercase B comes before lowercase keys. A null value
        // prints as empty, a null key is ignored, and a later put overwrites an earlier one.
        assertEquals("B = ; device_model = two; locale = en-us", map.toString());
        assertEquals("", map.get("missing"));
    }
}
