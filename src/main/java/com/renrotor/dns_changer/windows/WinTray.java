/*
 * Puts an icon in the Windows notification area by calling user32, shell32, gdi32 and kernel32
 * through the Foreign Function API. The constructor builds an HICON from the pixels, then starts a
 * daemon tray thread that registers a window class and creates a hidden window; the constructor
 * blocks until that window exists or its creation has failed. The tray thread then pumps messages,
 * so Windows calls windowProc there for clicks. show, hide and showMessage send a NOTIFYICONDATAW
 * naming that window from the caller's thread. dispose ends the loop by closing the window, and
 * the loop's end frees the class, the icon and the shared arena.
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
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;
import static java.lang.foreign.ValueLayout.JAVA_SHORT;

/**
 * The app's icon in the notification area (Shell_NotifyIconW). A hidden window with its own message
 * loop, on its own thread, receives the icon's mouse messages: a left click opens the app, a right
 * click shows the menu at the cursor.
 */
public final class WinTray {

    /** One entry of the right-click menu; a {@code null} entry in the list is a separator. */
    public record MenuItem(String label, boolean enabled, Runnable action) {}

    /**
     * Used only by windowProc, which logs failures instead of throwing.
     */
    private static final System.Logger LOG = System.getLogger(WinTray.class.getName());

    private static final int SM_CXSMICON = 49;

    private static final int WM_NULL = 0x0000;
    private static final int WM_DESTROY = 0x0002;
    private static final int WM_CLOSE = 0x0010;
    private static final int WM_LBUTTONUP = 0x0202;
    private static final int WM_RBUTTONUP = 0x0205;
    /** WM_APP + 1: the message the icon sends its window, the mouse message in lParam. */
    private static final int WM_TRAY = 0x8001;

    /**
     * Shell_NotifyIconW actions; show sends NIM_ADD the first time and NIM_MODIFY after that.
     */
    private static final int NIM_ADD = 0;
    private static final int NIM_MODIFY = 1;
    private static final int NIM_DELETE = 2;
    /**
     * Bits in the flags field that tell the shell which NOTIFYICONDATAW fields to read; the others
     * are ignored.
     */
    private static final int NIF_MESSAGE = 0x01;
    private static final int NIF_ICON = 0x02;
    private static final int NIF_TIP = 0x04;
    private static final int NIF_INFO = 0x10;
    private static final int NIIF_INFO = 0x01;

    private static final int MF_STRING = 0x0000;
    private static final int MF_GRAYED = 0x0001;
    private static final int MF_SEPARATOR = 0x0800;
    /**
     * TPM_RETURNCMD makes TrackPopupMenu return the chosen id instead of posting WM_COMMAND, and
     * TPM_NONOTIFY keeps it from sending notifications.
     */
    private static final int TPM_RIGHTBUTTON = 0x0002;
    private static final int TPM_NONOTIFY = 0x0080;
    private static final int TPM_RETURNCMD = 0x0100;

    // NOTIFYICONDATAW field offsets (64-bit).
    private static final long NID_SIZE = 976;
    private static final long NID_WINDOW = 8;
    private static final long NID_ID = 16;
    private static final long NID_FLAGS = 20;
    private static final long NID_CALLBACK_MESSAGE = 24;
    private static final long NID_ICON = 32;
    private static final long NID_TIP = 40;
    /**
     * Lengths of the fixed wide-char arrays in UTF-16 units, the terminating NUL included.
     */
    private static final int TIP_CHARS = 128;
    private static final long NID_INFO = 304;
    private static final int INFO_CHARS = 256;
    private static final long NID_INFO_TITLE = 820;
    private static final int INFO_TITLE_CHARS = 64;
    private static final long NID_INFO_FLAGS = 948;

    // WNDCLASSEXW field offsets (64-bit).
    private static final long CLASS_SIZE = 80;
    private static final long CLASS_WINDOW_PROC = 8;
    private static final long CLASS_INSTANCE = 24;
    private static final long CLASS_NAME = 64;

