package com.renrotor.dns_changer.controller;

import atlantafx.base.theme.PrimerDark;
import atlantafx.base.theme.PrimerLight;

import com.renrotor.ads.AdsOptions;
import com.renrotor.ads.BannerAdView;
import com.renrotor.ads.RenrotorAds;
import com.renrotor.dns_changer.Application;
import com.renrotor.dns_changer.app.AppState;
import com.renrotor.dns_changer.app.Constants;
import com.renrotor.dns_changer.app.Entitlements;
import com.renrotor.dns_changer.app.Secrets;
import com.renrotor.dns_changer.dns.DnsBackend;
import com.renrotor.dns_changer.dns.DnsException;
import com.renrotor.dns_changer.dns.FakeDnsBackend;
import com.renrotor.dns_changer.dns.WindowsDnsBackend;
import com.renrotor.dns_changer.listener.IPageController;
import com.renrotor.dns_changer.model.DnsProfile;
import com.renrotor.dns_changer.model.NetworkAdapter;
import com.renrotor.dns_changer.model.PremiumFeatures;
import com.renrotor.dns_changer.model.RemoteConfigModel;
import com.renrotor.dns_changer.ui.Views;
import com.renrotor.dns_changer.utils.RemoteConfigClient;
import com.renrotor.dns_changer.utils.ServerListClient;
import com.renrotor.dns_changer.utils.Versions;
import com.renrotor.dns_changer.windows.WinRegistry;
import com.renrotor.license.RenrotorLicense;
import com.renrotor.license.LicenseOptions;
import com.renrotor.license.model.LicenseDetails;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import org.jspecify.annotations.Nullable;

/**
 * Root coordinator: loads the pages and keeps the conditions that gate a DNS change —
 * not busy, server unlocked, adapter checked — in one place.
 */
public class MainController {

    private static final System.Logger LOG = System.getLogger(MainController.class.getName());

    /** A DNS change shorter than this looks broken: the button must confirm the work ran. */
    private static final long MIN_TRANSITION_MS = 1_000;

    @FXML
    public BorderPane root;

    /** Each page is injected as content: the main scene graph never changes. */
    @FXML
    public StackPane pageContainer;

    /** One toggle group for the page buttons. */
    @FXML
    private ToggleGroup navGroup;

    @FXML
    private ImageView logoImage;

    @FXML
    private ToggleButton premiumNavButton;

    @FXML
    private VBox adPanel;

    @FXML
    private StackPane adSlot;

    @FXML
    private VBox updateCard;

    @FXML
    private Label updateVersionLabel;

    private final AppState appState = new AppState();

    /**
     * True only when the config enables ads and holds a project and a placement. Entitlements that
     * remove ads hide the slot on top of this.
     */
    private final BooleanProperty adsConfigured = new SimpleBooleanProperty(false);

    /** The banner is kept while the configured placement stays the same. */
    private @Nullable BannerAdView bannerAdView;

    /** The product identifier is itself remote, so it becomes known only once the config is read. */
    private volatile String productId = Constants.DEFAULT_PRODUCT_ID;

    /** The config as last applied. */
    private RemoteConfigModel remoteConfig = new RemoteConfigModel();

    /** One server-list request at a time: a licence activation racing the startup fetch must not double them. */
    private final AtomicBoolean serversFetching = new AtomicBoolean();

    /**
     * Set when a refresh is asked for while one is running; read and cleared on the FX thread once
     * that request lands.
     */
    private volatile boolean serversFetchAgain;

    private final DnsBackend dnsBackend = WinRegistry.isSupported()
            ? new WindowsDnsBackend() : new FakeDnsBackend();

