/*
 * Carries one schedule record as mutable public fields with no logic: its name and time window, an
 * optional date, flags from the record's class and type words, string-held action values and one
 * flag per weekday. The defaults are Java's, so unset values read as 0, false or null.
 */
package com.rentalix.gops.coolsense.model2;

/**
 * One schedule record of a VSCH# reply (weekly or date based), also passed as JSON to the editor.
 */
public final class Schedule {

    public int id;
    public String name;
    public String startTime;
    public String endTime;
    /** "dd/MM/yy", date based schedules only. */
    public String date;

    /** Class bit0: a date based (special) schedule. */
    public boolean isDateBased;
    /** ScheduleFragment's copy of class bit0; it keeps only the records where it is clear. */
    public boolean deleted;

    /** Type word bits 7..0. */
    public boolean typeBit7;
    public boolean motionEnabled;
    public boolean motionChoice;
    public boolean hasTimeRange;
    public boolean tempEnabled;
    public boolean temperatureChoice;
    public boolean relayEvent;
    public boolean relayOn;

    /** Temperature in °C. */
    public String temperature;
    /** Motion timeout in seconds. */
    public String motionTimeout;
    /** IR command id. */
    public String irEventId;

    public boolean sunday;
    public boolean monday;
    public boolean tuesday;
    public boolean wednesday;
    public boolean thursday;
    public boolean friday;
    public boolean saturday;
}