    // ICONINFO field offsets (64-bit).
    private static final long ICON_INFO_SIZE = 32;
    private static final long ICON_INFO_IS_ICON = 0;
    private static final long ICON_INFO_MASK = 16;
    private static final long ICON_INFO_COLOR = 24;

    /** MSG (64-bit) and POINT sizes. */
    private static final long MSG_SIZE = 48;
    /**
     * Two ints, x at offset 0 and y at 4, as showMenu reads them.
     */
    private static final long POINT_SIZE = 8;

    /**
     * Registered by the tray thread before the window is made, and unregistered when its loop ends
     * or window creation fails.
     */
    private static final String WINDOW_CLASS = "RenrotorDnsChangerTray";
    /**
     * Together with the window handle, this id names the icon in every Shell_NotifyIconW call.
     */
    private static final int ICON_ID = 1;

    /**
     * Both callbacks run on the tray thread, so its message loop waits while they run.
     */
    private final Runnable onOpen;
    private final Supplier<List<MenuItem>> menu;
    /** Holds the window class, its name and the window-procedure upcall until the loop ends. */
    private final Arena arena = Arena.ofShared();
    /**
     * HICON owned by this tray: the constructor destroys it when the window cannot be made,
     * otherwise the end of the message loop does.
     */
    private final MemorySegment icon;
    /**
     * HWND made on the tray thread and assigned once the constructor's join returns; notifyData
     * and dispose read it from the caller's thread.
     */
    private final MemorySegment window;
    /** Only touched on the caller's thread (the JavaFX thread). */
    private boolean shown;

    /** The small-icon size Windows wants, in pixels. */
    public static int iconSize() {
        // Static, so a caller can render bgraPixels at this size before building the tray.
        return (int) call(Native.GET_SYSTEM_METRICS, SM_CXSMICON);
    }

    /**
     * @param bgraPixels {@code size} x {@code size} BGRA pixels, row stride {@code size * 4}
     * @param onOpen     run on a left click, on the tray thread
     * @param menu       asked for the items on every right click, on the tray thread
     */
    public WinTray(byte[] bgraPixels, int size, Runnable onOpen, Supplier<List<MenuItem>> menu) {
        this.onOpen = onOpen;
        this.menu = menu;
        // Made before the thread starts, so a failure here throws with nothing else to free.
        this.icon = createIcon(bgraPixels, size);

        CompletableFuture<MemorySegment> created = new CompletableFuture<>();
        // A daemon thread, so the tray never keeps the JVM alive by itself.
        Thread.ofPlatform().daemon().name("tray").start(() -> messageLoop(created));
        try {
            // Blocks until messageLoop has completed the future with the window or with its
            // failure.
            window = created.join();
        } catch (CompletionException e) {
            // On failure messageLoop has already returned without cleanup, so the icon and the
            // arena are freed here.
            call(Native.DESTROY_ICON, icon);
            arena.close();
            // Rethrows the cause itself, so the caller sees the original failure rather than the
            // CompletionException wrapper.
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw e;
        }
    }

    /** Adds the icon with this tooltip, or only changes the tooltip while it is shown. */
    public void show(String tooltip) {
        // The struct only needs to live for the call, so a confined arena freed on return is
        // enough.
        try (Arena local = Arena.ofConfined()) {
            MemorySegment data = notifyData(local, NIF_MESSAGE | NIF_ICON | NIF_TIP);
            // With NIF_MESSAGE set, the shell sends WM_TRAY to the window for mouse events on the
            // icon.
            data.set(JAVA_INT, NID_CALLBACK_MESSAGE, WM_TRAY);
            data.set(ADDRESS, NID_ICON, icon);
            putString(data, NID_TIP, tooltip, TIP_CHARS);
            notifyIcon(shown ? NIM_MODIFY : NIM_ADD, data);
            // Set only after notifyIcon has returned, since it throws on failure; a failed add is
            // therefore retried as an add.
            shown = true;
        }
    }

