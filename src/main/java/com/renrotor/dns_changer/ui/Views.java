package com.renrotor.dns_changer.ui;

import com.renrotor.dns_changer.model.DnsProfile;

import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

/**
 * Stateless helpers shared by the UI controllers.
 */
public final class Views {

    /** Marks the Select button of the applied DNS entry. */
    public static final PseudoClass CURRENT = PseudoClass.getPseudoClass("current");

    /** Marks the Select button of a locked premium entry. */
    public static final PseudoClass LOCKED = PseudoClass.getPseudoClass("locked");

    /** Marks the Select button of an unlocked premium entry. */
    public static final PseudoClass PREMIUM = PseudoClass.getPseudoClass("premium");

    private Views() {
    }

    /**
     * The entry name over its addresses or its short info.
     */
    public static class NameColumn extends VBox {

        private final Label nameLabel = new Label();
        private final Label detailLabel = new Label();

        public NameColumn() {
            // Three pixels of spacing between the name and the detail line.
            super(3);
            nameLabel.getStyleClass().add("name");
            getChildren().addAll(nameLabel, detailLabel);
            // Lets the column shrink in narrow cells instead of forcing it wider
            setMinWidth(0);
        }

        public void update(DnsProfile dnsProfile, boolean showAddresses) {
            nameLabel.setText(dnsProfile.getDnsName());
            detailLabel.setText(showAddresses ? addresses(dnsProfile) : shortInfo(dnsProfile));
            // setAll drops every earlier class, so "label" is restored explicitly and switching
            // between "ip" and "server-info" never leaves both on a reused cell.
            detailLabel.getStyleClass().setAll("label", showAddresses ? "ip" : "server-info");
        }
    }

    /** All of the entry's addresses on one line: primary, then secondary. */
    public static String addresses(DnsProfile dnsProfile) {
        String secondary = dnsProfile.getDnsSecondary();
        // A null or blank secondary gives the primary alone, with no dangling separator.
        if (secondary == null || secondary.isBlank()) {
            return dnsProfile.getDnsPrimary();
        }
        return dnsProfile.getDnsPrimary() + "  \u00B7  " + secondary;
    }

    /** The shortened info when available, else the full info. */
    public static String shortInfo(DnsProfile dnsProfile) {
        String shortInfo = dnsProfile.getDnsShortInfo();
        if (shortInfo != null && !shortInfo.isBlank()) {
            return shortInfo;
        }
        String info = dnsProfile.getDnsInfo();
        // A missing info becomes an empty string, so the label never receives null.
        return info == null ? "" : info;
    }

    /** A button carrying a single icon, with its tooltip and a11y text set. */
    public static Button iconButton(String iconName, String tooltip, String... styleClasses) {
        Button button = new Button();
        button.setGraphic(new Icon(iconName, 20));
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        button.setTooltip(new Tooltip(tooltip));
        button.setAccessibleText(tooltip);
        button.getStyleClass().add("icon-button");
        button.getStyleClass().addAll(styleClasses);
        return button;
    }

    /**
     * The row-select button; its label and graphic are set by
     * {@link #updateSelectButton(Button, boolean, boolean, boolean)}.
     */
    public static Button selectButton() {
        Button button = new Button();
        button.getStyleClass().add("select-button");
        return button;
    }

    /**
     * Labels a select button: "Selected" (with a check) when {@code current}, otherwise
     * "Select". Marks it with the {@link #CURRENT} state.
     */
    public static void updateSelectButton(Button button, boolean current) {
        updateSelectButton(button, current, false, false);
    }

    /** Shows an entry as locked (with a lock) or as selectable, and sets the
     *  current, locked and premium states. */
    public static void updateSelectButton(Button button, boolean current,
                                           boolean locked, boolean premium) {
        // A locked entry shows the lock whatever current is, so locked wins over both other
        // states.
        if (locked) {
            button.setText("Premium");
            button.setGraphic(new Icon("lock", 16));
        } else {
            button.setText(current ? "Selected" : "Select");
            // Clearing the graphic removes a check left from an earlier update when the button is
            // reused.
            button.setGraphic(current ? new Icon("check", 16) : null);
        }
        // All three states are written on every call, true or false, so stale states from a
        // previous entry are cleared.
        button.pseudoClassStateChanged(CURRENT, current && !locked);
        button.pseudoClassStateChanged(LOCKED, locked);
        button.pseudoClassStateChanged(PREMIUM, premium && !locked);
    }

    /** Attaches the dialog to the app window and mirrors the dark theme styles. */
    public static void prepareDialog(Dialog<?> dialog, Node owner) {
        // The owner must already be in a scene, or getScene() returns null here.
        dialog.initOwner(owner.getScene().getWindow());
        // The dialog has a scene of its own: it gets the app's stylesheet too.
        dialog.getDialogPane().getStylesheets().setAll(owner.getScene().getStylesheets());
        // The theme is copied once at open; a later theme switch does not reach an open dialog.
        if (owner.getScene().getRoot().getStyleClass().contains("dark")) {
            dialog.getDialogPane().getStyleClass().add("dark");
        }
    }

    /** Clips a node to a rounded rectangle so its background cannot paint
     *  beyond the rounded border at the corners. */
    public static void clipRounded(Region region, double radius) {
        Rectangle clip = new Rectangle();
        // Arc width and height are diameters, so a radius of 8 gives 16.
        clip.setArcWidth(radius * 2);
        clip.setArcHeight(radius * 2);
        // Bound rather than set once, so the clip follows every resize of the region.
        clip.widthProperty().bind(region.widthProperty());
        clip.heightProperty().bind(region.heightProperty());
        region.setClip(clip);
    }
}
