package com.renrotor.dns_changer.app;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Allow only one copy of this build to run at a time.
 *
 * <p>The first instance listens on a Unix domain socket; a later instance connects to it, which asks the running
 * copy to come forward, and then steps out.</p>
 */
public final class SingleInstance {

    private static final System.Logger LOG = System.getLogger(SingleInstance.class.getName());

    private static final String SOCKET_NAME = "instance.sock";

    /** Runs on every connection, off the JavaFX thread: the callback has to move there itself. */
    private static volatile @Nullable Runnable onActivate;

    private SingleInstance() {
    }

    /**
     * Arm the check and, when this is the first instance, start listening for later ones.
     *
     * @return {@code true} when no other copy is running and the app should continue starting
     */
    public static boolean claim() {
        var socket = socketPath();
        var address = UnixDomainSocketAddress.of(socket);

        // Connecting first is the whole check: if a copy answers, it has already been asked to
        // come forward.
        if (activateRunningCopy(address)) {
            return false;
        }

        try {
            // A stale socket file left by a copy that died without cleaning up would make bind() fail.
            Files.createDirectories(socket.getParent());
            // Must run before bind, which fails when the path already exists.
            Files.deleteIfExists(socket);

            var server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            server.bind(address);
            // Daemon, so this thread never keeps the JVM alive after the app exits.
            Thread.ofPlatform().daemon().name("single-instance").start(() -> acceptLoop(server));
        } catch (IOException e) {
            // Without a working check the app still starts, unless another copy answers after all.
            if (activateRunningCopy(address)) {
                // Another copy may have bound the socket between the first check and this bind.
                // Then bind fails but a connect now succeeds.
                return false;
            }

            LOG.log(System.Logger.Level.WARNING, "Single instance check not available", e);
        }

        return true;
    }

    public static void setOnActivate(Runnable onActivate) {
        SingleInstance.onActivate = onActivate;
    }

    private static boolean activateRunningCopy(UnixDomainSocketAddress address) {
        try (var channel = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            channel.connect(address);
            // The connection itself is the signal; no data is sent, and the channel closes on
            // leaving the try.
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void acceptLoop(ServerSocketChannel server) {
        while (server.isOpen()) {
            // Each accepted channel is closed straight away; only the fact of the connection
            // matters.
            try (var ignored = server.accept()) {
                // Read the volatile once, so the null check and the call see the same callback.
                var onActivate = SingleInstance.onActivate;
                if (onActivate != null) {
                    onActivate.run();
                }
            } catch (IOException e) {
                // A failed connection is logged and the loop keeps accepting while the server is
                // open.
                LOG.log(System.Logger.Level.WARNING, "Single instance connection failed", e);
            }
        }
    }

    /**
     * A per-user socket path: under {@code LOCALAPPDATA} on Windows, else under {@code XDG_RUNTIME_DIR}, else in
     * {@code ~/.renrotor-dns-changer}.
     */
    private static Path socketPath() {
        var localAppData = System.getenv("LOCALAPPDATA");
        // Blank variables count as unset, the same as XDG_RUNTIME_DIR below.
        if (localAppData != null && !localAppData.isBlank()) {
            return Path.of(localAppData, "Renrotor", "DNS Changer", SOCKET_NAME);
        }

        var runtimeDir = System.getenv("XDG_RUNTIME_DIR");
        if (runtimeDir != null && !runtimeDir.isBlank()) {
            return Path.of(runtimeDir, "renrotor-dns-changer", SOCKET_NAME);
        }

        return Path.of(System.getProperty("user.home"), ".renrotor-dns-changer", SOCKET_NAME);
    }
}
