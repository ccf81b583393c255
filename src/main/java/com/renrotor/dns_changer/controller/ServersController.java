package com.renrotor.dns_changer.controller;

import com.renrotor.dns_changer.app.AppState;
import com.renrotor.dns_changer.app.Entitlements;
import com.renrotor.dns_changer.app.Plan;
import com.renrotor.dns_changer.listener.IPageController;
import com.renrotor.dns_changer.model.DnsProfile;
import com.renrotor.dns_changer.model.PremiumFeatures;
import com.renrotor.dns_changer.ui.BestServerDialog;
import com.renrotor.dns_changer.ui.Icon;
import com.renrotor.dns_changer.ui.Views;
import com.renrotor.dns_changer.utils.DnsProbe;
import com.renrotor.license.RenrotorLicense;

import java.util.HashSet;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The servers page.
 * <p>
 * Lists the DNS servers with their response time and actions. A server the app state reports as
 * locked shows as premium and routes clicks on its select button to the premium dialog.
 */
public class ServersController implements IPageController {

    /** Fixed height of a server row. */
    static final double ROW_HEIGHT = 69;

    /** Horizontal padding subtracted from the cell width to get the row width. */
    static final double ROW_PADDING = 40;

    @FXML
    private VBox tableCard;

    @FXML
    private ListView<DnsProfile> serverList;

    @FXML
    private Button bestServerButton;

    /** Re-renders the rows when the premium state changes. */
    private final InvalidationListener premiumListener = observable -> serverList.refresh();

    /**
     * Updates the best-server button when the published premium features or the license-enabled
     * flag change.
     */
    private final InvalidationListener bestServerListener = observable -> updateBestServerButton();

    /** The servers being probed right now, guarding against duplicate concurrent tests. */
    private final Set<String> testing = new HashSet<>();

    private MainController mainController;
    private AppState appState;

    @FXML
    public void initialize() {
        Views.clipRounded(tableCard, 12);
        // The fixed cell height must match ROW_HEIGHT in the height binding in setMain. If they
        // differ, the list height no longer fits its rows.
        serverList.setFixedCellSize(ROW_HEIGHT);
        serverList.setCellFactory(list -> new ServerCell());
        bestServerButton.setGraphic(new Icon("gauge", 18));
        // A hidden button is also unmanaged, so it leaves no gap in the layout.
        bestServerButton.managedProperty().bind(bestServerButton.visibleProperty());
    }

    /**
     * {@inheritDoc}
     * <p>
     * Also binds the list height to the number of servers.
     */
    @Override
    public void setMain(MainController main) {
        mainController = main;
        appState = main.getAppState();
        // The list view shows the app state's own list, so changes to that list appear without
        // re-setting the items.
        serverList.setItems(appState.getServers());
        appState.premiumProperty().addListener(new WeakInvalidationListener(premiumListener));
        // One weak wrapper serves both properties. The field bestServerListener keeps it alive for
        // as long as this controller is reachable.
        var weakBest = new WeakInvalidationListener(bestServerListener);
        appState.premiumFeaturesProperty().addListener(weakBest);
        appState.licenseEnabledProperty().addListener(weakBest);
        updateBestServerButton();
        // The height is the server count × ROW_HEIGHT + 1. For example, 5 servers give 5 × 69 + 1
        // = 346.
        serverList.prefHeightProperty()
                .bind(Bindings.size(appState.getServers()).multiply(ROW_HEIGHT).add(1));
    }

    /**
     * Selects a server: marks it selected and returns to the home page. Switching to another server
     * is refused while the main controller does not allow a server change.
     *
     * @param server the clicked server
     */
    private void select(DnsProfile server) {
        // Re-selecting the current server is always allowed.
        if (!appState.isSelectedServer(server) && !mainController.canChangeServer()) {
            // A refused switch is silent. The selection and the page stay unchanged.
            return;
        }
        appState.setSelectedServer(server);
        mainController.loadView("home");
    }

