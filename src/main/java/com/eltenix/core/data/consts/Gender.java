package com.eltenix.core.data.consts;

/**
 * A profile's gender, stored and sent as its reason code.
 */
public enum Gender {
    Unknown(0),
    Male(1),
    Female(2);

    private final int reasonCode;

    Gender(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
