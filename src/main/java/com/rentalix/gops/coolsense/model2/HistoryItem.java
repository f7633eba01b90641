/*
 * Holds one history event as public fields with no logic; details starts as an empty string, while
 * the other strings start null.
 */
package com.rentalix.gops.coolsense.model2;

/**
 * One event of a SEH# history reply.
 */
public final class HistoryItem {

    public int index;
    public String actionType;
    public int actionValue;
    public String triggerType;
    public String actionName;
    public String date;
    public String time;
    public String temperature;
    public String humidity;
    public String motion;
    public String current;
    public String details = "";
}