    /** Removes the icon. */
    public void hide() {
        // A hide before any show, or a second hide, sends nothing.
        if (!shown) return;
        try (Arena local = Arena.ofConfined()) {
            // Flags 0: the window and id alone name the icon to delete.
            notifyIcon(NIM_DELETE, notifyData(local, 0));
            shown = false;
        }
    }

    /** A balloon notification from the icon, which must be shown. */
    public void showMessage(String title, String text) {
        // Returns silently while hidden, since the shell then has no icon to attach the balloon
        // to.
        if (!shown) return;
        try (Arena local = Arena.ofConfined()) {
            // Only NIF_INFO is set, so the icon and tooltip stay as they are.
            MemorySegment data = notifyData(local, NIF_INFO);
            putString(data, NID_INFO, text, INFO_CHARS);
            putString(data, NID_INFO_TITLE, title, INFO_TITLE_CHARS);
            data.set(JAVA_INT, NID_INFO_FLAGS, NIIF_INFO);
            notifyIcon(NIM_MODIFY, data);
        }
    }

    /** Removes the icon and ends the message loop, which then frees the window and the icon. */
    public void dispose() {
        // The icon goes first, while the window it names still exists.
        hide();
        // Posted, so dispose does not wait. DefWindowProc answers WM_CLOSE by destroying the
        // window, WM_DESTROY posts the quit message, and GetMessage then returns 0, so the loop
        // frees the rest.
        call(Native.POST_MESSAGE, window, WM_CLOSE, 0L, 0L);
    }

    // ========== internals ==========

    private static MemorySegment createIcon(byte[] bgraPixels, int size) {
        try (Arena local = Arena.ofConfined()) {
            // CreateBitmap copies size x size 32-bit pixels from a native copy of the array. The
            // mask below gets (size + 15) / 16 * 2 bytes per row, so size 20 gives 4 bytes a row
            // and 80 bytes in all.
            MemorySegment color = (MemorySegment) call(Native.CREATE_BITMAP, size, size, 1, 32,
                    local.allocateFrom(JAVA_BYTE, bgraPixels));
            // An all-zero monochrome mask, its rows padded to 16 bits: the colour's alpha decides
            // what is transparent.
            MemorySegment mask = (MemorySegment) call(Native.CREATE_BITMAP, size, size, 1, 1,
                    local.allocate((long) (size + 15) / 16 * 2 * size));
            try {
                // Checked inside the try, so the finally still deletes whichever bitmap was made.
                if (color.equals(MemorySegment.NULL) || mask.equals(MemorySegment.NULL)) {
                    throw new IllegalStateException("CreateBitmap failed");
                }
                // fIcon = 1 makes an icon rather than a cursor, so the zeroed hotspot fields are
                // ignored.
                MemorySegment info = local.allocate(ICON_INFO_SIZE, 8);
                info.set(JAVA_INT, ICON_INFO_IS_ICON, 1);
                info.set(ADDRESS, ICON_INFO_MASK, mask);
                info.set(ADDRESS, ICON_INFO_COLOR, color);
                MemorySegment callState = local.allocate(Native.CALL_STATE);
                MemorySegment created = (MemorySegment) call(Native.CREATE_ICON_INDIRECT, callState, info);
                // callState holds the GetLastError value captured right after CreateIconIndirect.
                if (created.equals(MemorySegment.NULL)) throw lastError("CreateIconIndirect", callState);
                // The caller owns the returned HICON and must destroy it.
                return created;
            } finally {
                // The icon keeps its own copies of both bitmaps.
                call(Native.DELETE_OBJECT, color);
                call(Native.DELETE_OBJECT, mask);
            }
        }
    }

