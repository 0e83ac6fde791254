package app.observe;

/**
 * Base for typed slots; by default never busy, so deliveries to it are not deferred.
 */
public abstract class SlotBase 
implements Receiver
{
	/**
	 * A slot may report itself busy; the UI delegator
	 * can then defer deliveries to it.
	 * @return true if busy
	 */
	public boolean isBusy()
	{
		return false;
	}
}
