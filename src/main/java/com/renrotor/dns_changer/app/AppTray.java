package com.renrotor.dns_changer.app;

import com.renrotor.dns_changer.app.AppState.ConnectionState;
import com.renrotor.dns_changer.controller.MainController;
import com.renrotor.dns_changer.ui.Views;
import com.renrotor.dns_changer.windows.WinRegistry;
import com.renrotor.dns_changer.windows.WinTray;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.jspecify.annotations.Nullable;

/**
 * Keeps the app in the Windows tray while the DNS is applied.
 *
 * <p>While disconnected this is a plain window: closing it exits.
 * While a DNS is applied the X button only hides the window and a tray
 * icon keeps everything reachable: open the app, stop the DNS, or quit (choosing
 * whether to stop the DNS or keep it). On a platform without the native tray,
 * close is plain close-and-exit.
 */
public class AppTray {

  private static final System.Logger LOG = System.getLogger(AppTray.class.getName());

  /** Tray icon. */
  private static final String ICON_PATH = "/assets/img/icon/icon_app_180x.png";

  private final Stage stage;
  private final MainController mainController;
  private final AppState appState;

  /** Null when the native tray cannot be created. */
  private final @Nullable WinTray tray;

  /**
   * Kept per instance, and there is one instance per stage, so the hint appears once per session.
   */
  private boolean hideMessageShown;

  /**
   * Creates the tray and wires close, re-open and connection-state handling.
   *
   * <p>Must run on the JavaFX thread and at most once per stage.
   */
  public AppTray(Stage stage, MainController mainController) {
    this.stage = stage;
    this.mainController = mainController;
    this.appState = mainController.getAppState();
    this.tray = createTray();

    // Closing the window must not quit the app on its own: closing hides to tray
    // whenever the DNS is applied, and real quits go through exit()/exitRequested().
    Platform.setImplicitExit(false);
    stage.setOnCloseRequest(this::onCloseRequest);

    // A second instance launched: bring this window forward (event on a worker thread).
    SingleInstance.setOnActivate(() -> Platform.runLater(this::open));

    // Keep the tray icon visibility and tooltip in line with the shared state:
    // the tray shows while not disconnected, or while the window is hidden, so the app
    // is never left running invisibly. Showing the window while disconnected drops the icon.
    appState.connectionStateProperty().addListener((observable, before, after) -> update());
    appState.selectedServerProperty().addListener((observable, before, after) -> update());
    stage.showingProperty().addListener((observable, before, after) -> update());

    // Initial sync, because the listeners only fire on later changes.
    update();
  }

  /**
   * Builds the native tray, or null when the platform cannot show one.
   *
   * <p>The OS callbacks fire on a native thread: they are marshalled to the JavaFX
   * thread because the action they perform ends in a connect/disconnect call,
   * which expects to run on it.
   */
  private @Nullable WinTray createTray() {
    // No tray where the registry check fails, so closing the window then always exits.
    if (!WinRegistry.isSupported()) return null;

    try {
      // The icon is scaled to the native size. For example, a size of 32 needs 32*32*4 = 4096
      // bytes, with a row stride of 32*4 = 128.
      int size = WinTray.iconSize();
      Image image = new Image(Objects.requireNonNull(AppTray.class.getResource(ICON_PATH)).toExternalForm(),
        size, size, false, true);
      // BGRA: 4 bytes per pixel
      byte[] pixels = new byte[size * size * 4];
      image.getPixelReader().getPixels(0, 0, size, size,
        PixelFormat.getByteBgraInstance(), pixels, 0,
        size * 4);
      return new WinTray(pixels, size,
        () -> Platform.runLater(this::open),
        this::menuItems);
    } catch (RuntimeException | LinkageError e) {
      LOG.log(System.Logger.Level.WARNING, "Tray icon not available", e);
      return null;
    }
  }

  /**
   * Shows the tray icon while there is something to reopen: an applied DNS or a hidden window.
   *
   * <p>Called whenever the state behind the tooltip changes.
   */
  private void update() {
    if (tray == null) return;
    var state = appState.getConnectionState();
    if (state == ConnectionState.DISCONNECTED && stage.isShowing()) {
      tray.hide();
    } else {
      tray.show(tooltip(state));
    }
  }

  private String tooltip(ConnectionState state) {
    var server = appState.getSelectedServer();
    return switch (state) {
      case CONNECTED -> "DNS Changer: " + (server != null ? server.getDnsName() : "connected");
      case CONNECTING -> "DNS Changer: connecting...";
      case DISCONNECTING -> "DNS Changer: disconnecting...";
      case DISCONNECTED -> "DNS Changer";
    };
  }

