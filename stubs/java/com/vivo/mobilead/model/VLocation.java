package com.vivo.mobilead.model;

/** Stand-in for the location that an app may hand to the vivo ads SDK. */
public class VLocation {
}
