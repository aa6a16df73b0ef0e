package com.galdatec.ImageSDK;

import android.graphics.Bitmap;

public class ImageSDK {
    public ImageSDK(int width, int height) {
    }

    public void brightnessContrast(Bitmap bitmap, int brightness, int contrast) {
    }

    public void sharpen(Bitmap bitmap, int amount) {
    }

    public void grayscale(Bitmap bitmap, int mode) {
    }

    public void invert(Bitmap bitmap) {
    }

    public void flatten(Bitmap bitmap, int mode) {
    }

    public void whiten(Bitmap bitmap, int a, int b, int c) {
    }

    public void threshold(Bitmap bitmap, int a, int b, int c) {
    }

    public void autoEnhance(Bitmap bitmap, int a, int b, int c) {
    }

    public void denoise(Bitmap bitmap, int a, int b) {
    }

    public void blackWhiteDocument(Bitmap bitmap) {
    }

    public void whiteboard(Bitmap bitmap) {
    }

    public void blackboard(Bitmap bitmap) {
    }

    public void spyShot(Bitmap bitmap) {
    }

    public void receipt(Bitmap bitmap) {
    }
}
