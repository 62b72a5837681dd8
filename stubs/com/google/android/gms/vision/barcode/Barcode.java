/*
 * Stand-in for Play services vision's Barcode (com.google.android.gms.vision.barcode), written for this
 * project: the library is not served on Maven Central. Only the members the app uses.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
}
