/*
 * Holds a version string of dot-separated decimal numbers and orders versions part by part as
 * integers, with missing trailing parts counted as zero. equals goes through the same comparison,
 * so "1.2" equals "1.2.0", and hashCode normalizes the text to match.
 */
package com.rentalix.gops.coolsense.OTA_Update;

public final class FirmwareVersion implements Comparable
{
    private String versionString;

    public FirmwareVersion(String version)
    {
        if (version == null) {
            throw new IllegalArgumentException("Version can not be null");
        }
        // Only digits joined by single dots pass, so "", "1.", ".1" and "1.2b" are rejected; a
        // part too large for int still passes here and makes parseInt throw in compareVersions.
        if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format");
        }
        this.versionString = version;
    }

    /**
     * Returns only -1, 0 or 1, and null counts as smaller. For "1.10" against "1.9" the first
     * parts tie and 10 > 9 gives 1; for "2" against "2.0.1" the shorter side is padded to 2,0,0,
     * so the third part gives -1.
     */
    public final int compareVersions(FirmwareVersion that) {
        if(that == null) return 1;
        String[] thisParts = this.versionString.split("\\.");
        String[] thatParts = that.versionString.split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        for(int i = 0; i < length; i++) {
            int thisPart = (i < thisParts.length) ? Integer.parseInt(thisParts[i]) : 0;
            int thatPart = (i < thatParts.length) ? Integer.parseInt(thatParts[i]) : 0;
            if(thisPart < thatPart)
                return -1;
            if(thisPart > thatPart)
                return 1;
        }
        return 0;
    }

    @Override
    public final int compareTo(Object that)
    {
        // A non-FirmwareVersion argument fails the cast with ClassCastException.
        return this.compareVersions((FirmwareVersion)that);
    }

    @Override
    public final boolean equals(Object that) {
        if(this == that) return true;
        if(that == null) return false;
        if(this.getClass() != that.getClass()) return false;
        return this.compareVersions((FirmwareVersion)that) == 0;
    }

    @Override
    public final int hashCode() {
        // Leading zeros and trailing ".0" parts dropped, as compareVersions reads "01.0" as "1".
        return this.versionString.replaceAll("\\b0+(\\d)", "$1").replaceAll("(\\.0)+$", "").hashCode();
    }
}
