package app.observe;

/**
 * Decides which thread runs a delivery; Signal passes itself as the deliverable.
 */
public interface Delegator
{
	/**
	 * <p>Hands a payload to its deliverable, either right away
	 * or on another thread, depending on the implementation.</p>
	 * @param who the target of the delivery
	 * @param payload the payload to deliver
	 * @param blocking true to wait until the delivery has happened
	 * @return true once the payload has been handed on
	 */
	public boolean delegate(Deliverable who, Object payload, boolean blocking);
}
