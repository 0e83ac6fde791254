/*
 * Signal without arguments; fire emits a null payload, which pausing still queues like any other.
 */
package app.observe;

public class VoidSignal extends PausableSignal<VoidSlot>
{
	public VoidSignal() 
	{	
	}
	
	public void fire()
	{
		this.emit(null);
	}
}
