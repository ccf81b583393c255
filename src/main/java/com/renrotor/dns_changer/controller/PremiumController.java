package com.renrotor.dns_changer.controller;

import com.renrotor.dns_changer.app.AppState;
import com.renrotor.dns_changer.app.Entitlements;
import com.renrotor.dns_changer.app.Plan;
import com.renrotor.dns_changer.listener.IPageController;
import com.renrotor.dns_changer.model.PremiumFeatures;
import com.renrotor.dns_changer.ui.Icon;
import com.renrotor.dns_changer.ui.Views;
import com.renrotor.license.RenrotorLicense;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.jspecify.annotations.Nullable;

/**
 * The premium overview page.
 *
 * <p>Two states. With no active license the header invites to activate; with an active license the
 * header confirms it. Each feature row carries a chip telling whether it is free, active, coming
 * soon or which plan it needs, and clicking a row opens the fitting dialog.
 */
public class PremiumController implements IPageController {

    @FXML
    private Label stateLabel;
    @FXML
    private Label headlineLabel;
    @FXML
    private Label subLabel;
    @FXML
    private Button headerButton;
    @FXML
    private VBox featureList;

    private AppState appState;

    /**
     * One premium feature row. The icon and the fallback name/description live here; a name or
     * description from the feature policy wins over the fallbacks.
     */
    private record Row(PremiumFeatures.Feature feature, String icon, String name, String description) {
    }

    /** A change in the license state, the premium features or the fetched config re-renders the page. */
    private final InvalidationListener refreshListener = observable -> render();

    /**
     * The order of this array is the order of the feature rows. A feature gets a row here only if
     * it is listed.
     */
    private static final Row[] ROWS = {
            new Row(PremiumFeatures.Feature.REMOVE_ADS, "ban",
                    "Remove ads", "No ads in the app."),
            new Row(PremiumFeatures.Feature.PREMIUM_SERVERS, "shield",
                    "Premium servers", "Use the DNS servers marked Premium."),
            new Row(PremiumFeatures.Feature.BEST_SERVER, "gauge",
                    "Best server", "Test every server and pick the fastest.")
    };

    /**
     * {@inheritDoc}
     * <p>
     * Re-renders on every license or entitlement change, so activating a key visibly unlocks the
     * rows here too.
     */
    @Override
    public void setMain(MainController main) {
        appState = main.getAppState();
        // The weak wrapper holds refreshListener only weakly. The strong reference is the field,
        // so the listener must stay a field: a lambda passed straight into the wrapper could be
        // collected and stop firing. The listeners stop once this controller is unreachable.
        RenrotorLicense.stateProperty().addListener(new WeakInvalidationListener(refreshListener));
        appState.premiumFeaturesProperty().addListener(new WeakInvalidationListener(refreshListener));
        appState.configFetchedProperty().addListener(new WeakInvalidationListener(refreshListener));
        // Listeners fire only on later changes, so the first render is done here.
        render();
    }

    /** Rebuilds the whole page from the current license state and published entitlements. */
    private void render() {
        boolean active = Entitlements.isLicenseActive(appState);

        stateLabel.setText(active ? "LICENSE ACTIVE" : "NO LICENSE");
        headlineLabel.setText(active ? "You are Pro" : "Unlock DNS Changer Pro");
        subLabel.setText(active
                ? "Ads are off and every feature in your plan is unlocked on this device."
                : "Activate your license key to remove ads and unlock premium features.");
        headerButton.setText(active ? "License details" : "Activate license key");

        // render runs on every change, so the old rows are cleared first. Without this, each
        // refresh would append a duplicate set.
        featureList.getChildren().clear();
        for (Row row : ROWS) {
            PremiumFeatures.Policy policy = Entitlements.displayPolicyFor(appState, row.feature());
            // An enabled feature on the free plan gets no row; a disabled one is still shown as
            // coming soon.
            if (!policy.isEnabled() || policy.minPlan() != Plan.FREE) {
                // Only a null policy name or description falls back. An empty string from the
                // policy is shown as is.
                String name = policy.getName() != null ? policy.getName() : row.name();
                String description = policy.getDescription() != null ? policy.getDescription() : row.description();
                // The click handler captures the policy of this render. The next render replaces
                // the row, so a stale policy is never clicked.
                featureList.getChildren().add(featureRow(row.icon(), name, description, chip(policy),
                        () -> onRowClicked(policy)));
            }
        }

        // Teasers from the premium features; without any, the section stays empty.
        PremiumFeatures features = appState.getPremiumFeatures();
        // With no published features, no teasers are added.
        if (features != null) {
            for (PremiumFeatures.ComingSoon teaser : features.getComingSoon()) {
                // A null teaser or one without a usable name is skipped. A null description is
                // fine, because featureRow leaves it out.
                if (teaser == null || teaser.getName() == null || teaser.getName().isBlank()) {
                    continue;
                }
                featureList.getChildren().add(featureRow("grid",
                        teaser.getName(), teaser.getDescription(),
                        chipLabel("Coming soon", "pro-chip-soon"), this::showComingSoon));
            }
        }
    }

