/*
 * Lists the ways a connection to an appliance can fail, each with a sentence for the user.
 * hasMessage is true for every constant declared here, since each passes a non-null text.
 */
package app.transport;

/**
 * Why a connection to an appliance failed.
 */
public enum ConnectError
{
  HOST_NOT_FOUND("The appliance's host name could not be found."),
  TIMED_OUT("The appliance did not answer in time."),
  SSL_ERROR("The appliance's certificate could not be verified."),
  NOT_AN_APPLIANCE("The server did not answer as an appliance."),
  UNKNOWN("The connection to the appliance failed.");

  private final String message;

  ConnectError(String message)
  {
    this.message = message;
  }

  public boolean hasMessage()
  {
    return this.message != null;
  }

  public String message()
  {
    return this.message;
  }
}
