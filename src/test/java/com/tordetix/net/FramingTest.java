/*
 * Sends packets of three sizes from a local GameServer to a NetworkConnection and one packet back,
 * checking that type and body come through each length encoding intact.
 */
package com.tordetix.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tordetix.android.PortTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.game.GameServer;

@RunWith(PortTestRunner.class)
public class FramingTest {
    @Test
    public void framesOfEachLengthKindCarryWholeBodiesBothWays() throws Exception {
        GameServer server = GameServer.start(null);
        NetworkConnection connection = new NetworkConnection(server.address());
        try {
            // The stand-in picks the 1-, 2- and 4-byte length kinds ('C', 'B', 'A') by size.
            byte[][] bodies = {GameServer.packet(3001, 5), GameServer.packet(3002, new byte[1000]),
                    GameServer.packet(3003, new byte[70000])};
            for (byte[] body : bodies) {
                // 1000 needs more than one length byte, and 70000 is more than the 65535 that two
                // bytes can hold, so each body uses a different kind.
                server.send(body);
                PacketBuffer message = connection.readMessage();
                assertEquals(GameServer.type(body), message.msgType);
                assertArrayEquals(body, message.data);
            }
            PacketBuffer out = new PacketBuffer(3004);
            out.writeInt(9);
            connection.writeMessage(out);
            // await waits up to 5000 ms for a packet of type 3004 and returns its body.
            assertArrayEquals(out.data, server.await(3004, 5000));
        } finally {
            // Both ends close even when an assertion fails, so no socket stays open for later
            // tests.
            connection.close();
            server.close();
        }
    }
}
