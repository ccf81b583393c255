/*
 * Holds the app's remote configuration as Gson maps it from JSON keys onto fields. String getters
 * trim their values and turn null into an empty string. getProductId falls back to a constant when
 * the value is blank. getUpdate chooses the entry in the updates map that matches the operating
 * system the program is running on.
 */
package com.renrotor.dns_changer.model;

import com.google.gson.annotations.SerializedName;
import com.renrotor.dns_changer.app.Constants;
import com.renrotor.license.model.LicenseFormText;

import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Mirrors the remote config document. Missing keys keep the defaults below.
 */
public class RemoteConfigModel {

    public static final String DB_KEY = "DB_KEY_RemoteConfigModel";

    /**
     * These key names match the SerializedName values below (IS_LICENSE_SYSTEM_ENABLED maps to
     * "is_license_enabled"), so a renamed JSON key must be changed in both places.
     */
    public static final String APP_NAME = "app_name";
    public static final String FORCE_UPDATE = "force_update";
    public static final String IS_APP_ACTIVE = "is_app_active";
    public static final String IS_ADS_ENABLED = "is_ads_enabled";
    public static final String IS_LICENSE_SYSTEM_ENABLED = "is_license_enabled";
    public static final String CHECK_UPDATE_INTERVAL_MS = "check_update_interval_ms";
    public static final String APP_LINKS = "app_links";
    public static final String PRODUCT_ID = "product_id";
    public static final String LICENSE_FORM_CONFIG = "license_form_config";
    public static final String PREMIUM_FEATURES = "premium_features";
    public static final String ADS_PROJECT_ID = "ads_project_id";
    public static final String ADS_BANNER_PLACEMENT_ID = "ads_banner_placement_id";
    public static final String UPDATES = "updates";
    public static final String DEVELOPER_NAME = "developer_name";

    @SerializedName("app_name")
    @Nullable String appName;

    @SerializedName("developer_name")
    @Nullable String developerName;

    /**
     * Because this is a boxed Boolean, an explicit JSON null replaces the default with null, and
     * the getter then returns null.
     */
    @SerializedName("is_app_active")
    Boolean isAppActive = true;

    @SerializedName("is_ads_enabled")
    Boolean isAdsEnabled = false;

    @SerializedName("is_license_enabled")
    Boolean isLicenseSystemEnabled = false;

    @SerializedName("force_update")
    Boolean forceUpdate = false;

    /**
     * Measured in milliseconds, as the key name says.
     */
    @SerializedName("check_update_interval_ms")
    Integer checkUpdateIntervalMs = Constants.DEFAULT_CHECK_UPDATE_AFTER_INTERVAL_MS;

    @SerializedName("app_links")
    AppLinksModel appLinksModel = new AppLinksModel();

    /**
     * The getter covers a null or blank value arriving from the document, so read this field
     * through getProductId.
     */
    @SerializedName("product_id")
    String productId = Constants.DEFAULT_PRODUCT_ID;

    @SerializedName("license_form_config")
    @Nullable LicenseFormText licenseFormText;

    @SerializedName("premium_features")
    @Nullable PremiumFeatures premiumFeatures;

    @SerializedName("ads_project_id")
    @Nullable String adsProjectId;

    @SerializedName("ads_banner_placement_id")
    @Nullable String adsBannerPlacementId;

    /**
     * Keyed by the strings platformKey returns: "windows", "macos" or "linux".
     */
    @SerializedName("updates")
    @Nullable Map<String, PlatformUpdate> updates;

    public RemoteConfigModel() {
    }

    /**
     * Fields not passed here keep their initializers: productId uses the default constant, and the
     * other nullable fields stay null.
     */
    public RemoteConfigModel(String appName,
                             Boolean isAppActive,
                             Boolean isAdsEnabled,
                             Boolean isLicenseSystemEnabled,
                             Boolean forceUpdate,
                             Integer checkUpdateIntervalMs,
                             AppLinksModel appLinksModel) {
        this.appName = appName;
        this.isAppActive = isAppActive;
        this.isAdsEnabled = isAdsEnabled;
        this.isLicenseSystemEnabled = isLicenseSystemEnabled;
        this.forceUpdate = forceUpdate;
        this.checkUpdateIntervalMs = checkUpdateIntervalMs;
        this.appLinksModel = appLinksModel;
    }

    public String getAppName() {
        // For example, " My App " comes back as "My App", and a missing name comes back as "".
        return appName != null ? appName.trim() : "";
    }

    public String getDeveloperName() {
        return developerName != null ? developerName.trim() : "";
    }

    public Boolean getAppActive() {
        return isAppActive;
    }

    public Boolean getAdsEnabled() {
        return isAdsEnabled;
    }

    public Boolean getLicenseSystemEnabled() {
        return isLicenseSystemEnabled;
    }

    public Boolean getForceUpdate() {
        return forceUpdate;
    }

    public Integer getCheckUpdateIntervalMs() {
        return checkUpdateIntervalMs;
    }

    public AppLinksModel getAppLinksModel() {
        return appLinksModel;
    }

    public String getProductId() {
        // isBlank also rejects whitespace-only ids such as "  ", which trim would not catch.
        return productId != null && !productId.isBlank() ? productId : Constants.DEFAULT_PRODUCT_ID;
    }

    public @Nullable LicenseFormText getLicenseFormText() {
        return licenseFormText;
    }

    public @Nullable PremiumFeatures getPremiumFeatures() {
        return premiumFeatures;
    }

    public String getAdsProjectId() {
        return adsProjectId != null ? adsProjectId.trim() : "";
    }

    public String getAdsBannerPlacementId() {
        return adsBannerPlacementId != null ? adsBannerPlacementId.trim() : "";
    }

    /**
     * The update block for the platform this session runs on, or an empty one
     * when the remote document has none.
     */
    public PlatformUpdate getUpdate() {
        // With updates holding only "windows" and the program running on macOS, get returns null
        // here.
        PlatformUpdate update = updates != null ? updates.get(platformKey()) : null;
        // Callers never see null; an empty PlatformUpdate makes both of its getters return "".
        return update != null ? update : new PlatformUpdate();
    }

    static String platformKey() {
        // Locale.ROOT keeps lowercasing independent of the default locale, so a Turkish locale
        // cannot alter the letter i. For example, "Windows 11" becomes "windows 11" and maps to
        // "windows".
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("windows")) return "windows";
        if (os.startsWith("mac")) return "macos";
        // Any other name, including the empty default when the property is unset, is treated as
        // linux.
        return "linux";
    }

    public static class AppLinksModel {
        /**
         * These defaults hold only when a key is absent; an explicit JSON null leaves the field
         * null.
         */
        String privacy = "";
        String contact = "";
        String website = "";

        public String getPrivacy() {
            return privacy;
        }

        public String getContact() {
            return contact;
        }

        public String getWebsite() {
            return website;
        }
    }

    /** One platform's update info from the {@code updates} map. */
    public static class PlatformUpdate {
        /**
         * The value is trimmed but not parsed or compared here.
         */
        @SerializedName("latest_version")
        @Nullable String latestVersion;

        @SerializedName("download")
        @Nullable String download;

        public String getLatestVersion() {
            return latestVersion != null ? latestVersion.trim() : "";
        }

        public String getDownload() {
            return download != null ? download.trim() : "";
        }
    }
}
