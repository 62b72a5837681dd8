/*
 * Stand-in for Play services vision's BarcodeDetector (com.google.android.gms.vision.barcode), written for
 * this project: the served play-services-vision (19.0.0) detects inside the Google Play services app of a device, from a
 * camera's frames; without them nothing is detected. Only the members the app calls; the detections
 * of the formats asked for reach the processor through Detector.receiveDetections (no image decoding).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public final class BarcodeDetector extends Detector<Barcode> {
    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    /** Keeps the barcodes of the formats this detector was built for (0 = all), as the real one detects only those. */
    @Override
    public void receiveDetections(Detections<Barcode> detections) {
        SparseArray<Barcode> found = new SparseArray<>();
        SparseArray<Barcode> items = detections.getDetectedItems();
        for (int i = 0; items != null && i < items.size(); i++) {
            if (formats == 0 || (items.valueAt(i).format & formats) != 0) {
                found.put(items.keyAt(i), items.valueAt(i));
            }
        }
        super.receiveDetections(new Detections<>(found));
    }

    public static class Builder {
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
