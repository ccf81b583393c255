package com.renrotor.dns_changer.dns;

import com.renrotor.dns_changer.model.DnsProfile;
import com.renrotor.dns_changer.model.NetworkAdapter;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A single DNS implementation strategy: lists adapters, applies a DNS profile to them and
 * undoes the change again.
 */
public interface DnsBackend {

    /** Lists the network adapters available for configuration. */
    List<NetworkAdapter> listAdapters();

    /** Applies the given DNS profile to the given adapters. */
    void apply(DnsProfile profile, List<NetworkAdapter> adapters);

    /**
     * Stops using the applied DNS and restores the previously saved settings,
     * so the change is reverted.
     */
    void stop();

    /**
     * Restores DHCP / automatic DNS on the given adapters, discarding any saved
     * "previous" state.
     */
    void restoreAutomatic(List<NetworkAdapter> adapters);

    /** Returns the profile that was last applied by this backend, or {@code null}. */
    @Nullable DnsProfile appliedServer();
}