    /**
     * The status chip for a row:
     * <ul>
     *   <li>a disabled feature: "Coming soon";</li>
     *   <li>a feature on the free plan: "Free";</li>
     *   <li>a feature unlocked by the license ({@link Entitlements#isUnlockedBy}): "Active";</li>
     *   <li>otherwise the label of the plan the feature needs.</li>
     * </ul>
     */
    private Label chip(PremiumFeatures.Policy policy) {
        // A disabled feature is a teaser, whatever plan it names.
        if (!policy.isEnabled()) {
            return chipLabel("Coming soon", "pro-chip-soon");
        }
        if (policy.minPlan() == Plan.FREE) {
            return chipLabel("Free", "pro-chip-active");
        }
        if (Entitlements.isUnlockedBy(appState, policy)) {
            return chipLabel("Active", "pro-chip-active");
        }
        // The label text comes from rawMinPlan, not minPlan, the same as in showPlanRequired.
        return chipLabel(Plan.label(policy.rawMinPlan()), "pro-chip-plan");
    }

    private static Label chipLabel(String text, String styleClass) {
        Label chip = new Label(text);
        chip.getStyleClass().addAll("pro-chip", styleClass);
        // The minimum width equals the preferred width, so a growing text column cannot squeeze or
        // truncate the chip.
        chip.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        return chip;
    }

    /** Builds one feature row: icon tile, name and description, status chip on the right. */
    private Node featureRow(String icon, String name, @Nullable String description,
                            Label chip, Runnable onClick) {
        StackPane tile = new StackPane(new Icon(icon, 22));
        tile.getStyleClass().add("pro-tile");

        Label nameLabel = new Label(name);
        nameLabel.getStyleClass().add("pro-name");
        VBox texts = new VBox(2, nameLabel);
        if (description != null && !description.isBlank()) {
            Label summary = new Label(description);
            summary.getStyleClass().add("pro-summary");
            summary.setWrapText(true);
            texts.getChildren().add(summary);
        }
        // The text column takes all leftover width, which keeps the chip at the right edge.
        HBox.setHgrow(texts, Priority.ALWAYS);
        texts.setMaxWidth(Double.MAX_VALUE);

        HBox row = new HBox(12, tile, texts, chip);
        row.getStyleClass().add("pro-row");
        row.setCursor(Cursor.HAND);
        row.setOnMouseClicked(e -> onClick.run());
        return row;
    }

    @FXML
    private void onHeaderButtonClicked() {
        openLicense();
    }

    /**
     * Clicking a feature row opens the fitting dialog: "coming soon" for a disabled feature,
     * plan-required when the active license does not include it, otherwise the license dialog.
     */
    private void onRowClicked(PremiumFeatures.Policy policy) {
        if (!policy.isEnabled()) {
            showComingSoon();
            return;
        }
        // Without an active license, an enabled paid feature goes to the activation dialog, not to
        // plan-required.
        if (Entitlements.isLicenseActive(appState) && !Entitlements.isUnlockedBy(appState, policy)) {
            showPlanRequired(policy);
            return;
        }
        openLicense();
    }

    /**
     * Opens the license dialog for the current state: the details sheet with an active license, the
     * activation sheet without one.
     */
    private void openLicense() {
        if (Entitlements.isLicenseActive(appState)) {
            // The page must be in a window. This runs only from clicks on a shown page.
            RenrotorLicense.showDetailsDialog(featureList.getScene().getWindow());
        } else {
            RenrotorLicense.showActivateDialog(featureList.getScene().getWindow());
        }
    }

    /** Feedback for a feature that is not available yet. */
    private void showComingSoon() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "This feature is coming soon.", ButtonType.OK);
        alert.setTitle("Premium");
        alert.setHeaderText("Coming soon");
        Views.prepareDialog(alert, featureList);
        alert.showAndWait();
    }

    private void showPlanRequired(PremiumFeatures.Policy policy) {
        ButtonType details = new ButtonType("License details", ButtonBar.ButtonData.OK_DONE);
        ButtonType close = new ButtonType("Close", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.NONE,
                "This feature is included in the " + Plan.label(policy.rawMinPlan())
                        + " plan or above. Your current license does not include it.",
                details, close);
        alert.setTitle("Premium");
        alert.setHeaderText("Higher plan required");
        Views.prepareDialog(alert, featureList);
        // Closing the dialog without a button counts as Close.
        if (alert.showAndWait().orElse(close) == details) {
            RenrotorLicense.showDetailsDialog(featureList.getScene().getWindow());
        }
    }
}
