/*
 * Holds a version string and a list of older versions mapped from JSON; the list stays null when
 * absent.
 */
package com.rentalix.gops.coolsense.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Version data
 */
public class Version {

    @SerializedName("version")
    @Expose
    public String version;

    @SerializedName("oldversion")
    @Expose
    public ArrayList<String> oldVersions = null;
}
