/*
 * Holds MQTT broker settings mapped from JSON by Gson, with the port kept as a String rather than
 * a number.
 */
package com.rentalix.gops.coolsense.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * MQTT configuration
 */
public class MqttConfig {

    @SerializedName("broker")
    @Expose
    public String broker;

    @SerializedName("port")
    @Expose
    public String port;

    @SerializedName("username")
    @Expose
    public String username;

    @SerializedName("password")
    @Expose
    public String password;

}
