/*
 * Checks whether a string has the written form of an IPv4 or IPv6 address, using patterns and
 * counting only. For IPv6 the text is split at its single "::" and countGroups counts 16-bit
 * groups on each side; countGroups reuses the IPv4 check for an embedded IPv4 ending.
 */
package com.renrotor.dns_changer.utils;

import java.util.regex.Pattern;

/**
 * Text checks of IP addresses. Nothing here resolves a name: a string is an address only by its
 * form.
 */
public final class IpAddresses {

    /** One decimal octet, 0 to 255, without a leading zero. */
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    private static final Pattern IPV4 = Pattern.compile(OCTET + "(\\." + OCTET + "){3}");

    private static final Pattern HEX_GROUP = Pattern.compile("[0-9A-Fa-f]{1,4}");

    private IpAddresses() {
    }

    /** Whether {@code text} is one dotted-quad IPv4 address, such as {@code 1.1.1.1}. */
    public static boolean isIpv4(String text) {
        return IPV4.matcher(text).matches();
    }

    /**
     * Whether {@code text} is one IPv6 address in a standard text form: eight hex groups, or fewer
     * with one {@code ::}, the last two groups optionally written as an IPv4 address.
     */
    public static boolean isIpv6(String text) {
        int gap = text.indexOf("::");
        // "::" stands at most once.
        if (gap >= 0 && text.indexOf("::", gap + 1) >= 0) return false;

        String head = gap >= 0 ? text.substring(0, gap) : text;
        String tail = gap >= 0 ? text.substring(gap + 2) : "";
        // Only the final run may end in IPv4: the whole text when there is no "::", otherwise the
        // tail, never the head.
        int groups = countGroups(head, gap < 0);
        int tailGroups = gap >= 0 ? countGroups(tail, true) : 0;
        if (groups < 0 || tailGroups < 0) return false;
        // Without "::" all eight groups are written; "::" stands for at least one zero group.
        return gap < 0 ? groups == 8 : groups + tailGroups <= 7;
    }

    /**
     * The number of 16-bit groups in a colon-separated run, an IPv4 ending counting two where
     * {@code last} allows one; -1 when the run is malformed.
     */
    private static int countGroups(String run, boolean last) {
        // An empty run is what "::" leaves at an edge, as in ::1, and it counts 0.
        if (run.isEmpty()) return 0;
        // The -1 limit keeps empty parts, so a stray colon at either end leaves an empty part that
        // fails HEX_GROUP.
        String[] parts = run.split(":", -1);
        int groups = 0;
        for (int i = 0; i < parts.length; i++) {
            if (last && i == parts.length - 1 && isIpv4(parts[i])) {
                groups += 2;
            } else if (HEX_GROUP.matcher(parts[i]).matches()) {
                groups++;
            } else {
                return -1;
            }
        }
        return groups;
    }
}
