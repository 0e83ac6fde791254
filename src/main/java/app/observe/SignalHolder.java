package app.observe;

public class SignalHolder
{
	private HookRegistry hooks;
	
	public SignalHolder()
	{
		this.hooks = new HookRegistry();
	}
	
	HookRegistry hooks()
	{
		return this.hooks;
	}
	
	/**
	 * Call before garbage collection to sever signal connections.
	 * Cannot be undone- slots must re-set connections to reactivate.
	 */
	public void release()
	{
		// Renewing deactivates the old hook state, so every connected signal skips it.
		this.hooks.renew();
	}
}
