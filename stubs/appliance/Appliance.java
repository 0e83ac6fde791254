/*
 * Stand-in appliance: a small TLS server that speaks the appliance's side of the pinned-client
 * protocol, as the app's own code writes and reads it, so that the app can be run and tested
 * without a real remote-support appliance. It is not the appliance and does no remote support.
 *
 * java Appliance PORT COMPANY DEPLOYMENT_KEY [ping=300] [reconnect=60] [restrict=0] [offline=180]
 *      [stats=user_name;device_model;locale;ip_address;unavailable_reason]
 *
 * PORT 0 takes a free port; the first line printed names it. The TLS key is the localhost key that
 * the build makes (target/tls/localhost.p12) unless javax.net.ssl.keyStore says otherwise.
 * Commands on standard input, sent to the connected client: unpin, stats, session LINK true|false,
 * quit.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Accepts TLS connections on one thread each, reads a request line and header lines up to a blank
 * line, the NS01 marker, company and key, answers 0 OK, then reads frames of a size byte, a varint
 * type and length, and a payload. Authentication passes for the configured company with the
 * deployment key or a key it issued earlier, returns a fresh UUID key and pushes five settings.
 * The latest client to finish the handshake receives the standard-input commands, and most
 * received messages are printed as one line.
 */
public class Appliance {
    static final int PING = 0xB, PONG = 0xC, SET_ENVIRONMENT = 0x8E, QUIT = 0x1D, RESPONSE_REQUESTED = 1;
    static final int AUTHENTICATE = 0x1100065, STATS_UPDATE = 0x1100066, AUTH_SUCCESS = 0x1100067,
            AUTH_FAILURE = 0x1100068, UNPIN = 0x1100069, START_SESSION = 0x110006A, REQUEST_STATS = 0x110006B;
    static final int ENV_STATS = 301, ENV_RECONNECT_DELAY = 302, ENV_RESTRICT_UNINSTALL = 303,
            ENV_MAX_OFFLINE_DAYS = 304, ENV_PING_INTERVAL = 305;
    static final Map<Integer, String> ENV_NAMES = Map.of(1, "client_version", 82, "time_offset",
            131333, "client_timestart", 86, "time_tzname");

    final String company;
    final String deploymentKey;
    final Map<String, String> settings = new HashMap<>();
    final Set<String> issuedKeys = new HashSet<>();
    volatile Client current;

    Appliance(String company, String deploymentKey) {
        this.company = company;
        this.deploymentKey = deploymentKey;
        settings.put("ping", "300");
        settings.put("reconnect", "60");
        settings.put("restrict", "0");
        settings.put("offline", "180");
        settings.put("stats", "user_name;device_model;locale;ip_address;unavailable_reason");
    }

