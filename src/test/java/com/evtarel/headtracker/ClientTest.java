/*
 * Runs Client over a real loopback socket. It checks what send puts on the wire, that a second
 * client on a taken port sets inuse, and how buildSendingArray lays out angles and the frame
 * counter.
 */
package com.evtarel.headtracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    static final byte[] LOOPBACK = {127, 0, 0, 1};

    @Test
    public void sendDeliversLittleEndianDoublesAndAHeldPortIsInuse() throws Exception {
        // The port is free when picked, so this client can bind it.
        int port = HeadTrackerTest.freePort();
        Client client = new Client(LOOPBACK, port);
        double[] values = {1.5, -2, 3, 180, -90.25, 45, 7};
        client.send(values);
        // HeadTrackerTest.receive reads from this client's own socket and decodes seven
        // little-endian doubles.
        assertArrayEquals(values, HeadTrackerTest.receive(client), 0);
        assertFalse(client.inuse);
        // The first client still holds the port, so the second one finds it taken.
        Client second = new Client(LOOPBACK, port);
        assertTrue(second.inuse);
        second.close();
        client.close();
    }

    @Test
    public void buildSendingArrayGivesDegreesInTheirSlotsAndCountsFrames() throws Exception {
        Client client = new Client(LOOPBACK, HeadTrackerTest.freePort());
        client.setYaw(Math.PI);
        client.setPitch(-Math.PI / 2);
        client.setRoll(Math.PI / 4);
        // Radians go in and degrees come out: π gives 180 in slot 3, −π/2 gives −90 in slot 4 and
        // π/4 gives 45 in slot 5. Slot 6 reads 0 on the first build.
        assertArrayEquals(new double[]{0, 0, 0, 180, -90, 45, 0}, client.buildSendingArray(), 1e-9);
        client.setYaw(1);
        // The next build after a change raises the counter in slot 6 to 1.
        assertEquals(1, client.buildSendingArray()[6], 0);
        client.close();
    }
}
