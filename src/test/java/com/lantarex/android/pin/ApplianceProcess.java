/*
 * Starts the Appliance class from the test classes in a separate JVM and reads its first output
 * line to learn the port it bound. After that, a daemon thread adds each later line of output to a
 * shared list. Tests read that list with take, which removes the first matching line so each
 * printed event is used once, or with awaitQuietly, which polls take. command writes to the
 * process's standard input, and close kills the process, which ends the reader's loop.
 */
package com.lantarex.android.pin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the stand-in appliance of stubs/appliance as its own process on a free localhost port,
 * keeps what it prints and types its operator commands.
 */
class ApplianceProcess implements Closeable {
    static final String COMPANY = "Acme";
    static final String KEY = "deploy-secret";

    private final Process process;
    /**
     * The reader thread and take both use this list, so every access locks on the list itself.
     */
    private final List<String> lines = new ArrayList<>();
    final int port;
    final String company;

    /**
     * Uses the default company name with the given extra arguments.
     */
    ApplianceProcess(String... options) throws IOException {
        this(COMPANY, options);
    }

    ApplianceProcess(String company, String[] options) throws IOException {
        this.company = company;
        // Port argument 0 lets the appliance pick a free port, which it then prints on its first
        // line.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/test-classes", "Appliance", "0", company, KEY));
        command.addAll(Arrays.asList(options));
        // Merging error output into standard output means error text also arrives in lines and can
        // be matched by take.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // This is read on the calling thread before the reader starts, so the constructor blocks
        // until the appliance prints a line or exits. A null here means the process ended without
        // printing anything.
        String first = out.readLine();
        if (first == null || !first.startsWith("listening on ")) {
            throw new IOException("appliance did not start: " + first);
        }
        // For a first line of "listening on 40123", the text after the prefix parses to port
        // 40123.
        port = Integer.parseInt(first.substring("listening on ".length()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        // A daemon thread, so a reader still blocked on a live process does not keep the test JVM
        // from exiting.
        reader.setDaemon(true);
        reader.start();
    }

    String link() {
        return "bgpinned://localhost:" + port + "?company=" + company + "&key=" + KEY;
    }

    /**
     * @return and forgets the first printed line that starts with prefix, null when none has
     */
    String take(String prefix) {
        synchronized (lines) {
            // Lines are searched oldest first, so of several matches the earliest printed one is
            // returned and removed, and the later ones stay for later calls.
            for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
                String line = it.next();
                if (line.startsWith(prefix)) {
                    it.remove();
                    return line;
                }
            }
        }
        return null;
    }

    /**
     * Waits for a printed line without running the app's main looper.
     */
    String awaitQuietly(String prefix) throws InterruptedException {
        // 1500 tries with 10 ms sleeps give roughly a 15 second limit, the same as Host.await, but
        // without idling the looper.
        for (int i = 0; i < 1500; i++) {
            String line = take(prefix);
            if (line != null) {
                return line;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("appliance printed no " + prefix);
    }

    void command(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        // The newline ends the command, and flush pushes it through the pipe at once instead of
        // leaving it buffered.
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
