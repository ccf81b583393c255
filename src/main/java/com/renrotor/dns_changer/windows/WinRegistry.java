/*
 * Reads, writes, deletes and lists Windows registry keys and values by calling advapi32
 * wide-character functions through the Java foreign function API. Each public operation opens a
 * confined arena and encodes its key and value names in it as NUL-terminated UTF-16LE strings. It
 * then calls a downcall handle through call, and check turns any status other than success into an
 * IllegalStateException. A missing key or value becomes false, a default, an empty array or a
 * silent no-op, while writes create the path instead. Two nested classes build system-information
 * and theme queries on readString and readInt.
 */
package com.renrotor.dns_changer.windows;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;

/**
 * A static-only utility; the private constructor keeps it from being instantiated.
 */
public final class WinRegistry {

    // ───────────────────────── Win32 constants ─────────────────────────────

    private static final int ERROR_SUCCESS      = 0;
    /**
     * Returned when a key or value along the path is absent; every public operation treats it as
     * the not-there case rather than an error.
     */
    private static final int ERROR_FILE_NOT_FOUND = 2;
    /**
     * The only status that ends the enumeration loop in listSubKeys.
     */
    private static final int ERROR_NO_MORE_ITEMS  = 259;

    /* REGSAM */
    private static final int KEY_READ  = 0x00020019;
    private static final int KEY_WRITE = 0x00020006;

    /* reg value types */
    private static final int REG_SZ    = 1;       // UTF-16 string
    private static final int REG_DWORD = 4;       // 32-bit integer

    /* RegGetValue restriction flags */
    private static final int RRF_RT_REG_SZ    = 0x00000002;
    /**
     * These flags restrict the accepted value type; a value stored with another type makes
     * RegGetValueW fail, and check turns that into an exception.
     */
    private static final int RRF_RT_REG_DWORD = 0x00000010;
    /**
     * Accepts every type, so it is used only for the existence test in valueExists.
     */
    private static final int RRF_RT_ANY       = 0x0000FFFF;

    /**
     * Counted in UTF-16 units; listSubKeys allocates twice this, 512 bytes, for its name buffer.
     */
    private static final int MAX_KEY_NAME_CHARS = 256; // incl. NUL

    // ───────────────────────── root keys ───────────────────────────────────

    public enum Hive {
        // HKEY values are sign-extended HKEY_* constants (__int32).
        CLASSES_ROOT(0x80000000),
        CURRENT_USER(0x80000001),
        LOCAL_MACHINE(0x80000002);

        /**
         * The int constructor argument widens to long with sign extension, so 0x80000002 becomes
         * address 0xFFFFFFFF80000002, passed as the HKEY argument.
         */
        private final MemorySegment handle;

        Hive(int rawHKey) {
            this.handle = MemorySegment.ofAddress(rawHKey);
        }
    }

    private WinRegistry() {
    }

    // ──────────────────────────── reading ──────────────────────────────────

