// Stand-in for the maker's licence SDK (see README.md).
package com.renrotor.license.model;

/** The activation form's texts, the {@code license_form_config} block of the app's config. */
public class LicenseFormText {

    private String title;
    private String message;
    /** Where a licence can be bought; the form links to it when set. */
    private String link;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }
}
