/*
 * Launches a program elevated through ShellExecuteExW with the "runas" verb and a hidden window,
 * blocks until it exits and returns its exit code. runAsAdminAndWait fills a SHELLEXECUTEINFOW
 * struct in a confined arena, using joinArguments to build the command line and wide() for each
 * string, then calls through the downcall handles in Native. All native memory lives only for that
 * one call, and the process handle the shell returns is closed before the method returns.
 */
package com.renrotor.dns_changer.windows;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.VarHandle;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;

/** Starts processes through the shell ({@code runas}) with a hidden window, and waits for them. */
public final class WinElevation {

    /** Returned by the shell when UAC is declined: ERROR_CANCELLED. */
    public static final int ERROR_CANCELLED = 1223;

    /** ShellExecuteExW rejected the request. */
    public static final class ElevationException extends RuntimeException {

        /**
         * The Win32 error captured from GetLastError, or 0 when the shell reported success but
         * gave back no process handle.
         */
        private final int errorCode;

        ElevationException(int errorCode) {
            super("Could not start as administrator, Win32 error " + errorCode);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    // SHELLEXECUTEINFOW field offsets (64-bit layout).
    private static final long INFO_SIZE = 112;
    private static final long INFO_MASK = 4;
    private static final long INFO_VERB = 16;
    private static final long INFO_FILE = 24;
    private static final long INFO_PARAMETERS = 32;
    private static final long INFO_DIRECTORY = 40;
    private static final long INFO_SHOW = 48;
    private static final long INFO_PROCESS = 104;

    /**
     * Makes the shell return hProcess, which is needed for the wait and the exit-code query;
     * without it the field stays zero and the launch is reported as ElevationException(0).
     */
    private static final int SEE_MASK_NOCLOSEPROCESS = 0x00000040;

    /** Waits for the launch to complete before ShellExecuteExW returns. */
    private static final int SEE_MASK_NOASYNC = 0x00000100;

    /**
     * Suppresses the shell's error dialogs so that failures come back only as an error code.
     */
    private static final int SEE_MASK_FLAG_NO_UI = 0x00000400;
    private static final int SW_HIDE = 0;
    /**
     * Passed as a signed int, so -1 has the bit pattern 0xFFFFFFFF.
     */
    private static final int INFINITE = -1;

    private WinElevation() {
    }

    /**
     * Launches {@code program} elevated with a hidden window and waits for it to exit.
     *
     * @param workingDirectory where the elevated process starts
     * @return the child's exit code, or -1 if it could not be read
     * @throws ElevationException the shell refused, for example because the user declined UAC
     *                            ({@link #ERROR_CANCELLED})
     */
    public static int runAsAdminAndWait(String program, List<String> arguments,
                                        String workingDirectory) {
        // The arena frees the struct and every string when it closes, which happens only after the
        // child has exited and its handle is closed; being confined, it must stay on this thread.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment info = arena.allocate(INFO_SIZE, 8);
            // cbSize, the struct's first field, is set to the whole 112-byte size.
            info.set(JAVA_INT, 0, (int) INFO_SIZE);
            info.set(JAVA_INT, INFO_MASK, SEE_MASK_NOCLOSEPROCESS | SEE_MASK_FLAG_NO_UI | SEE_MASK_NOASYNC);
            info.set(ADDRESS, INFO_VERB, wide(arena, "runas"));
            info.set(ADDRESS, INFO_FILE, wide(arena, program));
            info.set(ADDRESS, INFO_PARAMETERS, wide(arena, joinArguments(arguments)));
            info.set(ADDRESS, INFO_DIRECTORY, wide(arena, workingDirectory));
            info.set(JAVA_INT, INFO_SHOW, SW_HIDE);

            // The state segment comes first because captureCallState adds a leading parameter to
            // the handle; invokeExact needs the exact int return and MemorySegment argument types.
            MemorySegment callState = arena.allocate(Native.CALL_STATE);
            int created = (int) Native.SHELL_EXECUTE_EX.invokeExact(callState, info);
            if (created == 0) {
                throw new ElevationException((int) Native.LAST_ERROR.get(callState, 0L));
            }

            // The allocation is zero-filled, so this reads NULL unless the shell stored a handle.
            MemorySegment process = info.get(ADDRESS, INFO_PROCESS);
            if (process.equals(MemorySegment.NULL)) {
                throw new ElevationException(0);
            }

            try {
                // The wait's return value is not inspected; the call only blocks until the child
                // ends.
                int ignored = (int) Native.WAIT_FOR_SINGLE_OBJECT.invokeExact(process, INFINITE);

                MemorySegment exitCode = arena.allocate(JAVA_INT);
                int queried = (int) Native.GET_EXIT_CODE_PROCESS.invokeExact(process, exitCode);
                // GetExitCodeProcess returns zero when it fails, and that case is mapped to -1.
                return queried == 0 ? -1 : exitCode.get(JAVA_INT, 0);
            } finally {
                // Runs even if the exit-code query throws, so the handle is closed on every path.
                int closed = (int) Native.CLOSE_HANDLE.invokeExact(process);
            }
        } catch (ElevationException deliberate) {
            // ElevationException is a RuntimeException and would otherwise be wrapped by the
            // Throwable catch below.
            throw deliberate;
        } catch (Error severe) {
            throw severe;
        } catch (Throwable unexpected) {
            // Catches the checked Throwable declared by invokeExact; Errors, including
            // class-initialisation failures in Native, pass through unchanged.
            throw new IllegalStateException(unexpected);
        }
    }

