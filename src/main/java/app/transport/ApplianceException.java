/*
 * Connection failure built from a connect error; that error's message, when it has one, becomes
 * the exception message.
 */
package app.transport;

public class ApplianceException extends Exception
{
  private ConnectError error;

  public ApplianceException(ConnectError error)
  {
    this.error = error;
  }

  @Override
  public String getMessage()
  {
    if (this.error.hasMessage()) {
      return this.error.message();
    } else {
      return super.getMessage();
    }
  }
}
