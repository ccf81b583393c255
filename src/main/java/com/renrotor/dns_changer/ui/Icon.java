package com.renrotor.dns_changer.ui;

import java.util.Locale;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/**
 * A stroke icon drawn from a small library of SVG paths. Each path is laid out
 * on a {@link #VIEW_BOX} square and scaled to the size set with
 * {@link #setSize(double)}. The path carries the {@code icon-path} style class,
 * so its stroke color comes from the stylesheet.
 */
public class Icon extends Group {

    /** Every icon is drawn on this coordinate-space square, whatever its size. */
    private static final double VIEW_BOX = 24;

    /**
     * Each path is in 24-unit viewBox coordinates, and its stroke width is in those same units.
     */
    private enum Shape {
        HOME("M3 10.5L12 3l9 7.5V20a1 1 0 0 1-1 1h-5v-6h-6v6H4a1 1 0 0 1-1-1z", 2.0),
        SERVER("M4.5 4h15a1.5 1.5 0 0 1 1.5 1.5v4a1.5 1.5 0 0 1-1.5 1.5h-15A1.5 1.5 0 0 1 3 9.5v-4A1.5 1.5 0 0 1 4.5 4zM4.5 13h15a1.5 1.5 0 0 1 1.5 1.5v4a1.5 1.5 0 0 1-1.5 1.5h-15A1.5 1.5 0 0 1 3 18.5v-4A1.5 1.5 0 0 1 4.5 13zM7 7.5h.01M7 16.5h.01", 2.0),
        PLUS_SQUARE("M6 3h12a3 3 0 0 1 3 3v12a3 3 0 0 1-3 3H6a3 3 0 0 1-3-3V6a3 3 0 0 1 3-3z M12 8v8M8 12h8", 2.0),
        GEAR("M9 12a3 3 0 1 0 6 0a3 3 0 1 0-6 0zM12 2v3M12 19v3M4.9 4.9l2.1 2.1M17 17l2.1 2.1M2 12h3M19 12h3M4.9 19.1L7 17M17 7l2.1-2.1", 2.0),
        GAUGE("M12 14l4-4M3.5 17a9 9 0 1 1 17 0", 2.2),
        INFO("M3 12a9 9 0 1 0 18 0a9 9 0 1 0-18 0z M12 11v5M12 8h.01", 2.2),
        CHECK("M5 12l5 5l9-10", 2.4),
        GLOBE("M3 12a9 9 0 1 0 18 0a9 9 0 1 0-18 0z M3 12h18M12 3a14 14 0 0 1 0 18M12 3a14 14 0 0 0 0 18", 1.6),
        CHEVRON("M9 6l6 6l-6 6", 2.0),
        SHIELD("M12 3l8 3v6c0 5-3.5 8-8 9c-4.5-1-8-4-8-9V6z", 2.0),
        PENCIL("M4 20h4L19 9l-4-4L4 16z", 2.0),
        TRASH("M4 7h16M9 7V4h6v3M6 7l1 13h10l1-13", 2.0),
        LOCK("M8 11V8a4 4 0 0 1 8 0v3M7 11h10a1 1 0 0 1 1 1v8a1 1 0 0 1-1 1H7a1 1 0 0 1-1-1v-8a1 1 0 0 1 1-1z", 2.0),
        DIAMOND("M7 4h10l4 5l-9 11L3 9z M3 9h18 M12 20L8.5 9L10 4 M12 20l3.5-11L14 4", 1.8),
        BAN("M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18z M6 6l12 12", 1.8),
        GRID("M4.5 3h5a1.5 1.5 0 0 1 1.5 1.5v5a1.5 1.5 0 0 1-1.5 1.5h-5A1.5 1.5 0 0 1 3 9.5v-5A1.5 1.5 0 0 1 4.5 3z M14.5 3h5a1.5 1.5 0 0 1 1.5 1.5v5a1.5 1.5 0 0 1-1.5 1.5h-5a1.5 1.5 0 0 1-1.5-1.5v-5a1.5 1.5 0 0 1 1.5-1.5z M9.5 13h5a1.5 1.5 0 0 1 1.5 1.5v5a1.5 1.5 0 0 1-1.5 1.5h-5a1.5 1.5 0 0 1-1.5-1.5v-5a1.5 1.5 0 0 1 1.5-1.5z", 1.8);

        private final String path;
        private final double strokeWidth;

        Shape(String path, double strokeWidth) {
            this.path = path;
            this.strokeWidth = strokeWidth;
        }
    }

    private String name = "";
    /**
     * With the no-arg constructor this size applies once setName triggers the first build.
     */
    private double size = 20;

    /** Builds an empty icon; it draws once a name is set. */
    public Icon() {
        getStyleClass().add("icon");
    }

    /** @param name the icon name, e.g. {@code "home"} or {@code "plus-square"} */
    public Icon(String name, double size) {
        this();
        this.name = name;
        this.size = size;
        build();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        build();
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
        build();
    }

    private void build() {
        // An empty name draws nothing, which also covers setSize being called before any name is
        // set.
        if (name.isEmpty()) {
            getChildren().clear();
            return;
        }

        // "plus-square" maps to PLUS_SQUARE. An unknown name makes valueOf throw before the
        // children change, so the old drawing stays while the new name is already stored.
        Shape shape = Shape.valueOf(name.toUpperCase(Locale.ROOT).replace('-', '_'));

        SVGPath path = new SVGPath();
        path.setContent(shape.path);
        // A transparent fill makes only the strokes show, and their color comes from the
        // stylesheet.
        path.setFill(Color.TRANSPARENT);
        path.setStrokeWidth(shape.strokeWidth);
        path.setStrokeLineCap(StrokeLineCap.ROUND);
        path.setStrokeLineJoin(StrokeLineJoin.ROUND);
        path.getStyleClass().add("icon-path");

        // The backing rectangle gives the Group a fixed viewBox layout bounds;
        // the scale maps the viewBox onto the requested pixel size.
        Rectangle box = new Rectangle(VIEW_BOX, VIEW_BOX, Color.TRANSPARENT);
        Group scaled = new Group(box, path);
        // At size 20 the scale is 20 / 24 ≈ 0.833. The stroke scales too, so a 2.0 stroke draws
        // about 1.67 px wide.
        scaled.setScaleX(size / VIEW_BOX);
        scaled.setScaleY(size / VIEW_BOX);
        getChildren().setAll(scaled);
    }
}
