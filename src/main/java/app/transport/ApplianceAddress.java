package app.transport;

/**
 * Stores the address information for an appliance.
 */
public class ApplianceAddress
{
  /**
   * Used both to resolve the socket address and to verify the certificate's host name.
   */
  public final String host;

  public final int port;

  public final String companyName;

  public ApplianceAddress(String host, int port, String companyName)
  {
    this.host = host;
    this.port = port;
    this.companyName = companyName;
  }
}
