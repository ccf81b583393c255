/*
 * Describes one DNS server profile, mapped by Gson to snake_case JSON keys through SerializedName;
 * WindowsDnsBackend joins the primary and secondary addresses of each family into a comma list,
 * and a family with no addresses is left unchanged on the adapter.
 */
package com.renrotor.dns_changer.model;

import com.google.gson.annotations.SerializedName;

import org.jspecify.annotations.Nullable;

/**
 * A single DNS server profile.
 * All address fields are nullable because a profile may be IPv4-only
 * (and thus have no IPv6 addresses).
 */
public class DnsProfile {

    public static final String DB_KEY = "DB_KEY_DnsProfile";

    @SerializedName("dns_name")
    private String dnsName;

    /**
     * Blank values count as absent: the backend drops them when joining, and appliedServer falls
     * back to dnsPrimaryV6 when this is null or blank.
     */
    @SerializedName("dns_primary")
    private @Nullable String dnsPrimary;

    @SerializedName("dns_secondary")
    private @Nullable String dnsSecondary;

    /**
     * IPv6 servers are sent only to adapters whose IPv6 is enabled; when both IPv6 fields are
     * blank, adapters keep their current IPv6 DNS.
     */
    @SerializedName("dns_primary_v6")
    private @Nullable String dnsPrimaryV6;

    @SerializedName("dns_secondary_v6")
    private @Nullable String dnsSecondaryV6;

    @SerializedName("dns_info")
    private @Nullable String dnsInfo;

    @SerializedName("dns_short_info")
    private @Nullable String dnsShortInfo;

    /**
     * Package-private and boxed, so JSON can set it to null and getIsFree would then return null;
     * a missing key keeps the default true.
     */
    @SerializedName("is_free")
    Boolean isFree = true;

    public DnsProfile() {
    }

    /**
     * Leaves both IPv6 fields and dnsShortInfo null, so a profile built here is IPv4-only unless
     * setDnsPrimaryV6 and setDnsSecondaryV6 are called.
     */
    public DnsProfile(String dnsName, @Nullable String dnsPrimary, @Nullable String dnsSecondary,
                      @Nullable String dnsInfo, Boolean isFree) {
        this.dnsName = dnsName;
        this.dnsPrimary = dnsPrimary;
        this.dnsSecondary = dnsSecondary;
        this.dnsInfo = dnsInfo;
        this.isFree = isFree;
    }

    public String getDnsName() {
        return dnsName;
    }

    public @Nullable String getDnsPrimary() {
        return dnsPrimary;
    }

    public @Nullable String getDnsSecondary() {
        return dnsSecondary;
    }

    public @Nullable String getDnsPrimaryV6() {
        return dnsPrimaryV6;
    }

    public @Nullable String getDnsSecondaryV6() {
        return dnsSecondaryV6;
    }

    public @Nullable String getDnsInfo() {
        return dnsInfo;
    }

    public @Nullable String getDnsShortInfo() {
        return dnsShortInfo;
    }

    public Boolean getIsFree() {
        return isFree;
    }

    public void setDnsName(String dnsName) {
        this.dnsName = dnsName;
    }

    public void setDnsPrimary(@Nullable String dnsPrimary) {
        this.dnsPrimary = dnsPrimary;
    }

    public void setDnsSecondary(@Nullable String dnsSecondary) {
        this.dnsSecondary = dnsSecondary;
    }

    public void setDnsPrimaryV6(@Nullable String dnsPrimaryV6) {
        this.dnsPrimaryV6 = dnsPrimaryV6;
    }

    public void setDnsSecondaryV6(@Nullable String dnsSecondaryV6) {
        this.dnsSecondaryV6 = dnsSecondaryV6;
    }

    public void setDnsInfo(@Nullable String dnsInfo) {
        this.dnsInfo = dnsInfo;
    }

    public void setDnsShortInfo(@Nullable String dnsShortInfo) {
        this.dnsShortInfo = dnsShortInfo;
    }

    public void setIsFree(Boolean isFree) {
        this.isFree = isFree;
    }

    @Override
    public String toString() {
        // Lists every field, with null ones printed as 'null' inside quotes, e.g.
        // dnsPrimaryV6='null' for an IPv4-only profile.
        return "DnsProfile{" +
                "dnsName='" + dnsName + '\'' +
                ", dnsPrimary='" + dnsPrimary + '\'' +
                ", dnsSecondary='" + dnsSecondary + '\'' +
                ", dnsPrimaryV6='" + dnsPrimaryV6 + '\'' +
                ", dnsSecondaryV6='" + dnsSecondaryV6 + '\'' +
                ", dnsInfo='" + dnsInfo + '\'' +
                ", dnsShortInfo='" + dnsShortInfo + '\'' +
                ", isFree=" + isFree +
                '}';
    }
}
