package com.renrotor.dns_changer.app;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renrotor.dns_changer.Application;
import com.renrotor.dns_changer.model.DnsProfile;
import com.renrotor.dns_changer.model.NetworkAdapter;
import com.renrotor.dns_changer.model.PremiumFeatures;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.jspecify.annotations.Nullable;

/**
 * A <i>reactive</i> model of the information shared across the UI. Views bind
 * to this state and update automatically whenever it changes.
 */
public class AppState {

  public enum ConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING
  }

  public enum Theme {
    LIGHT, NIGHT, SYSTEM
  }

  private static final String THEME_KEY = "DB_KEY_Theme";
  private static final String UNCHECKED_ADAPTERS_KEY = "DB_KEY_UncheckedAdapters";
  private static final String SELECTED_SERVER_KEY = "DB_KEY_SelectedServer";

  /** Stored persistent settings */
  private final Preferences db = Application.getUserPreferences();
  private final Gson gson = new Gson();

  /** Settings */
  private final ObjectProperty<@Nullable DnsProfile> selectedServer = new SimpleObjectProperty<>(loadSelectedServer());
  private final ObjectProperty<ConnectionState> connectionState = new SimpleObjectProperty<>(ConnectionState.DISCONNECTED);
  /**
   * Theme is loaded from db during initialization, like the selection.
   */
  private final ObjectProperty<Theme> theme = new SimpleObjectProperty<>(loadTheme());

  private final BooleanProperty licenseEnabled = new SimpleBooleanProperty(Constants.DEFAULT_LICENSE_ENABLED);
  private final BooleanProperty premium = new SimpleBooleanProperty(false);
  /** Premium features, when available. */
  private final ObjectProperty<@Nullable PremiumFeatures> premiumFeatures = new SimpleObjectProperty<>();
  /** True once a remote configuration has been fetched. */
  private final BooleanProperty configFetched = new SimpleBooleanProperty(false);

  /** Lists */
  // Observable list will send an event automatically on changed
  private final ObservableList<DnsProfile> servers = FXCollections.observableArrayList();
  private final ObservableList<DnsProfile> customProfiles = FXCollections.observableArrayList(loadCustomProfiles());

  /**
   * This is a plain map, so changes here send no events.
   */
  private final Map<String, Integer> responseTimes = new HashMap<>(); // Response time per server
  private final ObservableList<NetworkAdapter> adapters = FXCollections.observableArrayList();

  public AppState() {
    // Persist settings on changes
    theme.addListener((obs, oldVal, newVal) -> db.put(THEME_KEY, newVal.name()));
    selectedServer.addListener((obs, oldVal, newVal) -> {
      // A null selection deletes the key, so the next start begins with none.
      if (newVal == null)
        db.remove(SELECTED_SERVER_KEY);
      else
        db.put(SELECTED_SERVER_KEY, gson.toJson(newVal));
    });
    // Added and deleted profiles are saved here; an edit in place calls saveCustomProfiles itself.
    customProfiles.addListener((ListChangeListener<DnsProfile>) change -> saveCustomProfiles());
    // Seeds the fallback list, so servers are shown before any remote list arrives.
    setServers(List.of());
  }

  /**
   * Replaces the available server list. Falls back to {@link Constants#FALLBACK_SERVERS}
   * when the supplied list is empty (e.g. the API failed).
   */
  public void setServers(List<DnsProfile> remoteServers) {
    servers.setAll(remoteServers.isEmpty() ? Constants.FALLBACK_SERVERS : remoteServers);
  }

  /**
   * Replaces the adapter list with {@code current}, restoring the checked state saved for every adapter.
   * Changes to an adapter's checked state are persisted.
   */
  public void setAdapters(List<NetworkAdapter> current) {
    Set<String> unchecked = loadUncheckedAdapters();
    for (NetworkAdapter adapter : current) {
      // Adapters start checked unless their id was saved as unchecked, so a newly seen adapter is
      // included. The state is set before the listener is added, so restoring it is not written
      // back.
      adapter.checkedProperty().set(!unchecked.contains(adapter.getId()));
      adapter.checkedProperty().addListener((obs, was, isChecked) -> {
        // The saved set is re-read on every change, so toggles on different adapters are merged,
        // not overwritten.
        Set<String> ids = loadUncheckedAdapters();
        if (isChecked) ids.remove(adapter.getId());
        else ids.add(adapter.getId());
        // Ids are stored comma-joined, for example "a,b", so an id must not contain a comma.
        db.put(UNCHECKED_ADAPTERS_KEY, String.join(",", ids));
      });
    }
    
    adapters.setAll(current);
  }

  /** Adapters currently marked to be changed, read at connect time. */
  public List<NetworkAdapter> getCheckedAdapters() {
    return adapters.stream().filter(NetworkAdapter::isChecked).toList();
  }

  /** The persisted UNCHECKED set, as a mutable set starting from the saved list (empty on first run). */
  private Set<String> loadUncheckedAdapters() {
    String saved = db.get(UNCHECKED_ADAPTERS_KEY, "");
    Set<String> ids = new LinkedHashSet<>();
    // The empty default splits into one blank element, which is dropped, giving an empty set.
    for (String id : saved.split(","))
      if (!id.isBlank()) ids.add(id);
    return ids;
  }

  /** Whether {@code profile} is the server currently selected. */
  public boolean isSelectedServer(DnsProfile profile) {
    var selectedServer = this.selectedServer.get();
    return selectedServer != null && sameServer(selectedServer, profile);
  }

  private static boolean sameServer(DnsProfile a, DnsProfile b) {
    // The comparison uses the name and both IPv4 addresses rather than identity, so a selection
    // rebuilt from JSON still matches its list entry. IPv6 addresses and info texts are ignored.
    return Objects.equals(a.getDnsName(), b.getDnsName())
      && Objects.equals(a.getDnsPrimary(), b.getDnsPrimary())
      && Objects.equals(a.getDnsSecondary(), b.getDnsSecondary());
  }

  /** Whether {@code profile} requires a premium license to use. */
  public boolean isLocked(DnsProfile profile) {
    // A null free flag counts as free. A profile is locked only when explicitly not free and it
    // has no primary address.
    return Boolean.FALSE.equals(profile.getIsFree())
      && (profile.getDnsPrimary() == null || profile.getDnsPrimary().isBlank());
  }

  /** Whether {@code profile} is a user-defined custom profile (removable). */
  public boolean isCustomProfile(DnsProfile profile) {
    // Matched as the selection is, so a selection read back at start is still found.
    return customProfiles.stream().anyMatch(custom -> sameServer(custom, profile));
  }

  /** Loads the previously selected server from the database. */
  private @Nullable DnsProfile loadSelectedServer() {
    String json = db.get(SELECTED_SERVER_KEY, "");
    if (json.isBlank())
      return null;
    try {
      DnsProfile s = gson.fromJson(json, DnsProfile.class);
      // A record without a name counts as no selection.
      return s != null && s.getDnsName() != null ? s : null;
    } catch (JsonParseException e) {
      return null; // corrupt record — start with no selection
    }
  }

  /** Loads the saved custom profiles, read as the selection is read: none when the record is missing or corrupt. */
  private List<DnsProfile> loadCustomProfiles() {
    try {
      DnsProfile[] saved = gson.fromJson(db.get(DnsProfile.DB_KEY, "[]"), DnsProfile[].class);
      return saved == null ? List.of() : List.of(saved);
    } catch (JsonParseException e) {
      return List.of();
    }
  }

  /** Writes the custom profiles to the database. */
  public void saveCustomProfiles() {
    db.put(DnsProfile.DB_KEY, gson.toJson(customProfiles));
  }

  /** Loads the saved theme or *default* a {@link Theme#SYSTEM} theme on first launch. */
  private Theme loadTheme() {
    try {
      // A stored name that matches no constant falls back to SYSTEM instead of failing startup.
      return Theme.valueOf(db.get(THEME_KEY, Theme.SYSTEM.name()));
    } catch (IllegalArgumentException e) {
      return Theme.SYSTEM;
    }
  }

  public BooleanProperty licenseEnabledProperty() {
    return licenseEnabled;
  }

  public boolean isLicenseEnabled() {
    return licenseEnabled.get();
  }

  public BooleanProperty premiumProperty() {
    return premium;
  }

  public boolean isPremium() {
    return premium.get();
  }

  public ObjectProperty<@Nullable PremiumFeatures> premiumFeaturesProperty() {
    return premiumFeatures;
  }

  public @Nullable PremiumFeatures getPremiumFeatures() {
    return premiumFeatures.get();
  }

  public BooleanProperty configFetchedProperty() {
    return configFetched;
  }

  public boolean isConfigFetched() {
    return configFetched.get();
  }

  public @Nullable DnsProfile getSelectedServer() {
    return selectedServer.get();
  }

  public void setSelectedServer(@Nullable DnsProfile server) {
    selectedServer.set(server);
  }

  public ObjectProperty<@Nullable DnsProfile> selectedServerProperty() {
    return selectedServer;
  }

  public ConnectionState getConnectionState() {
    return connectionState.get();
  }

  public void setConnectionState(ConnectionState value) {
    connectionState.set(value);
  }

  public ObjectProperty<ConnectionState> connectionStateProperty() {
    return connectionState;
  }

  public boolean isConnected() {
    return connectionState.get() == ConnectionState.CONNECTED;
  }

  /** True while a connect/disconnect transition is in flight. */
  public boolean isBusy() {
    var state = connectionState.get();
    return state == ConnectionState.CONNECTING || state == ConnectionState.DISCONNECTING;
  }

  public Theme getTheme() {
    return theme.get();
  }

  public void setTheme(Theme value) {
    theme.set(value);
  }

  public ObjectProperty<Theme> themeProperty() {
    return theme;
  }

  public ObservableList<DnsProfile> getServers() {
    return servers;
  }

  public ObservableList<DnsProfile> getCustomProfiles() {
    return customProfiles;
  }

  public Map<String, Integer> getResponseTimes() {
    return responseTimes;
  }

  public ObservableList<NetworkAdapter> getAdapters() {
    return adapters;
  }
}
