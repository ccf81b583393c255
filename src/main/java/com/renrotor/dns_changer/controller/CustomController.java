/*
 * A JavaFX page controller that lets the user enter, edit, delete and select DNS profiles kept in
 * the app state's custom profile list. FXML calls initialize() first to size the two cards and set
 * up the list cells. setMain() must come next, because every later step reads appState. The form
 * and the list share editingProfile: edit() points it at a listed profile, onSaveClicked() then
 * updates that object instead of creating one, and clearForm() resets it. The row buttons of each
 * ProfileCell route back into edit, delete and select.
 */
package com.renrotor.dns_changer.controller;

import com.renrotor.dns_changer.app.AppState;
import com.renrotor.dns_changer.listener.IPageController;
import com.renrotor.dns_changer.model.DnsProfile;
import com.renrotor.dns_changer.ui.Views;
import com.renrotor.dns_changer.utils.IpAddresses;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.jspecify.annotations.Nullable;

/**
 * Lets the user define their own DNS records and select one of them like any built-in server.
 *
 * <p>The page is two cards in a {@link FlowPane}: the entry form and the list of saved profiles, which takes the
 * remaining width or, when that gets too narrow, the full width.</p>
 */
public class CustomController implements IPageController {

    /**
     * Set as both preferred and minimum width, so the FlowPane never squeezes the form below it.
     */
    private static final double FORM_WIDTH = 300.0;

    /**
     * Subtracted along with FORM_WIDTH when working out how much of the row is left for the list
     * card.
     */
    private static final double COLUMN_GAP = 24.0;

    /**
     * The narrowest the list may get beside the form; below it the list takes the full width.
     */
    private static final double MIN_LIST_WIDTH = 360.0;

    // region FXML Variables
    @FXML
    private FlowPane columns;

    @FXML
    private VBox formCard;

    @FXML
    private Label formTitle;

    @FXML
    private TextField nameField;

    @FXML
    private TextField primaryField;

    @FXML
    private TextField secondaryField;

    @FXML
    private TextField primaryV6Field;

    @FXML
    private TextField secondaryV6Field;

    @FXML
    private Label errorLabel;

    @FXML
    private VBox profilesCard;

    @FXML
    private ListView<DnsProfile> profileList;
    // endregion

    private MainController mainController;

    private AppState appState;

    /** The profile being edited, or {@code null} while the form is filled in for a record not yet saved. */
    private @Nullable DnsProfile editingProfile;

    @FXML
    public void initialize() {
        formCard.setPrefWidth(FORM_WIDTH);
        formCard.setMinWidth(FORM_WIDTH);

        // Recomputed on every width change. At 800 wide the remaining width is 800 - 300 - 24 =
        // 476, which is at least 360, so the list sits beside the form at 476. At 600 wide only
        // 276 would remain, so the list asks for the full 600 and the FlowPane wraps it below the
        // form.
        profilesCard.prefWidthProperty().bind(Bindings.createDoubleBinding(() -> {
            var width = columns.getWidth();
            var remaining = width - FORM_WIDTH - COLUMN_GAP;
            return remaining >= MIN_LIST_WIDTH ? remaining : width;
        }, columns.widthProperty()));

        Views.clipRounded(profilesCard, 12.0);

        // Take up space only while there is an error to show.
        errorLabel.visibleProperty().bind(errorLabel.textProperty().isNotEmpty());
        errorLabel.managedProperty().bind(errorLabel.visibleProperty());

        // Must match the row height used in the list height binding in setMain.
        profileList.setFixedCellSize(ServersController.ROW_HEIGHT);
        profileList.setCellFactory(list -> new ProfileCell());
        // Shown only while the bound profile list is empty.
        profileList.setPlaceholder(new Label("No profiles yet."));
    }

    /**
     * appState exists only from here on, so the save, validation and row actions all depend on
     * this call having happened.
     */
    @Override
    public void setMain(MainController mainController) {
        this.mainController = mainController;
        this.appState = mainController.getAppState();
        // The list view shows the app state's observable list itself, so adds and removes appear
        // without any copy being updated. In the height binding, 0 or 1 profile gives ROW_HEIGHT +
        // 1, and 3 profiles give 3 × ROW_HEIGHT + 1.
        profileList.setItems(appState.getCustomProfiles());

        // Grow with the list, but never below the height of one row.
        profileList.prefHeightProperty().bind(
                Bindings.max(1, Bindings.size(appState.getCustomProfiles())).multiply(ServersController.ROW_HEIGHT)
                        .add(1)
        );
    }

    @FXML
    private void onSaveClicked() {
        var name = nameField.getText().trim();
        var primary = primaryField.getText().trim();
        var secondary = secondaryField.getText().trim();
        var primaryV6 = primaryV6Field.getText().trim();
        var secondaryV6 = secondaryV6Field.getText().trim();

        var error = validate(name, primary, secondary, primaryV6, secondaryV6);
        // A successful save also clears any earlier error, which hides the label through its
        // binding.
        errorLabel.setText(error == null ? "" : error);
        if (error != null) {
            return;
        }

        // Editing updates the profile object the list already holds.
        var profile = editingProfile != null ? editingProfile : new DnsProfile();
        profile.setDnsName(name);
        profile.setDnsPrimary(primary);
        // Blank optional fields are stored as null; edit() turns null back into an empty field.
        profile.setDnsSecondary(emptyToNull(secondary));
        profile.setDnsPrimaryV6(emptyToNull(primaryV6));
        profile.setDnsSecondaryV6(emptyToNull(secondaryV6));

        // The list entry is the same object, so refresh() redraws the rows and the profiles are
        // saved explicitly. A new profile is only added to the list.
        if (editingProfile != null) {
            profileList.refresh();
            appState.saveCustomProfiles();
        } else {
            appState.getCustomProfiles().add(profile);
        }

        // Resetting editingProfile here means the next save creates a new profile.
        clearForm();
    }

