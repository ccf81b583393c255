/*
 * Finds physical Ethernet, Wi-Fi and mobile broadband adapters, reads their static DNS servers
 * from the registry, and writes DNS servers through SetInterfaceDnsSettings. listAdapters walks
 * the GetAdaptersAddresses linked list and keeps entries whose type is in SHOWN_TYPES, which
 * isHardware confirms through GetIfEntry2, and whose name matches GUID. The same GUID pattern
 * guards guid(), which packs an id into the struct that setStaticDns passes by value. Every native
 * call goes through call(), which unboxes the int status.
 */
package com.renrotor.dns_changer.windows;

import com.renrotor.dns_changer.model.NetworkAdapter;
import com.renrotor.dns_changer.utils.IpAddresses;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;
import static java.lang.foreign.ValueLayout.JAVA_SHORT;

/**
 * GetAdaptersAddresses (adapter inventory), GetIfEntry2 (hardware check) and
 * SetInterfaceDnsSettings (static DNS). Registry reads go through {@link WinRegistry}.
 */
public final class WinNetwork {

    /** {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX} — the form adapter names and the registry keys use. */
    public static final Pattern GUID = Pattern.compile(
            "\\{[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}}");

    private static final int NO_ERROR = 0;
    /**
     * Returned when the buffer is too small; the size argument is then overwritten with the length
     * required.
     */
    private static final int ERROR_BUFFER_OVERFLOW = 111;
    private static final int ERROR_NO_DATA = 232;

    private static final int AF_UNSPEC = 0;
    /**
     * Combined skip flags, so the list is returned without address lists; only header fields are
     * read.
     */
    private static final int GAA_SKIP_ADDRESS_LISTS = 0x000F;

    private static final int IF_TYPE_ETHERNET = 6;
    private static final int IF_TYPE_WIFI = 71;
    private static final int IF_TYPE_WWAN_GSM = 243;
    private static final int IF_TYPE_WWAN_CDMA = 244;

    private static final Set<Integer> SHOWN_TYPES = Set.of(
            IF_TYPE_ETHERNET, IF_TYPE_WIFI, IF_TYPE_WWAN_GSM, IF_TYPE_WWAN_CDMA);

    private static final int IF_OPER_STATUS_UP = 1;
    /**
     * A bit in the adapter's Flags field.
     */
    private static final int IP_ADAPTER_IPV6_ENABLED = 0x0100;

    // IP_ADAPTER_ADDRESSES_LH field offsets (64-bit).
    private static final long ADAPTER_SIZE = 448;
    /**
     * Offsets within each list entry; each entry is read through a view of ADAPTER_SIZE bytes.
     */
    private static final long ADAPTER_NEXT = 8;
    private static final long ADAPTER_NAME = 16;
    private static final long ADAPTER_FRIENDLY_NAME = 72;
    private static final long ADAPTER_FLAGS = 92;
    private static final long ADAPTER_IF_TYPE = 100;
    private static final long ADAPTER_OPER_STATUS = 104;
    private static final long ADAPTER_LUID = 224;

    // MIB_IF_ROW2 field offsets (64-bit).
    private static final long IF_ROW_SIZE = 1352;
    private static final long IF_ROW_LUID = 0;
    /**
     * The byte holding the interface flags; its lowest bit marks a hardware interface.
     */
    private static final long IF_ROW_FLAGS = 1152;
    private static final int HARDWARE_INTERFACE_BIT = 0x01;

    // DNS_INTERFACE_SETTINGS field offsets (64-bit).
    private static final long DNS_SETTINGS_SIZE = 64;
    private static final long DNS_SETTINGS_VERSION = 0;
    private static final long DNS_SETTINGS_FLAGS = 8;
    private static final long DNS_SETTINGS_NAME_SERVER = 24;

    private static final int DNS_INTERFACE_SETTINGS_VERSION1 = 1;
    private static final long DNS_SETTING_IPV6 = 0x0000000000000001L;
    private static final long DNS_SETTING_NAMESERVER = 0x0000000000000002L;

    /**
     * The trailing backslash lets the adapter GUID be appended directly to form the interface's
     * key.
     */
    private static final String IPV4_INTERFACES =
            "SYSTEM\\CurrentControlSet\\Services\\Tcpip\\Parameters\\Interfaces\\";
    private static final String IPV6_INTERFACES =
            "SYSTEM\\CurrentControlSet\\Services\\Tcpip6\\Parameters\\Interfaces\\";

    /** A GUID as the C struct that SetInterfaceDnsSettings takes by value. */
    static final StructLayout GUID_LAYOUT = MemoryLayout.structLayout(
            JAVA_INT.withName("Data1"),
            JAVA_SHORT.withName("Data2"),
            JAVA_SHORT.withName("Data3"),
            MemoryLayout.sequenceLayout(8, JAVA_BYTE).withName("Data4"));

