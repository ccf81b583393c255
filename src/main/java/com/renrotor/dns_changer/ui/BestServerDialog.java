package com.renrotor.dns_changer.ui;

import com.renrotor.dns_changer.model.DnsProfile;
import com.renrotor.dns_changer.utils.DnsProbe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

import org.jspecify.annotations.Nullable;

/**
 * Tests every server and recommends the fastest one.
 *
 * <p>Each row shows a spinner while it is tested, then its measured time. When
 * all are done, the fastest row is marked with a <b>FASTEST</b> badge; "Use this
 * server" returns it to the caller. The list scrolls during the tests and
 * scrolls the fastest row into view at the end. The user can re-run the test
 * with "Test again".</p>
 */
public class BestServerDialog {

    /** Each test shows its "Testing" state at least this long, so quick replies look measured, not instant. */
    private static final long MIN_ROW_MS = 450;

    private static final double LIST_MAX_HEIGHT = 330;

    private static final PseudoClass TESTING = PseudoClass.getPseudoClass("testing");
    private static final PseudoClass WINNER = PseudoClass.getPseudoClass("winner");
    private static final PseudoClass FOUND = PseudoClass.getPseudoClass("found");

    private final Map<String, Integer> responseTimes;
    private final Runnable onResult;
    private final Dialog<ButtonType> dialog = new Dialog<>();
    private final Label statusLabel = new Label();
    private final ProgressBar progressBar = new ProgressBar(0);
    private final ScrollPane scroller;
    private final List<ServerRow> rows = new ArrayList<>();
    private final ButtonType useType = new ButtonType("Use this server", ButtonBar.ButtonData.OK_DONE);
    private final ButtonType againType = new ButtonType("Test again", ButtonBar.ButtonData.LEFT);
    private final Button useButton;
    private final Button againButton;

    /** Bumped on every run; lets a test-again discard the results of the test it replaced. */
    private volatile int runId;
    private volatile boolean closed;
    private @Nullable DnsProfile fastest;

    /**
     * @param onResult fired on the FX thread after each server finishes
     */
    public BestServerDialog(Node owner,
                            List<DnsProfile> servers,
                            Map<String, Integer> responseTimes,
                            Runnable onResult) {
        this.responseTimes = responseTimes;
        this.onResult = onResult;

        dialog.setTitle("Best server");
        dialog.setHeaderText("Finding the fastest server");
        dialog.getDialogPane().getStyleClass().add("best-server-dialog");
        dialog.getDialogPane().getButtonTypes().addAll(againType, ButtonType.CANCEL, useType);
        useButton = (Button) dialog.getDialogPane().lookupButton(useType);
        againButton = (Button) dialog.getDialogPane().lookupButton(againType);
        // Re-run in place: consuming the action keeps the dialog open.
        againButton.addEventFilter(ActionEvent.ACTION, e -> {
            e.consume();
            start();
        });

        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.getStyleClass().addAll("best-progress", "small");
        statusLabel.getStyleClass().add("best-status");
        statusLabel.setWrapText(true);

        VBox list = new VBox(2);
        list.getStyleClass().add("best-list");
        for (DnsProfile server : servers) {
            ServerRow row = new ServerRow(server);
            rows.add(row);
            list.getChildren().add(row.box);
        }

        scroller = new ScrollPane(list);
        scroller.setFitToWidth(true);
        scroller.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroller.setMaxHeight(LIST_MAX_HEIGHT);
        scroller.getStyleClass().add("best-scroll");

        VBox content = new VBox(12, statusLabel, progressBar, scroller);
        content.setPrefWidth(480);
        dialog.getDialogPane().setContent(content);
        Views.prepareDialog(dialog, owner);
    }

    /**
     * Runs the dialog and returns the fastest server when the user applied it,
     * or {@code null} if they cancelled or the sweep failed.
     */
    public @Nullable DnsProfile showAndWait() {
        // Start testing once the dialog is on screen.
        dialog.setOnShown(e -> start());
        // An empty dialog result is treated as cancel.
        ButtonType chosen = dialog.showAndWait().orElse(ButtonType.CANCEL);
        closed = true;
        // The result that would stop a row's spinner is dropped once closed, so stop them here.
        rows.forEach(ServerRow::stopSpin);
        // Use is enabled only after finish finds a winner, so choosing it returns a non-null
        // server.
        return chosen == useType ? fastest : null;
    }

