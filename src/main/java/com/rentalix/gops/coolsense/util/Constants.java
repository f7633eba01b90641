package com.rentalix.gops.coolsense.util;

/**
 * Global Application Constants.
 */
public final class Constants {

    /**
     * The prefix is "CSCH#" followed by the single character whose code is 3.
     */
    public static final String sessionPrefix = "CSCH#" + AppUtils.intToChar(3);
}
