/*
 * Holds one country entry as Gson maps it from JSON: its code, name and dialing code, with
 * isDefault kept as an Integer, so it is null when the key is absent.
 */
package com.rentalix.gops.coolsense.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Country data
 */
public final class Country {

    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("contrycode")
    @Expose
    public String countryCode;
    @SerializedName("country")
    @Expose
    public String country;
    @SerializedName("phonecode")
    @Expose
    public String phoneCode;
    @SerializedName("isdefault")
    @Expose
    public Integer isDefault;

}
