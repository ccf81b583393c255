// Stand-in for the maker's licence SDK (see README.md). Its licence server always refuses: no key,
// setting or date makes a licence active here.
package com.renrotor.license;

import com.renrotor.license.model.LicenseDetails;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.prefs.Preferences;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** Licence activation, the device id and the check of files signed by the maker. */
public final class RenrotorLicense {

    /** Public halves of the signing keys, by key id: X.509-encoded Ed25519 keys in Base64. */
    private static final Map<String, String> PUBLIC_KEYS = Map.of(
            "stub-2026", "MCowBQYDK2VwAyEAAcWaQsMR5V6DbZcQZ8o/4vH5Z7doVErTVgBzlGXcOh8=");

    private static final String DEVICE_ID_KEY = "device_id";

    private static final ReadOnlyObjectWrapper<LicenseState> STATE =
            new ReadOnlyObjectWrapper<>(LicenseState.NOT_CONFIGURED);

    private static volatile LicenseOptions options = new LicenseOptions("");

    private RenrotorLicense() {
    }

    public static void configure(LicenseOptions licenseOptions) {
        options = licenseOptions;
        STATE.set(LicenseState.NOT_ACTIVATED);
    }

    public static ReadOnlyObjectProperty<LicenseState> stateProperty() {
        return STATE.getReadOnlyProperty();
    }

    /** The licence server refuses every key, so nothing is ever activated. */
    public static boolean isActivated() {
        return false;
    }

    /** The active licence's details; none is ever active. */
    public static LicenseDetails getDetails() {
        return null;
    }

    /** The activation form: a key is typed and sent to the licence server, which refuses it. */
    public static void showActivateDialog(Window owner) {
        var text = options.formText;
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(text != null && text.getTitle() != null ? text.getTitle() : "Activate license");
        dialog.setHeaderText(text != null && text.getMessage() != null ? text.getMessage() : "Enter your license key");

        TextField keyField = new TextField();
        keyField.setPromptText("License key");
        Label error = new Label();
        error.getStyleClass().add("license-error");
        error.setWrapText(true);
        VBox content = new VBox(10, keyField, error);
        content.setPrefWidth(380);
        if (text != null && text.getLink() != null && !text.getLink().isBlank()) {
            Hyperlink buy = new Hyperlink("Get a license");
            buy.setOnAction(event -> options.linkOpener.accept(text.getLink()));
            content.getChildren().add(buy);
        }
        dialog.getDialogPane().setContent(content);

        ButtonType activate = new ButtonType("Activate", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(activate, ButtonType.CANCEL);
        // The dialog stays open with the answer; only Cancel closes it.
        dialog.getDialogPane().lookupButton(activate).addEventFilter(ActionEvent.ACTION, event -> {
            event.consume();
            error.setText(keyField.getText().isBlank()
                    ? "Enter your license key."
                    : "This license key was refused by the license server.");
        });
        options.dialogStyler.accept(dialog);
        dialog.showAndWait();
    }

    public static void showDetailsDialog(Window owner) {
        var details = getDetails();
        Alert alert = new Alert(Alert.AlertType.INFORMATION, details == null || details.getLicense() == null
                ? "No license is active on this device."
                : "Key " + details.getLicense().getKey() + ", plan " + details.getLicense().getPlanType() + ".");
        alert.initOwner(owner);
        alert.setTitle("License");
        alert.setHeaderText("License details");
        options.dialogStyler.accept(alert);
        alert.showAndWait();
    }

    /** Drops the licence server's cached answers: this stand-in keeps none, as it never asks one. */
    public static void clearCache() {
    }

    /** Removes the licence stored on this device: this stand-in never stores one. */
    public static void clearLicense() {
    }

    /** A random id made once for this user on this machine and kept in the preferences. */
    public static synchronized String getDeviceId() {
        Preferences prefs = Preferences.userRoot().node("/com/renrotor/license");
        String id = prefs.get(DEVICE_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.put(DEVICE_ID_KEY, id);
        }
        return id;
    }

    /** Whether {@code signature} (Base64 Ed25519) over exactly {@code data} was made with the key named {@code keyId}. */
    public static boolean isSignedByRenrotor(byte[] data, String signature, String keyId) {
        if (data == null || signature == null || keyId == null || !PUBLIC_KEYS.containsKey(keyId)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEYS.get(keyId))));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
