// Stand-in for the maker's ads SDK (see README.md).
package com.renrotor.ads;

import java.util.function.Consumer;

/** The ad project and how a clicked ad opens its link. */
public class AdsOptions {

    final String projectId;
    Consumer<String> linkOpener = url -> { };

    public AdsOptions(String projectId) {
        this.projectId = projectId;
    }

    public AdsOptions setLinkOpener(Consumer<String> linkOpener) {
        this.linkOpener = linkOpener;
        return this;
    }
}
