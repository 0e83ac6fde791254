/*
 * Base for argument-less slots; receive calls call and ignores the payload.
 */
package app.observe;

public abstract class VoidSlot 
extends SlotBase
{
    @Override
    public void receive(Signal sig, Object payload) 
    {
        this.call();
    }
    
    public abstract void call();
}
