package com.vivo.mobilead.manager;

import com.vivo.mobilead.unified.base.VivoAdError;

/** Stand-in for the vivo ads SDK's init callback (the SDK spells suceess so). */
public interface VInitCallback {
    void suceess();

    void failed(VivoAdError error);
}