    /** The tray thread: creates the window, pumps its messages until it is destroyed, then frees everything. */
    private void messageLoop(CompletableFuture<MemorySegment> created) {
        MemorySegment instance;
        MemorySegment className;
        try {
            // A NULL name gives the handle of the process's executable, which both registers the
            // class and creates the window.
            instance = (MemorySegment) call(Native.GET_MODULE_HANDLE, MemorySegment.NULL);
            // Kept in the shared arena because UnregisterClassW needs the name again after the
            // loop.
            className = arena.allocateFrom(WINDOW_CLASS, StandardCharsets.UTF_16LE);
            // Completed only once the window exists, which releases the constructor's join.
            created.complete(createWindow(instance, className));
        } catch (RuntimeException | Error e) {
            created.completeExceptionally(e);
            // Returning skips the loop; the constructor frees the icon and the arena.
            return;
        }

        MemorySegment message = arena.allocate(MSG_SIZE, 8);
        // 0 is WM_QUIT, -1 an error: either ends the loop.
        while ((int) call(Native.GET_MESSAGE, message, MemorySegment.NULL, 0, 0) > 0) {
            call(Native.TRANSLATE_MESSAGE, message);
            // DispatchMessageW reaches windowProc through the upcall for messages sent to this
            // window.
            call(Native.DISPATCH_MESSAGE, message);
        }
        // Runs only after the window is destroyed, since a class that still has a live window
        // cannot be unregistered.
        call(Native.UNREGISTER_CLASS, className, instance);
        call(Native.DESTROY_ICON, icon);
        // Closing the arena frees the upcall stub, so it must wait until no further windowProc
        // call can arrive.
        arena.close();
    }

    private MemorySegment createWindow(MemorySegment instance, MemorySegment className) {
        MemorySegment windowProc;
        try {
            // The stub calls windowProc on this instance and lives as long as the shared arena.
            windowProc = Native.LINKER.upcallStub(MethodHandles.lookup().bind(this, "windowProc",
                    MethodType.methodType(long.class, MemorySegment.class, int.class, long.class, long.class)),
                    Native.WINDOW_PROC, arena);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }

        MemorySegment windowClass = arena.allocate(CLASS_SIZE, 8);
        // cbSize must hold the struct size; every field not set here stays zero from allocate.
        windowClass.set(JAVA_INT, 0, (int) CLASS_SIZE);
        windowClass.set(ADDRESS, CLASS_WINDOW_PROC, windowProc);
        windowClass.set(ADDRESS, CLASS_INSTANCE, instance);
        windowClass.set(ADDRESS, CLASS_NAME, className);
        MemorySegment callState = arena.allocate(Native.CALL_STATE);
        // RegisterClassExW returns an ATOM, which is 0 on failure.
        if ((short) call(Native.REGISTER_CLASS_EX, callState, windowClass) == 0) {
            throw lastError("RegisterClassExW", callState);
        }

        // A plain top-level window that is never shown: it can take the foreground, which the
        // popup menu needs, unlike a message-only window.
        MemorySegment created = (MemorySegment) call(Native.CREATE_WINDOW_EX, callState, 0, className, className,
                0, 0, 0, 0, 0, MemorySegment.NULL, MemorySegment.NULL, instance, MemorySegment.NULL);
        if (created.equals(MemorySegment.NULL)) {
            IllegalStateException failure = lastError("CreateWindowExW", callState);
            // The registration is undone here, because the loop that would do it never starts.
            call(Native.UNREGISTER_CLASS, className, instance);
            throw failure;
        }
        return created;
    }

