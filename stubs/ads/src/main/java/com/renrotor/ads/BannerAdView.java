// Stand-in for the maker's ads SDK (see README.md).
package com.renrotor.ads;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/** A banner slot for one placement. No ad service answers here, so it shows its placeholder. */
public class BannerAdView extends StackPane {

    private final String placementId;

    public BannerAdView(String placementId) {
        this.placementId = placementId;
        getStyleClass().add("banner-ad-view");
    }

    public String getPlacementId() {
        return placementId;
    }

    /** What the slot shows while no ad is drawn. */
    public void setPlaceholder(Node placeholder) {
        getChildren().setAll(placeholder);
    }
}
