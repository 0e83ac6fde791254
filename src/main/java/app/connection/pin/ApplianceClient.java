package app.connection.pin;

import android.content.Context;

import app.connection.settings.EnvironmentMonitor;
import app.observe.Signal;
import app.observe.SignalHolder;
import app.observe.SingleSignal;
import app.observe.SingleSlot;
import app.observe.VoidSignal;
import app.observe.VoidSlot;
import app.thin.protocol.ClientEnvironment;
import app.thin.protocol.EnvironmentHandler;
import app.thin.protocol.Message;
import app.thin.protocol.MessageReader;
import app.thin.protocol.MessageWriter;
import app.thin.protocol.WriterSink;
import app.transport.ApplianceAddress;
import app.transport.ApplianceException;
import app.transport.ApplianceSocket;
import app.transport.ConnectStatus;
import app.util.Logger;
import app.util.Marker;

import java.io.IOException;
import java.net.Socket;

/**
 * The client holds an instance to an appliance that is connected.
 */
public abstract class ApplianceClient<AppEnvironment extends EnvironmentMonitor>
{
  protected Context context;

  /**
   * Stores the appliance's settings.
   */
  protected AppEnvironment environment;

  // ------------------------------
  // Signals
  // ------------------------------
  /**
   * This controls the dispatching of arbitrary Messages to EnvironmentMonitors.
   */
  protected final EnvironmentHandler dispatcher;

  /**
   * This controls the routing of arbitrary Messages to EnvironmentMonitors.
   */
  protected final ClientEnvironment messageRouter;

  /**
   * Keeps the TCP socket connected between the appliance and this device.
   */
  protected ApplianceSocket.ApplianceConnection streams;

  protected MessageReader reader;

  /**
   * Sends messages out through the message writer thread.
   */
  protected MessageWriter writer;

  /**
   * Stores the connection status.
   */
  protected ConnectStatus authStatus;

  /**
   * Emits whether the connection was lost when it closes after authenticating.
   */
  public final SingleSignal<Boolean> authResult = new SingleSignal<>();

  /**
   * Emits the signal after the connection to the appliance is ended.
   */
  public final VoidSignal disconnectSignal = new VoidSignal();

  /**
   * Holds the event queues for the message router and environments. This should be cleared before
   * disposing the client.
   */
  protected final SignalHolder messageQueue = new SignalHolder();

  protected final SignalHolder outboundQueue = new SignalHolder();

  /**
   * The abstract hooks called here run before subclass field initialisers, so they must not rely
   * on subclass fields. A connect failure is not thrown: it is logged and turned into an error
   * authStatus that callers read through getAuthStatus.
   */
  public ApplianceClient(Marker platform, Context context, ApplianceAddress connectionInfo)
  {
    this.context = context;

    messageRouter = new ClientEnvironment();
    // The dispatcher wraps the router, so the router has to be built first.
    dispatcher = new EnvironmentHandler(messageRouter);
    initialize();

    try {
      connect(connectionInfo);
    } catch (ServerConnector.ConnectFailure e) {
      Logger.error(this, e);
      authStatus = createErrorStatus(e.getMessage());
    }
  }

  protected void connect(ApplianceAddress connectionInfo) throws ServerConnector.ConnectFailure
  {
    // Reconnecting first tears down the old connection; with a non-null authStatus this runs the
    // full cleanup and also emits disconnectSignal.
    if (isSocketConnected()) {
      onConnectionClosed(false);
    }

    Logger.debug(this, "Connecting to " + connectionInfo.host + ":" + connectionInfo.port + " with company " + connectionInfo.companyName);

    openSocket(connectionInfo.host, connectionInfo.port, connectionInfo.companyName, getClientKey());

    // The reader is only subscribed here; it does not read until startProtocol starts it.
    reader = new MessageReader(streams.input);
    reader.queue.connect(messageQueue, new SingleSlot<Message>() {
      @Override
      public void call(Message message) {
        // Messages with an unrecognised type are dropped here and never reach the router.
        if (message.getType() == null) {
          Logger.warning(this, "Dropping message due to unrecognized type.");
          return;
        }
        messageRouter.dispatch(message);
      }
    }, Signal.defaultDelegator());


    // A read error counts as a lost connection, so authResult later emits true and
    // disconnectSignal is not emitted.
    reader.errorSignal.connect(messageQueue, new VoidSlot() {
      @Override
      public void call() {
        Logger.error("eventLostConnection", "Lost connection to appliance, cleaning up.");
        onConnectionClosed(true);
      }
    }, Signal.defaultDelegator());

    writer = new MessageWriter(streams.output);

    // Null means "awaiting authentication". It is reset before onConnected so
    // waitForAuthentication blocks until handleAuthResponse or onConnectionClosed sets a status.
    this.authStatus = null;

    onConnected(connectionInfo);
  }

  public AppEnvironment getEnvironment()
  {
    return environment;
  }

  public ConnectStatus getAuthStatus()
  {
    return authStatus;
  }

  public ClientEnvironment getMessageRouter()
  {
    return messageRouter;
  }

  public boolean isSocketConnected()
  {
    // True only between a successful openSocket and cleanup, which nulls streams.
    return this.streams != null && this.streams.socket.isConnected();
  }