    /** The window procedure, called by Windows on the tray thread. */
    private long windowProc(MemorySegment window, int message, long wParam, long lParam) {
        // Nothing may unwind into Windows: an exception escaping an upcall ends the process.
        try {
            if (message == WM_TRAY) {
                // The low 32 bits of lParam carry the mouse message for the icon.
                int mouse = (int) lParam;
                if (mouse == WM_LBUTTONUP) {
                    onOpen.run();
                } else if (mouse == WM_RBUTTONUP) {
                    showMenu(window);
                }
                return 0;
            }
            if (message == WM_DESTROY) {
                // Makes the next GetMessage return 0, which ends messageLoop.
                call(Native.POST_QUIT_MESSAGE, 0);
                return 0;
            }
            // Everything else gets the default handling, which is how WM_CLOSE destroys the
            // window.
            return (long) call(Native.DEF_WINDOW_PROC, window, message, wParam, lParam);
        } catch (Throwable e) {
            // Returning 0 after logging keeps the failure inside the upcall.
            LOG.log(System.Logger.Level.WARNING, "Tray message " + message + " failed", e);
            return 0;
        }
    }

    /** Shows the menu at the cursor and runs the chosen item's action. */
    private void showMenu(MemorySegment window) {
        // Asked on every right click, so labels and enabled states reflect the moment the menu
        // opens.
        List<MenuItem> items = menu.get();
        MemorySegment popup = (MemorySegment) call(Native.CREATE_POPUP_MENU);
        if (popup.equals(MemorySegment.NULL)) throw new IllegalStateException("CreatePopupMenu failed");
        try (Arena local = Arena.ofConfined()) {
            // Item i gets command id i + 1. For [Open, null, Quit] the ids are 1 and 3, and the
            // separator gets none.
            for (int i = 0; i < items.size(); i++) {
                MenuItem item = items.get(i);
                // Command ids start at 1, because TrackPopupMenu returns 0 when nothing is chosen.
                if (item == null) {
                    call(Native.APPEND_MENU, popup, MF_SEPARATOR, 0L, MemorySegment.NULL);
                } else {
                    // The label is copied to native UTF-16 in the local arena, which outlives the
                    // tracking below.
                    call(Native.APPEND_MENU, popup, MF_STRING | (item.enabled() ? 0 : MF_GRAYED), (long) i + 1,
                            local.allocateFrom(item.label(), StandardCharsets.UTF_16LE));
                }
            }
            MemorySegment point = local.allocate(POINT_SIZE, 4);
            call(Native.GET_CURSOR_POS, point);
            // Without the foreground the menu would not close on a click elsewhere.
            call(Native.SET_FOREGROUND_WINDOW, window);
            // Blocks the tray thread in the menu's own loop until an item is chosen or the menu is
            // dismissed, then returns the id, or 0 for no choice.
            int chosen = (int) call(Native.TRACK_POPUP_MENU, popup, TPM_RETURNCMD | TPM_NONOTIFY | TPM_RIGHTBUTTON,
                    point.get(JAVA_INT, 0), point.get(JAVA_INT, 4), 0, window, MemorySegment.NULL);
            // The empty message gives the window something to process right after the menu closes.
            // Paired with SetForegroundWindow, it lets the menu behave on the next right click
            // too.
            call(Native.POST_MESSAGE, window, WM_NULL, 0L, 0L);
            // Re-checked against the same list, so id 3 above runs Quit's action, and a separator
            // or disabled item never runs anything. The action runs on the tray thread.
            if (chosen > 0 && items.get(chosen - 1) != null && items.get(chosen - 1).enabled()) {
                items.get(chosen - 1).action().run();
            }
        } finally {
            // Destroyed even when building or tracking the menu throws.
            call(Native.DESTROY_MENU, popup);
        }
    }

    /** A NOTIFYICONDATAW naming this icon, with {@code flags} set. */
    private MemorySegment notifyData(Arena local, int flags) {
        // allocate zeroes the struct, so any field a caller does not set stays empty.
        MemorySegment data = local.allocate(NID_SIZE, 8);
        // A cbSize of the full 976-byte layout tells the shell which struct version the offsets
        // follow.
        data.set(JAVA_INT, 0, (int) NID_SIZE);
        data.set(ADDRESS, NID_WINDOW, window);
        data.set(JAVA_INT, NID_ID, ICON_ID);
        data.set(JAVA_INT, NID_FLAGS, flags);
        return data;
    }

