package com.renrotor.dns_changer.app;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Product plans ordered by rank; a higher plan covers every lower one. {@code PERSONAL} and {@code PERSONNAL}
 * are accepted as names of the Basic plan.
 */
public enum Plan {

    FREE(0),
    BASIC(1),
    PRO(2),
    BUSINESS(3);

    private final int rank;

    Plan(int rank) {
        this.rank = rank;
    }

    /**
     * The plan named by a license, or {@code null} for a missing or unknown name.
     */
    public static @Nullable Plan from(@Nullable String planType) {
        if (planType == null) {
            return null;
        }

        // Locale.ROOT keeps the upper-casing independent of the user's locale, so "professional"
        // still becomes "PROFESSIONAL". Trimming lets " pro " match PRO.
        return switch (planType.trim().toUpperCase(Locale.ROOT)) {
            case "FREE" -> FREE;
            case "PERSONNAL", "PERSONAL", "BASIC" -> BASIC;
            case "PRO", "PROFESSIONAL" -> PRO;
            case "BUSINESS" -> BUSINESS;
            default -> null;
        };
    }

    /**
     * Whether holding this plan unlocks something floored at {@code required}.
     */
    public boolean covers(Plan required) {
        // Compares ranks only. PRO (2) covers BASIC (1) and FREE (0), but not BUSINESS (3).
        return this.rank >= required.rank;
    }

    /**
     * The label to show for a plan name. Unknown names are shown as Business.
     */
    public static String label(@Nullable String planType) {
        // Not the same mapping as from(): PERSONAL maps to BASIC there but is labelled "Personal"
        // here. Null, blank and unknown names all show as "Business".
        return switch (planType == null ? "" : planType.trim().toUpperCase(Locale.ROOT)) {
            case "FREE" -> "Free";
            case "BASIC" -> "Basic";
            case "PERSONNAL", "PERSONAL" -> "Personal";
            case "PRO", "PROFESSIONAL" -> "Pro";
            default -> "Business";
        };
    }
}
