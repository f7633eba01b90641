/*
 * Holds a group with the devices in it, as Gson maps them from one JSON group entry; deviceData
 * stays null when the key is absent.
 */
package com.rentalix.gops.coolsense.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Groups with devices belongs
 */
public final class GroupData {

    @SerializedName("grpid")
    @Expose
    public String grpId;

    @SerializedName("groupname")
    @Expose
    public String groupName;

    @SerializedName("orderby")
    @Expose
    public String orderBy;

    @SerializedName("devicedata")
    @Expose
    public ArrayList<DeviceInfo> deviceData = null;

    /**
     * Equality uses grpId alone, so entries with the same id but a different name or device list
     * are equal.
     */
    @Override
    public final boolean equals(Object object) {
        boolean result = false;
        if (object != null && object.getClass() == getClass()) {
            GroupData group = (GroupData) object;
            if (this.grpId.equals(group.grpId)) {
                result = true;
            }
        }
        return result;
    }
}