    /** Writes a NUL-terminated wide string into a fixed array of {@code chars}, cut to fit. */
    private static void putString(MemorySegment data, long offset, String text, int chars) {
        // Cuts to chars - 1 units so the NUL fits; a 200-char tooltip keeps 127 chars plus the NUL
        // in its 128-unit array.
        String fitted = text.length() < chars ? text : text.substring(0, chars - 1);
        data.setString(offset, fitted, StandardCharsets.UTF_16LE);
    }

    private static void notifyIcon(int action, MemorySegment data) {
        // Shell_NotifyIconW returns a BOOL, 0 on failure. It is linked without error capture, so
        // the message names only the action.
        if ((int) call(Native.SHELL_NOTIFY_ICON, action, data) == 0) {
            throw new IllegalStateException("Shell_NotifyIconW(" + action + ") failed");
        }
    }

    private static IllegalStateException lastError(String function, MemorySegment callState) {
        // Reads the GetLastError value the linker stored in callState after the call.
        return new IllegalStateException(function + " failed, Win32 error "
                + (int) Native.LAST_ERROR.get(callState, 0L));
    }

    /** Invokes a downcall with boxed arguments; unchecked failures pass through unchanged. */
    private static Object call(MethodHandle handle, Object... arguments) {
        try {
            // Arguments are boxed and adapted to the descriptor's types, and the result comes back
            // boxed, hence the (int), (short) and (long) casts at the call sites.
            return handle.invokeWithArguments(arguments);
        } catch (RuntimeException | Error propagateAsIs) {
            throw propagateAsIs;
        } catch (Throwable unexpected) {
            // Checked throwables are wrapped, since call declares none.
            throw new IllegalStateException(unexpected);
        }
    }

    private static final class Native {
        /**
         * Loaded on first use of a handle, so the libraries are looked up only when the tray is
         * first used; a missing library or function fails that initialisation.
         */
        private static final Linker LINKER = Linker.nativeLinker();
        /**
         * Arena.global keeps the libraries loaded for the life of the process.
         */
        private static final SymbolLookup USER32 = SymbolLookup.libraryLookup("user32", Arena.global());
        private static final SymbolLookup SHELL32 = SymbolLookup.libraryLookup("shell32", Arena.global());
        private static final SymbolLookup GDI32 = SymbolLookup.libraryLookup("gdi32", Arena.global());
        private static final SymbolLookup KERNEL32 = SymbolLookup.libraryLookup("kernel32", Arena.global());

        /** Captures GetLastError right after the calls linked with it. */
        static final StructLayout CALL_STATE = Linker.Option.captureStateLayout();
        static final VarHandle LAST_ERROR = CALL_STATE.varHandle(
                MemoryLayout.PathElement.groupElement("GetLastError"));

        /** LRESULT (HWND, UINT, WPARAM, LPARAM). */
        static final FunctionDescriptor WINDOW_PROC =
                FunctionDescriptor.of(JAVA_LONG, ADDRESS, JAVA_INT, JAVA_LONG, JAVA_LONG);

