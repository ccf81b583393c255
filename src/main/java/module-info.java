/**
 * Declares what the app requires and what it exposes; the opens lines grant the reflective access
 * that exports alone does not give.
 */
module com.renrotor.dns_changer {
    requires javafx.controls;
    requires javafx.fxml;
    requires org.jspecify;
    requires atlantafx.base;
    requires com.renrotor.license;
    requires com.renrotor.ads;
    requires okhttp3;
    requires com.google.gson;
    requires java.prefs;
    requires java.logging;
    requires com.google.errorprone.annotations;
    
    exports com.renrotor.dns_changer;
    exports com.renrotor.dns_changer.controller;
    exports com.renrotor.dns_changer.ui;
    
    // Gson fills DnsProfile fields reflectively when AppState reads saved profiles.
    opens com.renrotor.dns_changer.model to com.google.gson;
    // FXMLLoader creates controllers and injects their fields reflectively.
    opens com.renrotor.dns_changer to javafx.fxml;
    opens com.renrotor.dns_changer.controller to javafx.fxml;
}
