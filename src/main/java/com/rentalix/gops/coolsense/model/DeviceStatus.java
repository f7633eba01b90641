/*
 * Holds a device status reply as Gson maps it from JSON: MAC, chip id, a numeric status and a
 * message. Two replies are equal when MAC and chip id match, whatever their status or message, and
 * hashCode uses the same pair.
 */
package com.rentalix.gops.coolsense.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Device status
 */
public final class DeviceStatus {

    @SerializedName("MAC")
    @Expose
    public String mac;

    @SerializedName("CHIPID")
    @Expose
    public String chipId;

    @SerializedName("status")
    @Expose
    public Integer status;

    @SerializedName("msg")
    @Expose
    public String msg;


    @Override
    public final boolean equals(Object object) {
        boolean result = false;
        if (object != null && object.getClass() == getClass()) {
            DeviceStatus device = (DeviceStatus) object;
            if (this.mac.equals(device.mac) && this.chipId.equals(device.chipId)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public final int hashCode() {
        // From the same fields as equals, so equal objects hash alike.
        return Objects.hash(mac, chipId);
    }
}
