package com.renrotor.dns_changer.model;

import com.google.gson.annotations.SerializedName;
import com.renrotor.dns_changer.app.Plan;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Wire model for the premium features block:
 *
 * <p><b>Gates</b>, one {@link Policy} per {@link Feature} enum value: a kill-switch ({@code enabled})
 * plus the minimum {@link Plan} required.
 *
 * <p><b>Teasers</b>, {@link #getComingSoon()}: display-only "coming soon" entries (name +
 * description).
 *
 * <p>Missing parts read as disabled policies and an empty teaser list.
 */
public class PremiumFeatures {

    @SerializedName("remove_ads")      private @Nullable Policy removeAds;
    @SerializedName("premium_servers") private @Nullable Policy premiumServers;
    @SerializedName("best_server")     private @Nullable Policy bestServer;
    @SerializedName("coming_soon")     private @Nullable List<ComingSoon> comingSoon;

    /** The gating policy for a feature. Returns a disabled policy if it is absent. */
    public Policy policyFor(Feature feature) {
        // The exhaustive switch has no default. A new Feature value fails to compile until a case
        // and its field are added here.
        Policy p = switch (feature) {
            case REMOVE_ADS -> removeAds;
            case PREMIUM_SERVERS -> premiumServers;
            case BEST_SERVER -> bestServer;
        };
        // An absent policy reads as disabled with min plan BUSINESS.
        return p != null ? p : new Policy();
    }

    /**
     * Display-only "Coming soon" teasers: a name and a description each.
     * Empty if the block is absent.
     */
    public List<ComingSoon> getComingSoon() {
        // When absent, a new empty list is returned each time, so additions to it are lost. When
        // present, the held list itself is returned.
        return comingSoon != null ? comingSoon : new ArrayList<>();
    }

    public enum Feature {
        REMOVE_ADS,
        PREMIUM_SERVERS,
        BEST_SERVER
    }

    /** Kill-switch and the single lowest plan that unlocks a gate. */
    public static class Policy {
        /**
         * Boxed, so an explicit JSON null can land here. isEnabled() treats null as false.
         */
        @SerializedName("enabled")     private Boolean enabled = false;
        /**
         * A missing min_plan keeps BUSINESS. minPlan() also maps unrecognized values to BUSINESS.
         */
        @SerializedName("min_plan")    private String  minPlan = "BUSINESS";
        @SerializedName("name")        private @Nullable String name;
        @SerializedName("description") private @Nullable String description;

        public Policy() {}

        public Policy(boolean enabled, String minPlan) {
            this.enabled = enabled;
            this.minPlan = minPlan;
        }

        public boolean isEnabled() {
            return Boolean.TRUE.equals(enabled);
        }

        /** Defaults to {@link Plan#BUSINESS} if the plan is not recognized. */
        public Plan minPlan() {
            Plan p = Plan.from(minPlan);
            return p != null ? p : Plan.BUSINESS;
        }

        /** The raw {@code min_plan} string, without falling back to {@link Plan#BUSINESS}. */
        public String rawMinPlan() {
            return minPlan;
        }

        /** Display name, or {@code null} if absent/blank. */
        public @Nullable String getName() {
            // A blank name counts as absent.
            return name != null && !name.isBlank() ? name : null;
        }

        /** Description, or {@code null} if absent/blank. */
        public @Nullable String getDescription() {
            return description != null && !description.isBlank() ? description : null;
        }
    }

    /** A display-only "coming soon" teaser: an optional name and an optional description. */
    public static class ComingSoon {
        @SerializedName("name")        private @Nullable String name;
        @SerializedName("description") private @Nullable String description;

        /** Display title, or {@code null} if absent. */
        public @Nullable String getName() {
            // Unlike Policy, a blank string is returned as is.
            return name;
        }

        /** Description, or {@code null} if absent. */
        public @Nullable String getDescription() {
            return description;
        }
    }
}
