package com.renrotor.dns_changer.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrotor.dns_changer.Application;
import com.renrotor.dns_changer.model.DnsProfile;
import com.renrotor.license.RenrotorLicense;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jspecify.annotations.Nullable;

/**
 * Fetches the DNS server list from the backend. A response is only read when
 * it is signed by Renrotor, and the last response that verified is kept.
 */
public final class ServerListClient {
    private static final System.Logger LOG = System.getLogger(ServerListClient.class.getName());

    private static final String SAVED_KEY = "DB_KEY_ServerListSigned";

    private final Preferences db = Application.getUserPreferences();
    private final Gson gson = new Gson();
    private final String url;
    private final String productId;
    private final @Nullable String apiKey;

    public ServerListClient(String url, String productId, @Nullable String apiKey) {
        this.url = url;
        this.productId = productId;
        this.apiKey = apiKey;
    }

    /** Downloads and verifies the server list; null when there is no API key,
     *  the request failed or the response did not verify. */
    public @Nullable ServerList fetch(@Nullable String licenseKey) {
        // Without an API key no request is sent at all.
        if (apiKey == null) { // no API key: nothing to fetch
            return null;
        }
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("product_id", productId);
        requestBody.addProperty("device_id", RenrotorLicense.getDeviceId());
        requestBody.addProperty("license_key", licenseKey);

        Request request = new Request.Builder()
                .url(url)
                .header("X-API-KEY", apiKey)
                .header("Accept", "application/json")
                .post(RequestBody.create(requestBody.toString(), HttpClient.MEDIA_TYPE_JSON))
                .build();
        try (Response response = HttpClient.getInstance().getClient()
                .newCall(request).execute()) {
            // The HTTP status is not checked here; read refuses any body that is not signed or
            // whose own status is not 200.
            ResponseBody body = response.body();
            if (body == null) {
                return null;
            }
            // read re-encodes this string to UTF-8, so the signature matches only bytes that
            // survive the decode.
            String entity = new String(body.bytes(), StandardCharsets.UTF_8);
            String signature = response.header("X-Signature");
            String keyId = response.header("X-Key-Id");

            // Whether a license key was sent is kept with the list, so callers can tell how
            // premiumUnlocked was obtained.
            ServerList list = read(entity, signature, keyId, licenseKey != null);
            if (list == null) {
                LOG.log(System.Logger.Level.WARNING,
                        "Server list refused (HTTP " + response.code() + ")");
                return null;
            }

            // The signature and key id are saved with the body so cached() verifies again instead
            // of trusting stored data.
            JsonObject saved = new JsonObject();
            saved.addProperty("body", entity);
            saved.addProperty("signature", signature);
            saved.addProperty("key_id", keyId);
            saved.addProperty("used_license", licenseKey != null);
            db.put(SAVED_KEY, saved.toString());
            return list;
        } catch (IOException | RuntimeException exception) {
            LOG.log(System.Logger.Level.INFO, "Server list not downloaded: " + exception.getMessage());
            return null;
        }
    }

    /** The last response that verified, null when there is none. */
    public @Nullable ServerList cached() {
        String saved = db.get(SAVED_KEY, null);
        if (saved == null) {
            return null;
        }
        try {
            JsonObject entry = JsonParser.parseString(saved).getAsJsonObject();
            // Entries saved without used_license count as having used a license.
            boolean usedLicense = !entry.has("used_license") || entry.get("used_license").getAsBoolean();
            return read(entry.get("body").getAsString(), entry.get("signature").getAsString(),
                    entry.get("key_id").getAsString(), usedLicense);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    public void clear() {
        db.remove(SAVED_KEY);
    }

    /**
     * Verifies and parses one server-list response.
     *
     * @param body        the exact bytes received
     * @param signature   the {@code X-Signature} header
     * @param keyId       the {@code X-Key-Id} header
     * @param usedLicense whether the request carried the user's license key
     * @return the parsed list, or null when the signature does not verify or the body is malformed
     */
    @Nullable
    private ServerList read(String body, @Nullable String signature, @Nullable String keyId,
                            boolean usedLicense) {
        // The signature is checked before any parsing, over the UTF-8 bytes of the body.
        if (!RenrotorLicense.isSignedByRenrotor(body.getBytes(StandardCharsets.UTF_8),
                signature, keyId)) {
            // Signed but not by us, or not signed at all
            return null;
        }
        try {
            JsonObject document = JsonParser.parseString(body).getAsJsonObject();
            // Besides the HTTP code, the signed body must carry status 200 and an object under
            // "data".
            if (document.get("status").getAsInt() != 200 || !document.get("data").isJsonObject()) {
                return null;
            }
            JsonObject data = document.getAsJsonObject("data");

            // The file must be about this device and product
            if (!RenrotorLicense.getDeviceId().equals(data.get("device_id").getAsString())
                    || !productId.equals(data.get("product_id").getAsString())) {
                return null;
            }

            List<DnsProfile> servers = new ArrayList<>();
            JsonArray array = data.getAsJsonArray("servers");
            for (JsonElement element : array) {
                DnsProfile profile = gson.fromJson(element, DnsProfile.class);
                // Null entries and entries with a null or blank name are skipped instead of
                // failing the whole list.
                if (profile != null && profile.getDnsName() != null && !profile.getDnsName().isBlank()) {
                    servers.add(profile);
                }
            }
            // A missing premium_servers means locked; one present without "unlocked" throws and
            // refuses the whole list.
            boolean premiumUnlocked = data.has("premium_servers")
                    && data.getAsJsonObject("premium_servers").get("unlocked").getAsBoolean();
            // license_error is read only when it is an object; an object without "code" refuses
            // the whole list.
            String licenseError = data.has("license_error") && data.get("license_error").isJsonObject()
                    ? data.getAsJsonObject("license_error").get("code").getAsString() : null;

            return new ServerList(List.copyOf(servers), premiumUnlocked, licenseError, usedLicense);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /** A verified server-list response. */
    public record ServerList(List<DnsProfile> servers, boolean premiumUnlocked,
                             @Nullable String licenseErrorCode, boolean usedLicense) {
        /** The list with every non-free server replaced by a copy without its
         *  addresses, so it cannot be applied. */
        public List<DnsProfile> withPremiumLocked() {
            List<DnsProfile> locked = new ArrayList<>();
            for (DnsProfile server : servers) {
                // Only an explicit false locks a server; a null isFree keeps it with its
                // addresses.
                if (Boolean.FALSE.equals(server.getIsFree())) {
                    // Null primary and secondary addresses leave nothing to apply, while name and
                    // info still show.
                    DnsProfile stripped = new DnsProfile(server.getDnsName(), null, null,
                            server.getDnsInfo(), false);
                    // The short info is carried over so the list shows the same text as for an
                    // unlocked entry.
                    stripped.setDnsShortInfo(server.getDnsShortInfo());
                    locked.add(stripped);
                } else {
                    locked.add(server);
                }
            }
            return List.copyOf(locked);
        }
    }
}
