package com.renrotor.dns_changer.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

/** Binds 127.0.0.x port 53, so it runs as root, as CI does. */
class DnsProbeTest {

    @Test
    void answeringResolverGivesATimeAndSilenceGivesNone() throws IOException {
        try (DatagramSocket resolver = new DatagramSocket(new InetSocketAddress("127.0.0.9", 53))) {
            Thread.ofVirtual().start(() -> answer(resolver));

            assertTrue(DnsProbe.measure("127.0.0.9").isPresent());
        }
        // Nobody listens on 127.0.0.10, and a name is never looked up.
        assertFalse(DnsProbe.measure("127.0.0.10").isPresent());
        assertFalse(DnsProbe.measure("localhost").isPresent());
    }

    /** Answers each query first with a stray datagram, then with a reply to its id. */
    private static void answer(DatagramSocket resolver) {
        byte[] buffer = new byte[512];
        try {
            while (true) {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                resolver.receive(query);
                InetAddress from = query.getAddress();
                byte[] stray = query.getData().clone();
                stray[1] ^= 1;
                stray[2] |= (byte) 0x80;
                resolver.send(new DatagramPacket(stray, query.getLength(), from, query.getPort()));
                byte[] unanswered = query.getData().clone();
                resolver.send(new DatagramPacket(unanswered, query.getLength(), from, query.getPort()));
                byte[] reply = query.getData().clone();
                reply[2] |= (byte) 0x80;
                resolver.send(new DatagramPacket(reply, query.getLength(), from, query.getPort()));
            }
        } catch (IOException closed) {
            // the test is over
        }
    }
}
