/**
 * Stand-in for the maker's licence SDK (see README.md): its licence server always refuses, so no
 * licence is ever active.
 */
module com.renrotor.license {
    requires transitive javafx.controls;
    requires java.prefs;

    exports com.renrotor.license;
    exports com.renrotor.license.model;

    // The app reads LicenseFormText from its config with Gson.
    opens com.renrotor.license.model to com.google.gson;
}
