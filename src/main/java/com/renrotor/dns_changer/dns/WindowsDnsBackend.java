package com.renrotor.dns_changer.dns;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renrotor.dns_changer.Application;
import com.renrotor.dns_changer.model.AppliedDns;
import com.renrotor.dns_changer.model.DnsProfile;
import com.renrotor.dns_changer.model.NetworkAdapter;
import com.renrotor.dns_changer.windows.DnsHelper;
import com.renrotor.dns_changer.windows.WinElevation;
import com.renrotor.dns_changer.windows.WinNetwork;
import com.renrotor.dns_changer.windows.WinRegistry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Production {@link DnsBackend} for Microsoft Windows.
 *
 * <p>The unprivileged GUI does not change the DNS itself. All adapters of one action are
 * handed in a single batch to an elevated helper process of the same application, started
 * with {@code --dns-helper}, so Windows asks for administrator permission once per action.
 *
 * <p>The DNS each adapter had before the change is saved in the preferences, so that
 * {@link #stop()} can put it back.
 */
public class WindowsDnsBackend implements DnsBackend {
    private static final System.Logger LOG = System.getLogger(WindowsDnsBackend.class.getName());

    /**
     * Holds the AppliedDns JSON. While it exists, stop() has a change to undo and appliedServer()
     * can report it.
     */
    private static final String APPLIED_KEY = "DB_KEY_AppliedDns";
    private static final int MIN_BUILD = 19041;
    private static final String MAIN_CLASS = "com.renrotor.dns_changer.Main";
    private static final String MODULE = "com.renrotor.dns_changer";

    /**
     * The program to start, plus the arguments placed before the helper's own arguments.
     */
    private record HelperCommand(String program, List<String> arguments) {}

    private final Preferences db = Application.getUserPreferences();
    private final Gson gson = new Gson();

    @Override
    public List<NetworkAdapter> listAdapters() {
        return WinNetwork.listAdapters();
    }

    @Override
    public void apply(DnsProfile profile, List<NetworkAdapter> adapters) {
        checkWindowsVersion();
        String v4 = join(profile.getDnsPrimary(), profile.getDnsSecondary());
        String v6 = join(profile.getDnsPrimaryV6(), profile.getDnsSecondaryV6());

        // The map is seeded from any earlier record. Re-applying then keeps the DNS from before
        // the first change, not the DNS this backend set itself.
        Map<String, AppliedDns.Adapter> previous = new LinkedHashMap<>();
        AppliedDns applied = loadApplied();
        if (applied != null) {
            for (AppliedDns.Adapter adapter : applied.getAdapters()) {
                previous.put(adapter.getId(), adapter);
            }
        }

        List<String> arguments = applyArguments(v4, v6, adapters, previous, WinNetwork::readStaticDns);
        // Saved before the helper runs. If the helper fails, the catch below puts back the earlier
        // record or removes it.
        saveApplied(new AppliedDns(profile, new ArrayList<>(previous.values())));

        try {
            runHelper(arguments);
        } catch (RuntimeException uac) {
            // restore the exact record the user had before this operation,
            // in particular without marking an untouched adapter as changed by us
            if (applied != null) saveApplied(applied); else db.remove(APPLIED_KEY);
            throw uac;
        }
    }

    /**
     * Builds the helper arguments for every selected adapter and records its previous DNS
     * in {@code previous}, keeping values already saved by an earlier change.
     */
    static List<String> applyArguments(String v4, String v6, List<NetworkAdapter> adapters,
                                       Map<String, AppliedDns.Adapter> previous,
                                       BiFunction<String, Boolean, String> readDns) {
        List<String> arguments = new ArrayList<>();
        arguments.add(DnsHelper.FLAG);
        for (NetworkAdapter adapter : adapters) {
            // IPv6 is changed only when the profile has IPv6 servers and the adapter has IPv6
            // enabled. Otherwise the helper gets "keep", as it does for IPv4 when the profile has
            // no IPv4 servers.
            boolean changeV6 = !v6.isEmpty() && adapter.isIpv6Enabled();
            AppliedDns.Adapter saved = previous.get(adapter.getId());

            // An adapter already in the record keeps its saved value. Only adapters new to the
            // record are read from the system.
            String previousV4 = saved != null ? saved.getPreviousV4()
                    : readDns.apply(adapter.getId(), false);
            String previousV6 = saved != null ? saved.getPreviousV6() : null;
            // Stays null unless IPv6 is changed now. stop() reads null as "leave IPv6 alone".
            if (changeV6 && previousV6 == null) previousV6 = readDns.apply(adapter.getId(), true);
            // Entries for adapters not in this call stay in the map, so the record covers every
            // adapter changed so far.
            previous.put(adapter.getId(), new AppliedDns.Adapter(adapter.getId(), previousV4, previousV6));

            arguments.addAll(List.of(adapter.getId(), v4.isEmpty() ? DnsHelper.KEEP : v4,
                    changeV6 ? v6 : DnsHelper.KEEP));
        }
        return arguments;
    }

    @Override
    public void stop() {
        AppliedDns applied = loadApplied();
        // With nothing recorded there is no version check and no permission prompt.
        if (applied == null) return;
        checkWindowsVersion();

        // adapters that are no longer present are skipped
        Set<String> present = presentAdapterIds();
        List<String> arguments = new ArrayList<>();
        arguments.add(DnsHelper.FLAG);
        for (AppliedDns.Adapter adapter : applied.getAdapters()) {
            if (!present.contains(adapter.getId())) continue;
            String v6 = adapter.getPreviousV6();
            // A null or empty previous IPv4 list becomes "auto".
            arguments.addAll(List.of(adapter.getId(), orAuto(adapter.getPreviousV4()),
                    v6 == null ? DnsHelper.KEEP : orAuto(v6)));
        }
        // Size 1 means only the flag, so no adapter is left. In that case no prompt is shown, but
        // the record is still cleared.
        if (arguments.size() > 1) runHelper(arguments);
        // Reached only if the helper succeeded. A failure throws and keeps the record so stop()
        // can be retried.
        db.remove(APPLIED_KEY);
    }

    @Override
    public void restoreAutomatic(List<NetworkAdapter> adapters) {
        checkWindowsVersion();
        // every adapter given is restored; saved adapters are added only if still present
        Set<String> ids = new LinkedHashSet<>();
        adapters.forEach(adapter -> ids.add(adapter.getId()));
        AppliedDns applied = loadApplied();
        if (applied != null) {
            Set<String> present = presentAdapterIds();
            applied.getAdapters().stream().map(AppliedDns.Adapter::getId)
                    .filter(present::contains).forEach(ids::add);
        }

        // "auto" switches both IPv4 and IPv6 back to automatic DNS
        List<String> arguments = new ArrayList<>();
        arguments.add(DnsHelper.FLAG);
        for (String id : ids) arguments.addAll(List.of(id, DnsHelper.AUTO, DnsHelper.AUTO));
        if (arguments.size() > 1) runHelper(arguments);
        db.remove(APPLIED_KEY);
    }

    @Override
    public @Nullable DnsProfile appliedServer() {
        AppliedDns applied = loadApplied();
        if (applied == null) return null;
        // Only the saved primary IPv4 is compared, or the primary IPv6 for a profile without IPv4.
        // A profile with neither never matches, so its record is dropped below.
        String primary = applied.getServer().getDnsPrimary();
        boolean ipv6 = primary == null || primary.isBlank();
        if (ipv6) primary = applied.getServer().getDnsPrimaryV6();
        for (AppliedDns.Adapter adapter : applied.getAdapters()) {
            String current = WinNetwork.readStaticDns(adapter.getId(), ipv6);
            if (Arrays.asList(current.split(",")).contains(primary)) {
                return applied.getServer();
            }
        }
        // the applied DNS is no longer in effect on any adapter, so the record is stale
        db.remove(APPLIED_KEY);
        return null;
    }

    /** Runs the helper elevated and waits for it; throws {@link DnsException} if it fails. */
    private void runHelper(List<String> helperArguments) {
        HelperCommand command = helperCommand();
        // Launcher or JVM arguments come first, then the helper arguments.
        List<String> arguments = new ArrayList<>(command.arguments());
        arguments.addAll(helperArguments);

        int exitCode;
        try {
            // Blocks until the elevated helper exits.
            exitCode = WinElevation.runAsAdminAndWait(command.program(), arguments,
                    System.getProperty("user.dir"));
        } catch (WinElevation.ElevationException e) {
            // ERROR_CANCELLED gets its own message saying permission was not given. Other codes are
            // logged too.
            if (e.getErrorCode() == WinElevation.ERROR_CANCELLED) {
                throw new DnsException("Windows did not get administrator permission, so the DNS was not changed.");
            }
            LOG.log(System.Logger.Level.WARNING, "Elevated helper did not start", e);
            throw new DnsException("Could not ask Windows for administrator permission (error "
                    + e.getErrorCode() + "). The DNS was not changed.");
        }
        // Any non-zero exit counts as failure.
        if (exitCode == 0) return;
        LOG.log(System.Logger.Level.WARNING, "DNS helper exited with " + exitCode);
        throw new DnsException("Windows could not change the DNS (error " + exitCode + "). The DNS was not changed.");
    }

    /**
     * Prefers the jpackage launcher. Otherwise it runs the current Java with the module path,
     * or with the class path if there is no module path.
     */
    private static HelperCommand helperCommand() {
        String appExe = System.getProperty("jpackage.app-path");
        // The jpackage launcher starts the application itself, so it needs no extra arguments.
        if (appExe != null && !appExe.isBlank()) return new HelperCommand(appExe, List.of());

        // If the current process command is unknown, this falls back to java.exe under java.home.
        String javaCommand = ProcessHandle.current().info().command()
                .orElse(Path.of(System.getProperty("java.home"), "bin", "java.exe").toString());
        String modulePath = System.getProperty("jdk.module.path");
        if (modulePath != null && !modulePath.isBlank()) {
            return new HelperCommand(javaCommand, List.of(
                    "--enable-native-access=" + MODULE, "-p", modulePath, "-m", MODULE + "/" + MAIN_CLASS));
        }
        return new HelperCommand(javaCommand, List.of(
                "--enable-native-access=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), MAIN_CLASS));
    }

    private static void checkWindowsVersion() {
        int build;
        try {
            build = Integer.parseInt(WinRegistry.WinSystemInfo.getBuild());
        } catch (NumberFormatException e) {
            // An unreadable build number does not block the change.
            return; // cannot tell; go on
        }
        if (build < MIN_BUILD) {
            throw new DnsException("DNS Changer needs Windows 10 version 2004 (build 19041) or newer.");
        }
    }

    private static Set<String> presentAdapterIds() {
        return WinNetwork.listAdapters().stream().map(NetworkAdapter::getId).collect(Collectors.toSet());
    }

    private static String join(@Nullable String primary, @Nullable String secondary) {
        return Stream.of(primary, secondary)
                .filter(s -> s != null && !s.isBlank())
                .map(String::trim).collect(Collectors.joining(","));
    }

    private static String orAuto(@Nullable String servers) {
        // A null or empty list maps to "auto", which resets the adapter to automatic DNS.
        return servers != null && !servers.isEmpty() ? servers : DnsHelper.AUTO;
    }

    private @Nullable AppliedDns loadApplied() {
        String json = db.get(APPLIED_KEY, null);
        if (json == null) return null;
        try {
            AppliedDns applied = gson.fromJson(json, AppliedDns.class);
            // A record missing its server or adapters counts as absent but is left stored until
            // the next save or removal.
            if (applied == null || applied.getServer() == null || applied.getAdapters() == null) return null;
            return applied;
        } catch (JsonParseException e) {
            LOG.log(System.Logger.Level.WARNING, "Saved DNS record is not readable", e);
            return null;
        }
    }

    private void saveApplied(AppliedDns applied) {
        db.put(APPLIED_KEY, gson.toJson(applied));
    }
}
