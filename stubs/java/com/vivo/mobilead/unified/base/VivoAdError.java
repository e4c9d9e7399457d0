package com.vivo.mobilead.unified.base;

/** Stand-in for the vivo ads SDK's error: a code and a message. */
public class VivoAdError {
    public static final int INVALID_PARAMS = 402;
    public static final int NOT_LOADED = 403;

    private final int code;
    private final String msg;

    public VivoAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "VivoAdError{code=" + code + ", msg=" + msg + "}";
    }
}
