/*
 * Holds one group entry mapped from JSON, plus a selected flag that starts false and carries no
 * @Expose.
 */
package com.rentalix.gops.coolsense.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Groups
 */
public class Group {
    @SerializedName("grpid")
    @Expose
    public String grpId;

    @SerializedName("groupname")
    @Expose
    public String groupName;

    @SerializedName("orderby")
    @Expose
    public String orderBy;

    public boolean selected = false;
}
