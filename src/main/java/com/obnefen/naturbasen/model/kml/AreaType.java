package com.obnefen.naturbasen.model.kml;

public enum AreaType {
    NATIONALPARK, EF_FUGLE, EF_HABITAT, FREDET, RESERVAT, ATLAS;
    /**
     * Codes run 1 to 6 and differ from ordinal(). Keep getCode and fromCode in step when adding a
     * type.
     */
    private static final int N = 1;
    private static final int E_F = 2;
    private static final int E_H = 3;
    private static final int F = 4;
    private static final int R = 5;
    private static final int A = 6;

    public int getCode() {
        switch (this) {
            case NATIONALPARK: return N;
            case ATLAS: return A;
            case EF_FUGLE: return E_F;
            case EF_HABITAT: return E_H;
            case FREDET: return F;
            case RESERVAT: return R;
            default: return -1;
        }
    }

    public static AreaType fromCode(int code) {
        switch (code) {
            case N: return NATIONALPARK;
            case E_F: return EF_FUGLE;
            case E_H: return EF_HABITAT;
            case F: return FREDET;
            case R: return RESERVAT;
            case A: return ATLAS;
        }

        // Any code outside 1 to 6 ends here.
        throw new RuntimeException("Unsupported Area Type Code: " + code);
    }
}
