/*
 * Turns each version into an int array and compares the arrays position by position, padding the
 * shorter with zeros. The first differing position decides, and full equality means not newer.
 */
package com.renrotor.dns_changer.utils;

/** Compares dotted numeric versions such as {@code 1.10.2}. */
public final class Versions {

    private Versions() {
    }

    /**
     * Whether {@code latest} is a higher version than {@code current}, part by part; a missing part
     * counts as 0, so "1.2" equals "1.2.0". A blank or unreadable {@code latest} is never newer; a
     * blank or unreadable {@code current} counts as 0.
     */
    public static boolean isNewer(String latest, String current) {
        int[] offered = parse(latest);
        if (offered == null) return false;
        int[] installed = parse(current);
        // An unreadable current compares as all zeros, so a latest of 0.1 counts as newer and 0.0
        // does not.
        if (installed == null) installed = new int[0];

        for (int i = 0; i < Math.max(offered.length, installed.length); i++) {
            int a = i < offered.length ? offered[i] : 0;
            int b = i < installed.length ? installed[i] : 0;
            // For 1.0.10 against 1.0.0 the third parts differ, 10 > 0, so the result is true.
            if (a != b) return a > b;
        }
        return false;
    }

    private static int[] parse(String version) {
        if (version == null || version.isBlank()) return null;
        // parseInt rejects an empty part, as in 1..2, so one bad part makes the whole version
        // unreadable.
        String[] parts = version.trim().split("\\.");
        int[] numbers = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) numbers[i] = Integer.parseInt(parts[i]);
        } catch (NumberFormatException e) {
            return null;
        }
        return numbers;
    }
}
