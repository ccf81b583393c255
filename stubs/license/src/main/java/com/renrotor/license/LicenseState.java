// Stand-in for the maker's licence SDK (see README.md).
package com.renrotor.license;

/** The licence state; this stand-in never reaches an active licence. */
public enum LicenseState {
    NOT_CONFIGURED, NOT_ACTIVATED
}
