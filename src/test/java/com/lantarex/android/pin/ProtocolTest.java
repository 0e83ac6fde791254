package com.lantarex.android.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.thin.protocol.ClientEnvironment;
import app.thin.protocol.Message2;
import app.thin.protocol.MessageType;
import app.util.io.PacketReader;
import app.util.io.PacketWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
            assertTrue(environment, environment.matches("environment client_version=2\\.2, client_timestart=\\d+, time_offset=-?\\d+, time_tzname=.+"));
            host.await(() -> host.service().getConnection());

            appliance.command("quit");
            assertEquals("quit answered: Appliance is closing.", host.awaitLine(appliance, "quit "));
        }
    }

    @Test
    public void atomsSetByTheApplianceAreReadBack() throws Exception {
        ClientEnvironment connection = new ClientEnvironment();
        PacketWriter atom = new PacketWriter();
        atom.writeByte(200);
        atom.writeString("pinned");
        connection.dispatch(new Message2(MessageType.thinControlSetAtom, atom.toByteArray()));

        assertEquals("pinned", connection.readAtomString(new PacketReader(new byte[] {(byte) 200})));
        assertEquals("", connection.readAtomString(new PacketReader(new byte[] {1})));
    }
}
