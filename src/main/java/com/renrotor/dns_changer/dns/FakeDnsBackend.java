/*
 * Simulates a DNS backend: listAdapters returns two fixed adapters, while apply, stop and
 * restoreAutomatic do nothing, so appliedServer always reports null.
 */
package com.renrotor.dns_changer.dns;

import com.renrotor.dns_changer.model.DnsProfile;
import com.renrotor.dns_changer.model.NetworkAdapter;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A {@link DnsBackend} that simulates DNS changes without touching the OS.
 */
public class FakeDnsBackend implements DnsBackend {

    // fixed fake adapter GUIDs
    private static final String FAKE_GUID_A = "{00000000-0000-0000-0000-000000000001}";
    private static final String FAKE_GUID_B = "{00000000-0000-0000-0000-000000000002}";

    @Override
    public List<NetworkAdapter> listAdapters() {
        // New adapter objects are built on each call, so checked flags reset; both have IPv6
        // enabled via the three-argument constructor, and the List.of result cannot be modified.
        return List.of(
                new NetworkAdapter(FAKE_GUID_A, "Wi-Fi", true),
                new NetworkAdapter(FAKE_GUID_B, "Ethernet", false));
    }

    @Override
    public void apply(DnsProfile profile, List<NetworkAdapter> adapters) {}

    @Override
    public void stop() {}

    @Override
    public void restoreAutomatic(List<NetworkAdapter> adapters) {}

    @Override
    public @Nullable DnsProfile appliedServer() {
        return null;
    }
}
