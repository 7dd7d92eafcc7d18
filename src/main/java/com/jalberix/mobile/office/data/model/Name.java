/*
 * Splits a profile person's name into first and last parts.
 */
package com.jalberix.mobile.office.data.model;

public class Name {
    public String first;
    public String last;
}
