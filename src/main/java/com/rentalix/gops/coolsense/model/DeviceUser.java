/*
 * Holds one person with access to a device, as Gson maps it from JSON, with contact details, role
 * text and access text; DeviceInfo.deviceUsers holds a list of these.
 */
package com.rentalix.gops.coolsense.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * User with access to a device
 */
public class DeviceUser {

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("personname")
    @Expose
    public String personName;

    @SerializedName("contact")
    @Expose
    public String contact;

    @SerializedName("email")
    @Expose
    public String email;

    @SerializedName("devicerolestr")
    @Expose
    public String deviceRoleStr;

    @SerializedName("strconnectaccess")
    @Expose
    public String connectAccess;

    @SerializedName("phonecode")
    @Expose
    public String phoneCode;

}
