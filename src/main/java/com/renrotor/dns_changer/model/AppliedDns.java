/*
 * Carries the record saved as JSON in the preferences on each apply: the profile applied and, per
 * adapter id, the IPv4 and IPv6 DNS it had before, which stop sends back to undo the change.
 */
package com.renrotor.dns_changer.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Persistence model recorded when DNS settings are applied, kept in the preferences:
 * the applied server and the DNS each adapter had before, so the change can be undone.
 */
public class AppliedDns {

    @SerializedName("server")
    private DnsProfile server;

    /**
     * Empty by default through the no-arg constructor Gson uses, but an explicit JSON null still
     * leaves it null.
     */
    @SerializedName("adapters")
    private List<Adapter> adapters = new ArrayList<>();

    public AppliedDns() {}

    public AppliedDns(DnsProfile server, List<Adapter> adapters) {
        this.server = server;
        this.adapters = adapters;
    }

    public DnsProfile getServer() {
        return server;
    }

    public List<Adapter> getAdapters() {
        return adapters;
    }

    public static class Adapter {
        @SerializedName("id")
        private String id;
        @SerializedName("previous_v4")
        private String previousV4;
        /**
         * Null when IPv6 was never changed for this adapter, so stop keeps IPv6 as it is, while an
         * empty string makes stop restore automatic DNS instead.
         */
        @SerializedName("previous_v6")
        private @Nullable String previousV6;

        public Adapter() {}

        public Adapter(String id, String previousV4, @Nullable String previousV6) {
            this.id = id;
            this.previousV4 = previousV4;
            this.previousV6 = previousV6;
        }

        public String getId() {
            return id;
        }

        public String getPreviousV4() {
            return previousV4;
        }

        public @Nullable String getPreviousV6() {
            return previousV6;
        }
    }
}
