package com.renrotor.dns_changer.dns;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrotor.dns_changer.model.NetworkAdapter;
import com.renrotor.dns_changer.windows.DnsHelper;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class WindowsDnsBackendTest {

    @Test
    void aProfileWithOnlyIpv6ServersIsAVectorTheHelperApplies() {
        List<String> arguments = WindowsDnsBackend.applyArguments("", "2606:4700::1111",
                List.of(new NetworkAdapter("{12345678-9ABC-DEF0-1234-56789ABCDEF0}", "Wi-Fi", true)),
                new HashMap<>(), (adapterId, ipv6) -> "");
        // Here, without the Win32 functions, applying is an internal error rather than 87.
        assertEquals(DnsHelper.EXIT_INTERNAL_ERROR, DnsHelper.run(arguments.toArray(String[]::new)));
    }
}
