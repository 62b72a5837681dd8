/*
 * Stand-in for Play services vision's Barcode (com.google.android.gms.vision.barcode), written for this
 * project: the served play-services-vision (19.0.0) detects inside the Google Play services app of a device, from a
 * camera's frames; without them nothing is detected. Only the members the app uses.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
}
