package com.renrotor.dns_changer;

import com.renrotor.dns_changer.app.AppTray;
import com.renrotor.dns_changer.app.SingleInstance;
import com.renrotor.dns_changer.controller.MainController;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.prefs.Preferences;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.jspecify.annotations.Nullable;

/**
 * The JavaFX {@link javafx.application.Application} entry point for DNS Changer.
 * <p>
 * Loads the main FXML view, applies the application CSS, sets the default
 * window size, and configures the taskbar &amp; window icon.
 */
public class Application extends javafx.application.Application {

  /** Default window size on first launch */
  private static final double START_WIDTH = 1280;
  private static final double START_HEIGHT = 800;

  /** Minimum window size. */
  private static final double MIN_WIDTH = 1024;
  private static final double MIN_HEIGHT = 720;

  /**
   * Set only after the single-instance check passes; openLink does nothing until then.
   */
  private static volatile @Nullable HostServices hostServices;
  
  /**
   * Returns this class object to be reflected.<p>
   *
   * Notes: This method is a convenience method required for resource loading.<br>
   * It simplifies retrieving resources like FXML files, images, etc.
   * 
   * @return The class object of this class.
   */
  public static Class<Application> getContext() {
    return Application.class;
  }

  /**
   * User preferences used to persist settings across application restarts,
   * stored under {@link #PREFS_PATH}.
   *
   * @return a {@link Preferences} node for this application.
   */
  public static Preferences getUserPreferences() {
    return Preferences.userRoot().node(PREFS_PATH);
  }

  /**
   * Reads the current application version from the {@code version.properties}
   * resource.
   *
   * @return the version string defined by the {@code version} key, or "unknown"
   */
  public static String getVersion() {
    try (InputStream is = Application.class.getResourceAsStream("version.properties")) {
      Properties prop = new Properties();
      // A missing resource leaves the properties empty, so "unknown" is returned instead of
      // failing.
      if (is != null) prop.load(is);

      return prop.getProperty("version", "unknown");
    } catch (IOException e) {
      return "unknown";
    }
  }

  public static void openLink(String url) {
    // Read once so the null check and the call see the same value.
    var service = hostServices;
    if (service != null) service.showDocument(url);
  }

  /** Preferences node path for persisted settings */
  public static final String PREFS_PATH = "/com/renrotor/dns_changer/prefs";

  @Override
  public void start(final Stage stage) throws IOException {
    // Only one instance may run at a time.
    if (!SingleInstance.claim()) {
      // A second launch quits before any UI or tray exists, so hostServices stays null.
      Platform.exit();
      return;
    }
    hostServices = this.getHostServices();

    FXMLLoader fxmlLoader = new FXMLLoader(Application.class.getResource("view/main.fxml"));
    Parent root = fxmlLoader.load(); // Load FXML UI contents

    // Prefer Roboto when it is available, otherwise fall back to Segoe UI.
    String fontFamily = Font.getFamilies().contains("Roboto") ? "Roboto" : "Segoe UI";
    root.setStyle("-fx-font-family: \"" + fontFamily + "\";");

    // Create default application window size according to the primary screen size
    Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
    // The size is clamped to the visual bounds so the window fits the screen. For example, a
    // 1366x728 area gives 1280x728.
    Scene scene = new Scene(root,
        Math.min(START_WIDTH, bounds.getWidth()),
        Math.min(START_HEIGHT, bounds.getHeight()));
        
    scene.getStylesheets().add(Objects
        .requireNonNull(Application.class.getResource("css/main.css"))
        .toExternalForm());

    // App icon for the title bar, taskbar and alerts
    Image img = new Image(Objects.requireNonNull(getClass().getResource("/assets/img/icon/icon_app_180x.png")).toExternalForm());

    stage.setTitle("DNS Changer");
    // The minimums apply whatever the screen size, so they can exceed the scene size chosen above.
    stage.setMinWidth(MIN_WIDTH);
    stage.setMinHeight(MIN_HEIGHT);
    stage.getIcons().add(img);
    stage.setScene(scene);
    stage.show();

    // This is created after show(), so the tray's first update sees the window as showing. The
    // controller was already built by load().
    new AppTray(stage, fxmlLoader.getController());
  }
}
