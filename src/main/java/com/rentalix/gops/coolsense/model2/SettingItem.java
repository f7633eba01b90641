/*
 * Holds one setting choice: a numeric code, a name and a value, with selected starting false.
 */
package com.rentalix.gops.coolsense.model2;

public final class SettingItem {

    public int code;
    public String name;
    public String value;
    public boolean selected;

    public SettingItem(int code, String name, String value) {
        this.code = code;
        this.name = name;
        this.value = value;
        selected = false;
    }
}
