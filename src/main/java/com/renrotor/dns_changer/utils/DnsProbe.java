package com.renrotor.dns_changer.utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.OptionalInt;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Measures a resolver's response time by sending plain DNS queries to it
 * over UDP.
 */
public final class DnsProbe {

    /**
     * QUERY_NAME is encoded as 16 name bytes, so a query is 12 + 16 + 4 = 32 bytes and fits the
     * 64-byte buffer in query().
     */
    private static final String QUERY_NAME = "www.google.com";
    private static final int ATTEMPTS = 3;
    private static final int TIMEOUT_MS = 1500;
    private static final int DNS_PORT = 53;

    private DnsProbe() {
    }

    /**
     * Gets the best round-trip time of a few UDP queries to the resolver in milliseconds.
     *
     * @param ipv4 the resolver's IPv4 address
     * @return the fastest measured round-trip, or empty when the resolver did not answer
     */
    public static OptionalInt measure(String ipv4) {
        if (! IpAddresses.isIpv4(ipv4)) {
            return OptionalInt.empty();
        }
        long best = Long.MAX_VALUE;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            InetAddress server = InetAddress.getByName(ipv4);
            int timeouts = 0;
            // Two timeouts end the probe early, so a silent resolver costs about 2 × 1500 ms
            // rather than 3 × 1500 ms.
            for (int attempt = 0; attempt < ATTEMPTS && timeouts < 2; attempt++) {
                // A fresh 16-bit id per attempt lets a late reply to an earlier attempt be told
                // apart and skipped.
                int id = ThreadLocalRandom.current().nextInt(1 << 16);
                byte[] query = query(id);
                // 512 bytes is the classic UDP DNS message size; a longer reply is cut, but only
                // the 12-byte header is read.
                byte[] answer = new byte[512];
                DatagramPacket reply = new DatagramPacket(answer, answer.length);

                long start = System.nanoTime();
                socket.send(new DatagramPacket(query, query.length, server, DNS_PORT));
                try {
                    // Datagrams that are not our answer are dropped and receive is called again;
                    // each receive waits up to TIMEOUT_MS on its own.
                    do {
                        socket.receive(reply);
                    } while (! isAnswerTo(id, answer, reply.getLength()));
                    best = Math.min(best, System.nanoTime() - start);
                } catch (SocketTimeoutException timeout) {
                    // one lost datagram must not turn into a false "unreachable"
                    timeouts++;
                }
            }
        } catch (IOException exception) {
            return OptionalInt.empty();
        }
        return best == Long.MAX_VALUE
                ? OptionalInt.empty()
                : OptionalInt.of((int) Math.max(1, best / 1_000_000));
    }

    /** An A query for {@link #QUERY_NAME}, recursion desired. */
    static byte[] query(int id) {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        buffer.putShort((short) id);        // transaction id
        // 0x0100 sets only the recursion-desired bit, with opcode 0 (standard query).
        buffer.putShort((short) 0x0100);    // standard query, recursion desired
        buffer.putShort((short) 1);         // one question
        buffer.putShort((short) 0);         // no answers
        buffer.putShort((short) 0);         // no authority records
        buffer.putShort((short) 0);         // no additional records
        for (String label : QUERY_NAME.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            buffer.put((byte) bytes.length);
            buffer.put(bytes);
        }
        buffer.put((byte) 0);               // end of the name
        buffer.putShort((short) 1);         // type A
        buffer.putShort((short) 1);         // class IN
        byte[] packet = new byte[buffer.position()];
        buffer.flip();
        buffer.get(packet);
        return packet;
    }

    /** True when {@code datagram} is a response carrying the matching id. */
    private static boolean isAnswerTo(int id, byte[] datagram, int length) {
        // Shorter than the 12-byte DNS header, so it cannot carry an id and flags.
        if (length < 12) {
            return false;
        }
        int answerId = ((datagram[0] & 0xFF) << 8) | (datagram[1] & 0xFF);
        // The top bit of the third byte is the QR flag, set only on responses.
        boolean isResponse = (datagram[2] & 0x80) != 0;
        return answerId == id && isResponse;
    }
}
