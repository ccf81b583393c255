package com.renrotor.dns_changer.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * A network adapter. {@code id} identifies the adapter, {@code name} is the user-facing name,
 * and {@code checked} (initially true) marks whether the adapter is selected.
 */
public class NetworkAdapter {

    private final String id;
    private final String name;
    private final boolean connected;
    private final boolean ipv6Enabled;
    /**
     * The only mutable state, a JavaFX property so views can bind the selection. Every adapter
     * starts selected.
     */
    private final BooleanProperty checked = new SimpleBooleanProperty(true);

    /**
     * Assumes IPv6 is enabled, so applying a profile with IPv6 servers also changes this adapter's
     * IPv6 DNS.
     */
    public NetworkAdapter(String id, String name, boolean connected) {
        this(id, name, connected, true);
    }

    public NetworkAdapter(String id, String name, boolean connected, boolean ipv6Enabled) {
        this.id = id;
        this.name = name;
        this.connected = connected;
        this.ipv6Enabled = ipv6Enabled;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isIpv6Enabled() {
        return ipv6Enabled;
    }

    public boolean isChecked() {
        return checked.get();
    }

    public BooleanProperty checkedProperty() {
        return checked;
    }
}
