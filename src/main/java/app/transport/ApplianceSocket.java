package app.transport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Opens a TLS socket to an appliance and performs the line-based handshake.
 */
public class ApplianceSocket
{
  private static final String logTag = "ApplianceSocket";

  public static class ApplianceConnection
  {
    public Socket socket;
    public DataInputStream input;
    public DataOutputStream output;
  }

  /**
   * Opens and authenticates a socket to the given host.
   *
   * @param context context to pass to SSLCertificateSocketFactory. Can be the application context.
   * @param safeConnect whether SSL validation is turned on.
   * @param host host name of the appliance.
   * @param port port to connect to.
   * @param companyName appliance's company name.
   * @param clientKey key of the client connecting.
   * @return a connection on success, throws an ApplianceException otherwise.
   * @throws ApplianceException if an error was encountered.
   */
  @SuppressLint("SSLCertificateSocketFactoryGetInsecure")
  public static ApplianceConnection connect(Context context, boolean safeConnect, String host, int port, String companyName, String clientKey) throws ApplianceException {
    Logger.debug(logTag, "Opening SSL socket to appliance.");

    ApplianceConnection connection = new ApplianceConnection();

    // Setup socket
    SSLCertificateSocketFactory factory;
    // The factories use a 5 000 ms TLS handshake timeout and share a session cache.
    if (!safeConnect) {
      Logger.warning(logTag, "SSL Validation is turned OFF.");
      factory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getInsecure(5_000, new SSLSessionCache(context));
    } else {
      Logger.info(logTag, "SSL Validation is turned ON.");
      factory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(5_000, new SSLSessionCache(context));
    }

    InetSocketAddress socketAddress = new InetSocketAddress(host, port);
    // A host that cannot be resolved fails early, before any socket is created.
    if (socketAddress.isUnresolved()) {
      throw new ApplianceException(ConnectError.HOST_NOT_FOUND);
    }

    SSLSocket socket;
    try {
      socket = (SSLSocket) factory.createSocket();
    } catch (IOException e) {
      Logger.error(logTag, e);
      throw new ApplianceException(ConnectError.UNKNOWN);
    }

    // Connect socket.
    socket.setEnabledProtocols(socket.getSupportedProtocols());
    try {
      // Connect timeout is 3 000 ms; any failure here, including refusal, is reported as
      // TIMED_OUT.
      socket.connect(socketAddress, 3_000); 
      if (!socket.isConnected()) {
       throw new IOException("Connection failed.");
      }
    } catch (IOException e) {
      Logger.error(logTag, e);
      close(socket);
      throw new ApplianceException(ConnectError.TIMED_OUT);
    }

    // Verify the host name.
    SSLSession session = socket.getSession();
    // getSession completes the TLS handshake if needed; a host name not matching the certificate
    // fails with SSL_ERROR.
    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
      close(socket);
      throw new ApplianceException(ConnectError.SSL_ERROR);
    }

    connection.socket = socket;

    byte[] data;
    try {
      connection.input = new DataInputStream(connection.socket.getInputStream());
      connection.output = new DataOutputStream(connection.socket.getOutputStream());

      // Request line, marker, company name and client key are sent together, each of the last two
      // ended by a newline.
      connection.output.write("GET /ns HTTP/1.1\r\n\r\n".getBytes());
      connection.output.write("NS01".getBytes()); // magic text
      connection.output.write((companyName + "\n").getBytes());
      connection.output.write((clientKey + "\n").getBytes());
      connection.output.flush();

      ByteArrayOutputStream result = new ByteArrayOutputStream();
      byte[] buffer = new byte[1];
      // Reads one byte at a time up to the newline so no bytes after the reply line are taken from
      // the stream that MessageReader reads later. The newline is not kept, and end of stream also
      // stops the loop.
      while (connection.input.read(buffer) > 0 && buffer[0] != '\n') {
        result.write(buffer);
      }
      data = result.toByteArray();
    } catch (IOException e) {
      Logger.error(logTag, e);
      close(socket);
      throw new ApplianceException(ConnectError.UNKNOWN);
    }

    // The reply needs at least two bytes with fixed values in the first two positions; an empty or
    // short reply is rejected as NOT_AN_APPLIANCE.
    if (data.length <= 1 || data[0] != 48 || data[1] != 32) {
      Logger.error(logTag, "Failed handshake.");
      close(socket);
      throw new ApplianceException(ConnectError.NOT_AN_APPLIANCE);
    }

    Logger.info(logTag, "Successful handshake.");

    return connection;
  }

  /**
   * Closes the socket of a connection that failed, so that it does not stay open.
   */
  private static void close(Socket socket) {
    try {
      socket.close();
    } catch (IOException e) {
      // nothing more to release
    }
  }
}
