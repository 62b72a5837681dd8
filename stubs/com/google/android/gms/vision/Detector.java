/*
 * Stand-in for Play services vision's Detector (com.google.android.gms.vision), written for this project:
 * the served play-services-vision (19.0.0) detects inside the Google Play services app of a device, from a
 * camera's frames; without them nothing is detected. Only the members the app calls. A detector hands what it
 * detects to its processor through Detector.Processor.receiveDetections, as the real one does; here the
 * detections come from whoever calls receiveDetections (a device's camera frames are not decoded).
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Passes detections to the processor set on this detector, as the real detector does for each frame. */
    public void receiveDetections(Detections<T> detections) {
        if (processor != null) {
            processor.receiveDetections(detections);
        }
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
