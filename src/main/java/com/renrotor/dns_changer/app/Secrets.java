package com.renrotor.dns_changer.app;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

/**
 * Build-time values read from {@code secrets.properties} on the classpath.
 */
public final class Secrets {

    private static final String FILE = "secrets.properties";

    /**
     * Loaded once, when the class initializes. A missing or unreadable file leaves the values
     * empty, so every lookup falls back to its default.
     */
    private static final Properties VALUES = load();

    private Secrets() {
    }

    /**
     * The license API key, or {@code null} when the file or the entry is missing; a blank value counts as missing.
     */
    public static @Nullable String licenseApiKey() {
        // The "" default makes a missing entry and a blank value both return null.
        var value = VALUES.getProperty("license.api.key", "").trim();
        return value.isEmpty() ? null : value;
    }

    private static Properties load() {
        var properties = new Properties();
        // A null resource is allowed in try-with-resources; close is then skipped.
        try (InputStream in = Secrets.class.getResourceAsStream("/com/renrotor/dns_changer/" + FILE)) {
            if (in != null) {
                properties.load(in);
            } else {
                System.getLogger(Secrets.class.getName())
                        .log(System.Logger.Level.WARNING,
                                FILE + " was not in the build: license and server list are off");
            }
        } catch (IOException e) {
            // The warning is logged and startup continues with whatever values were loaded.
            System.getLogger(Secrets.class.getName())
                    .log(System.Logger.Level.WARNING, "Cannot read " + FILE, e);
        }

        return properties;
    }
}