    private @Nullable String validate(String name, String primary, String secondary, String primaryV6, String secondaryV6) {
        if (name.isEmpty()) return "Profile name required";
        if (primary.isEmpty()) return "Primary DNS required";
        if (!IpAddresses.isIpv4(primary)) return "Invalid primary address";
        if (!secondary.isEmpty() && !IpAddresses.isIpv4(secondary)) return "Invalid secondary address";
        if (!primaryV6.isEmpty() && !IpAddresses.isIpv6(primaryV6)) return "Invalid primary IPv6 address";
        if (!secondaryV6.isEmpty() && !IpAddresses.isIpv6(secondaryV6)) return "Invalid secondary IPv6 address";
        if (primaryV6.isEmpty() && !secondaryV6.isEmpty()) return "Primary IPv6 DNS required";

        var duplicate = appState.getCustomProfiles().stream().anyMatch(profile
                -> profile != editingProfile
                && profile.getDnsName().equalsIgnoreCase(name)
                && profile.getDnsPrimary().equals(primary));
        return duplicate ? "This DNS record already exists" : null;
    }

    private static @Nullable String emptyToNull(String value) {
        return value.isEmpty() ? null : value;
    }

    // region List Actions
    private void edit(DnsProfile profile) {
        // From now on, a save updates this profile in place.
        editingProfile = profile;
        formTitle.setText("Edit profile");

        nameField.setText(profile.getDnsName());
        primaryField.setText(profile.getDnsPrimary());
        secondaryField.setText(nullToEmpty(profile.getDnsSecondary()));
        primaryV6Field.setText(nullToEmpty(profile.getDnsPrimaryV6()));
        secondaryV6Field.setText(nullToEmpty(profile.getDnsSecondaryV6()));

        errorLabel.setText("");
        nameField.requestFocus();
    }

    private void delete(DnsProfile profile) {
        // Clears the form first so a later save cannot update a profile that is no longer in the
        // list.
        if (profile == editingProfile) clearForm();
        // The selection is cleared only while disconnected.
        if (appState.isSelectedServer(profile) && appState.getConnectionState() == AppState.ConnectionState.DISCONNECTED) {
            appState.setSelectedServer(null);
        }
        appState.getCustomProfiles().remove(profile);
    }

    private static String nullToEmpty(@Nullable String value) {
        return value == null ? "" : value;
    }

    /**
     * Re-selecting the current profile skips the canChangeServer() check. Any other profile needs
     * it to pass, or the click does nothing.
     */
    private void select(DnsProfile profile) {
        var toggling = appState.isSelectedServer(profile);
        if (!toggling && !mainController.canChangeServer()) {
            return;
        }

        appState.setSelectedServer(profile);
        mainController.loadView("home");
    }

    private void clearForm() {
        editingProfile = null;
        formTitle.setText("New profile");

        nameField.clear();
        primaryField.clear();
        secondaryField.clear();
        primaryV6Field.clear();
        secondaryV6Field.clear();
        errorLabel.setText("");
    }
    // endregion

    /**
     * A saved profile row: the name column plus edit, delete and select actions.
     */
    private class ProfileCell extends ListCell<DnsProfile> {

        /**
         * The nodes are built once per cell and reused for whichever profile the cell shows next.
         */
        private final Views.NameColumn nameColumn = new Views.NameColumn();

        private final Button editButton = Views.iconButton("pencil", "Edit profile", "icon-button-outline");

        private final Button deleteButton = Views.iconButton("trash", "Delete profile", "icon-button-outline", "icon-button-danger");

        private final Button selectButton = Views.selectButton();

        private final HBox row;

        {
            HBox.setHgrow(nameColumn, Priority.ALWAYS);
            row = new HBox(12.0, nameColumn, editButton, deleteButton, selectButton);
            row.setAlignment(Pos.CENTER_LEFT);
            // The row follows the cell width minus padding, so the name column takes the slack and
            // the buttons stay at the right.
            row.prefWidthProperty().bind(widthProperty().subtract(ServersController.ROW_PADDING));

            // Only the row graphic is drawn; the cell never shows text.
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        @Override
        protected void updateItem(DnsProfile profile, boolean empty) {
            super.updateItem(profile, empty);

            // Recycled empty cells drop both the graphic and the CURRENT highlight left from their
            // previous profile.
            if (empty || profile == null) {
                setGraphic(null);
                pseudoClassStateChanged(Views.CURRENT, false);
                return;
            }

            var current = appState.isSelectedServer(profile);
            pseudoClassStateChanged(Views.CURRENT, current);
            // Every row in this list is a custom profile.
            nameColumn.update(profile, true);
            Views.updateSelectButton(selectButton, current);

            // Handlers are replaced on every update because a recycled cell must act on its new
            // profile.
            editButton.setOnAction(event -> edit(profile));
            deleteButton.setOnAction(event -> delete(profile));
            selectButton.setOnAction(event -> select(profile));
            setGraphic(row);
        }
    }
}
