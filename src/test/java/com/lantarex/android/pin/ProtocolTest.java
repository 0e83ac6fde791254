/*
 * Tests of the wire protocol below the service. One test runs an environment exchange and a quit
 * end to end with a real appliance process. Two tests check atom and client-variable handling in
 * ClientEnvironment and EnvironmentHandler with no socket. The last two check how PinClient ends a
 * connection when a plain TLS server answers its handshake badly. Those two tests run their own
 * TLS server on a background task, which reads the client's four handshake lines and sends one
 * reply line; the test then checks the client's authentication status and whether its socket
 * closes.
 */
package com.lantarex.android.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.observe.Signal;
import app.observe.SignalHolder;
import app.observe.SingleSlot;
import app.thin.protocol.ClientEnvironment;
import app.thin.protocol.EnvironmentHandler;
import app.thin.protocol.Message;
import app.thin.protocol.MessageType;
import app.thin.protocol.ThinEnvironment;
import app.transport.ConnectError;
import app.util.Defaults;
import app.util.io.PacketReader;
import app.util.io.PacketWriter;

import com.lantarex.android.pin.flag.ValuedFlag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private final Host host = new Host();

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void clientEnvironmentReachesTheApplianceAndAQuitIsAnswered() throws Exception {
        try (ApplianceProcess appliance = new ApplianceProcess()) {
            host.start(Host.pinIntent(appliance.port, ApplianceProcess.KEY));
            String environment = host.awaitLine(appliance, "environment ");
            // The client reports its version, start time, a possibly negative time offset and a
            // time zone name, each of which the regex checks in that order.
            assertTrue(environment, environment.matches("environment client_version=2\\.2, client_timestart=\\d+, time_offset=-?\\d+, time_tzname=.+"));
            host.await(() -> host.service().getConnection());

            appliance.command("quit");
            // The appliance's printed answer shows that the client replied to the quit command
            // sent through standard input.
            assertEquals("quit answered: Appliance is closing.", host.awaitLine(appliance, "quit "));
        }
    }

    @Test
    public void atomsSetByTheApplianceAreReadBack() throws Exception {
        ClientEnvironment connection = new ClientEnvironment();
        PacketWriter atom = new PacketWriter();
        // Atom id 200 followed by its string value forms the body of the set-atom message.
        atom.writeByte(200);
        atom.writeString("pinned");
        connection.dispatch(new Message(MessageType.thinControlSetAtom, atom.toByteArray()));

        // The atom id is read as one byte from the packet. An id that was never set, such as 1,
        // reads as an empty string.
        assertEquals("pinned", connection.readAtomString(new PacketReader(new byte[] {(byte) 200})));
        assertEquals("", connection.readAtomString(new PacketReader(new byte[] {1})));
    }

    @Test
    public void clientVariablesAreStoredAndAnUnchangedOneIsNotSentAgain() throws Exception {
        ClientEnvironment connection = new ClientEnvironment();
        EnvironmentHandler environment = new EnvironmentHandler(connection);
        List<byte[]> sent = new ArrayList<>();
        SignalHolder holder = new SignalHolder();
        // Every packet the connection sends is captured in the sent list instead of going to a
        // socket.
        connection.packetEvent.connect(holder, new SingleSlot<byte[]>() {
            @Override
            public void call(byte[] packet) {
                sent.add(packet);
            }
        }, Signal.defaultDelegator());

        environment.setVariable(ThinEnvironment.ENV_CLIENT_VERSION, "2.2", Defaults.EMPTY_BYTE_STRING, true);
        // Setting the same value a second time adds no packet, so exactly one is captured.
        environment.setVariable(ThinEnvironment.ENV_CLIENT_VERSION, "2.2", Defaults.EMPTY_BYTE_STRING, true);
        assertEquals("2.2", environment.getVariable(ThinEnvironment.ENV_CLIENT_VERSION, "", Defaults.EMPTY_BYTE_STRING));
        assertEquals(1, sent.size());
        // Releasing the holder lets go of the connected slot.
        holder.release();
    }

    @Test
    public void connectionEndingWhileAuthenticatingIsClosed() throws Exception {
        try (SSLServerSocket server = tlsServer()) {
            CompletableFuture.runAsync(() -> {
                try (Socket peer = server.accept()) {
                    // The server closes the socket right after this reply, so the client's stream
                    // ends while it is authenticating.
                    answerHandshake(peer, "0 OK\n");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            PinClient client = new PinClient(null, host.app, new ValuedFlag("localhost", server.getLocalPort(), "Acme", "key"));

            assertEquals("Connection ended while authenticating.", client.getAuthStatus().message);
            // Pumps the main looper until the client reports that its socket is closed.
            host.await(() -> !client.isSocketConnected());
        }
    }

    @Test
    public void aServerThatIsNotAnApplianceIsRefusedAndLetGo() throws Exception {
        try (SSLServerSocket server = tlsServer()) {
            CompletableFuture<Integer> afterReply = CompletableFuture.supplyAsync(() -> {
                try (Socket peer = server.accept()) {
                    // An HTTP status line instead of an appliance reply must be reported as
                    // NOT_AN_APPLIANCE.
                    answerHandshake(peer, "HTTP/1.1 404 Not Found\n");
                    peer.setSoTimeout(5_000);
                    // A read of -1 shows that the client closed its side after the refusal. The 5
                    // second timeout makes the read fail instead of hang if the client keeps the
                    // socket open.
                    return peer.getInputStream().read();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            PinClient client = new PinClient(null, host.app, new ValuedFlag("localhost", server.getLocalPort(), "Acme", "key"));

            assertEquals(ConnectError.NOT_AN_APPLIANCE.message(), client.getAuthStatus().message);
            assertEquals("the client closed its socket", -1, (int) afterReply.get());
        }
    }

    /**
     * A TLS server on a free localhost port with the localhost key that the build makes.
     */
    private static SSLServerSocket tlsServer() throws Exception {
        KeyStore key = KeyStore.getInstance("PKCS12");
        // The PKCS12 file under target is made by the build, so these two tests need a build run
        // first.
        try (InputStream in = new FileInputStream("target/tls/localhost.p12")) {
            key.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given; the null trust managers and random source take the JSSE
        // defaults.
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 binds a free port, which the tests read back with getLocalPort.
        return (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0);
    }

    /**
     * Reads the client's four handshake lines (request, blank, marker and company, key) and replies.
     */
    private static void answerHandshake(Socket peer, String reply) throws Exception {
        InputStream in = peer.getInputStream();
        // Counts newlines byte by byte and stops after the fourth or at end of stream, so the
        // reply goes out only after the client has sent all its handshake lines.
        for (int lines = 0, b; lines < 4 && (b = in.read()) >= 0; ) {
            if (b == '\n') {
                lines++;
            }
        }
        peer.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
        peer.getOutputStream().flush();
    }
}