    /** Resets every row and runs the sweep again. */
    private void start() {
        // Bumping runId on the FX thread makes every earlier worker see isStopped as true, so its
        // queued updates are dropped. It is volatile so the worker reads it fresh.
        final int run = ++runId;
        fastest = null;
        useButton.setDisable(true);
        againButton.setDisable(true);
        progressBar.setProgress(0);
        statusLabel.pseudoClassStateChanged(FOUND, false);
        statusLabel.setText("Testing servers...");
        for (ServerRow row : rows) {
            row.reset();
        }
        // Each run gets its own virtual thread. A replaced one exits at its next isStopped check.
        Thread.ofVirtual().start(() -> runTests(run));
    }

    private boolean isStopped(int run) {
        return closed || run != runId;
    }

    private void runTests(int run) {
        int bestMs = Integer.MAX_VALUE;
        DnsProfile best = null;

        for (int i = 0; i < rows.size(); i++) {
            // The stop check runs only between servers, so after a cancel or re-run one probe
            // already in flight still finishes before the thread exits.
            if (isStopped(run)) return;

            ServerRow row = rows.get(i);
            // This copy is effectively final for the lambdas, and 1-based for the "n of total"
            // text and the progress fraction.
            int number = i + 1;
            Platform.runLater(() -> {
                if (isStopped(run)) return;
                statusLabel.setText("Testing servers... (" + number + " of " + rows.size() + ")");
                row.showTesting();
                scrollTo(row);
            });

            long started = System.currentTimeMillis();
            OptionalInt ms = DnsProbe.measure(row.server.getDnsPrimary());
            // A reply can beat the eye: hold this row on its "Testing" state for a beat.
            pause(MIN_ROW_MS - (System.currentTimeMillis() - started));

            // The strict < keeps the earlier server on a tie. Servers with no answer never win, so
            // best stays null if none reply.
            if (ms.isPresent() && ms.getAsInt() < bestMs) {
                bestMs = ms.getAsInt();
                best = row.server;
            }
            Platform.runLater(() -> {
                if (isStopped(run)) return;
                row.showResult(ms);
                // Runs on the FX thread only. A failed probe is stored as -1, keyed by primary
                // address, so servers sharing a primary overwrite one entry.
                responseTimes.put(row.server.getDnsPrimary(), ms.isPresent() ? ms.getAsInt() : -1);
                // With 12 servers, finishing the third sets 3 / 12 = 0.25.
                progressBar.setProgress((double) number / rows.size());
                onResult.run();
            });
        }

        DnsProfile winner = best;
        int winnerMs = bestMs;
        Platform.runLater(() -> {
            if (isStopped(run)) return;
            finish(winner, winnerMs);
        });
    }

    private void finish(@Nullable DnsProfile winner, int ms) {
        fastest = winner;
        againButton.setDisable(false);
        // No server answered, so Use stays disabled and only Test again is offered.
        if (winner == null) {
            statusLabel.setText("Could not reach any server. Check your connection and try again.");
            return;
        }
        statusLabel.setText("Fastest: " + winner.getDnsName() + " (" + ms + " ms)");
        statusLabel.pseudoClassStateChanged(FOUND, true);
        for (ServerRow row : rows) {
            // Identity comparison works because the winner is the same DnsProfile instance held by
            // its row.
            boolean isWinner = row.server == winner;
            row.showWinner(isWinner);
            if (isWinner) {
                scrollTo(row);
            }
        }
        useButton.setDisable(false);
        useButton.requestFocus();
    }

    /** Centers the row in the scroll viewport, clamped to the scrollable range. */
    private void scrollTo(ServerRow row) {
        double content = scroller.getContent().getBoundsInLocal().getHeight();
        double viewport = scroller.getViewportBounds().getHeight();
        // When the whole list fits there is nothing to scroll, and the division below would be by
        // zero or a negative number.
        if (content <= viewport) {
            return;
        }
        double rowCenter = row.box.getBoundsInParent().getMinY() + row.box.getHeight() / 2;
        // Example: content 600, viewport 300, row center 450 gives (450 - 150) / 300 = 1.0. A row
        // center of 100 gives a negative value, clamped to 0.
        double v = (rowCenter - viewport / 2) / (content - viewport);
        scroller.setVvalue(Math.clamp(v, 0, 1));
    }

