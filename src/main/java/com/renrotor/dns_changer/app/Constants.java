/*
 * Holds app-wide defaults, the remote config and server-list endpoints, and a list of well-known
 * public DNS services. AppState puts FALLBACK_SERVERS into its server list at construction and
 * whenever setServers receives an empty list, so the shown server list is never empty. The private
 * server helper builds each fallback entry and fills in both the IPv4 and IPv6 addresses and both
 * descriptions.
 */
package com.renrotor.dns_changer.app;

import com.renrotor.dns_changer.model.DnsProfile;

import java.util.List;

public interface Constants {
  boolean DEFAULT_ADS_ENABLED = false;
  boolean DEFAULT_LICENSE_ENABLED = false;
  String DEFAULT_PRODUCT_ID = "dns-changer";

  boolean DEFAULT_FORCE_UPDATE = false;
  /**
   * 24 h × 60 min × 60 s × 1000 ms = 86,400,000, which fits in an int because it is below
   * 2,147,483,647.
   */
  int DEFAULT_CHECK_UPDATE_AFTER_INTERVAL_MS = 86_400_000; // 1 day

  /** The system properties {@code dnschanger.configUrl} and {@code dnschanger.serverListUrl} point these elsewhere. */
  String REMOTE_CONFIG_URL = System.getProperty("dnschanger.configUrl",
      "https://cdn.vendor.example/desktop/dns-changer/v1/config.json");
  /**
   * Both URLs are evaluated once, when Constants is first initialized, so the system properties
   * must be set before then; changing them later has no effect.
   */
  String SERVER_LIST_URL = System.getProperty("dnschanger.serverListUrl",
      "https://vendor.example/api/v2/dns/servers");

  /**
   * Offline fallback list, used when the supplied server list is empty.
   */
  List<DnsProfile> FALLBACK_SERVERS = List.of(
      server("Google DNS", "8.8.8.8", "8.8.4.4", "2001:4860:4860::8888", "2001:4860:4860::8844",
          "Fast and reliable, by Google",
          "Google Public DNS is a popular and reliable DNS service provided by Google."),
      server("Cloudflare DNS", "1.1.1.1", "1.0.0.1", "2606:4700:4700::1111", "2606:4700:4700::1001",
          "Fast and privacy focused",
          "Cloudflare DNS boasts fast performance and strong privacy protection."),
      server("OpenDNS", "208.67.222.222", "208.67.220.220", "2620:119:35::35", "2620:119:53::53",
          "Blocks phishing sites, by Cisco",
          "OpenDNS offers enhanced security features and customizable content filtering options."),
      server("CleanBrowsing", "185.228.168.9", "185.228.169.9", "2a0d:2a00:1::2", "2a0d:2a00:2::2",
          "Blocks malware and phishing",
          "CleanBrowsing Security filter blocks phishing, malware and malicious domains. It does not block adult content."),
      server("AdGuard DNS", "94.140.14.14", "94.140.15.15", "2a10:50c0::ad1:ff", "2a10:50c0::ad2:ff",
          "Blocks ads, trackers and phishing",
          "AdGuard DNS blocks ads, trackers, and phishing websites."),
      server("AdGuard Family", "94.140.14.15", "94.140.15.16", "2a10:50c0::bad1:ff", "2a10:50c0::bad2:ff",
          "Blocks ads and adult content",
          "AdGuard Family Protection blocks adult content and keeps children safe online."),
      server("SafeDNS", "195.46.39.39", "195.46.39.40", "2001:67c:2778::3939", "2001:67c:2778::3940",
          "Security and content filtering",
          "SafeDNS offers security features and customizable filtering options.")
  );

  /**
   * The parameter order differs from the constructor's: fullInfo is passed fourth, right after the
   * secondary IPv4 address, while shortInfo and the IPv6 pair are set afterwards through setters.
   */
  private static DnsProfile server(String name, String primary, String secondary, String v6Primary, String v6Secondary,
                                   String shortInfo, String fullInfo) {
    DnsProfile s = new DnsProfile(name, primary, secondary, fullInfo, true);
    s.setDnsPrimaryV6(v6Primary);
    s.setDnsSecondaryV6(v6Secondary);
    s.setDnsShortInfo(shortInfo);
    return s;
  }
}