    /**
     * Probes one server in the background (see {@link DnsProbe}). The row shows "Testing..."
     * meanwhile and the outcome afterwards; a failed probe is stored as -1.
     *
     * @param server the server to test
     */
    private void testResponseTime(DnsProfile server) {
        String address = server.getDnsPrimary();
        // Tests are keyed by the primary address. Two profiles with the same primary address share
        // one running test and one stored result.
        if (!testing.add(address)) {
            return; // a test for this server is already running
        }
        // This repaint shows "Testing..." at once, before the probe starts.
        serverList.refresh();
        // The probe blocks, so it runs off the FX thread. The HashSet and the response times are
        // touched only on the FX thread, through runLater.
        Thread.ofVirtual().start(() -> {
            OptionalInt milliseconds = DnsProbe.measure(address);
            Platform.runLater(() -> {
                testing.remove(address);
                // -1 marks a failed probe. The cell shows any negative value as "No answer".
                appState.getResponseTimes().put(address, milliseconds.isPresent() ? milliseconds.getAsInt() : -1);
                serverList.refresh();
            });
        });
    }

    /**
     * Shows the best-server button when the feature is enabled and either on the free plan or
     * obtainable because licensing is enabled. The button's managed state follows its visibility,
     * so hiding it also frees its space.
     */
    private void updateBestServerButton() {
        PremiumFeatures.Policy policy = Entitlements.policyFor(appState, PremiumFeatures.Feature.BEST_SERVER);
        // A paid plan counts only while licensing is enabled. Otherwise the button could lead to a
        // plan that cannot be obtained.
        boolean obtainable = policy.minPlan() == Plan.FREE
                || appState.isLicenseEnabled();
        bestServerButton.setVisible(policy.isEnabled() && obtainable);
    }

    /**
     * Finds the fastest server. Without the best-server feature unlocked, the premium dialog is
     * shown instead; the fastest server found is selected and connected only from a disconnected
     * state.
     */
    @FXML
    private void findBestServer() {
        // The entitlement is checked before canChangeServer, so a locked user sees the premium
        // dialog even when a switch would be refused.
        if (!Entitlements.isUnlocked(appState, PremiumFeatures.Feature.BEST_SERVER)) {
            showBestServerPremium();
            return;
        }
        if (!mainController.canChangeServer()) {
            return;
        }
        // Only servers that are not locked take part.
        List<DnsProfile> servers = appState.getServers().stream()
                .filter(server -> !appState.isLocked(server))
                .toList();
        DnsProfile fastest = new BestServerDialog(serverList, servers, appState.getResponseTimes(),
                serverList::refresh).showAndWait();
        // The connection state is read after the modal dialog closes. A result found while not
        // disconnected is dropped, and a null result means nothing is selected.
        if (fastest != null && appState.getConnectionState() == AppState.ConnectionState.DISCONNECTED) {
            appState.setSelectedServer(fastest);
            mainController.loadView("home");
            mainController.connect(fastest);
        }
    }

