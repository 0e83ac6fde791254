package app.util;

/**
 * This class allows storing of key-value pairs. This is a very primitive map implementation.
 */
public class PropertyMap {

    /**
     * Keys are sorted in alphabetical order.
     */
    private String[] keys = new String[0];
    /**
     * Parallel to keys with the same length. values[i] belongs to keys[i].
     */
    private String[] values = new String[0];

    /**
     * Default Constructor.
     */
    public PropertyMap() {
        
        // Start off with an empty map.
        clear();
    }

    /**
     * Inserts a new key value pair or modifies an existing mapping. A null
     * key is ignored. A null value will be stored as empty string.
     * @param key - the key. 
     * @param value - the value. 
     */
    public void put(String key, String value) {

        if (key == null) {
            return;
        }

        if (value == null) {
            value = "";
        }

        // Check if the key already exists.
        int index = this.indexOf(key);

        // Each insert copies both arrays, so adding n new keys costs O(n²) overall.
        if (index == -1) {

            // New key. Make room in map and insert the key/value combination. 
            String[] newKeys = new String[this.keys.length + 1];
            String[] newValues = new String[this.values.length + 1];

            // Maintain alphabetical order when adding to map.
            int newIndex = 0;
            // Finds the first larger key by String.compareTo, which orders by UTF-16 code unit, so
            // "B" sorts before "a".
            for (; newIndex < this.keys.length; newIndex++) {
                if (this.keys[newIndex].compareTo(key) > 0) {
                    break;
                }
            }

            // Copy over old key, value pairs which are alphabetically 
            // before the new value.
            if (newIndex > 0) {
                // Entries before newIndex keep their positions. Those at and after it move up by
                // one to make room.
                System.arraycopy(this.keys, 0, newKeys, 0, newIndex);
            }

            if (newIndex > 0) {
                System.arraycopy(this.values, 0, newValues, 0, newIndex);
            }

            // Insert the new key, value pair.
            newKeys[newIndex] = key;
            newValues[newIndex] = value;

            // Copy over old key, values which are alphabetically
            // after the new value.
            if (this.keys.length - newIndex > 0) {
                System.arraycopy(this.keys, newIndex, newKeys, newIndex + 1, this.keys.length
                        - newIndex);
            }

            if (this.values.length - newIndex > 0) {
                System.arraycopy(this.values, newIndex, newValues, newIndex + 1, this.values.length
                        - newIndex);
            }

            // Adopt new key/value pair maps
            this.keys = newKeys;
            this.values = newValues;

        } else {

            // Key already exists. Overwrite its value.
            this.values[index] = value;

        }

    }

    /**
     * @param key A string to match against the stored keys. 
     * @return The index of the key if found, otherwise -1. 
     */
    public int indexOf(String key) {
        // A linear scan even though keys are sorted. A null key throws here, which is why put and
        // get check for null first.
        for (int i = 0; i < this.keys.length; i++) {
            if (this.keys[i].compareTo(key) == 0) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {

        // Nothing is escaped, so keys or values containing "; " or " = " cannot be told apart in
        // this output.
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {

            if (i != 0) {
                str.append("; ");
            }

            str.append(keys[i]);
            str.append(" = ");
            str.append(values[i]);

        }

        return str.toString();
    }

    /**
     * Get the number of key-value pairs in the map.
     * 
     * @return The number of key-value pairs in the map.
     */
    public int size() {
        return keys.length;
    }

    /**
     * Get the value associated with a given key.
     * @param key The key you're looking up.
     * @return  The value associated with the key, an empty string if absent, or null for a null key. 
     */
    public String get(String key) {

        if (key == null) {
            return null;
        }

        int index = this.indexOf(key);

        // An absent key reads the same as a key stored with a null or empty value.
        if (index == -1) {
            return "";
        } else {
            return this.values[index];
        }
    }

    /**
     * Get the key at a given index in the map.
     * @param index The index to find.
     * @return The key at the given index.
     */
    public String keyAt(int index) {
        // Indexes follow sorted key order. Throws ArrayIndexOutOfBoundsException outside 0 to
        // size() - 1.
        return this.keys[index];
    }

    /**
     * Clears the map of all values.
     */
    public void clear() {
        this.keys = new String[0];
        this.values = new String[0];
    }
}
