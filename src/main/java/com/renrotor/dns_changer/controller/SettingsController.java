package com.renrotor.dns_changer.controller;

import com.renrotor.dns_changer.Application;
import com.renrotor.dns_changer.app.AppState;
import com.renrotor.dns_changer.app.Entitlements;
import com.renrotor.dns_changer.listener.IPageController;
import com.renrotor.dns_changer.model.NetworkAdapter;
import com.renrotor.dns_changer.model.RemoteConfigModel;
import com.renrotor.dns_changer.ui.Views;

import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The settings page: application info - version, plus the developer name from the remote config -
 * the theme choice, the network adapter selection and the cached-data actions.
 */
public class SettingsController implements IPageController {

    /** Pseudo-class of an adapter's state label while the adapter is connected. */
    private static final PseudoClass CONNECTED = PseudoClass.getPseudoClass("connected");

    @FXML
    private ToggleGroup themeGroup;

    @FXML
    private VBox adaptersCard;

    @FXML
    private Label versionLabel;

    @FXML
    private Label developerLabel;

    /** Status text next to "Clear cached data". */
    @FXML
    private Label cacheText;

    /** The "Clear cached data" button, disabled while the download runs. */
    @FXML
    private Button cacheButton;

    private MainController mainController;
    private AppState appState;

    /**
     * Shows the application title and version in the About card, and the developer name when the
     * remote config provides one.
     *
     * @param config the remote configuration
     */
    private void showAbout(RemoteConfigModel config) {
        String appName = config.getAppName();
        String version = Application.getVersion();
        // getAppName must not be null, because isEmpty would throw. An empty name shows only
        // "Version" and the version.
        versionLabel.setText(appName.isEmpty() ? "Version " + version : appName + ", version " + version);

        String developerName = config.getDeveloperName();
        developerLabel.setText(developerName);
        // getDeveloperName must not be null either. An empty name hides the label.
        boolean hasDeveloper = !developerName.isEmpty();
        developerLabel.setVisible(hasDeveloper);
        // An unmanaged label leaves no empty space in the About card.
        developerLabel.setManaged(hasDeveloper);
    }

    /** {@inheritDoc} */
    @Override
    public void setMain(MainController main) {
        mainController = main;
        appState = main.getAppState();
        showAbout(main.getRemoteConfig());

        // initialize the theme toggles
        for (Toggle toggle : themeGroup.getToggles()) {
            // Each toggle's user data must be a Theme enum name. If no toggle matches, none starts
            // selected.
            if (appState.getTheme().name().equals(toggle.getUserData())) {
                themeGroup.selectToggle(toggle);
            }
        }
        themeGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            if (newToggle == null) {
                // Clicking the selected toggle deselects it. Re-selecting the old one fires this
                // listener again with the same theme.
                oldToggle.setSelected(true); // the theme is never unselected
                return;
            }
            // The cast and valueOf throw if the user data is not a String holding a Theme name.
            appState.setTheme(AppState.Theme.valueOf((String) newToggle.getUserData()));
        });

        // build the adapter rows
        mainController.refreshAdapters();
        for (NetworkAdapter adapter : appState.getAdapters()) {
            adaptersCard.getChildren().add(adapterRow(adapter));
        }
        if (appState.getAdapters().isEmpty()) {
            Label emptyLabel = new Label("No Wi-Fi, Ethernet or cellular adapter found.");
            emptyLabel.getStyleClass().add("adapter-state");
            adaptersCard.getChildren().add(emptyLabel);
        }
    }

    /**
     * Clears the cached data and downloads the server list and app settings again, then reports
     * the outcome. With an active license, a confirmation first asks whether to remove the license
     * from this PC too.
     */
    @FXML
    private void onClearCacheClicked() {
        // With an active license, confirm and offer to remove the license as well.
        boolean removeLicense = false;
        if (Entitlements.isLicenseActive(appState)) {
            CheckBox removeToo = new CheckBox("Also remove the license from this PC");
            Label assurance = new Label(
                    "You can activate the same key again later; it does not use another device.");
            assurance.setWrapText(true);
            assurance.getStyleClass().add("card-text");

            Alert confirm = new Alert(Alert.AlertType.NONE);
            ButtonType clear = new ButtonType("Clear", ButtonBar.ButtonData.OK_DONE);
            confirm.getButtonTypes().setAll(clear, ButtonType.CANCEL);
            Views.prepareDialog(confirm, cacheButton);
            confirm.setTitle("Clear cached data");
            confirm.setHeaderText("Clear cached data?");
            VBox content = new VBox(12, new Label(
                    "Downloads the server list and app settings again."),
                    removeToo, assurance);
            content.setPrefWidth(420);
            confirm.getDialogPane().setContent(content);
            // Closing the dialog counts as Cancel.
            if (confirm.showAndWait().orElse(ButtonType.CANCEL) != clear) {
                return; // cancelled: nothing touched
            }
            removeLicense = removeToo.isSelected();
        }
        // This effectively final copy lets the completion callback use the choice.
        boolean licenseRemoved = removeLicense;

        // Disabling the button blocks a second run until the completion callback enables it again.
        cacheButton.setDisable(true);
        cacheText.setText("Downloading...");
        mainController.clearCachedData(licenseRemoved, downloaded -> {
            cacheButton.setDisable(false);
            // Report whether the download succeeded.
            String result = downloaded
                    ? "Done. The server list and app settings are up to date."
                    : "Could not reach the server. The saved data is kept; try again later.";
            cacheText.setText(licenseRemoved ? result + " The license was removed from this PC." : result);
        });
    }

    /** Restores automatic DNS on the adapters. */
    @FXML
    private void onRestoreClicked() {
        mainController.restoreAutomatic();
    }

    /**
     * Builds one adapter row: the checkbox bound to the model's checked state and a label showing
     * whether the adapter is connected.
     *
     * @param adapter the adapter to display
     * @return the row
     */
    private HBox adapterRow(NetworkAdapter adapter) {
        CheckBox checkBox = new CheckBox(adapter.getName());
        // The binding is two-way: ticking the box updates the adapter, and a model change updates
        // the box.
        checkBox.selectedProperty().bindBidirectional(adapter.checkedProperty());
        checkBox.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(checkBox, Priority.ALWAYS);

        // The connection state is read once, when the row is built.
        Label stateLabel = new Label(adapter.isConnected() ? "Connected" : "Not connected");
        stateLabel.getStyleClass().add("adapter-state");
        stateLabel.pseudoClassStateChanged(CONNECTED, adapter.isConnected());

        HBox row = new HBox(checkBox, stateLabel);
        row.getStyleClass().add("adapter-row");
        return row;
    }
}
