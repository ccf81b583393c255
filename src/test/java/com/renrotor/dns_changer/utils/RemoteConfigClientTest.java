package com.renrotor.dns_changer.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrotor.dns_changer.Application;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RemoteConfigClientTest {

    private static final String CONFIG = "{\"app_name\":\"Signed app\",\"developer_name\":\"Signed developer\"}";

    private final MockWebServer server = new MockWebServer();
    private RemoteConfigClient client;

    @BeforeEach
    void start() throws Exception {
        Application.getUserPreferences().clear();
        server.start();
        client = new RemoteConfigClient(server.url("/config.json").toString());
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void signedConfigIsKeptAndServedFromTheCacheForAnHour() throws Exception {
        server.enqueue(StubSigning.config(CONFIG, StubSigning.sign(CONFIG)));
        client.startFetch();
        client.startFetch();

        assertEquals(1, server.getRequestCount());
        assertTrue(client.hasSavedConfig());
        assertEquals("Signed app", client.getRemoteConfig().getAppName());
        assertEquals("Signed developer", client.getRemoteConfig().getDeveloperName());

        // An expired cache downloads again.
        server.enqueue(StubSigning.config(CONFIG, StubSigning.sign(CONFIG)));
        client.setCacheExpiration(0).startFetch();
        assertEquals(2, server.getRequestCount());
    }

    @Test
    void badAnswersAreRefusedAndTheSavedConfigStays() {
        server.enqueue(StubSigning.config(CONFIG, StubSigning.sign(CONFIG)));
        assertTrue(client.forceFetch());

        String tampered = CONFIG.replace("Signed app", "Tampered app");
        server.enqueue(StubSigning.config(tampered, StubSigning.sign(CONFIG)));
        server.enqueue(StubSigning.config(tampered, "not a signature"));
        server.enqueue(new MockResponse.Builder().body("{\"payload\":\"" + "{}" + "\"}").build());
        server.enqueue(new MockResponse.Builder().code(500).body(CONFIG).build());
        server.enqueue(new MockResponse.Builder().body("not json").build());
        for (int answer = 0; answer < 5; answer++) {
            assertFalse(client.forceFetch());
            assertEquals("Signed app", client.getRemoteConfig().getAppName());
        }

        // With nothing saved that verifies, the default config is used.
        client.invalidate();
        assertFalse(client.hasSavedConfig());
        assertEquals("", client.getRemoteConfig().getAppName());
    }
}
