package com.renrotor.dns_changer.app;

import com.renrotor.dns_changer.model.PremiumFeatures;
import com.renrotor.license.RenrotorLicense;

import org.jspecify.annotations.Nullable;

/**
 * What the user may use, decided from the remote config ({@link PremiumFeatures}) and the activated license.
 */
public final class Entitlements {

    private Entitlements() {
    }

    /** Whether licensing is enabled and a license is activated. */
    public static boolean isLicenseActive(AppState appState) {
        // Both must hold: with licensing turned off, even an activated license counts as inactive.
        return appState.isLicenseEnabled() && RenrotorLicense.isActivated();
    }

    /**
     * The plan of the activated license, or {@code null} when nothing is activated or the license carries a
     * plan this build does not know.
     */
    public static @Nullable Plan currentPlan(AppState appState) {
        if (!isLicenseActive(appState)) {
            return null;
        }

        var details = RenrotorLicense.getDetails();
        // Missing details or a missing license give no plan; isUnlockedBy then treats an active
        // license as Basic.
        if (details == null || details.getLicense() == null) {
            return null;
        }

        return Plan.from(details.getLicense().getPlanType());
    }

    /**
     * Whether the user may use a premium feature right now.
     */
    public static boolean isUnlocked(AppState appState, PremiumFeatures.Feature feature) {
        return isUnlockedBy(appState, policyFor(appState, feature));
    }

    /**
     * Whether the user's plan meets {@code policy}'s plan floor. A disabled policy unlocks nothing, a free floor
     * unlocks everything, and an active license whose plan is unknown counts as Basic.
     */
    public static boolean isUnlockedBy(AppState appState, PremiumFeatures.Policy policy) {
        if (!policy.isEnabled()) {
            return false;
        }

        var required = policy.minPlan();
        // Checked before the license, so free-floored features unlock even with licensing off.
        if (required == Plan.FREE) {
            return true;
        }
        if (!isLicenseActive(appState)) {
            return false;
        }

        var plan = currentPlan(appState);
        // An active license with an unknown plan name (Plan.from returned null) counts as Basic.
        // It then meets a BASIC floor but not a PRO one.
        return (plan != null ? plan : Plan.BASIC).covers(required);
    }

    /**
     * Whether ads are removed. Before the config is fetched any active license removes them; afterwards the
     * remote policy decides.
     */
    public static boolean adsRemoved(AppState appState) {
        if (!appState.isConfigFetched()) {
            // Any active license removes ads here, whatever its plan, until the remote policy is
            // known.
            return isLicenseActive(appState);
        }

        return isUnlocked(appState, PremiumFeatures.Feature.REMOVE_ADS);
    }

    /**
     * The remote policy for a feature, or a default policy while no config is present.
     */
    public static PremiumFeatures.Policy policyFor(AppState appState, PremiumFeatures.Feature feature) {
        var premiumFeatures = appState.getPremiumFeatures();
        return premiumFeatures != null
                ? premiumFeatures.policyFor(feature)
                : new PremiumFeatures.Policy();
    }

    /**
     * The policy to present: the bundled one before the first config fetch, the remote one after it.
     */
    public static PremiumFeatures.Policy displayPolicyFor(AppState appState, PremiumFeatures.Feature feature) {
        return appState.isConfigFetched()
                ? policyFor(appState, feature)
                : bundledPolicy(feature);
    }

    /**
     * The policy this build presents before its first config arrives.
     */
    private static PremiumFeatures.Policy bundledPolicy(PremiumFeatures.Feature feature) {
        return switch (feature) {
            // No default branch: a new Feature constant will not compile until it is given a
            // bundled policy here.
            case REMOVE_ADS, PREMIUM_SERVERS, BEST_SERVER -> new PremiumFeatures.Policy(true, "BASIC");
        };
    }
}
