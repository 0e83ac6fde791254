/*
 * Base for one-argument slots: receive passes the element of a one-element list payload to call
 * and silently ignores any other payload.
 */
package app.observe;

import java.util.ArrayList;

public abstract class SingleSlot<T1> 
extends SlotBase
{
    @Override
    @SuppressWarnings("unchecked")
    public void receive(Signal sig, Object payload) 
    {
        if (payload instanceof ArrayList<?>)
        {
            ArrayList<Object> args = (ArrayList<Object>)payload;
            if (args.size() == 1)
            {
                this.call((T1)args.get(0));
            }
        }
    }
    
    public abstract void call(T1 arg);
}
