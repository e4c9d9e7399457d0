/*
 * The app must implement every switch; each is abstract.
 */
package com.vivo.mobilead.model;

/** Stand-in for the vivo ads SDK's privacy switches, which the app answers. */
public abstract class VCustomController {
    public abstract boolean isCanPersonalRecommend();

    public abstract boolean isCanUseLocation();

    public abstract VLocation getLocation();

    public abstract boolean isCanUseWriteExternal();

    public abstract boolean isCanUsePhoneState();

    public abstract boolean isCanUseAndroidId();

    public abstract String getImei();

    public abstract boolean isCanUseApplist();

    public abstract boolean isCanUseIp();

    public abstract boolean isCanUseImsi();

    public abstract boolean isCanUseMac();
}
