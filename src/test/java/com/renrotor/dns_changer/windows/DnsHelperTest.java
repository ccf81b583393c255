package com.renrotor.dns_changer.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DnsHelperTest {

    private static final String GUID = "{12345678-9ABC-DEF0-1234-56789ABCDEF0}";

    private static int run(String... arguments) {
        return DnsHelper.run(arguments);
    }

    @Test
    void everyKindOfBadVectorExits87() {
        String flag = DnsHelper.FLAG;
        // no triple, a missing flag, a partial triple
        assertEquals(87, run());
        assertEquals(87, run(flag));
        assertEquals(87, run("--other", GUID, "auto", "auto"));
        assertEquals(87, run(flag, GUID, "auto", "auto", GUID, "auto"));
        // a bad adapter id
        assertEquals(87, run(flag, "12345678-9ABC-DEF0-1234-56789ABCDEF0", "auto", "auto"));
        // bad IPv4 lists: a short quad, a part over 255, a name, an empty entry, an IPv6
        assertEquals(87, run(flag, GUID, "1.2.3", "keep"));
        assertEquals(87, run(flag, GUID, "256.1.1.1", "keep"));
        assertEquals(87, run(flag, GUID, "a.b.c.d", "keep"));
        assertEquals(87, run(flag, GUID, "1.1.1.1,", "keep"));
        assertEquals(87, run(flag, GUID, "2606:4700::1111", "keep"));
        // bad IPv6 lists: "::" twice, an IPv4, a wrong word
        assertEquals(87, run(flag, GUID, "keep", "2606::4700::1"));
        assertEquals(87, run(flag, GUID, "keep", "1.1.1.1"));
        assertEquals(87, run(flag, GUID, "keep", "automatic"));
        // one bad triple rejects the whole batch
        assertEquals(87, run(flag, GUID, "auto", "auto", GUID, "1.1.1.1", "fe80::1%1x"));
    }

    @Test
    void goodVectorReachesTheApplyStep() {
        // Here, without the Win32 functions, applying is an internal error rather than 87.
        assertEquals(DnsHelper.EXIT_INTERNAL_ERROR,
                run(DnsHelper.FLAG, GUID, "1.1.1.1,1.0.0.1", "2606:4700::1111,::ffff:1.2.3.4", GUID, "keep", "auto"));
    }
}