        static final MethodHandle GET_SYSTEM_METRICS = function(USER32, "GetSystemMetrics",
                FunctionDescriptor.of(JAVA_INT, JAVA_INT));
        /**
         * The ATOM result is a 16-bit value, so this handle returns a short.
         */
        static final MethodHandle REGISTER_CLASS_EX = functionWithLastError("RegisterClassExW",
                FunctionDescriptor.of(JAVA_SHORT, ADDRESS));
        static final MethodHandle UNREGISTER_CLASS = function(USER32, "UnregisterClassW",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS));
        // (dwExStyle, lpClassName, lpWindowName, dwStyle, X, Y, nWidth, nHeight, hWndParent,
        //  hMenu, hInstance, lpParam)
        static final MethodHandle CREATE_WINDOW_EX = functionWithLastError("CreateWindowExW",
                FunctionDescriptor.of(ADDRESS, JAVA_INT, ADDRESS, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT,
                        JAVA_INT, JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS));
        /**
         * Shares the window-procedure signature, so windowProc can pass its arguments straight
         * through.
         */
        static final MethodHandle DEF_WINDOW_PROC = function(USER32, "DefWindowProcW", WINDOW_PROC);
        static final MethodHandle GET_MESSAGE = function(USER32, "GetMessageW",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, JAVA_INT, JAVA_INT));
        static final MethodHandle TRANSLATE_MESSAGE = function(USER32, "TranslateMessage",
                FunctionDescriptor.of(JAVA_INT, ADDRESS));
        static final MethodHandle DISPATCH_MESSAGE = function(USER32, "DispatchMessageW",
                FunctionDescriptor.of(JAVA_LONG, ADDRESS));
        static final MethodHandle POST_MESSAGE = function(USER32, "PostMessageW",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, JAVA_LONG, JAVA_LONG));
        /**
         * Returns void, so call yields null for it.
         */
        static final MethodHandle POST_QUIT_MESSAGE = function(USER32, "PostQuitMessage",
                FunctionDescriptor.ofVoid(JAVA_INT));
        static final MethodHandle CREATE_POPUP_MENU = function(USER32, "CreatePopupMenu",
                FunctionDescriptor.of(ADDRESS));
        // (hMenu, uFlags, uIDNewItem, lpNewItem)
        static final MethodHandle APPEND_MENU = function(USER32, "AppendMenuW",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, JAVA_LONG, ADDRESS));
        // (hMenu, uFlags, x, y, nReserved, hWnd, prcRect)
        static final MethodHandle TRACK_POPUP_MENU = function(USER32, "TrackPopupMenu",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS, ADDRESS));
        static final MethodHandle DESTROY_MENU = function(USER32, "DestroyMenu",
                FunctionDescriptor.of(JAVA_INT, ADDRESS));
        static final MethodHandle GET_CURSOR_POS = function(USER32, "GetCursorPos",
                FunctionDescriptor.of(JAVA_INT, ADDRESS));
        static final MethodHandle SET_FOREGROUND_WINDOW = function(USER32, "SetForegroundWindow",
                FunctionDescriptor.of(JAVA_INT, ADDRESS));
        static final MethodHandle CREATE_ICON_INDIRECT = functionWithLastError("CreateIconIndirect",
                FunctionDescriptor.of(ADDRESS, ADDRESS));
        static final MethodHandle DESTROY_ICON = function(USER32, "DestroyIcon",
                FunctionDescriptor.of(JAVA_INT, ADDRESS));
        // (nWidth, nHeight, nPlanes, nBitCount, lpBits)
        static final MethodHandle CREATE_BITMAP = function(GDI32, "CreateBitmap",
                FunctionDescriptor.of(ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, ADDRESS));
        static final MethodHandle DELETE_OBJECT = function(GDI32, "DeleteObject",
                FunctionDescriptor.of(JAVA_INT, ADDRESS));
        static final MethodHandle SHELL_NOTIFY_ICON = function(SHELL32, "Shell_NotifyIconW",
                FunctionDescriptor.of(JAVA_INT, JAVA_INT, ADDRESS));
        static final MethodHandle GET_MODULE_HANDLE = function(KERNEL32, "GetModuleHandleW",
                FunctionDescriptor.of(ADDRESS, ADDRESS));

        private static MethodHandle function(SymbolLookup library, String name, FunctionDescriptor descriptor) {
            return LINKER.downcallHandle(library.findOrThrow(name), descriptor);
        }

        /** A user32 function whose first argument is the {@link #CALL_STATE} that receives GetLastError. */
        private static MethodHandle functionWithLastError(String name, FunctionDescriptor descriptor) {
            // Only user32 is searched, and all three functions linked this way live there.
            return LINKER.downcallHandle(USER32.findOrThrow(name), descriptor,
                    Linker.Option.captureCallState("GetLastError"));
        }
    }
}
