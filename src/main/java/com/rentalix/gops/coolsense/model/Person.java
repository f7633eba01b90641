/*
 * Holds the user's profile as Gson maps it from JSON: first and last name, contact, email, a
 * profile picture value and the dialing code.
 */
package com.rentalix.gops.coolsense.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * User's profile details
 */
public class Person {

    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("lastname")
    @Expose
    public String lastName;
    @SerializedName("contact")
    @Expose
    public String contact;
    @SerializedName("email")
    @Expose
    public String email;
    @SerializedName("profilepic")
    @Expose
    public String profilePic;
    @SerializedName("phonecode")
    @Expose
    public String phoneCode;
}
