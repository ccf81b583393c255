/*
 * Drives the real window end to end against a MockWebServer. Its dispatcher serves the JSON under
 * stubs/backend signed through StubSigning, and two volatile flags switch it to answering 503 or
 * to offering another version. start clears saved preferences, points the app at the server
 * through system properties, starts JavaFX and waits until the remote data has shown. Every read
 * and change of the scene goes to the FX thread through fx and click, and waitFor polls a
 * condition there every 50 ms for about 10 s. All tests share one stage and one preference store,
 * so each navigates to its page first and puts back what later tests rely on.
 */
package com.renrotor.dns_changer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.renrotor.dns_changer.app.AppState;
import com.renrotor.dns_changer.app.SingleInstance;
import com.renrotor.dns_changer.model.DnsProfile;
import com.renrotor.dns_changer.utils.StubSigning;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.stage.Stage;
import javafx.stage.Window;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the program's own window as {@link Application#start} does, against a local server that
 * answers the config and the server list signed with the stand-in key, and drives it by its
 * controls. Needs a display (xvfb-run on CI).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationTest {

    private static final MockWebServer BACKEND = new MockWebServer();
    /**
     * Volatile because the test thread writes it while the server's dispatch thread reads it to
     * build the config.
     */
    private static volatile String latestVersion = "1.1.0";
    /**
     * When false, every request gets 503, as when the backend is down.
     */
    private static volatile boolean backendUp = true;
    /**
     * Assigned on the FX thread before started completes, so the test thread sees it once the get
     * returns.
     */
    private static Stage stage;

    @BeforeAll
    static void start() throws Exception {
        // Clears whatever an earlier run saved, so the first test starts with no server selected.
        Application.getUserPreferences().clear();
        BACKEND.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        BACKEND.start();
        // Both URLs are in place before JavaFX starts, so they are set whenever the app reads
        // them.
        System.setProperty("dnschanger.configUrl", BACKEND.url("/config.json").toString());
        System.setProperty("dnschanger.serverListUrl", BACKEND.url("/servers").toString());

        CompletableFuture<Void> started = new CompletableFuture<>();
        Platform.startup(() -> {
            try {
                stage = new Stage();
                new Application().start(stage);
                started.complete(null);
            } catch (Exception e) {
                started.completeExceptionally(e);
            }
        });
        // An exception from start fails the setup here, wrapped by get.
        started.get(30, TimeUnit.SECONDS);
        // The config and the server list arrive in the background.
        waitFor(() -> visible("#premiumNavButton"));
    }

    @AfterAll
    static void stop() {
        Platform.exit();
        BACKEND.close();
    }

    /** The stub backend's own config and servers, signed as it signs them. */
    private static MockResponse answer(RecordedRequest request) {
        try {
            // Checked first, so every path, the config included, fails while down.
            if (!backendUp) return new MockResponse.Builder().code(503).build();
            if (request.getUrl().encodedPath().equals("/config.json")) {
                // {base} becomes the server's root URL and the quoted "1.1.0" becomes
                // latestVersion, so setting latestVersion to 1.0.10 makes the next download offer
                // 1.0.10.
                String config = Files.readString(Path.of("stubs/backend/config.json"))
                        .replace("{base}", BACKEND.url("").toString())
                        .replace("\"1.1.0\"", "\"" + latestVersion + "\"");
                return StubSigning.config(config, StubSigning.sign(config));
            }
            // Every other request counts as the server-list request: the device_id and product_id
            // from its JSON body go back inside the signed list.
            var sent = JsonParser.parseString(request.getBody().utf8()).getAsJsonObject();
            String body = StubSigning.serverListBody(sent.get("device_id").getAsString(),
                    sent.get("product_id").getAsString(), Files.readString(Path.of("stubs/backend/servers.json")));
            return StubSigning.serverList(body, StubSigning.sign(body));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // region Driving the window
    /** Runs {@code query} on the FX thread and waits for its answer. */
    private static <T> T fx(Supplier<T> query) {
        CompletableFuture<T> answer = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Only a RuntimeException is forwarded to the waiting thread.
                answer.complete(query.get());
            } catch (RuntimeException e) {
                answer.completeExceptionally(e);
            }
        });
        try {
            // A query that has not answered within 10 s, or that failed, becomes an
            // IllegalStateException.
            return answer.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks without waiting, since a click may open a modal dialog. */
    private static void click(Supplier<? extends Node> target) {
        // fire may block inside a modal dialog's showAndWait, which would stall fx's wait. The
        // target is also looked up on the FX thread when the task runs.
        Platform.runLater(() -> ((ButtonBase) target.get()).fire());
    }

    private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        // 200 tries 50 ms apart give roughly 10 s, plus the time each check takes on the FX
        // thread.
        for (int tries = 0; tries < 200; tries++) {
            if (fx(condition)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }

    private static Node lookup(String selector) {
        // The first node matching the CSS selector, or null when none does.
        return stage.getScene().lookup(selector);
    }

    /** Whether the node is in the window and visible: a page's nodes join it at its first layout. */
    private static boolean visible(String selector) {
        Node node = lookup(selector);
        return node != null && node.isVisible();
    }

    private static String text(String selector) {
        return fx(() -> ((Labeled) lookup(selector)).getText());
    }

    /** A button or link of the page (or sidebar) whose text is {@code text}; nav buttons aside. */
    private static Optional<ButtonBase> button(String text) {
        return button(stage.getScene().getRoot(), text);
    }

    private static Optional<ButtonBase> button(Node root, String text) {
        // Sidebar toggles are excluded, so a page name never matches a nav button. nodes walks
        // depth-first, so the first visible match in tree order wins.
        return nodes(root).filter(node -> node instanceof ButtonBase b && text.equals(b.getText()) && b.isVisible()
                        && !b.getStyleClass().contains("nav-button"))
                .map(ButtonBase.class::cast).findFirst();
    }

    private static Stream<Node> nodes(Node root) {
        // Depth-first, each parent before its children.
        return root instanceof Parent parent
                ? Stream.concat(Stream.of(root), parent.getChildrenUnmodifiable().stream().flatMap(ApplicationTest::nodes))
                : Stream.of(root);
    }

    /** Clicks the button or link {@code text} once the page shows it. */
    private static void clickButton(String text) throws InterruptedException {
        waitFor(() -> button(text).isPresent());
        // The button is looked up again when the click runs, after waitFor has found it.
        click(() -> button(text).orElseThrow());
    }

    private static void nav(String page) {
        click(() -> navToggle(page));
    }

    private static Node navToggle(String page) {
        // Pages are told apart by the userData on each nav toggle; an unknown page throws.
        return stage.getScene().getRoot().lookupAll(".nav-button").stream()
                .filter(node -> page.equals(((Toggle) node).getUserData())).findFirst().orElseThrow();
    }

    private static boolean showing(String page) {
        return ((Toggle) navToggle(page)).isSelected();
    }

    /** The dialog open over the window whose header is {@code header}, once one is. */
    private static DialogPane dialog(String header) throws InterruptedException {
        waitFor(() -> openDialogs().stream().anyMatch(pane -> header.equals(pane.getHeaderText())));
        // The second lookup returns a matching pane once the wait has seen one open.
        return fx(() -> openDialogs().stream().filter(pane -> header.equals(pane.getHeaderText())).findFirst().orElseThrow());
    }

    private static List<DialogPane> openDialogs() {
        // Any showing window whose scene root is a DialogPane counts, which covers every Dialog
        // and Alert.
        return Window.getWindows().stream()
                .filter(window -> window.isShowing() && window.getScene().getRoot() instanceof DialogPane)
                .map(window -> (DialogPane) window.getScene().getRoot()).toList();
    }

    private static void press(DialogPane dialog, String buttonText) {
        click(() -> button(dialog, buttonText).orElseThrow());
    }

    private static boolean hasText(Node root, String text) {
        return nodes(root).anyMatch(node -> node instanceof Labeled l && text.equals(l.getText()) && l.isVisible());
    }

    private static void type(String selector, String value) {
        fx(() -> {
            ((TextField) lookup(selector)).setText(value);
            return null;
        });
    }

    /** Fires the icon button {@code action} of the Custom page's row for {@code profile} once the row is laid out. */
    private static void clickRowButton(String profile, String action) throws InterruptedException {
        // The button is fired inside the condition on the FX thread, and the condition turns true
        // only then, so it fires exactly once, on the first poll that finds the row.
        waitFor(() -> nodes(stage.getScene().getRoot())
                .filter(node -> node instanceof ListCell<?> cell && cell.getItem() instanceof DnsProfile p
                        && profile.equals(p.getDnsName()))
                .flatMap(ApplicationTest::nodes)
                .filter(node -> node instanceof ButtonBase b && action.equals(b.getAccessibleText()))
                .map(ButtonBase.class::cast).findFirst()
                .map(button -> { button.fire(); return true; }).orElse(false));
    }

    private static void selectAServer() throws InterruptedException {
        nav("servers");
        waitFor(() -> showing("servers") && button("Premium").isPresent());
        // Clicks Selected when an earlier test already chose the server, otherwise Select, so the
        // result does not depend on test order.
        click(() -> button("Selected").or(() -> button("Select")).orElseThrow());
        waitFor(() -> showing("home"));
    }
    // endregion

    @Test
    @Order(1)
    void startAppliesTheSelectedServerAndStopRestoresIt() throws InterruptedException {
        // Ordered first, so the cleared preferences still have no server selected.
        nav("home");
        waitFor(() -> showing("home"));
        // With no server selected, START goes to the Servers page.
        click(() -> lookup("#powerButton"));
        waitFor(() -> showing("servers") && button("Premium").isPresent());
        clickButton("Select");
        waitFor(() -> showing("home"));

        click(() -> lookup("#powerButton"));
        // The read is queued behind the click, so it sees the status right after the press was
        // handled.
        assertEquals("Connecting...", text("#statusLabel"));
        waitFor(() -> "Connected".equals(((Labeled) lookup("#statusLabel")).getText()));
        assertEquals("Applied to Wi-Fi", text("#statusDetailLabel"));
        assertEquals("STOP", text("#powerButton"));

        click(() -> lookup("#powerButton"));
        assertEquals("STOP", text("#powerButton"));

        // While connected, choosing another server asks to Stop first.
        nav("servers");
        waitFor(() -> showing("servers"));
        clickButton("Select");
        // Pressing OK closes the warning and leaves the Servers page showing.
        press(dialog("A DNS is in use"), "OK");
        waitFor(() -> openDialogs().isEmpty());
        assertTrue(fx(() -> showing("servers")));

        nav("home");
        waitFor(() -> showing("home"));
        click(() -> lookup("#powerButton"));
        waitFor(() -> "Disconnected".equals(((Labeled) lookup("#statusLabel")).getText()));
        assertEquals("START", text("#powerButton"));
    }

    @Test
    void aSecondStartStepsAside() {
        // The running app has already claimed the instance, so a further claim fails and the
        // window stays showing.
        assertFalse(SingleInstance.claim());
        assertTrue(fx(stage::isShowing));
    }

    @Test
    void startWithoutACheckedAdapterIsAnError() throws InterruptedException {
        selectAServer();
        nav("settings");
        waitFor(() -> showing("settings"));
        // Both adapters start checked, so one click each leaves none checked.
        clickButton("Wi-Fi");
        clickButton("Ethernet");
        waitFor(() -> nodes(stage.getScene().getRoot()).noneMatch(node -> node instanceof CheckBox box && box.isSelected()));

        nav("home");
        waitFor(() -> showing("home"));
        click(() -> lookup("#powerButton"));
        // With nothing checked, START opens this error instead of connecting.
        DialogPane error = dialog("DNS not changed");
        assertEquals("No network adapter is checked in Settings.", fx(error::getContentText));
        press(error, "OK");
        waitFor(() -> openDialogs().isEmpty());
        assertEquals("Disconnected", text("#statusLabel"));

        // Checks both adapters again so later tests can connect; the wait first makes sure the
        // page shows Wi-Fi unchecked.
        nav("settings");
        waitFor(() -> showing("settings") && button("Wi-Fi").filter(box -> !((CheckBox) box).isSelected()).isPresent());
        clickButton("Wi-Fi");
        clickButton("Ethernet");
        waitFor(() -> nodes(stage.getScene().getRoot()).filter(CheckBox.class::isInstance)
                .allMatch(box -> ((CheckBox) box).isSelected()));
    }

    @Test
    void lockedServerOffersActivationWhichIsRefused() throws InterruptedException {
        nav("servers");
        waitFor(() -> showing("servers") && button("Premium").isPresent());
        clickButton("Premium");
        press(dialog("Shield Premium"), "Activate license");

        DialogPane activation = dialog("Enter the license key from your purchase e-mail");
        press(activation, "Activate");
        // An empty key gets the prompt first.
        waitFor(() -> hasText(activation, "Enter your license key."));
        fx(() -> {
            ((TextField) activation.lookup(".text-field")).setText("AAAA-BBBB-CCCC");
            return null;
        });
        press(activation, "Activate");
        // A key of the right form still comes back refused.
        waitFor(() -> hasText(activation, "This license key was refused by the license server."));
        press(activation, "Cancel");
        waitFor(() -> openDialogs().isEmpty());
        // Still offered as Premium, so the server stayed locked.
        assertTrue(fx(() -> button("Premium").isPresent()));
    }

    @Test
    void bestServerWithoutThePlanLeadsToThePremiumPage() throws InterruptedException {
        nav("servers");
        waitFor(() -> showing("servers") && visible("#bestServerButton"));
        click(() -> lookup("#bestServerButton"));
        // Without the plan, the Best server dialog offers the Premium page.
        press(dialog("Best server"), "See Premium");
        waitFor(() -> showing("premium"));

        // One row per feature with its plan chip, and the teaser.
        Node window = stage.getScene().getRoot();
        waitFor(() -> hasText(window, "Basic") && hasText(window, "Pro") && hasText(window, "Coming soon"));
        assertEquals("NO LICENSE", text("#stateLabel"));
        // The header button opens the activation dialog, which is cancelled here so that no dialog
        // stays open for later tests.
        click(() -> lookup("#headerButton"));
        press(dialog("Enter the license key from your purchase e-mail"), "Cancel");
        waitFor(() -> openDialogs().isEmpty());
    }

    @Test
    void adPlaceholderLeadsToThePremiumPage() throws InterruptedException {
        nav("home");
        waitFor(() -> showing("home") && visible("#adPanel"));
        clickButton("Remove ads with Premium");
        waitFor(() -> showing("premium"));
    }

    @Test
    void customProfilesAreCheckedAndKept() throws InterruptedException {
        nav("custom");
        waitFor(() -> showing("custom"));
        // Each row gives the primary IPv4, the primary IPv6 and the error expected: three octets,
        // an octet over 255, letters, and "::" twice.
        String[][] refused = {
                {"1.2.3", "", "Invalid primary address"},
                {"256.1.1.1", "", "Invalid primary address"},
                {"a.b.c.d", "", "Invalid primary address"},
                {"1.1.1.1", "2606::4700::1", "Invalid primary IPv6 address"},
        };
        // The name is typed once and kept for every row.
        type("#nameField", "One");
        for (String[] entry : refused) {
            type("#primaryField", entry[0]);
            type("#primaryV6Field", entry[1]);
            clickButton("Save");
            waitFor(() -> entry[2].equals(((Labeled) lookup("#errorLabel")).getText()));
        }
        type("#primaryV6Field", "2606:4700::1111");
        clickButton("Save");
        waitFor(() -> ((TextField) lookup("#nameField")).getText().isEmpty());

        // Differs from the saved One only in case, and still counts as an existing record.
        type("#nameField", "one");
        type("#primaryField", "1.1.1.1");
        clickButton("Save");
        waitFor(() -> "This DNS record already exists".equals(((Labeled) lookup("#errorLabel")).getText()));
        // The same address under another name is accepted.
        type("#nameField", "Two");
        clickButton("Save");
        waitFor(() -> ((TextField) lookup("#nameField")).getText().isEmpty());

        // Edit loads One back into the form, and saving replaces its primary.
        clickRowButton("One", "Edit profile");
        waitFor(() -> "One".equals(((TextField) lookup("#nameField")).getText()));
        type("#primaryField", "1.0.0.1");
        clickButton("Save");
        waitFor(() -> ((TextField) lookup("#nameField")).getText().isEmpty());
        clickRowButton("Two", "Delete profile");
        // Deleting Two leaves only One in the list, which Select then picks.
        waitFor(() -> ((ListView<?>) lookup("#profileList")).getItems().size() == 1);
        clickButton("Select");
        waitFor(() -> showing("home"));

        // What a restart reads back.
        AppState restarted = new AppState();
        assertTrue(restarted.isCustomProfile(restarted.getSelectedServer()));
        List<DnsProfile> kept = restarted.getCustomProfiles();
        assertEquals(1, kept.size());
        assertEquals("One", kept.getFirst().getDnsName());
        assertEquals("1.0.0.1", kept.getFirst().getDnsPrimary());
        assertEquals("2606:4700::1111", kept.getFirst().getDnsPrimaryV6());
    }

    @Test
    void settingsShowTheConfigAndClearingTheCacheDownloadsItAgain() throws InterruptedException {
        nav("settings");
        waitFor(() -> showing("settings"));
        assertEquals("DNS Changer, version " + Application.getVersion(), text("#versionLabel"));
        assertEquals("Renrotor (stub backend)", text("#developerLabel"));
        // The config file's own offer, before any version is swapped in.
        assertEquals("Version 1.1.0", text("#updateVersionLabel"));
        assertTrue(fx(() -> visible("#updateCard")));

        // The update card shows only a newer version than this build's 1.0.0.
        Object[][] versions = {{"1.0.0.1", true}, {"1.0", false}, {"0.10.0", false}, {"", false}, {"1.x", false},
                {"1.0.10", true}};
        for (Object[] version : versions) {
            latestVersion = (String) version[0];
            // Clearing the cache downloads the config again, now offering latestVersion.
            click(() -> lookup("#cacheButton"));
            waitFor(() -> ((Labeled) lookup("#cacheText")).getText().startsWith("Done."));
            // latestVersion is the failure message, naming the entry that failed.
            assertEquals(version[1], fx(() -> visible("#updateCard")), latestVersion);
        }

        // A backend that is down keeps the saved config.
        backendUp = false;
        // Every request now answers 503, so this download fails.
        click(() -> lookup("#cacheButton"));
        waitFor(() -> ((Labeled) lookup("#cacheText")).getText().startsWith("Could not reach the server."));
        backendUp = true;
        // The card and label still come from the last saved config, the loop's final 1.0.10.
        assertTrue(fx(() -> visible("#updateCard")));
        assertEquals("Version 1.0.10", text("#updateVersionLabel"));

        // The theme applies at once and is kept.
        clickButton("Night");
        waitFor(() -> stage.getScene().getRoot().getStyleClass().contains("dark"));
        // A new AppState reads the theme back as it was saved.
        assertEquals(AppState.Theme.NIGHT, new AppState().getTheme());
        // Back to Light, which leaves the root without the dark class.
        clickButton("Light");
        waitFor(() -> !stage.getScene().getRoot().getStyleClass().contains("dark"));
    }
}