    /**
     * Explains that the best-server search is a premium feature and offers "See Premium", which
     * opens the premium page.
     */
    private void showBestServerPremium() {
        Alert alert = new Alert(Alert.AlertType.NONE,
                "Finding the best server is available with DNS Changer Premium.",
                ButtonType.CLOSE);
        ButtonType seePremium = new ButtonType("See Premium", ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().add(0, seePremium);
        Views.prepareDialog(alert, serverList);
        alert.setTitle("Premium feature");
        alert.setHeaderText("Best server");

        // Closing the dialog without a button counts as Close.
        if (alert.showAndWait().orElse(ButtonType.CLOSE) == seePremium) {
            mainController.loadView("premium");
        }
    }

    /**
     * Shows the server's info, or its short info when it has none, in a dialog.
     *
     * @param server the server whose info to show
     */
    private void showInfo(DnsProfile server) {
        String info = server.getDnsInfo();
        // A null or blank info falls back to the short info.
        String text = info != null && !info.isBlank() ? info : Views.shortInfo(server);

        Alert alert = new Alert(Alert.AlertType.NONE, text, ButtonType.CLOSE);
        Views.prepareDialog(alert, serverList);
        alert.setTitle(server.getDnsName());
        alert.setHeaderText(server.getDnsName());
        alert.showAndWait();
    }

    /**
     * Explains why a premium server cannot be selected yet and, when licensing is enabled, offers
     * the activation dialog.
     *
     * @param server the locked premium server
     */
    private void showPremium(DnsProfile server) {
        Alert alert = new Alert(Alert.AlertType.NONE, "This server is available with DNS Changer Premium.",
                ButtonType.CLOSE);
        ButtonType activate = new ButtonType("Activate license", ButtonBar.ButtonData.OK_DONE);
        // Without licensing, no activate button is added, so the check after the dialog can never
        // open activation.
        if (appState.isLicenseEnabled()) {
            alert.getButtonTypes().add(0, activate);
        }
        Views.prepareDialog(alert, serverList);
        alert.setTitle("Premium server");
        alert.setHeaderText(server.getDnsName());

        if (alert.showAndWait().orElse(ButtonType.CLOSE) == activate) {
            RenrotorLicense.showActivateDialog(serverList.getScene().getWindow());
        }
    }

    /** One server row: name column, latency label and the info, test and select buttons. */
    private class ServerCell extends ListCell<DnsProfile> {

        private final Views.NameColumn nameColumn = new Views.NameColumn();
        private final Label latencyLabel = new Label();
        private final Button infoButton = Views.iconButton("info", "Server details", "icon-button-info");
        private final Button testButton = Views.iconButton("gauge", "Test response time", "icon-button-test");
        private final Button selectButton = Views.selectButton();
        private final HBox row;

        ServerCell() {
            latencyLabel.setMinWidth(120);
            latencyLabel.setPrefWidth(120);

            HBox actions = new HBox(8, infoButton, testButton, selectButton);
            actions.setAlignment(Pos.CENTER_RIGHT);
            actions.setMinWidth(236);
            actions.setPrefWidth(236);

            HBox.setHgrow(nameColumn, Priority.ALWAYS);

            row = new HBox(16, nameColumn, latencyLabel, actions);
            row.setAlignment(Pos.CENTER_LEFT);
            // The row follows the cell width minus the row padding.
            row.prefWidthProperty().bind(widthProperty().subtract(ROW_PADDING));

            // The cell shows only the row node, never text.
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        @Override
        protected void updateItem(DnsProfile server, boolean empty) {
            super.updateItem(server, empty);
            // Cells are reused. An emptied cell must drop both the row and the CURRENT state, or
            // it keeps the look of its previous server.
            if (empty || server == null) {
                setGraphic(null);
                pseudoClassStateChanged(Views.CURRENT, false);
                return;
            }
            boolean current = appState.isSelectedServer(server);
            pseudoClassStateChanged(Views.CURRENT, current);

            nameColumn.update(server, false);
            infoButton.setDisable(Views.shortInfo(server).isEmpty());

            boolean isTesting = testing.contains(server.getDnsPrimary());
            Integer milliseconds = appState.getResponseTimes().get(server.getDnsPrimary());
            if (isTesting) {
                latencyLabel.setText("Testing...");
                // setAll replaces every style class, so "label" is listed again to keep the base
                // Label styling.
                latencyLabel.getStyleClass().setAll("label", "latency-untested");
            } else if (milliseconds == null) {
                latencyLabel.setText("Not tested");
                latencyLabel.getStyleClass().setAll("label", "latency-untested");
            } else if (milliseconds < 0) {
                latencyLabel.setText("No answer");
                latencyLabel.getStyleClass().setAll("label", "latency-failed");
            } else {
                latencyLabel.setText(milliseconds + " ms");
                latencyLabel.getStyleClass().setAll("label", "latency");
            }

            boolean locked = appState.isLocked(server);
            testButton.setDisable(isTesting || locked); // locked servers cannot be tested
            // Only an explicit FALSE from getIsFree marks the server as paid. A null counts as
            // free.
            Views.updateSelectButton(selectButton, current, locked, Boolean.FALSE.equals(server.getIsFree()));

            // The handlers are re-set on every update, so a reused cell never acts on the server
            // it showed before.
            infoButton.setOnAction(event -> showInfo(server));
            testButton.setOnAction(event -> testResponseTime(server));
            selectButton.setOnAction(event -> {
                // locked is fixed at update time. A premium change calls refresh, which re-runs
                // updateItem and rebinds this handler.
                if (locked) {
                    showPremium(server);
                } else {
                    select(server);
                }
            });

            setGraphic(row);
        }
    }
}
