/*
 * Holds one device as Gson maps it from JSON: its network identity (chip id, station MAC, address,
 * topics), role, group and users, plus app-side flags for alerts, commands, uploads and online
 * state. Identity for equals and hashCode is the pair of station MAC and chip id, so a copy
 * refreshed from a later response matches the earlier one in lists and hash sets.
 */
package com.rentalix.gops.coolsense.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Device data
 */
public class DeviceInfo {
    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("APSSID")
    @Expose
    public String apSsid;

    @SerializedName("CHIPID")
    @Expose
    public String chipId;

    @SerializedName("FIRMWARE")
    @Expose
    public String firmware;

    @SerializedName("IP")
    @Expose
    public String ip;

    @SerializedName("PORT")
    @Expose
    public String port;

    @SerializedName("PUBTOPIC")
    @Expose
    public String pubTopic;

    @SerializedName("STAMAC")
    @Expose
    public String staMac;

    @SerializedName("STAPASS")
    @Expose
    public String staPass;

    @SerializedName("STASSID")
    @Expose
    public String staSsid;

    @SerializedName("SUBTOPIC")
    @Expose
    public String subTopic;

    @SerializedName("devicerole")
    @Expose
    public String deviceRole;

    @SerializedName("devicerolestr")
    @Expose
    public String deviceRoleStr;

    @SerializedName("devicename")
    @Expose
    public String deviceName;

    @SerializedName("grpid")
    @Expose
    public String grpId;

    @SerializedName("groupname")
    @Expose
    public String groupName;

    /**
     * The elements have no declared type, so Gson fills them with generic forms: maps for JSON
     * objects, Double for numbers, lists for arrays, and strings.
     */
    @SerializedName("loaddetail")
    @Expose
    public ArrayList<Object> loadDetail = null;

    /**
     * Stays null, not empty, when a response has no "deviceuser" key.
     */
    @SerializedName("deviceuser")
    @Expose
    public ArrayList<DeviceUser> deviceUsers = null;

    // Where a @SerializedName follows, it keeps the key that stored and sent device lists use.
    @SerializedName("location")
    public String armedState;

    @SerializedName("extra")
    public String current;

    @SerializedName("description")
    public String humidity;

    @SerializedName("extraInfo")
    public String temperature;

    public int signalStrength;
    @SerializedName("flagC")
    public boolean hasAlert = false;
    @SerializedName("flagD")
    public boolean commandDone = false;
    public boolean commandSent = false;
    @SerializedName("countF")
    public int uploadState = 0;
    @SerializedName("valueS")
    public int connectionType = 0;
    @SerializedName("valueT")
    public int onlineState = 0;
    @SerializedName("valueU")
    public int infoState = 0;
    @SerializedName("valueV")
    public int statusState = 0;
    public String groupId;
    public boolean relayOn=false;
    @SerializedName("flagI")
    public boolean irOn=false;
    public String mode="I";

    /**
     * Gives a single space when no name was received.
     */
    public final String getDisplayName() {
        return (deviceName == null) ? " " : deviceName;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object != null && object.getClass() == getClass()) {
            DeviceInfo device = (DeviceInfo) object;
            // Needs this object's staMac and chipId to be non-null; devices with the same MAC but
            // different chip ids are unequal, and getClass() above keeps subclasses from matching.
            if (this.staMac.equals(device.staMac) && this.chipId.equals(device.chipId)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // From the same fields as equals, so equal objects hash alike.
        return Objects.hash(staMac, chipId);
    }
}
