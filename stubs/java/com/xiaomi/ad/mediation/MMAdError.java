package com.xiaomi.ad.mediation;

/** Stand-in for the Xiaomi ads SDK's error: a code and a message. */
public class MMAdError {
    public static final int NOT_INITIALIZED = 1;
    public static final int INVALID_ID = 2;
    public static final int SHOW_FAILED = 3;

    public final int errorCode;
    public final String errorMessage;

    public MMAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "MMAdError{errorCode=" + errorCode + ", errorMessage=" + errorMessage + "}";
    }
}
