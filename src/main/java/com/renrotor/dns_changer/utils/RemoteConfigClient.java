/*
 * Downloads a JSON config file, saves it in user preferences only after its signature verifies,
 * and serves the parsed config from that saved copy. startFetch skips the network while the saved
 * copy is younger than cacheExpiration and still verifies; forceFetch always downloads. Every read
 * of the saved copy is verified again by readSigned, and an empty RemoteConfigModel is returned
 * when nothing verifies. Listener callbacks report the outcome: a cache hit or a failure ends with
 * onComplete(false), a successful save with onComplete(true).
 */
package com.renrotor.dns_changer.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.renrotor.dns_changer.Application;
import com.renrotor.dns_changer.model.RemoteConfigModel;
import com.renrotor.license.RenrotorLicense;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jspecify.annotations.Nullable;

public class RemoteConfigClient {
    private static final String FETCHED_AT_KEY = "DB_KEY_RemoteConfigFetchedAt";
    private static final String SIGNED_KEY = "DB_KEY_RemoteConfigSigned";

    private final Preferences db;
    private final String configUrl;
    private final Gson gson = new Gson();
    /**
     * Held in seconds and multiplied by 1000 in isCacheFresh; the default 3600 allows 3,600,000 ms
     * since the last save.
     */
    private volatile long cacheExpiration = 3600; // seconds
    private volatile OnRemoteConfigListener listener;

    public RemoteConfigClient(String url) {
        db = Application.getUserPreferences();
        configUrl = url;
    }

    public interface OnRemoteConfigListener {
        default void onProcess(String msg) {}
        default void onFailure(String msg) {}
        default void onComplete(boolean isFetched) {}
    }

    public RemoteConfigClient setCacheExpiration(long seconds) {
        this.cacheExpiration = seconds;
        return this;
    }

    public RemoteConfigClient withListener(OnRemoteConfigListener listener) {
        this.listener = listener;
        return this;
    }

    public void startFetch() {
        if (isCacheFresh()) {
            // The volatile listener is read once so both calls reach the same listener, even if
            // withListener swaps it meanwhile.
            var l = listener;
            if (l != null) l.onProcess("Cached version is used");
            if (l != null) l.onComplete(false);
            return;
        }

        download(configUrl);
    }

    /** Downloads the config right now, ignoring the cache. */
    public boolean forceFetch() {
        // Appends a changing refresh parameter, so ".../cfg" becomes ".../cfg?refresh=<millis>"
        // and ".../cfg?a=1" becomes ".../cfg?a=1&refresh=<millis>".
        String separator = configUrl.contains("?") ? "&" : "?";
        return download(configUrl + separator + "refresh=" + System.currentTimeMillis());
    }

    /** @return true when a verified config was downloaded and saved. */
    private boolean download(String url) {
        // Try-with-resources closes the response on every return path.
        try (Response response = HttpClient.getInstance().getSync(url)) {
            if (!response.isSuccessful()) {
                fail("HTTP " + response.code());
                return false;
            }
            ResponseBody body = response.body();
            if (body == null) {
                fail("Empty response");
                return false;
            }
            String jsonString = body.string();

            // Verify before saving; never let a bad file overwrite a good one
            if (readSigned(jsonString) == null) {
                fail("Config signature is missing or wrong");
                return false;
            }

            db.put(SIGNED_KEY, jsonString);
            db.remove(RemoteConfigModel.DB_KEY); // drop the old cached model
            // The timestamp is written only after the verified file is stored; until then
            // isCacheFresh still reads the old time.
            db.putLong(FETCHED_AT_KEY, System.currentTimeMillis());
            var l = listener;
            if (l != null) l.onComplete(true);
            return true;
        } catch (IOException | JsonParseException e) {
            fail(e.getMessage());
            return false;
        }
    }

    public RemoteConfigModel getRemoteConfig() {
        // Verifies again on each call, so a missing or tampered saved copy yields a default model
        // rather than null.
        RemoteConfigModel verified = readSigned(db.get(SIGNED_KEY, null));
        return verified != null ? verified : new RemoteConfigModel();
    }

    /**
     * Parses a signed config file and verifies its signature over the payload
     * bytes. Returns the config only when it was signed by Renrotor.
     */
    @Nullable
    private RemoteConfigModel readSigned(@Nullable String json) {
        if (json == null) return null;
        try {
            JsonObject file = JsonParser.parseString(json).getAsJsonObject();
            // All three fields must be present; otherwise the file counts as unsigned.
            if (!file.has("payload") || !file.has("signature") || !file.has("key_id")) {
                return null;
            }
            String payload = file.get("payload").getAsString();
            // The signature covers the UTF-8 bytes of the payload string, and only that payload is
            // parsed into the model once it verifies.
            boolean signed = RenrotorLicense.isSignedByRenrotor(
                    payload.getBytes(StandardCharsets.UTF_8),
                    file.get("signature").getAsString(),
                    file.get("key_id").getAsString());
            return signed ? gson.fromJson(payload, RemoteConfigModel.class) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** True when a config file already signed by Renrotor is saved locally. */
    public boolean hasSavedConfig() {
        return readSigned(db.get(SIGNED_KEY, null)) != null;
    }

    /** Drops the saved config and marks the cache as stale. */
    public void invalidate() {
        db.remove(SIGNED_KEY);
        db.remove(RemoteConfigModel.DB_KEY);
        // Zero is the value isCacheFresh treats as never fetched.
        db.putLong(FETCHED_AT_KEY, 0);
    }

    public String getJsonConfig() {
        return gson.toJson(getRemoteConfig());
    }

    private boolean isCacheFresh() {
        long fetchedAt = db.getLong(FETCHED_AT_KEY, 0L);
        // Short-circuits so the signature check runs only when the age check passes, e.g. saved
        // 600,000 ms ago with 3600 s expiry counts as fresh if the copy still verifies.
        return fetchedAt != 0 && System.currentTimeMillis() - fetchedAt < cacheExpiration * 1000 && hasSavedConfig();
    }

    private void fail(String msg) {
        var l = listener;
        if (l != null) l.onFailure(msg);
        // onComplete(false) follows every reported failure, so listeners can end their progress
        // state there.
        if (l != null) l.onComplete(false);
    }
}
