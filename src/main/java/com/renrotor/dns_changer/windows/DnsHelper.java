package com.renrotor.dns_changer.windows;

import com.renrotor.dns_changer.utils.IpAddresses;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

/**
 * The child half of an elevated-mode run: it applies a whole batch of DNS changes and reports the
 * outcome through its exit code.
 *
 * <p>A batch is undoable as a whole: if one adapter's IPv4 or IPv6 change fails, the changes already
 * made are rolled back before exiting, so the user never keeps a half-applied selection.
 */
public final class DnsHelper {

    /**
     * Must be the first argument; parse rejects any vector that starts with anything else.
     */
    public static final String FLAG = "--dns-helper";

    /**
     * Same value as Win32 NO_ERROR from setStaticDns, so a failing Win32 status is passed out as
     * the exit code unchanged.
     */
    public static final int EXIT_OK = 0;

    /** ERROR_INVALID_PARAMETER — the argument vector was not one this helper would ever be given. */
    public static final int EXIT_BAD_ARGUMENTS = 87;

    /** Returned when anything escapes the apply step. */
    public static final int EXIT_INTERNAL_ERROR = 1627;

    /** What keep / auto mean in the argument vector. */
    public static final String AUTO = "auto";
    public static final String KEEP = "keep";

    /** One adapter's instructions, in the shape the protocol carries them. */
    private record Change(String adapterId, String v4, String v6) {}

    private DnsHelper() {
    }

    /** @return the code to exit with */
    public static int run(String[] arguments) {
        List<Change> changes = parse(arguments);
        if (changes == null) {
            return EXIT_BAD_ARGUMENTS;
        }
        try {
            // LinkageError is caught too, since a failed native library or symbol lookup in a
            // static initializer surfaces as one.
            return apply(changes);
        } catch (RuntimeException | LinkageError broken) {
            return EXIT_INTERNAL_ERROR;
        }
    }

    private static int apply(List<Change> changes) {
        Deque<Change> done = new ArrayDeque<>();

        for (Change change : changes) {
            if (!change.v4().equals(KEEP)) {
                // Read before writing so rollBack can restore it; an empty result means automatic
                // and is already in setStaticDns form.
                String previous = WinNetwork.readStaticDns(change.adapterId(), false);
                int code = WinNetwork.setStaticDns(change.adapterId(), servers(change.v4()), false);
                if (code != EXIT_OK) {
                    // Only changes recorded in done are undone; the failing change itself was
                    // never pushed.
                    rollBack(done);
                    return code;
                }
                // The record is reused here: v4 holds the previous server list, not a protocol
                // value like auto or keep, and v6 is keep, so rollBack leaves IPv6 alone.
                done.push(new Change(change.adapterId(), previous, KEEP));
            }
            if (!change.v6().equals(KEEP)) {
                String previous = WinNetwork.readStaticDns(change.adapterId(), true);
                int code = WinNetwork.setStaticDns(change.adapterId(), servers(change.v6()), true);
                if (code != EXIT_OK) {
                    rollBack(done);
                    return code;
                }
                // Here v6 holds the previous IPv6 list and v4 is keep.
                done.push(new Change(change.adapterId(), KEEP, previous));
            }
        }
        return EXIT_OK;
    }

    private static void rollBack(Deque<Change> done) {
        // push adds at the head and iteration starts there, so the newest change is undone first.
        for (Change change : done) {
            // A previous list is raw, so it does not go through servers(); keep marks the side that
            // was not changed.
            if (!change.v4().equals(KEEP)) {
                WinNetwork.setStaticDns(change.adapterId(), change.v4(), false);
            }
            if (!change.v6().equals(KEEP)) {
                WinNetwork.setStaticDns(change.adapterId(), change.v6(), true);
            }
        }
    }

    /** auto is spelled as an empty server list, which selects automatic configuration. */
    private static String servers(String value) {
        return value.equals(AUTO) ? "" : value;
    }

    /**
     * <pre>{@code
     * invocation  = FLAG { arg-guid arg-v4 arg-v6 }   ; n >= 1 triples
     * arg-guid    = "{" hex8 "-" hex4 "-" hex4 "-" hex4 "-" hex12 "}"
     * arg-v4      = "auto" / "keep" / ip4 *( "," ip4 )
     * arg-v6      = "auto" / "keep" / ip6 *( "," ip6 )
     * }</pre>
     */
    private static List<Change> parse(String[] arguments) {
        // The flag plus whole triples: 4 arguments is one adapter and 7 is two, while 5 or 6 is
        // rejected.
        if (arguments.length < 4 || !arguments[0].equals(FLAG)
                || (arguments.length - 1) % 3 != 0) {
            return null;
        }

        List<Change> changes = new ArrayList<>();
        for (int i = 1; i < arguments.length; i += 3) {
            String adapterId = arguments[i];
            String v4 = arguments[i + 1];
            String v6 = arguments[i + 2];

            // One bad triple rejects the whole batch before any change is made.
            if (!WinNetwork.GUID.matcher(adapterId).matches()
                    || !isValue(v4, IpAddresses::isIpv4)
                    || !isValue(v6, IpAddresses::isIpv6)) {
                return null;
            }
            changes.add(new Change(adapterId, v4, v6));
        }
        return changes;
    }

    private static boolean isValue(String value, Predicate<String> isAddress) {
        if (value.equals(AUTO) || value.equals(KEEP)) {
            return true;
        }
        for (String address : value.split(",", -1)) {
            if (!isAddress.test(address)) {
                return false;
            }
        }
        return true;
    }
}
