/*
 * Lists the kinds of area and gives each a fixed integer code from 1 to 6, so a type can be stored
 * as a number and turned back with fromCode.
 */
package com.obnefen.naturbasen.model.kml;

public enum AreaType {
    NATIONALPARK, EF_FUGLE, EF_HABITAT, FREDET, RESERVAT, ATLAS;
    private static final int NATIONALPARK_CODE = 1;
    private static final int EF_FUGLE_CODE = 2;
    private static final int EF_HABITAT_CODE = 3;
    private static final int FREDET_CODE = 4;
    private static final int RESERVAT_CODE = 5;
    private static final int ATLAS_CODE = 6;

    public int getCode() {
        switch (this) {
            case NATIONALPARK: return NATIONALPARK_CODE;
            case ATLAS: return ATLAS_CODE;
            case EF_FUGLE: return EF_FUGLE_CODE;
            case EF_HABITAT: return EF_HABITAT_CODE;
            case FREDET: return FREDET_CODE;
            case RESERVAT: return RESERVAT_CODE;
            // Needed so the method returns on every path; each constant is handled above, so -1 is
            // not produced today.
            default: return -1;
        }
    }

    public static AreaType fromCode(int code) {
        switch (code) {
            case NATIONALPARK_CODE: return NATIONALPARK;
            case EF_FUGLE_CODE: return EF_FUGLE;
            case EF_HABITAT_CODE: return EF_HABITAT;
            case FREDET_CODE: return FREDET;
            case RESERVAT_CODE: return RESERVAT;
            case ATLAS_CODE: return ATLAS;
        }

        // Any code outside 1 to 6 ends here with an unchecked exception instead of returning null.
        throw new RuntimeException("Unsupported Area Type Code: " + code);
    }
}