    private WinNetwork() {
    }

    /** Physical Ethernet, Wi-Fi and mobile broadband adapters worth showing. */
    public static List<NetworkAdapter> listAdapters() {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment size = arena.allocate(JAVA_INT);
            // An initial guess of 15 KB; on overflow the call writes the required length back into
            // this segment.
            size.set(JAVA_INT, 0, 15 * 1024);

            // The table can grow between the size query and the call; retry a bounded number of times.
            int attempts = 0;
            MemorySegment buffer;
            int status;
            // Example: the first call overflows and reports 20000, so the second allocates 20000
            // bytes. After three overflows the status is still 111, and check throws.
            do {
                // The size is a ULONG, so it is widened as unsigned.
                buffer = arena.allocate(Integer.toUnsignedLong(size.get(JAVA_INT, 0)), 8);
                status = call(Native.GET_ADAPTERS_ADDRESSES,
                        AF_UNSPEC, GAA_SKIP_ADDRESS_LISTS, MemorySegment.NULL, buffer, size);
            } while (status == ERROR_BUFFER_OVERFLOW && ++attempts < 3);

            // No adapters at all gives an empty list rather than an error.
            if (status == ERROR_NO_DATA) {
                return List.of();
            }
            check(status, "GetAdaptersAddresses");

            List<NetworkAdapter> adapters = new ArrayList<>();
            MemorySegment current = buffer;
            while (!current.equals(MemorySegment.NULL)) {
                // Pointers read from native memory have zero length, so each entry is resized to
                // the struct size before its fields are read.
                MemorySegment data = current.reinterpret(ADAPTER_SIZE);
                int type = data.get(JAVA_INT, ADAPTER_IF_TYPE);
                long luid = data.get(JAVA_LONG, ADAPTER_LUID);

                if (SHOWN_TYPES.contains(type) && isHardware(arena, luid)) {
                    // AdapterName is a single-byte string; the unbounded view is read up to its
                    // NUL terminator.
                    String id = data.get(ADDRESS, ADAPTER_NAME).reinterpret(Long.MAX_VALUE)
                            .getString(0, StandardCharsets.US_ASCII);
                    String friendly = data.get(ADDRESS, ADAPTER_FRIENDLY_NAME).reinterpret(Long.MAX_VALUE)
                            .getString(0, StandardCharsets.UTF_16LE);
                    boolean up = data.get(JAVA_INT, ADAPTER_OPER_STATUS) == IF_OPER_STATUS_UP;
                    boolean ipv6Enabled = (data.get(JAVA_INT, ADAPTER_FLAGS) & IP_ADAPTER_IPV6_ENABLED) != 0;

                    // Only GUID-shaped ids are kept, so readStaticDns and guid() later receive ids
                    // they accept.
                    if (GUID.matcher(id).matches()) {
                        adapters.add(new NetworkAdapter(id, friendly, up, ipv6Enabled));
                    }
                }

                // The Next pointer; NULL ends the walk.
                current = data.get(ADDRESS, ADAPTER_NEXT);
            }
            return adapters;
        }
    }

    /**
     * The per-adapter static DNS servers, as stored in the {@code NameServer} value of the
     * interface's registry key.
     *
     * @return comma-separated addresses, or empty for automatic (DHCP) configuration
     */
    public static String readStaticDns(String adapterId, boolean ipv6) {
        String key = (ipv6 ? IPV6_INTERFACES : IPV4_INTERFACES) + adapterId;
        // A missing NameServer value yields the empty default.
        String raw = WinRegistry.readString(WinRegistry.Hive.LOCAL_MACHINE, key, "NameServer", "");

        return Arrays.stream(raw.split("[,\\s]+"))
                .filter(ipv6 ? IpAddresses::isIpv6 : IpAddresses::isIpv4)
                .collect(Collectors.joining(","));
    }

    /**
     * Sets the static DNS servers of an adapter through iphlpapi.dll's SetInterfaceDnsSettings.
     *
     * @param servers comma-separated addresses; empty selects automatic (DHCP) configuration
     * @return 0 when applied, otherwise the Win32 error
     */
    public static int setStaticDns(String adapterId, String servers, boolean ipv6) {
        try (Arena arena = Arena.ofConfined()) {
            // The zero-filled allocation leaves every field not set here at zero.
            MemorySegment settings = arena.allocate(DNS_SETTINGS_SIZE, 8);
            settings.set(JAVA_INT, DNS_SETTINGS_VERSION, DNS_INTERFACE_SETTINGS_VERSION1);
            // NAMESERVER marks NameServer as the only field being set, and the IPV6 bit selects
            // the address family.
            settings.set(JAVA_LONG, DNS_SETTINGS_FLAGS,
                    DNS_SETTING_NAMESERVER | (ipv6 ? DNS_SETTING_IPV6 : 0));

            // Even an empty string is allocated with its terminator, so the struct always points
            // to a valid wide string.
            MemorySegment nameServer = arena.allocateFrom(servers, StandardCharsets.UTF_16LE);
            settings.set(ADDRESS, DNS_SETTINGS_NAME_SERVER, nameServer);

            // The GUID struct is passed by value, matching GUID_LAYOUT in the descriptor; the
            // Win32 status is returned as is.
            return call(Native.SET_INTERFACE_DNS_SETTINGS, guid(arena, adapterId), settings);
        }
    }

    /** "{0424E889-D1D7-4A1F-B23C-4BDBE57EB7D0}" into the GUID_LAYOUT struct. */
    static MemorySegment guid(Arena arena, String adapterId) {
        if (!GUID.matcher(adapterId).matches()) {
            throw new IllegalArgumentException("Not an adapter GUID: " + adapterId);
        }
        // Removing the braces and dashes leaves 32 hex digits.
        String hex = adapterId.substring(1, adapterId.length() - 1).replace("-", "");

        MemorySegment guid = arena.allocate(GUID_LAYOUT);
        // parseLong is used because eight hex digits can exceed int, for example FFFFFFFF;
        // narrowing keeps the bit pattern.
        guid.set(JAVA_INT, 0, (int) Long.parseLong(hex.substring(0, 8), 16));
        // Values up to 0xFFFF fit in int and are narrowed to the unsigned-short bit pattern.
        guid.set(JAVA_SHORT, 4, (short) Integer.parseInt(hex.substring(8, 12), 16));
        guid.set(JAVA_SHORT, 6, (short) Integer.parseInt(hex.substring(12, 16), 16));
        for (int i = 0; i < 8; i++) {
            // Data4 keeps string order: for the example id, byte 0 is B2 and byte 1 is 3C.
            guid.set(JAVA_BYTE, 8 + i, (byte) Integer.parseInt(hex.substring(16 + 2 * i, 18 + 2 * i), 16));
        }
        return guid;
    }

    // ========== internals ==========

    private static boolean isHardware(Arena arena, long luid) {
        // Each row comes from the caller's arena, so rows accumulate until listAdapters returns.
        MemorySegment row = arena.allocate(IF_ROW_SIZE, 8);
        // GetIfEntry2 finds the row by the LUID set here.
        row.set(JAVA_LONG, IF_ROW_LUID, luid);
        // When the lookup fails, the adapter is treated as not hardware and is hidden.
        if (call(Native.GET_IF_ENTRY2, row) != NO_ERROR) {
            return false;
        }
        return (row.get(JAVA_BYTE, IF_ROW_FLAGS) & HARDWARE_INTERFACE_BIT) != 0;
    }

    private static void check(int status, String function) {
        if (status != NO_ERROR) {
            throw new IllegalStateException(function + " failed, Win32 error " + status);
        }
    }

    /** Invokes a downcall with boxed arguments; unchecked failures pass through unchanged. */
    private static int call(MethodHandle handle, Object... arguments) {
        try {
            // invokeWithArguments adapts the boxed varargs to the handle's types; checked
            // throwables are wrapped below.
            return (int) handle.invokeWithArguments(arguments);
        } catch (RuntimeException | Error propagateAsIs) {
            throw propagateAsIs;
        } catch (Throwable unexpected) {
            throw new IllegalStateException(unexpected);
        }
    }

    private static final class Native {
        private static final Linker LINKER = Linker.nativeLinker();
        /**
         * Loaded when Native is first used; a missing library or symbol fails that class
         * initialisation.
         */
        private static final SymbolLookup IPHLPAPI = SymbolLookup.libraryLookup("iphlpapi", Arena.global());

        static final MethodHandle GET_ADAPTERS_ADDRESSES = function("GetAdaptersAddresses", FunctionDescriptor.of(JAVA_INT,
                JAVA_INT, JAVA_INT, ADDRESS, ADDRESS, ADDRESS));

        static final MethodHandle GET_IF_ENTRY2 = function("GetIfEntry2",
                FunctionDescriptor.of(JAVA_INT, ADDRESS));

        static final MethodHandle SET_INTERFACE_DNS_SETTINGS = function("SetInterfaceDnsSettings",
                FunctionDescriptor.of(JAVA_INT, GUID_LAYOUT, ADDRESS));

        private static MethodHandle function(String name, FunctionDescriptor descriptor) {
            return LINKER.downcallHandle(IPHLPAPI.findOrThrow(name), descriptor);
        }
    }
}