  /**
   * Waiting things on the client to resume.
   */
  protected final void wakeWaiters()
  {
    // notify wakes a single thread waiting on this client's monitor, which waitForAuthentication
    // also uses.
    synchronized (this) {
      notify();
    }
  }

  protected void startProtocol()
  {
    Logger.debug(this, "Starting protocol.");

    // Outgoing packets are wired to the writer before the reader and writer threads start.
    messageRouter.packetEvent.connect(messageQueue, new WriterSink(writer), Signal.defaultDelegator());

    reader.start();
    writer.start();

    // The environment subscribes through messageQueue, so clearing that holder in cleanup also
    // detaches it.
    environment = createEnvironment(dispatcher, messageQueue);

    try {
      // A failure here is only logged; the protocol threads keep running.
      messageRouter.fillEnvironment(dispatcher);
    } catch (RuntimeException e) {
      Logger.error(this, "Ignoring exception thrown during start protocol: " + e.getMessage());
    }
  }

  protected final void waitForAuthentication()
  {
    Logger.debug(this, "Waiting for authentication via thin protocol.");

    synchronized (this) {
      // The loop covers spurious wake-ups, and interrupts are logged and ignored, so only a
      // non-null authStatus ends the wait.
      while (this.authStatus == null) {
        try {
          wait();
        } catch (InterruptedException e) {
          Logger.error(this, e);
        }
      }
    }

    Logger.debug(this, "Resuming after authentication response.");
  }

  /**
   * Connect to the given address, storing the result in streams.
   *
   * @param host host address to connect to
   * @param port port of host to connect to
   * @param companyName company name of the appliance
   * @param clientKey client key of the connecting client
   * @throws ServerConnector.ConnectFailure thrown if the connection fails
   */
  protected void openSocket(String host, int port, String companyName, String clientKey) throws ServerConnector.ConnectFailure {
    try {
      // Always passes true, so SSL validation is on for every client connection.
      this.streams = ApplianceSocket.connect(this.context, true, host, port, companyName, clientKey);
    } catch (ApplianceException e) {
      throw new ServerConnector.ConnectFailure(e);
    }
  }

  /**
   * Called after the appliance responses with the connection request.
   *
   * @param status status of the connection
   */
  protected final void handleAuthResponse(ConnectStatus status)
  {
    // status must not be null. Waiters are woken only after the rejection or acceptance callbacks
    // have run.
    this.authStatus = status;

    if (!this.authStatus.accepted) {
      cleanup();
      onUnauthenticated();
    } else {
      onAuthenticated();
      registerEnvironment(messageQueue);
    }

    wakeWaiters();
  }

  public void onConnectionClosed(boolean lost)
  {
    Logger.debug(this, "Connection " + (lost ? "lost." : "ended."));

    // Still authenticating: the connection is cleaned up and the waiter released, with no signals.
    // Afterwards: full teardown, authResult carries the lost flag, and only a deliberate close
    // clears outboundQueue and emits disconnectSignal.
    if (this.authStatus == null) {
      cleanup();
      this.authStatus = new ConnectStatus(false, "Connection ended while authenticating.");
      wakeWaiters();
    } else {
      this.authStatus = new ConnectStatus(false, "Connection ended after authenticating.");

      cleanup();
      onUnauthenticated();
      this.authResult.fire(lost);

      if (!lost) {
        Logger.debug(this, "Ending server.");
        this.outboundQueue.release();
        this.disconnectSignal.fire();
      }
    }
  }

  /**
   * Performs a cleanup of resources used for the thin protocol connection.
   */
  protected final void cleanup()
  {
    Logger.debug(this, "Cleaning up.");

    // Cleared first so router and environment subscribers get no further events during teardown.
    messageQueue.release();

    if (this.reader != null) {
      this.reader.setStopped(true);
    }

    if (this.writer != null) {
      this.writer.setStopped(true);
    }

    if (this.streams != null) {
      final Socket socket = this.streams.socket;
      final MessageWriter lastWriter = this.writer;
      // Closing on a separate thread keeps a slow socket close from blocking the caller.
      Thread socketCloser = new Thread() {
        public void run() {
          try {
            // What was queued before the cleanup goes out before the socket closes.
            lastWriter.join(5_000);
            socket.close();
          } catch (IOException | InterruptedException e) {
            Logger.error(this, e);
          }
        }
      };
      socketCloser.start();

      // Nulled at once, so isSocketConnected turns false even before the close finishes.
      this.streams = null;
    }

    dispatcher.reset();

    this.reader = null;
    this.writer = null;
  }

  // ------------------------------
  // Overridable methods
  // ------------------------------
  protected abstract AppEnvironment createEnvironment(EnvironmentHandler dispatcher, SignalHolder signalHolder);

  protected abstract ConnectStatus createErrorStatus(String message);

  /**
   * Registers the environment which receives messages from the Thin Protocol.
   */
  protected abstract void registerEnvironment(SignalHolder signalHolder);

  protected abstract String getClientKey();

  protected abstract void initialize();

  protected abstract void onAuthenticated();

  protected abstract void onConnected(ApplianceAddress connectionInfo);

  protected abstract void onUnauthenticated();
}
