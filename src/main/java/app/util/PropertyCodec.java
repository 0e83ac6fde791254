/*
 * Turns a PropertyMap into one string of key=value pairs separated by ';', with backslash escapes,
 * and splits such a string back up. decode does not rebuild a map: it returns each pair as one
 * unescaped "key=value" string.
 */
package app.util;

import java.util.Vector;

/**
 * Class used to help encode / decode key-value properties.
 */
public class PropertyCodec {

    /**
     * Pairs are written in the map's index order, and an empty map gives "".
     */
    public static String encode(PropertyMap map) {

        final StringBuilder encodedProperties = new StringBuilder();
        final int count = map.size();
        for (int i = 0; i < count; i++) {

            final String key = map.keyAt(i);
            final String value = map.get(key);

            if (encodedProperties.length() > 0) {
                encodedProperties.append(";");
            }

            // Encode key.
            final int keyLen = key.length();
            for (int j = 0; j < keyLen; j++) {
                final char c = key.charAt(j);

                // Newline, NUL and DEL are written as the letter escapes n, 0 and d after a
                // backslash, so none of these characters appears raw in the output.
                if (c == '\n') {
                    encodedProperties.append("\\n");
                } else if (c == '\0') {
                    encodedProperties.append("\\0");
                } else if (c == 0x007F) {
                    encodedProperties.append("\\d");

                } else {
                    // '=' is escaped in keys but not in values, because the first unescaped '=' is
                    // what ends the key. For example, key "a=b" with value "c;d" encodes as
                    // a\=b=c\;d.
                    if (c == '\\' || c == '=' || c == ';') {
                        encodedProperties.append('\\');
                    }
                    encodedProperties.append(c);
                }

            }

            encodedProperties.append("=");

            // Encode value.
            final int valueLen = value.length();
            for (int j = 0; j < valueLen; j++) {
                final char c = value.charAt(j);

                if (c == '\n') {
                    encodedProperties.append("\\n");
                } else if (c == '\0') {
                    encodedProperties.append("\\0");
                } else if (c == 0x007F) {
                    encodedProperties.append("\\d");

                } else {
                    if (c == '\\' || c == ';') {
                        encodedProperties.append('\\');
                    }
                    encodedProperties.append(c);
                }
            }

        }

        return encodedProperties.toString();

    }

    /**
     * Escapes are resolved and pairs are split on unescaped ';', but '=' stays inside each
     * element. For example, a\=b=c\;d;x=1 decodes to "a=b=c;d" and "x=1". Empty elements, such as
     * those from ";;", are dropped.
     */
    public static Vector<String> decode(String str) {

        final Vector<String> decodedProperties = new Vector<String>();
        final StringBuilder strBuilder = new StringBuilder(str);

        // Add a ; for processing purposes so that last key/value pair will
        // be processed.
        strBuilder.append(";");

        final StringBuilder currentElement = new StringBuilder();
        int size = strBuilder.length();
        for (int i = 0; i < size; i++) {

            char c = strBuilder.charAt(i);

            // Escape sequence.
            if (c == '\\') {
                // Skips the backslash and reads the next character. n, 0 and d become control
                // characters, and any other character, such as '\' or ';', is kept as it stands.
                i += 1;
                c = strBuilder.charAt(i);

                if (c == 'n') {
                    c = '\n';
                }

                else if (c == '0') {
                    c = '\0';
                }

                else if (c == 'd') {
                    c = 0x007F;
                }

                currentElement.append(c);
            }

            // Key/Value declaration is completed.
            else if (c == ';') {

                // Don't add empty elements.
                if (currentElement.length() != 0) {
                    decodedProperties.add(currentElement.toString());
                    currentElement.setLength(0);
                }
            }

            else {
                currentElement.append(c);
            }

        }

        return decodedProperties;

    }
}
