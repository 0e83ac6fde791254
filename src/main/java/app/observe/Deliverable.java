package app.observe;

/**
 * Implemented by Signal, which unwraps the payload and calls the target receiver.
 */
public interface Deliverable
{
	/**
	 * Deliver a delegated signal
	 * @param payload
	 */
	public void deliver(Object payload);
}
