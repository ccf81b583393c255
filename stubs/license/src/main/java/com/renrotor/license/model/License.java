// Stand-in for the maker's licence SDK (see README.md).
package com.renrotor.license.model;

/** An activated licence: its key and plan. */
public class License {

    private String key;
    private String planType;

    public String getKey() {
        return key;
    }

    public String getPlanType() {
        return planType;
    }
}
