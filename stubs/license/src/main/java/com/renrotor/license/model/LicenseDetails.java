// Stand-in for the maker's licence SDK (see README.md).
package com.renrotor.license.model;

/** What the licence server tells about the licence active on this device. */
public class LicenseDetails {

    private License license;

    public License getLicense() {
        return license;
    }
}