    private static void pause(long millis) {
        if (millis <= 0) return;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The shortened pause does not stop the sweep; only
            // isStopped does.
            Thread.currentThread().interrupt();
        }
    }

    /** One server row: status dot, name, optional FASTEST badge and the result. */
    private static final class ServerRow {

        final DnsProfile server;
        final HBox box;
        final StackPane mark = new StackPane();
        final Label fastestTag = new Label("FASTEST");
        final Label result = new Label();
        private @Nullable Timeline spin;

        ServerRow(DnsProfile server) {
            this.server = server;
            // A fixed square slot for the status mark.
            mark.setMinSize(20, 20);
            mark.setPrefSize(20, 20);

            Label name = new Label(server.getDnsName());
            name.getStyleClass().add("best-name");
            name.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(name, Priority.ALWAYS);

            fastestTag.getStyleClass().add("best-tag");
            fastestTag.setMinWidth(Region.USE_PREF_SIZE);
            // Binding managed to visible makes the hidden badge take no space in the row.
            fastestTag.managedProperty().bind(fastestTag.visibleProperty());

            result.getStyleClass().add("best-result");
            result.setMinWidth(86);
            result.setAlignment(Pos.CENTER_RIGHT);

            box = new HBox(12, mark, name, fastestTag, result);
            box.setAlignment(Pos.CENTER_LEFT);
            box.getStyleClass().add("best-row");
            reset();
        }

        void reset() {
            // Stops the old Timeline before its spinner is replaced, so no animation keeps running
            // unseen.
            stopSpin();
            mark.getChildren().setAll(dot("best-dot-waiting"));
            result.setText("Waiting");
            // setAll replaces every class, so Label's default "label" class must be listed again.
            result.getStyleClass().setAll("label", "best-result", "best-result-waiting");
            fastestTag.setVisible(false);
            box.pseudoClassStateChanged(TESTING, false);
            box.pseudoClassStateChanged(WINNER, false);
        }

        /** Swaps the status dot for a rotating spinner while the server is tested. */
        void showTesting() {
            Circle trackCircle = new Circle(7);
            trackCircle.getStyleClass().add("best-spinner-track");
            Arc arc = new Arc(0, 0, 7, 7, 90, 100);
            arc.setType(ArcType.OPEN);
            arc.getStyleClass().add("best-spinner-arc");
            Rotate rotate = new Rotate(0, 0, 0);
            arc.getTransforms().add(rotate);
            Group ring = new Group(trackCircle, arc);
            // Half the slot's side, so the ring is centered in the spinner.
            ring.setLayoutX(10);
            ring.setLayoutY(10);

            Pane spinner = new Pane(ring);
            spinner.setMinSize(20, 20);
            spinner.setPrefSize(20, 20);
            spinner.setMaxSize(20, 20);

            // One full turn every 800 ms. A linear interpolator keeps the speed even across cycle
            // restarts.
            spin = new Timeline(new KeyFrame(Duration.millis(800), new KeyValue(rotate.angleProperty(), -360, Interpolator.LINEAR)));
            spin.setCycleCount(Timeline.INDEFINITE);
            spin.play();

            mark.getChildren().setAll(spinner);
            result.setText("Testing...");
            box.pseudoClassStateChanged(TESTING, true);
        }

        void showResult(OptionalInt ms) {
            boolean ok = ms.isPresent();
            stopSpin();
            mark.getChildren().setAll(dot(ok ? "best-dot-ok" : "best-dot-failed"));
            result.setText(ok ? ms.getAsInt() + " ms" : "No answer");
            result.getStyleClass().setAll("label", "best-result", ok ? "best-result-ok" : "best-result-failed");
            box.pseudoClassStateChanged(TESTING, false);
        }

        void showWinner(boolean isWinner) {
            fastestTag.setVisible(isWinner);
            box.pseudoClassStateChanged(WINNER, isWinner);
        }

        private void stopSpin() {
            if (spin != null) {
                spin.stop();
                spin = null;
            }
        }

        private static Circle dot(String styleClass) {
            Circle dot = new Circle(5);
            dot.getStyleClass().addAll("best-dot", styleClass);
            return dot;
        }
    }
}
