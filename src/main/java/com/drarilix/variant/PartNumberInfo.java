/*
 * Holds four strings (part number, car code, general region and the N mode value), fixed at
 * construction and exposed through getters.
 */
package com.drarilix.variant;

/**
 * Data class of part number info.
 */
public class PartNumberInfo {

    private final String mPartNumber;
    private final String mCarCode;
    private final String mGeneralRegion;
    private final String mNMode;

    /**
     * Arguments are stored as given, with no null or empty checks.
     */
    public PartNumberInfo(String partNumber, String carCode, String generalRegion, String nMode) {
        this.mPartNumber = partNumber;
        this.mCarCode = carCode;
        this.mGeneralRegion = generalRegion;
        this.mNMode = nMode;
    }

    public String getPartNumber() {
        return mPartNumber;
    }

    public String getCarCode() {
        return mCarCode;
    }

    public String getGeneralRegion() {
        return mGeneralRegion;
    }

    public String getNMode() {
        return mNMode;
    }
}
