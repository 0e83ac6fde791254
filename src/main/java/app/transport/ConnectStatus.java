package app.transport;

/**
 * Status message of an appliance connection request.
 */
public class ConnectStatus
{
  /**
   * onConnectionClosed always builds a status with this set to false.
   */
  public final boolean accepted;

  public final String message;

  public ConnectStatus(boolean accepted, String message)
  {
    this.accepted = accepted;
    this.message = message;
  }
}
