package app.observe;

/**
 * Holds the current hook state; renewing it deactivates
 * the old state so its connections stop receiving.
 */
class HookRegistry
{
	private HookState state;
	
	HookRegistry()
	{
		this.state = new HookState();
	}
	
	void deactivate()
	{
		this.state.active = false;
	}
	
	HookState current()
	{
		return this.state;
	}
	/**
	 * The old state stops receiving at once; its connections go when it is garbage collected.
	 */
	void renew()
	{
		this.deactivate();
		this.state = new HookState();
	}
	
	class HookState {
		boolean active = true;
	}
}
