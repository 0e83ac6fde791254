package app.connection.pin;

import android.content.Context;

import app.observe.SingleSignal;
import app.transport.ApplianceAddress;
import app.util.Logger;
import app.util.Marker;

/**
 * The connector interfaces with the network layer to build a connection with a remote server.
 */
public abstract class ServerConnector<Client extends ApplianceClient>
{
  /**
   * Thread used for connecting.
   */
  private Thread connectThread;

  /**
   * Platform instance for creating other objects.
   */
  private Marker platform;

  private ApplianceAddress connectionInfo;

  private Context context;

  private boolean cancelled = false;

  public final SingleSignal<Client> results = new SingleSignal<>();

  /**
   * Basic constructor required for overriding, storing the platform.
   * @param platform platform instance
   */
  public ServerConnector(Marker platform, Context context)
  {
    this.platform = platform;
    this.context = context;
  }

  /**
   * Returns if the algorithm is currently connecting to a server.
   * @return true if connecting, else false
   */
  public boolean isConnecting()
  {
    return this.connectThread != null;
  }

  /**
   * Attempts to connect to the server. The connection is run on a thread to prevent blocking.
   *
   * @param connectionInfo server details
   */
  public void connect(ApplianceAddress connectionInfo)
  {
    this.connectionInfo = connectionInfo;

    // createClient runs on this worker thread, so the blocking socket work done in the client
    // constructor never runs on the caller's thread.
    this.connectThread = new Thread("ConnectThread") {
      @Override
      public void run() {
        Client client = createClient(platform, context, ServerConnector.this.connectionInfo);
        if (!cancelled) {
          Logger.debug(this, "Emitting server.");
          results.fire(client);
        }

        // Cleared only after the emit call returns, so isConnecting() still reports true while
        // results subscribers run.
        ServerConnector.this.connectionInfo = null;
        connectThread = null;
      }
    };
    this.connectThread.start();
  }

  /**
   * Creates the client.
   */
  protected abstract Client createClient(Marker platform, Context context, ApplianceAddress connectionInfo);

  /**
   * This exception is thrown if a connection to the appliance cannot be established.
   */
  public static class ConnectFailure extends Exception
  {
    public ConnectFailure(Throwable cause)
    {
      // Copies the cause's message so getMessage reports the underlying failure, for example the
      // ConnectError text of an ApplianceException.
      super(cause.getMessage(), cause);
    }
  }
}