    public static boolean isSupported() {
        // Reads only the os.name property and never touches Native, so calling it does not load
        // advapi32.
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    /** True when the subkey can be opened (write access not needed). */
    public static boolean keyExists(Hive root, String subKey) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment outKey = arena.allocate(ValueLayout.ADDRESS);
            // On success the opened handle is stored in outKey; an access-denied status throws
            // from check rather than returning false.
            int rc = call(Native.REG_OPEN_KEY_EX, root.handle, cstr(arena, subKey),
                    0, KEY_READ, outKey);
            if (rc == ERROR_FILE_NOT_FOUND) return false;
            check(rc);
            // The handle is needed only to prove the open worked, so it is closed at once.
            closeKey(outKey.get(ValueLayout.ADDRESS, 0));
            return true;
        }
    }

    /** True when the value exists (its data is not inspected). */
    public static boolean valueExists(Hive root, String subKey, String valueName) {
        try (Arena arena = Arena.ofConfined()) {
            // RRF_RT_ANY with NULL pvData/pcbData just checks for existence.
            int rc = call(Native.REG_GET_VALUE, root.handle, cstr(arena, subKey),
                    cstr(arena, valueName), RRF_RT_ANY,
                    MemorySegment.NULL, MemorySegment.NULL, MemorySegment.NULL);
            // Both a missing subkey and a missing value yield ERROR_FILE_NOT_FOUND, so either
            // reports false.
            if (rc == ERROR_FILE_NOT_FOUND) return false;
            check(rc);
            return true;
        }
    }

    /** Reads a REG_SZ value. */
    public static String readString(Hive root, String subKey, String valueName,
                                    String defaultValue) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment pSubKey = cstr(arena, subKey);
            MemorySegment pValue  = cstr(arena, valueName);
            MemorySegment pcb     = arena.allocate(ValueLayout.JAVA_INT);

            // The first call passes no buffer, so RegGetValueW only stores the needed byte count
            // in pcb.
            int rc = call(Native.REG_GET_VALUE, root.handle, pSubKey, pValue,
                    RRF_RT_REG_SZ, MemorySegment.NULL, MemorySegment.NULL, pcb);
            if (rc == ERROR_FILE_NOT_FOUND) return defaultValue;
            check(rc);

            // pcb now holds the required size in bytes (includes the NUL).
            MemorySegment buffer = arena.allocate(pcb.get(ValueLayout.JAVA_INT, 0));
            // The second call fills the buffer sized by the first; if the value grew between the
            // two calls, the status is nonzero and check throws.
            check(call(Native.REG_GET_VALUE, root.handle, pSubKey, pValue,
                    RRF_RT_REG_SZ, MemorySegment.NULL, buffer, pcb));
            // getString stops at the first NUL, so the terminator counted in pcb is dropped; for
            // example, "abc" needs 8 bytes and returns three characters.
            return buffer.getString(0, StandardCharsets.UTF_16LE);
        }
    }

    public static String readUserString(String subKey, String valueName,
                                        String defaultValue) {
        return readString(Hive.CURRENT_USER, subKey, valueName, defaultValue);
    }

    /** Reads a REG_DWORD value. */
    public static int readInt(Hive root, String subKey, String valueName,
                              int defaultValue) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment data = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment pcb  = arena.allocate(ValueLayout.JAVA_INT);
            // pcb must hold the buffer capacity on entry, 4 bytes for a DWORD; RegGetValueW
            // overwrites it with the bytes actually written.
            pcb.set(ValueLayout.JAVA_INT, 0, (int) ValueLayout.JAVA_INT.byteSize());

            int rc = call(Native.REG_GET_VALUE, root.handle, cstr(arena, subKey),
                    cstr(arena, valueName), RRF_RT_REG_DWORD,
                    MemorySegment.NULL, data, pcb);
            if (rc == ERROR_FILE_NOT_FOUND) return defaultValue;
            check(rc);
            return data.get(ValueLayout.JAVA_INT, 0);
        }
    }

    public static int readUserInt(String subKey, String valueName, int defaultValue) {
        return readInt(Hive.CURRENT_USER, subKey, valueName, defaultValue);
    }

    // ──────────────────────────── writing ──────────────────────────────────

    /** Writes a REG_SZ value, creating the subkey path if needed. */
    public static void writeString(Hive root, String subKey, String valueName,
                                   String value) {
        try (Arena arena = Arena.ofConfined()) {
            // cstr includes the UTF-16 terminator, so the size passed on is (length + 1) * 2
            // bytes, for example 8 for "abc".
            writeValue(arena, root, subKey, valueName, REG_SZ, cstr(arena, value));
        }
    }

    public static void writeUserString(String subKey, String valueName, String value) {
        writeString(Hive.CURRENT_USER, subKey, valueName, value);
    }

    /** Writes a REG_DWORD value, creating the subkey path if needed. */
    public static void writeInt(Hive root, String subKey, String valueName, int value) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment data = arena.allocate(ValueLayout.JAVA_INT);
            data.set(ValueLayout.JAVA_INT, 0, value);
            writeValue(arena, root, subKey, valueName, REG_DWORD, data);
        }
    }

    public static void writeUserInt(String subKey, String valueName, int value) {
        writeInt(Hive.CURRENT_USER, subKey, valueName, value);
    }

    // ───────────────────────── delete & enumerate ──────────────────────────

    /** Deletes a single value; silently succeeds when it does not exist. */
    public static void deleteValue(Hive root, String subKey, String valueName) {
        try (Arena arena = Arena.ofConfined()) {
            // The value is removed through the root and subkey path without opening a handle here;
            // any failure other than a missing key or value throws.
            int rc = call(Native.REG_DELETE_KEY_VALUE, root.handle,
                    cstr(arena, subKey), cstr(arena, valueName));
            if (rc != ERROR_FILE_NOT_FOUND) check(rc);
        }
    }

    /** Deletes a subkey that has no subkeys of its own; a missing key is ignored. */
    public static void deleteKey(Hive root, String subKey) {
        try (Arena arena = Arena.ofConfined()) {
            int rc = call(Native.REG_DELETE_KEY, root.handle, cstr(arena, subKey));
            if (rc != ERROR_FILE_NOT_FOUND) check(rc);
        }
    }

    /** Names of the key's immediate subkeys (empty array when none/missing). */
    public static String[] listSubKeys(Hive root, String subKey) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment opened = arena.allocate(ValueLayout.ADDRESS);
            int rc = call(Native.REG_OPEN_KEY_EX, root.handle, cstr(arena, subKey),
                    0, KEY_READ, opened);
            // Only a missing key gives the empty array; other failures, such as access denied,
            // throw.
            if (rc == ERROR_FILE_NOT_FOUND) return new String[0];
            check(rc);

            MemorySegment key = opened.get(ValueLayout.ADDRESS, 0);
            try {
                List<String> names = new ArrayList<>();
                // One 512-byte buffer is reused for every name, since each name is copied out
                // before the next call.
                MemorySegment nameBuf = arena.allocate(MAX_KEY_NAME_CHARS * 2L);
                MemorySegment nameLen = arena.allocate(ValueLayout.JAVA_INT);
                for (int i = 0; ; i++) {
                    // RegEnumKeyExW overwrites nameLen with the length it returned, so it is reset
                    // to full capacity before each call; otherwise a short earlier name would
                    // leave too little room for a longer later one.
                    nameLen.set(ValueLayout.JAVA_INT, 0, MAX_KEY_NAME_CHARS);
                    // The index counts up from 0, and the loop ends only on ERROR_NO_MORE_ITEMS;
                    // any other nonzero status throws.
                    rc = call(Native.REG_ENUM_KEY_EX, key, i, nameBuf, nameLen,
                            MemorySegment.NULL, MemorySegment.NULL,
                            MemorySegment.NULL, MemorySegment.NULL);
                    if (rc == ERROR_NO_MORE_ITEMS) break;
                    check(rc);
                    // The name is read up to the NUL terminator that RegEnumKeyExW writes after
                    // it.
                    names.add(nameBuf.getString(0, StandardCharsets.UTF_16LE));
                }
                return names.toArray(new String[0]);
            } finally {
                // Runs even when check throws mid-loop, so the handle is closed before the arena
                // is released.
                closeKey(key);
            }
        }
    }

    // ──────────────────────────── internals ─────────────────────────────────

    private static void writeValue(Arena arena, Hive root, String subKey,
                                   String valueName, int type, MemorySegment data) {
        // RegCreateKeyExW opens the subkey or creates each missing level of the path and stores
        // the handle in outKey; the caller's arena also owns data, so it must stay open for the
        // whole call.
        MemorySegment outKey = arena.allocate(ValueLayout.ADDRESS);
        check(call(Native.REG_CREATE_KEY_EX, root.handle, cstr(arena, subKey), 0,
                MemorySegment.NULL, 0, KEY_WRITE, MemorySegment.NULL,
                outKey, MemorySegment.NULL));
        MemorySegment key = outKey.get(ValueLayout.ADDRESS, 0);
        try {
            // The byte count comes from the segment itself: 4 for a DWORD, or the full terminated
            // string for REG_SZ.
            check(call(Native.REG_SET_VALUE_EX, key, cstr(arena, valueName), 0,
                    type, data, (int) data.byteSize()));
        } finally {
            // Closed on both success and failure of the set call.
            closeKey(key);
        }
    }

    private static void closeKey(MemorySegment key) {
        // The return code is discarded, so a failed close is not reported.
        call(Native.REG_CLOSE_KEY, key);
    }

    private static MemorySegment cstr(Arena arena, String value) {
        // allocateFrom appends a terminator as wide as the charset's unit, here two zero bytes.
        return arena.allocateFrom(value, StandardCharsets.UTF_16LE);
    }

    private static void check(int rc) {
        if (rc != ERROR_SUCCESS) {
            // The message carries the raw Win32 status code for diagnosis.
            throw new IllegalStateException("Registry call failed, Win32 error " + rc);
        }
    }

    /**
     * Boxes the arguments and invokes the handle; the int cast matches the JAVA_INT return type of
     * every descriptor, and checked throwables are wrapped while runtime exceptions and errors
     * pass through unchanged.
     */
    private static int call(MethodHandle function, Object... args) {
        try {
            return (int) function.invokeWithArguments(args);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    // ─────────────────────── function bindings ─────────────────────────

    private static final class Native {
        /**
         * Static fields of this holder initialize on the first use of any handle, which loads
         * advapi32 and resolves all eight symbols; a failure there surfaces from that first
         * registry call, and the global arena keeps the library loaded for the life of the
         * process.
         */
        private static final Linker LINKER = Linker.nativeLinker();
        private static final SymbolLookup ADVAPI32 =
                SymbolLookup.libraryLookup("advapi32", Arena.global());

        /**
         * Mirrors RegOpenKeyExW(hKey, lpSubKey, ulOptions, samDesired, phkResult); handles and
         * pointers map to ADDRESS and DWORDs to JAVA_INT.
         */
        static final MethodHandle REG_OPEN_KEY_EX = function("RegOpenKeyExW",
                FunctionDescriptor.of(JAVA_INT,
                        ADDRESS, ADDRESS, JAVA_INT, JAVA_INT, ADDRESS));
        // (HKEY, lpSubKey, Reserved, lpClass, dwOptions, samDesired,
        //  lpSecurityAttributes, phkResult, lpdwDisposition)
        static final MethodHandle REG_CREATE_KEY_EX = function("RegCreateKeyExW",
                FunctionDescriptor.of(JAVA_INT,
                        ADDRESS, ADDRESS, JAVA_INT, ADDRESS, JAVA_INT,
                        JAVA_INT, ADDRESS, ADDRESS, ADDRESS));
        /**
         * Mirrors RegGetValueW(hkey, lpSubKey, lpValue, dwFlags, pdwType, pvData, pcbData); the
         * callers here always pass NULL for pdwType.
         */
        static final MethodHandle REG_GET_VALUE = function("RegGetValueW",
                FunctionDescriptor.of(JAVA_INT,
                        ADDRESS, ADDRESS, ADDRESS, JAVA_INT, ADDRESS, ADDRESS, ADDRESS));
        static final MethodHandle REG_SET_VALUE_EX = function("RegSetValueExW",
                FunctionDescriptor.of(JAVA_INT,
                        ADDRESS, ADDRESS, JAVA_INT, JAVA_INT, ADDRESS, JAVA_INT));
        static final MethodHandle REG_DELETE_KEY_VALUE = function("RegDeleteKeyValueW",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS));
        static final MethodHandle REG_DELETE_KEY = function("RegDeleteKeyW",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS));
        /**
         * Mirrors RegEnumKeyExW(hKey, dwIndex, lpName, lpcchName, lpReserved, lpClass, lpcchClass,
         * lpftLastWriteTime); only the name and its length are used.
         */
        static final MethodHandle REG_ENUM_KEY_EX = function("RegEnumKeyExW",
                FunctionDescriptor.of(JAVA_INT,
                        ADDRESS, JAVA_INT, ADDRESS, ADDRESS, ADDRESS,
                        ADDRESS, ADDRESS, ADDRESS));
        static final MethodHandle REG_CLOSE_KEY = function("RegCloseKey",
                FunctionDescriptor.of(JAVA_INT, ADDRESS));

        private static MethodHandle function(String name, FunctionDescriptor signature) {
            // findOrThrow throws NoSuchElementException when the library exports no symbol with
            // that name.
            return LINKER.downcallHandle(ADVAPI32.findOrThrow(name), signature);
        }
    }

    /**
     * Read-only string queries under HKEY_LOCAL_MACHINE: a missing value returns "unknown", or an
     * empty string for the owner, while access or type errors still throw from readString.
     */
    public final class WinSystemInfo {

        private static final String CURRENT_VERSION =
                "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";

        private WinSystemInfo() {
        }

        public static String getProductName() {
            return readString(Hive.LOCAL_MACHINE, CURRENT_VERSION, "ProductName", "unknown");
        }

        public static String getVersion() {
            return readString(Hive.LOCAL_MACHINE, CURRENT_VERSION, "CurrentVersion", "unknown");
        }

        public static String getBuild() {
            return readString(Hive.LOCAL_MACHINE, CURRENT_VERSION, "CurrentBuild", "unknown");
        }

        public static String getDisplayVersion() {
            return readString(Hive.LOCAL_MACHINE, CURRENT_VERSION, "DisplayVersion", "unknown");
        }

        public static String getRegisteredOwner() {
            return readString(Hive.LOCAL_MACHINE, CURRENT_VERSION, "RegisteredOwner", "");
        }

        /**
         * Reads only the entry under subkey 0 of CentralProcessor.
         */
        public static String getProcessorName() {
            return readString(Hive.LOCAL_MACHINE,
                    "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
                    "ProcessorNameString", "unknown");
        }

        public static String getSystemManufacturer() {
            return readString(Hive.LOCAL_MACHINE,
                    "HARDWARE\\DESCRIPTION\\System\\BIOS",
                    "SystemManufacturer", "unknown");
        }

        public static String getSystemProductName() {
            return readString(Hive.LOCAL_MACHINE,
                    "HARDWARE\\DESCRIPTION\\System\\BIOS",
                    "SystemProductName", "unknown");
        }
    }

    /**
     * Per-user theme queries under HKEY_CURRENT_USER, built on readInt.
     */
    public final class WinTheme {

        private static final String PERSONALIZE =
                "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize";

        private static final String ACCENT =
                "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Accent";

        private WinTheme() {
        }

        public static boolean isAppsLightTheme() {
            // A missing value defaults to 1 and so reports light; any stored value other than 1
            // counts as not light.
            return readInt(Hive.CURRENT_USER, PERSONALIZE,
                    "AppsUseLightTheme", 1) == 1;
        }

        public static boolean isSystemLightTheme() {
            return readInt(Hive.CURRENT_USER, PERSONALIZE,
                    "SystemUsesLightTheme", 1) == 1;
        }

        /**
         * Defined as the negation, so a missing value reports not dark.
         */
        public static boolean isAppsDarkTheme() {
            return !isAppsLightTheme();
        }

        public static int getAccentColor() {
            // Returns 0 when the value is missing, which getAccentColorHex formats as #000000.
            return readInt(Hive.CURRENT_USER, ACCENT,
                    "AccentColorMenu", 0);
        }

        public static String getAccentColorHex() {
            int abgr = getAccentColor();

            // The low byte is red, then green, then blue, and the top byte is dropped; for
            // example, 0xFFD77800 gives r 0x00, g 0x78, b 0xD7 and "#0078D7", since the mask
            // removes the sign bits that >> copies down.
            int r = abgr & 0xFF;
            int g = (abgr >> 8) & 0xFF;
            int b = (abgr >> 16) & 0xFF;

            return String.format("#%02X%02X%02X", r, g, b);
        }
    }
}
