package com.renrotor.dns_changer.utils;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import mockwebserver3.MockResponse;

/** Signs test answers with the private half of the stand-in key, the one stubs/backend holds. */
public final class StubSigning {

    public static final String KEY_ID = "stub-2026";

    private StubSigning() {
    }

    public static String sign(String data) {
        try {
            byte[] key = Base64.getDecoder().decode(
                    Files.readString(Path.of("stubs", "backend", "signing-key.txt")).trim());
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(key)));
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A config file as the config CDN serves it: {@code payload} with {@code signature} over it. */
    public static MockResponse config(String payload, String signature) {
        JsonObject file = new JsonObject();
        file.addProperty("payload", payload);
        file.addProperty("signature", signature);
        file.addProperty("key_id", KEY_ID);
        return new MockResponse.Builder().body(file.toString()).build();
    }

    /** A server-list answer as the API sends it: {@code body} with {@code signature} in the headers. */
    public static MockResponse serverList(String body, String signature) {
        return new MockResponse.Builder().body(body)
                .addHeader("X-Signature", signature).addHeader("X-Key-Id", KEY_ID).build();
    }

    /** A server-list body with status 200. */
    public static String serverListBody(String deviceId, String productId, String servers) {
        return "{\"status\":200,\"data\":{\"device_id\":\"" + deviceId + "\",\"product_id\":\"" + productId
                + "\",\"servers\":" + servers + ",\"premium_servers\":{\"unlocked\":false}}}";
    }
}