    public static void main(String[] args) throws IOException {
        if (System.getProperty("javax.net.ssl.keyStore") == null) {
            System.setProperty("javax.net.ssl.keyStore", "target/tls/localhost.p12");
            System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        }
        Appliance appliance = new Appliance(args[1], args[2]);
        for (int i = 3; i < args.length; i++) {
            String[] option = args[i].split("=", 2);
            appliance.settings.put(option[0], option[1]);
        }
        ServerSocket server = SSLServerSocketFactory.getDefault().createServerSocket(Integer.parseInt(args[0]));
        say("listening on " + server.getLocalPort());
        Thread operator = new Thread(appliance::readCommands, "operator");
        operator.setDaemon(true);
        operator.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> appliance.serve(socket), "client").start();
        }
    }

    static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }

    void readCommands() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                Client client = current;
                if (client == null) {
                    say("no client connected");
                } else if (words[0].equals("unpin")) {
                    client.send(UNPIN, new Packet().string("Unpinned by the appliance."));
                } else if (words[0].equals("stats")) {
                    client.send(REQUEST_STATS, new Packet());
                } else if (words[0].equals("session") && words.length == 3) {
                    client.send(START_SESSION, new Packet().string(words[1]).bool(Boolean.parseBoolean(words[2])));
                } else if (words[0].equals("quit")) {
                    client.send(QUIT, new Packet().string("Appliance is closing."));
                } else {
                    say("commands: unpin | stats | session LINK true|false | quit");
                }
            }
        } catch (IOException e) {
            say("operator: " + e.getMessage());
        }
    }

    void serve(Socket socket) {
        Client client = new Client(socket);
        try {
            client.handshake();
            current = client;
            while (true) {
                client.receive();
            }
        } catch (IOException e) {
            say("disconnected" + (e instanceof EOFException ? "" : ": " + e.getMessage()));
        } finally {
            if (current == client) {
                current = null;
            }
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    class Client {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;

        Client(Socket socket) {
            this.socket = socket;
            try {
                this.in = new DataInputStream(socket.getInputStream());
                this.out = socket.getOutputStream();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        String line() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != '\n'; ) {
                if (b < 0) {
                    throw new EOFException();
                }
                bytes.write(b);
            }
            return bytes.toString(StandardCharsets.UTF_8).replace("\r", "");
        }

        /** Request line and blank line, the NS01 marker, then the company and key lines. */
        void handshake() throws IOException {
            String request = line();
            while (!line().isEmpty()) {
                // header lines
            }
            byte[] marker = new byte[4];
            in.readFully(marker);
            String handshakeCompany = line();
            String key = line();
            if (!new String(marker, StandardCharsets.US_ASCII).equals("NS01")) {
                throw new IOException("not a client: " + request);
            }
            say("handshake company=" + handshakeCompany + " key=" + (key.isEmpty() ? "" : "***"));
            synchronized (out) {
                out.write("0 OK\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        }

        /** One frame: header size byte, header of variable ints (type, payload size), payload. */
        void receive() throws IOException {
            byte[] header = new byte[in.readUnsignedByte()];
            in.readFully(header);
            Reader h = new Reader(header);
            int type = h.varint();
            int size = h.varint();
            if (type == RESPONSE_REQUESTED) {
                h.varint();
                type = h.varint();
            }
            byte[] payload = new byte[size];
            in.readFully(payload);
            handle(type, new Reader(payload), payload);
        }

        void handle(int type, Reader p, byte[] payload) throws IOException {
            switch (type) {
                case PING:
                    say("ping");
                    send(PONG, new Packet().raw(payload));
                    break;
                case PONG:
                    break;
                case QUIT:
                    say("quit answered: " + p.string());
                    break;
                case SET_ENVIRONMENT:
                    StringBuilder env = new StringBuilder();
                    for (int n = p.varint(); n > 0; n--) {
                        int code = p.varint();
                        env.append(env.length() > 0 ? ", " : "").append(ENV_NAMES.getOrDefault(code, "env" + code))
                                .append('=').append(p.string());
                    }
                    say("environment " + env);
                    break;
                case AUTHENTICATE:
                    authenticate(p.string(), p.string(), p.string());
                    break;
                case STATS_UPDATE:
                    say("stats " + decodeProperties(p.string()));
                    break;
                case UNPIN:
                    say("unpin " + p.string());
                    send(UNPIN, new Packet().string("Unpin confirmed."));
                    break;
                default:
                    say("message 0x" + Integer.toHexString(type) + " (" + payload.length + " bytes)");
            }
        }

        void authenticate(String clientCompany, String key, String model) throws IOException {
            boolean known = key.equals(deploymentKey) || issuedKeys.contains(key);
            if (!clientCompany.equals(company) || !known) {
                say("authentication refused company=" + clientCompany + " model=" + model);
                send(AUTH_FAILURE, new Packet().string("Invalid company or key."));
                return;
            }
            String issued = UUID.randomUUID().toString();
            issuedKeys.add(issued);
            say("authenticated company=" + clientCompany + " model=" + model + " issued=" + issued);
            send(AUTH_SUCCESS, new Packet().string(issued));
            send(SET_ENVIRONMENT, new Packet().varint(5)
                    .varint(ENV_STATS).string(settings.get("stats"))
                    .varint(ENV_RECONNECT_DELAY).string(settings.get("reconnect"))
                    .varint(ENV_RESTRICT_UNINSTALL).string(settings.get("restrict"))
                    .varint(ENV_MAX_OFFLINE_DAYS).string(settings.get("offline"))
                    .varint(ENV_PING_INTERVAL).string(settings.get("ping"))
                    .bytes(new byte[0]));
        }

        void send(int type, Packet payload) throws IOException {
            byte[] body = payload.out.toByteArray();
            Packet header = new Packet().varint(type).varint(body.length);
            byte[] head = header.out.toByteArray();
            synchronized (out) {
                out.write(head.length);
                out.write(head);
                out.write(body);
                out.flush();
            }
        }
    }

    /** key=value pairs joined by ';', with \n, \0, \d and backslash escapes. */
    static String decodeProperties(String encoded) {
        StringBuilder readable = new StringBuilder();
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c == '\\' && i + 1 < encoded.length()) {
                char next = encoded.charAt(++i);
                readable.append(next == 'n' ? "\\n" : next == '0' ? "\\0" : next == 'd' ? "\\d" : String.valueOf(next));
            } else {
                readable.append(c == ';' ? ", " : String.valueOf(c));
            }
        }
        return "{" + readable + "}";
    }

    /** Variable ints are unsigned LEB128; strings are a variable-int length and UTF-8 bytes. */
    static class Packet {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Packet varint(int value) {
            while ((value & ~0x7f) != 0) {
                out.write((value & 0x7f) | 0x80);
                value >>>= 7;
            }
            out.write(value);
            return this;
        }

        Packet raw(byte[] data) {
            out.writeBytes(data);
            return this;
        }

        Packet bytes(byte[] data) {
            return varint(data.length).raw(data);
        }

        Packet string(String value) {
            return bytes(value.getBytes(StandardCharsets.UTF_8));
        }

        Packet bool(boolean value) {
            out.write(value ? 1 : 0);
            return this;
        }
    }

    static class Reader {
        final byte[] data;
        int position;

        Reader(byte[] data) {
            this.data = data;
        }

        int next() throws IOException {
            if (position >= data.length) {
                throw new IOException("truncated message");
            }
            return data[position++] & 0xff;
        }

        int varint() throws IOException {
            int value = 0;
            for (int shift = 0, b = 0x80; (b & 0x80) != 0; shift += 7) {
                b = next();
                value |= (b & 0x7f) << shift;
            }
            return value;
        }

        String string() throws IOException {
            int length = varint();
            if (length < 0 || length > data.length - position) {
                throw new IOException("truncated message");
            }
            position += length;
            return new String(data, position - length, length, StandardCharsets.UTF_8);
        }
    }
}