    @FXML
    public void initialize() {
        Rectangle logoClip = new Rectangle(36, 36);
        logoClip.setArcWidth(18);
        logoClip.setArcHeight(18);
        logoImage.setClip(logoClip);

        // Can never be explicitly deselected (but it's not disabled)
        navGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            // Clicking the selected button would clear the group; the old toggle is selected
            // again. A null-to-null change is left alone.
            if (newValue == null && oldValue != null) {
                oldValue.setSelected(true);
            }
        });

        // Applied once by hand because the listener below fires only on later changes.
        applyTheme(appState.getTheme());
        appState.themeProperty().addListener((observable, oldTheme, newTheme) -> applyTheme(newTheme));

        // Premium servers unlock through the entitlements, re-evaluated whenever the licence or the config changes.
        appState.premiumProperty().bind(Bindings.createBooleanBinding(() ->
                        Entitlements.isUnlocked(appState, PremiumFeatures.Feature.PREMIUM_SERVERS),
                appState.licenseEnabledProperty(), RenrotorLicense.stateProperty(),
                appState.premiumFeaturesProperty(), appState.configFetchedProperty()));

        // The Premium page exists only when the licence system is on.
        premiumNavButton.visibleProperty().bind(appState.licenseEnabledProperty());
        premiumNavButton.managedProperty().bind(appState.licenseEnabledProperty());

        // The ad panel shows only when ads are configured and no entitlement removes them.
        BooleanBinding adsShown = Bindings.createBooleanBinding(() ->
                        adsConfigured.get() && !Entitlements.adsRemoved(appState),
                adsConfigured, appState.licenseEnabledProperty(), RenrotorLicense.stateProperty(),
                appState.premiumFeaturesProperty(), appState.configFetchedProperty());
        // This binding recomputes only when one of the properties listed with it changes; an input
        // added to the entitlement check must also be added to that list.
        adPanel.visibleProperty().bind(adsShown);
        adPanel.managedProperty().bind(adsShown);

        // Shows the saved list first, which locks its Premium servers if the licence has gone,
        // then asks again with the new key.
        RenrotorLicense.stateProperty().addListener((observable, oldState, newState) -> {
            showSavedServers();
            refreshServers();
        });
        loadServers();

        refreshAdapters();
        restoreConnectionState();
        // Loaded last, once the adapters and the connection state are already in the state.
        loadView("home");
    }

    @FXML
    private void showHome() {
        loadView("home");
    }

    @FXML
    private void showServers() {
        loadView("servers");
    }

    @FXML
    private void showCustom() {
        loadView("custom");
    }

    @FXML
    private void showSettings() {
        loadView("settings");
    }

    @FXML
    private void showPremium() {
        loadView("premium");
    }

    /** Loads {@code view/<name>.fxml} into the page container and selects its nav button. */
    public void loadView(String viewName) {
        // Strips a trailing ".fxml": "home.fxml" becomes "home". The 5 is the length of that
        // suffix. The bare name is also what the nav toggles carry as user data.
        String name = viewName.endsWith(".fxml") ? viewName.substring(0, viewName.length() - 5) : viewName;
        FXMLLoader loader = new FXMLLoader(Application.getContext().getResource("view/" + name + ".fxml"));

        Parent parentView;
        try {
            parentView = loader.load();
            // Pages get a reference back to this controller
            if (loader.getController() instanceof IPageController page) page.setMain(this);
            pageContainer.getChildren().setAll(parentView);
        } catch (IOException e) {
            // The load fails before the container is touched, so the previous page stays shown and
            // the nav selection is left unchanged.
            throw new UncheckedIOException("Cannot load view: " + name, e);
        }

        // A view whose name matches no toggle's user data leaves the current nav selection as it
        // is.
        for (Toggle toggle : navGroup.getToggles()) {
            if (name.equals(toggle.getUserData())) navGroup.selectToggle(toggle);
        }
    }

    /**
     * Shows the saved config and server list at startup, then fetches the config from the network
     * and refreshes the server list. The whole pass is off when the config URL is blank.
     */
    private void loadServers() {
        if (Constants.REMOTE_CONFIG_URL.isBlank()) return;
        RemoteConfigClient client = new RemoteConfigClient(Constants.REMOTE_CONFIG_URL);
        // The config is applied twice: first with what the client holds before any network access,
        // then again after the fetch.
        applyConfig(client);
        showSavedServers();
        Thread.ofVirtual().start(() -> {
            // Network work off the FX thread, results marshalled back onto it
            client.startFetch();
            Platform.runLater(() -> {
                applyConfig(client);
                showSavedServers();
                // Runs after applyConfig so the server-list client is built with the product
                // identifier from the freshly read config.
                refreshServers();
            });
        });
    }

    /** The server-list client for the current product. */
    private ServerListClient serverListClient() {
        // A new client is made on each call, so it always carries the product identifier current
        // at that moment.
        return new ServerListClient(Constants.SERVER_LIST_URL, productId, Secrets.licenseApiKey());
    }

    /** Shows whatever server list is held on this machine; an empty list when there is none. */
    private void showSavedServers() {
        ServerListClient.ServerList saved = serverListClient().cached();
        if (saved == null) {
            appState.setServers(List.of());
            dropLockedSelection();
        } else {
            applyServerList(saved);
        }
    }

    /** Re-fetches the server list in the background and applies it when one arrives. */
    private void refreshServers() {
        // Only the caller that flips the flag from false to true starts a request; every other
        // caller only marks that one more run is wanted.
        if (!serversFetching.compareAndSet(false, true)) {
            // A request is already out and was asked with an older key: run again once it lands
            serversFetchAgain = true;
            return;
        }
        ServerListClient client = serverListClient();
        // The key is read on the FX thread before the request starts, so it reflects the licence
        // state at this call; a later change is caught by the rerun.
        String licenseKey = licenseKeyForServers();
        Thread.ofVirtual().start(() -> {
            ServerListClient.ServerList list = client.fetch(licenseKey);
            Platform.runLater(() -> {
                // A null list leaves the servers already shown in place; the fetching flag is
                // released either way.
                if (list != null) applyServerList(list);
                // The flag is released before the rerun below, otherwise that rerun would find a
                // request still marked out and only set the flag again.
                serversFetching.set(false);
                // However many refreshes were asked for meanwhile, they collapse into one rerun,
                // which reads the licence key as it stands then.
                if (serversFetchAgain) {
                    serversFetchAgain = false;
                    refreshServers();
                }
            });
        });
    }

    /** The licence key sent with the server-list request, or null without an active licence. */
    private @Nullable String licenseKeyForServers() {
        if (!Entitlements.isLicenseActive(appState)) return null;
        LicenseDetails details = RenrotorLicense.getDetails();
        return details == null || details.getLicense() == null ? null : details.getLicense().getKey();
    }

    /** A list fetched with a licence that is no longer active is shown with its Premium servers locked. */
    private void applyServerList(ServerListClient.ServerList list) {
        // Only a list that was fetched with a licence is locked down; a list fetched without one
        // is shown as it is.
        boolean licenseGone = list.usedLicense() && !Entitlements.isLicenseActive(appState);
        appState.setServers(licenseGone ? list.withPremiumLocked() : list.servers());
        dropLockedSelection();
    }

    /** While disconnected, a Premium server that is no longer usable must not stay the remembered selection. */
    private void dropLockedSelection() {
        DnsProfile selected = appState.getSelectedServer();
        // Only a server whose free flag is exactly FALSE is checked; null counts as free and stays
        // selected.
        if (selected == null || !Boolean.FALSE.equals(selected.getIsFree())) return;
        // While connecting or connected the selection describes the DNS in use, so it is kept even
        // if locked.
        if (appState.getConnectionState() != AppState.ConnectionState.DISCONNECTED) return;
        boolean stillUsable = appState.getServers().stream()
                .anyMatch(server -> appState.isSelectedServer(server) && !appState.isLocked(server));
        if (!stillUsable) appState.setSelectedServer(null);
    }

    /**
     * Clears the licence cache (and the licence itself when {@code removeLicense} is set) and the
     * response times, then downloads the config again. {@code onDone} gets whether the download succeeded.
     */
    public void clearCachedData(boolean removeLicense, Consumer<Boolean> onDone) {
        RenrotorLicense.clearCache();
        if (removeLicense) RenrotorLicense.clearLicense();
        // The ping times describe servers from the old list: gone too
        appState.getResponseTimes().clear();

        RemoteConfigClient client = new RemoteConfigClient(Constants.REMOTE_CONFIG_URL);
        Thread.ofVirtual().start(() -> {
            // With a blank URL no network access happens and the result is false; applyConfig
            // below still runs with whatever the client holds.
            boolean downloaded = !Constants.REMOTE_CONFIG_URL.isBlank() && client.forceFetch();
            Platform.runLater(() -> {
                applyConfig(client);
                refreshServers();
                // Called on the FX thread whether the download succeeded or not.
                onDone.accept(downloaded);
            });
        });
    }

    /**
     * Publishes the config to the state: the product identifier, the Premium features, the
     * licence system, the ads and the update card are all read from it.
     */
    private void applyConfig(RemoteConfigClient client) {
        RemoteConfigModel config = client.getRemoteConfig();
        remoteConfig = config;
        productId = config.getProductId();
        appState.premiumFeaturesProperty().set(config.getPremiumFeatures());
        // Whether a config is saved on this machine
        appState.configFetchedProperty().set(client.hasSavedConfig());
        configureLicense(config);
        configureAds(config);
        configureUpdate(config);
    }

    /** Shows the update card only when the config offers a download of a newer version. */
    private void configureUpdate(RemoteConfigModel config) {
        RemoteConfigModel.PlatformUpdate update = config.getUpdate();
        String latestVersion = update.getLatestVersion();
        String downloadUrl = update.getDownload();
        // A newer version without a download URL leaves the card hidden. The label and user data
        // are set even when the card stays hidden.
        boolean available = !downloadUrl.isEmpty() && Versions.isNewer(latestVersion, Application.getVersion());
        updateVersionLabel.setText("Version " + latestVersion);
        // Read back by openDownloadPage when the card is clicked.
        updateCard.setUserData(downloadUrl);
        updateCard.setVisible(available);
        updateCard.setManaged(available);
    }

    /** Opens the release download page through the shared browser opener. */
    @FXML
    private void openDownloadPage() {
        if (updateCard.getUserData() instanceof String url && !url.isEmpty()) Application.openLink(url);
    }

    /**
     * Initializes the ad SDK from the config and builds the banner again only when there is none yet
     * or the placement changed.
     */
    private void configureAds(RemoteConfigModel config) {
        String projectId = config.getAdsProjectId();
        String placementId = config.getAdsBannerPlacementId();
        boolean configured = Boolean.TRUE.equals(config.getAdsEnabled())
                && !projectId.isEmpty() && !placementId.isEmpty();

        if (configured) {
            // The SDK is initialized on every configured apply, not only the first.
            RenrotorAds.initialize(new AdsOptions(projectId)
                    .setLinkOpener(Application::openLink));
            // With the same placement the existing banner stays; when ads turn off the banner is
            // left in the slot and only the panel is hidden.
            if (bannerAdView == null || !bannerAdView.getPlacementId().equals(placementId)) {
                bannerAdView = new BannerAdView(placementId);
                bannerAdView.setPlaceholder(adPlaceholder());
                adSlot.getChildren().setAll(bannerAdView);
            }
        }
        // Set last, so the panel becomes visible only after its banner is in the slot.
        adsConfigured.set(configured);
    }

    /** What the slot shows while no ad is drawn: a link to the Premium page, shown when the licence system is on. */
    private Node adPlaceholder() {
        Hyperlink linkToPremium = new Hyperlink("Remove ads with Premium");
        linkToPremium.getStyleClass().add("ad-slot-text");
        linkToPremium.setOnAction(event -> loadView("premium"));
        // Without the licence system there is no Premium page to link to, so the link is hidden.
        linkToPremium.visibleProperty().bind(appState.licenseEnabledProperty());

        return linkToPremium;
    }

    /** Enables or disables licence handling from the config; the licence SDK is configured only when on. */
    private void configureLicense(RemoteConfigModel config) {
        boolean enabled = Boolean.TRUE.equals(config.getLicenseSystemEnabled());
        appState.licenseEnabledProperty().set(enabled);
        // When off, the licence SDK is not configured here at all.
        if (!enabled) return;

        RenrotorLicense.configure(new LicenseOptions(config.getProductId())
                .setApiKey(Secrets.licenseApiKey())
                .setFormText(config.getLicenseFormText())
                .setLinkOpener(Application::openLink)
                .setDialogStyler(this::styleLicenseDialog));
    }

    /** Gives the licence SDK's dialogs the {@code dark} class when the main window is dark. */
    private void styleLicenseDialog(Dialog<?> dialog) {
        // The class is read when the dialog is styled, so dialogs follow the theme active at that
        // moment.
        if (root.getStyleClass().contains("dark")) dialog.getDialogPane().getStyleClass().add("dark");
    }

    /** Refreshes the adapter list — the adapters can have changed since the last glance. */
    public void refreshAdapters() {
        try {
            // On failure the error is logged and the previous adapter list stays in the state.
            appState.setAdapters(dnsBackend.listAdapters());
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "Cannot list network adapters", e);
        }
    }

    /** At startup, shows a DNS already applied on the machine as the connected server. */
    private void restoreConnectionState() {
        DnsProfile applied;
        try {
            applied = dnsBackend.appliedServer();
        } catch (RuntimeException e) {
            LOG.log(System.Logger.Level.WARNING, "Cannot read the applied DNS", e);
            return;
        }
        // When nothing is applied, the state stays as it was.
        if (applied != null) {
            appState.setSelectedServer(applied);
            appState.setConnectionState(AppState.ConnectionState.CONNECTED);
        }
    }

    /**
     * Points the checked adapters at the requested server, once it is checked that the app is not busy,
     * the server is unlocked and an adapter is checked.
     */
    public void connect(DnsProfile server) {
        // A request made while busy is dropped without a message.
        if (appState.isBusy()) return;
        if (appState.isLocked(server)) {
            showError("This server needs DNS Changer Premium.");
            return;
        }
        refreshAdapters(); // The adapters can have changed after the last glance: always list afresh
        List<NetworkAdapter> adapters = appState.getCheckedAdapters();
        if (adapters.isEmpty()) {
            showError("No network adapter is checked in Settings.");
            return;
        }
        // The adapter list is captured now; later changes in Settings do not affect this call.
        changeDns(AppState.ConnectionState.CONNECTING, AppState.ConnectionState.CONNECTED,
                () -> dnsBackend.apply(server, adapters));
    }

    /** Stops the applied DNS. */
    public void disconnect() {
        // Neither the lock nor the adapters are checked here; only the busy guard in changeDns
        // applies.
        changeDns(AppState.ConnectionState.DISCONNECTING, AppState.ConnectionState.DISCONNECTED,
                dnsBackend::stop);
    }

    /** Hands the checked adapters back to automatic DNS. */
    public void restoreAutomatic() {
        if (appState.isBusy()) return;
        refreshAdapters();
        List<NetworkAdapter> adapters = appState.getCheckedAdapters();
        // While connected, this goes ahead even with no checked adapter and passes the empty list
        // to the backend.
        if (adapters.isEmpty() && !appState.isConnected()) {
            showError("No network adapter is checked in Settings.");
            return;
        }
        changeDns(AppState.ConnectionState.DISCONNECTING, AppState.ConnectionState.DISCONNECTED,
                () -> dnsBackend.restoreAutomatic(adapters));
    }

    /**
     * Runs a DNS change off the FX thread; the busy state holds for at least {@link #MIN_TRANSITION_MS}
     * so the button reads as doing something. On failure the previous state comes back and the error is shown.
     */
    private void changeDns(AppState.ConnectionState busyState, AppState.ConnectionState doneState, Runnable backendCall) {
        // The only busy guard on the disconnect path.
        if (appState.isBusy()) return;
        // Kept so a failed change returns to where it started: a failed connect from DISCONNECTED
        // goes back to DISCONNECTED.
        AppState.ConnectionState previousState = appState.getConnectionState();
        appState.setConnectionState(busyState);
        // Backend work off the FX thread, results marshalled back onto it
        Thread.ofVirtual().start(() -> {
            // If the backend takes 300 ms, the thread sleeps the remaining 700 ms; at 1,500 ms it
            // does not sleep.
            long startedAt = System.currentTimeMillis();
            String error = null;
            try {
                backendCall.run();
            } catch (DnsException e) {
                // A DnsException's message is shown as it is; any other runtime error is logged
                // and replaced by a generic message.
                error = e.getMessage();
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.ERROR, "DNS change failed", e);
                error = "The DNS was not changed because of an unexpected error.";
            }
            // The "busy" state must pass visibly even when the backend call returns in milliseconds
            long remaining = MIN_TRANSITION_MS - (System.currentTimeMillis() - startedAt);
            if (remaining > 0) {
                try {
                    Thread.sleep(remaining);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the state update below is still posted.
                    Thread.currentThread().interrupt();
                }
            }
            String finalError = error;
            Platform.runLater(() -> {
                appState.setConnectionState(finalError == null ? doneState : previousState);
                if (finalError != null) showError(finalError);
            });
        });
    }

    /** Another server can be chosen only while disconnected; otherwise the user is asked to Stop first. */
    public boolean canChangeServer() {
        // When disconnected, this returns true without a dialog; otherwise the modal alert blocks
        // until it is closed, then this returns false.
        if (appState.getConnectionState() == AppState.ConnectionState.DISCONNECTED) return true;
        Alert alert = new Alert(Alert.AlertType.INFORMATION,
                "Press Stop on the Home page before choosing another server.");
        alert.setTitle("DNS Changer");
        alert.setHeaderText("A DNS is in use");
        Views.prepareDialog(alert, root);
        alert.showAndWait();
        return false;
    }

    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message);
        alert.setTitle("DNS Changer");
        alert.setHeaderText("DNS not changed");
        Views.prepareDialog(alert, root);
        alert.showAndWait();
    }

    private void applyTheme(AppState.Theme theme) {
        boolean dark = switch (theme) {
            case LIGHT -> false;
            case NIGHT -> true;
            // On a platform without the registry, SYSTEM falls back to light.
            case SYSTEM -> WinRegistry.isSupported() && WinRegistry.WinTheme.isAppsDarkTheme();
        };
        // Sets the stylesheet for the whole application, not only this window.
        Application.setUserAgentStylesheet(dark ? new PrimerDark().getUserAgentStylesheet() : new PrimerLight().getUserAgentStylesheet());
        // Removed first so the class is present at most once.
        root.getStyleClass().remove("dark");
        if (dark) root.getStyleClass().add("dark");
    }

    public AppState getAppState() {
        return appState;
    }

    /** The config as last applied. */
    public RemoteConfigModel getRemoteConfig() {
        return remoteConfig;
    }
}
