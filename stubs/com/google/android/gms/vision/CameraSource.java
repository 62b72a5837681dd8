/*
 * Stand-in for Play services vision's CameraSource (com.google.android.gms.vision), written for this
 * project: the served play-services-vision (19.0.0) detects inside the Google Play services app of a device, from a
 * camera's frames; without them nothing is detected. A plain camera stand-in with only the members the
 * app calls: start opens the device camera (android.hardware.Camera, held in a private field as in the
 * real class) and shows its preview on the holder; stop and release close it. No frames go to the detector.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    private final Detector<?> detector;
    private final int previewWidth;
    private final int previewHeight;
    private Camera camera;

    private CameraSource(Detector<?> detector, int previewWidth, int previewHeight) {
        this.detector = detector;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // The requested preview size is not applied and no frames reach the detector, unlike
            // the real source.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera available");
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
        return this;
    }

    public void stop() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
        if (detector != null) {
            detector.release();
        }
    }

    public static class Builder {
        private final Detector<?> detector;
        private int width = 1024;
        private int height = 768;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, width, height);
        }
    }
}
