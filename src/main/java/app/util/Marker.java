package app.util;

/**
 * Marker interface with no members.
 */
public interface Marker {

}
