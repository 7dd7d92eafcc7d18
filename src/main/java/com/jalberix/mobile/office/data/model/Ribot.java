/*
 * Wraps one profile as an item of the profiles service list.
 */
package com.jalberix.mobile.office.data.model;

public class Ribot {
    public Profile profile;

    public Ribot(Profile profile) {
        this.profile = profile;
    }
}
