/** Stand-in for the maker's ads SDK (see README.md): it serves no ads. */
module com.renrotor.ads {
    requires transitive javafx.controls;

    exports com.renrotor.ads;
}
