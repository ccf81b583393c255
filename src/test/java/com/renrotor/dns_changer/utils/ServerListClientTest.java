package com.renrotor.dns_changer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.renrotor.dns_changer.Application;
import com.renrotor.dns_changer.app.AppState;
import com.renrotor.license.RenrotorLicense;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerListClientTest {

    private static final String SERVERS = "[{\"dns_name\":\"Free\",\"dns_primary\":\"127.0.0.2\",\"is_free\":true},"
            + "{\"dns_name\":\"Premium\",\"dns_primary\":\"127.0.0.3\",\"is_free\":false},{\"dns_name\":\" \"}]";

    private final MockWebServer server = new MockWebServer();
    private final String device = RenrotorLicense.getDeviceId();
    private ServerListClient client;

    @BeforeEach
    void start() throws Exception {
        Application.getUserPreferences().clear();
        server.start();
        client = new ServerListClient(server.url("/api/v2/dns/servers").toString(), "dns-changer", "test-key");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private void answer(String body) {
        server.enqueue(StubSigning.serverList(body, StubSigning.sign(body)));
    }

    @Test
    void signedListForThisDeviceIsAcceptedAndKept() throws Exception {
        answer(StubSigning.serverListBody(device, "dns-changer", SERVERS));
        ServerListClient.ServerList list = client.fetch(null);

        assertNotNull(list);
        assertEquals(2, list.servers().size());
        assertFalse(list.usedLicense());
        assertFalse(list.premiumUnlocked());
        assertEquals(list.toString(), String.valueOf(client.cached()));

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("test-key", request.getHeaders().get("X-API-KEY"));
        var sent = JsonParser.parseString(request.getBody().utf8()).getAsJsonObject();
        assertEquals(device, sent.get("device_id").getAsString());
        assertEquals("dns-changer", sent.get("product_id").getAsString());
    }

    @Test
    void refusedAnswersLeaveTheSavedListInPlace() {
        answer(StubSigning.serverListBody(device, "dns-changer", SERVERS));
        ServerListClient.ServerList saved = client.fetch(null);

        String good = StubSigning.serverListBody(device, "dns-changer", SERVERS);
        answer(StubSigning.serverListBody("another-device", "dns-changer", SERVERS));
        answer(StubSigning.serverListBody(device, "another-product", SERVERS));
        answer(good.replace("\"status\":200", "\"status\":403"));
        server.enqueue(StubSigning.serverList(good.replace("127.0.0.2", "127.0.0.9"), StubSigning.sign(good)));
        server.enqueue(new MockResponse.Builder().body(good).build());
        for (int answer = 0; answer < 5; answer++) {
            assertNull(client.fetch(null));
            assertEquals(saved.toString(), String.valueOf(client.cached()));
        }
        assertEquals(6, server.getRequestCount());

        // Without an API key nothing is asked at all.
        assertNull(new ServerListClient(server.url("/").toString(), "dns-changer", null).fetch(null));
        assertEquals(6, server.getRequestCount());
    }

    @Test
    void listFetchedWithALicenseLocksItsPremiumServersOnceTheLicenseHasGone() {
        answer(StubSigning.serverListBody(device, "dns-changer", SERVERS)
                .replace("\"premium_servers\"", "\"license_error\":{\"code\":\"LICENSE_NOT_FOUND\"},\"premium_servers\""));
        ServerListClient.ServerList list = client.fetch("LICENSE-KEY");

        assertNotNull(list);
        assertTrue(list.usedLicense());
        assertEquals("LICENSE_NOT_FOUND", list.licenseErrorCode());
        var locked = list.withPremiumLocked();
        AppState state = new AppState();
        assertFalse(state.isLocked(locked.get(0)));
        assertEquals("127.0.0.2", locked.get(0).getDnsPrimary());
        assertTrue(state.isLocked(locked.get(1)));
        assertEquals("Premium", locked.get(1).getDnsName());
    }
}
