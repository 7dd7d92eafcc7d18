/*
 * Carries one person's profile fields, filled by Gson from the profiles response.
 */
package com.jalberix.mobile.office.data.model;

import java.util.Date;

public class Profile {
    public String email;
    public Name name;
    public String hexColor;
    public Date dateOfBirth;
    public String avatar;
    public String bio;
}
