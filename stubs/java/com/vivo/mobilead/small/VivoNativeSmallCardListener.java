package com.vivo.mobilead.small;

/** Stand-in for the vivo ads SDK's native small card callback. */
public interface VivoNativeSmallCardListener {
    void onAdReady();

    void onAdShow();

    void onAdClick();

    void onAdClose();
}
