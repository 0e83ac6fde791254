/*
 * Empty generic interface; it declares no members and uses its type parameter nowhere.
 */
package app.typed;

public interface TypedMarker<M>
{

}