    /** Joins arguments into one command line that CommandLineToArgvW splits back apart. */
    public static String joinArguments(List<String> arguments) {
        StringBuilder line = new StringBuilder();
        for (String argument : arguments) {
            if (!line.isEmpty()) {
                line.append(' ');
            }
            // An empty argument must be quoted, or it would vanish when split. Example: ["a b",
            // ""] joins to "a b" in quotes, a space, then two quotes.
            boolean quote = argument.isEmpty() || argument.chars()
                    .anyMatch(c -> c == ' ' || c == '\t' || c == '"');
            if (!quote) {
                line.append(argument);
                continue;
            }

            line.append('"');
            int backslashes = 0;
            for (char c : argument.toCharArray()) {
                if (c == '\\') {
                    backslashes++;
                } else if (c == '"') {
                    // A run before a quote is doubled, then the quote is escaped.
                    line.append("\\".repeat(backslashes * 2 + 1)).append('"');
                    backslashes = 0;
                } else {
                    // Backslashes not followed by a quote are literal, so they are copied
                    // unchanged. Example: a\"b is written as a, three backslashes, a quote, then
                    // b, all inside quotes.
                    line.append("\\".repeat(backslashes)).append(c);
                    backslashes = 0;
                }
            }
            // Trailing backslashes precede the closing quote, so they are doubled too.
            line.append("\\".repeat(backslashes * 2)).append('"');
        }
        return line.toString();
    }

    private static MemorySegment wide(Arena arena, String s) {
        // allocateFrom appends a NUL terminator, giving a null-terminated UTF-16 string.
        return arena.allocateFrom(s, StandardCharsets.UTF_16LE);
    }

    /**
     * Initialised on first use, so a failed library or symbol lookup surfaces as an Error from the
     * first launch.
     */
    private static final class Native {
        private static final Linker LINKER = Linker.nativeLinker();
        private static final SymbolLookup SHELL32 = SymbolLookup.libraryLookup("shell32", Arena.global());
        private static final SymbolLookup KERNEL32 = SymbolLookup.libraryLookup("kernel32", Arena.global());

        /** Captures GetLastError right after ShellExecuteExW, before anything else can overwrite it. */
        static final StructLayout CALL_STATE = Linker.Option.captureStateLayout();
        /**
         * The handle takes the state segment plus a 0L base offset, as used at the call site.
         */
        static final VarHandle LAST_ERROR = CALL_STATE.varHandle(
                MemoryLayout.PathElement.groupElement("GetLastError"));

        /**
         * captureCallState makes the handle take the state segment as its first argument.
         */
        static final MethodHandle SHELL_EXECUTE_EX = LINKER.downcallHandle(
                SHELL32.findOrThrow("ShellExecuteExW"),
                FunctionDescriptor.of(JAVA_INT, ADDRESS),
                Linker.Option.captureCallState("GetLastError"));

        static final MethodHandle WAIT_FOR_SINGLE_OBJECT = LINKER.downcallHandle(
                KERNEL32.findOrThrow("WaitForSingleObject"),
                FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT));
        static final MethodHandle GET_EXIT_CODE_PROCESS = LINKER.downcallHandle(
                KERNEL32.findOrThrow("GetExitCodeProcess"),
                FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS));
        static final MethodHandle CLOSE_HANDLE = LINKER.downcallHandle(
                KERNEL32.findOrThrow("CloseHandle"),
                FunctionDescriptor.of(JAVA_INT, ADDRESS));
    }
}
