// Stand-in for the maker's licence SDK (see README.md).
package com.renrotor.license;

import com.renrotor.license.model.LicenseFormText;

import java.util.function.Consumer;

import javafx.scene.control.Dialog;

/** What the app hands the licence SDK: its product, API key, form texts, link opener and dialog styler. */
public class LicenseOptions {

    final String productId;
    String apiKey;
    LicenseFormText formText;
    Consumer<String> linkOpener = url -> { };
    Consumer<Dialog<?>> dialogStyler = dialog -> { };

    public LicenseOptions(String productId) {
        this.productId = productId;
    }

    public LicenseOptions setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public LicenseOptions setFormText(LicenseFormText formText) {
        this.formText = formText;
        return this;
    }

    public LicenseOptions setLinkOpener(Consumer<String> linkOpener) {
        this.linkOpener = linkOpener;
        return this;
    }

    public LicenseOptions setDialogStyler(Consumer<Dialog<?>> dialogStyler) {
        this.dialogStyler = dialogStyler;
        return this;
    }
}