  /**
   * Right-click menu contents, built fresh on every right-click.
   *
   * <p>Actions are only enabled when they make sense in the current connection state,
   * so next time the user right-clicks, the menu reflects the current state.
   */
  private List<WinTray.@Nullable MenuItem> menuItems() {
    var state = appState.getConnectionState();
    boolean busy = state == ConnectionState.CONNECTING
      || state == ConnectionState.DISCONNECTING;

    List<WinTray.@Nullable MenuItem> items = new ArrayList<>();
    items.add(new WinTray.MenuItem("Open DNS Changer", true,
      () -> Platform.runLater(this::open)));
    // Stop is enabled only when fully connected, not during a transition.
    items.add(new WinTray.MenuItem("Stop", state == ConnectionState.CONNECTED,
      () -> Platform.runLater(mainController::disconnect)));
    items.add(null);
    // Exit is disabled while connecting or disconnecting, so quitting cannot cut a transition
    // short.
    items.add(new WinTray.MenuItem("Exit", !busy,
      () -> Platform.runLater(this::exitRequested)));
    return items;
  }

  /** Window close button: hide to tray unless disconnected, exit otherwise. */
  private void onCloseRequest(WindowEvent event) {
    // Without a tray there is nothing to hide to, so close always exits.
    if (tray == null || appState.getConnectionState() == ConnectionState.DISCONNECTED) {
      exit(); // Nothing applied: plain quit, no tray.
      return;
    }
    event.consume(); // Keep the app (and the DNS) alive.
    stage.hide();
    if (!hideMessageShown) {
      hideMessageShown = true; // Once per session.
      tray.showMessage("DNS Changer is still running",
        "The DNS stays applied. Click this icon to open the app, "
          + "or right-click it to stop the DNS.");
    }
  }

  /** Brings the window back: back from the tray, out of minimized, on top, focused. */
  private void open() {
    stage.show();
    // show() alone does not restore a minimized window.
    stage.setIconified(false);
    stage.toFront();
    stage.requestFocus();
  }

  /**
   * Exit chosen from the tray menu: asks whether to stop the DNS first when it is applied.
   *
   * <p>A DNS configured locally does not need this app to stay alive: the user may
   * quit while leaving the DNS applied, or stop and quit in one step.
   */
  private void exitRequested() {
    if (appState.getConnectionState() != ConnectionState.CONNECTED) {
      exit();
      return;
    }

    open(); // The decision happens in the app window, with nothing behind it.

    var stopAndExit = new ButtonType("Stop and exit", ButtonBar.ButtonData.YES);
    var keepAndExit = new ButtonType("Keep and exit", ButtonBar.ButtonData.NO);
    var choice = new Alert(Alert.AlertType.CONFIRMATION,
      "Stop the DNS before exiting, or keep it: it keeps working while "
        + "DNS Changer is closed, and you can stop it the next time you open the app.",
      stopAndExit, keepAndExit, ButtonType.CANCEL);
    choice.setTitle("DNS Changer");
    choice.setHeaderText("The DNS is still applied");
    Views.prepareDialog(choice, stage.getScene().getRoot());

    var answer = choice.showAndWait();
    // An empty result is treated like Cancel and leaves everything as it was.
    if (answer.isEmpty() || answer.get() == ButtonType.CANCEL) {
      return;
    }
    if (answer.get() == keepAndExit) {
      exit();
      return;
    }

    // "Stop and exit": exit once the disconnect has finished; wait for the
    // final state only, since the disconnect runs asynchronously.
    appState.connectionStateProperty().addListener(new ChangeListener<>() {
      @Override
      public void changed(ObservableValue<? extends ConnectionState> observable,
                          ConnectionState before, ConnectionState after) {
        if (after == ConnectionState.DISCONNECTED) {
          exit();
        } else if (after == ConnectionState.CONNECTED) { // Still connected: disconnect failed.
          // The listener is removed only on a return to CONNECTED, so a later manual disconnect
          // does not quit the app. The DISCONNECTED branch needs no removal because exit() ends
          // the process.
          observable.removeListener(this);
        }
      }
    });
    mainController.disconnect();
  }

  /** Actually quits the app. */
  private void exit() {
    if (tray != null) tray.dispose();
    Platform.exit();
    // System.exit ends the process even if other non-daemon threads would keep it alive after
    // Platform.exit.
    System.exit(0);
  }
}
