package com.renrotor.dns_changer.controller;

import com.renrotor.dns_changer.app.AppState;
import com.renrotor.dns_changer.listener.IPageController;
import com.renrotor.dns_changer.model.DnsProfile;
import com.renrotor.dns_changer.model.NetworkAdapter;
import com.renrotor.dns_changer.ui.Icon;
import com.renrotor.dns_changer.ui.Views;

import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

import org.jspecify.annotations.Nullable;

/**
 * The home page: the connection state, the power button and the selected server.
 */
public class HomeController implements IPageController {

    private static final PseudoClass CONNECTED = PseudoClass.getPseudoClass("connected");

    private static final PseudoClass BUSY = PseudoClass.getPseudoClass("busy");

    // region FXML Variables
    @FXML
    private Button powerButton;

    @FXML
    private Group progressRing;

    @FXML
    private Label statusLabel;

    @FXML
    private Label statusDetailLabel;

    @FXML
    private Button serverCard;
    // endregion

    private MainController mainController;

    private AppState appState;

    /** Turns the progress ring while connecting. */
    private RotateTransition spin;

    /**
     * Re-renders on every state change. Kept in a field because the {@link WeakInvalidationListener} wrapping it
     * does not keep it alive on its own.
     */
    private final InvalidationListener stateListener = observable -> render();

    @FXML
    public void initialize() {
        // One full turn per second at constant speed, repeated until stopped.
        spin = new RotateTransition(Duration.seconds(1.0), progressRing);
        spin.setByAngle(360);
        spin.setInterpolator(Interpolator.LINEAR);
        spin.setCycleCount(Animation.INDEFINITE);

        // An indefinite animation keeps running on its own, so it is stopped once the page leaves
        // the scene.
        progressRing.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null) {
                spin.stop();
            }
        });
    }

    /**
     * The listener goes on here and not in {@link #initialize()} because it needs {@link #appState}.
     */
    @Override
    public void setMain(MainController mainController) {
        this.mainController = mainController;
        this.appState = mainController.getAppState();

        // Weak, so the app state does not keep this page alive.
        appState.connectionStateProperty().addListener(new WeakInvalidationListener(stateListener));
        // Draws the current state at once; the listener fires only on later changes.
        render();
    }

    @FXML
    private void onPowerClicked() {
        // The button is disabled while the app is busy (see render), so this runs only in a state
        // that is not busy.
        if (appState.isConnected()) {
            mainController.disconnect();
            return;
        }

        var server = appState.getSelectedServer();
        if (server == null) {
            // Nothing to connect to: send the user to where one can be chosen.
            mainController.loadView("servers");
        } else {
            mainController.connect(server);
        }
    }

    @FXML
    private void onServerCardClicked() {
        mainController.loadView("servers");
    }

    private void render() {
        var connectionState = appState.getConnectionState();
        var connected = connectionState == AppState.ConnectionState.CONNECTED;
        var busy = appState.isBusy();

        var spinning = connectionState == AppState.ConnectionState.CONNECTING;
        // Disconnecting still shows STOP: the connection has not dropped yet.
        var stopping = connected || connectionState == AppState.ConnectionState.DISCONNECTING;
        powerButton.setText(stopping ? "STOP" : "START");
        powerButton.setDisable(busy);
        // Follows stopping, not connected, so the button keeps its connected look while
        // disconnecting. The status label uses connected only.
        powerButton.pseudoClassStateChanged(CONNECTED, stopping);

        serverCard.setDisable(busy);

        // Spin only while connecting; otherwise reset the ring's angle.
        progressRing.setVisible(spinning);
        if (spinning) {
            spin.play();
        } else {
            spin.stop();
            // stop() leaves the ring at whatever angle it had reached, so the angle is reset to 0.
            progressRing.setRotate(0);
        }

        statusLabel.pseudoClassStateChanged(CONNECTED, connected);
        statusLabel.pseudoClassStateChanged(BUSY, busy);

        var server = appState.getSelectedServer();
        // A switch statement over an enum needs no default; a state not listed here would leave
        // the labels unchanged.
        switch (connectionState) {
            case DISCONNECTED -> {
                statusLabel.setText("Disconnected");
                statusDetailLabel.setText("Your network uses the DNS from your provider");
            }
            case CONNECTING -> {
                // Name the server being applied while the ring spins.
                statusLabel.setText("Connecting...");
                statusDetailLabel.setText(server == null ? "" : "Applying " + server.getDnsName());
            }
            case CONNECTED -> {
                statusLabel.setText("Connected");
                // Only adapters that are both checked and connected are named. An empty result
                // shows the Settings hint instead.
                var applied = appliedAdapterNames();
                statusDetailLabel.setText(applied.isEmpty() ? "No connected adapter is checked in Settings" : "Applied to " + applied);
            }
            case DISCONNECTING -> {
                statusLabel.setText("Disconnecting...");
                statusDetailLabel.setText("Restoring the DNS from your provider");
            }
        }

        // The card's content is rebuilt from new nodes on every render.
        serverCard.setGraphic(serverCardContent(server));
    }

    private String appliedAdapterNames() {
        return appState.getAdapters().stream()
                .filter(adapter -> adapter.isChecked() && adapter.isConnected())
                .map(NetworkAdapter::getName)
                .collect(Collectors.joining(", "));
    }

    // region Server Card
    /**
     * The card shows either the selected server or a prompt to select one.
     */
    private HBox serverCardContent(@Nullable DnsProfile server) {
        var content = new HBox();
        content.getStyleClass().add("server-card-content");

        var tile = new StackPane();
        tile.getStyleClass().add("tile");

        if (server != null) {
            tile.getStyleClass().add("tile-filled");
            tile.getChildren().add(new Icon("gauge", 20));

            var nameColumn = new Views.NameColumn();
            nameColumn.update(server, appState.isCustomProfile(server));
            HBox.setHgrow(nameColumn, Priority.ALWAYS);
            content.getChildren().addAll(tile, nameColumn);
        } else {
            tile.getChildren().add(new Icon("globe", 30));

            // No server selected: show a prompt instead of a name column.
            var prompt = new Label("Select server");
            prompt.getStyleClass().add("select-server-text");
            // An unbounded max width lets the prompt fill the spare space, which pushes the
            // chevron to the far end.
            prompt.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(prompt, Priority.ALWAYS);

            content.getChildren().addAll(tile, prompt);
        }

        var chevron = new Icon("chevron", 20);
        content.getChildren().add(chevron);
        return content;
    }
    // endregion
}
