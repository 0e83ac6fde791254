/*
 * Callback that a signal invokes with itself and the emitted payload.
 */
package app.observe;

public interface Receiver 
{ 
    public void receive(Signal sig, Object payload); 
}
