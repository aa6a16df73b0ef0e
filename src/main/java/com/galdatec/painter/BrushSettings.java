package com.galdatec.painter;

import jalveno.scan.Prefs;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Style of a stroke. The color actually drawn is color masked with overlayColor.
 */
public class BrushSettings {
    enum BrushType { BRUSH, MARKER, AIRBRUSH};

    public int color          = Color.BLACK;
    /** Mask combined with the color when a stroke starts. */
    public int overlayColor   = Color.BLACK;
    public float width        = 10f;
    public float blurRadius   = 3f;
    public BlurMaskFilter.Blur blurType = BlurMaskFilter.Blur.NORMAL;
    public Paint.Cap strokeCap  = Paint.Cap.BUTT;
    public BrushType brushType = BrushType.BRUSH;

    /**
     * Default constructor. Creates the package default brush settings.
     */
    BrushSettings() {
        color = Color.BLACK;
        // This mask clears the top alpha bit, so an opaque color is drawn at most about half
        // transparent.
        overlayColor = Integer.MAX_VALUE;
        width = 10f;
        blurRadius = 3f;
        blurType = BlurMaskFilter.Blur.NORMAL;
        strokeCap = Paint.Cap.ROUND;
        brushType = BrushType.BRUSH;
    }

    /**
     * Creates a copy of the supplied brush.
     * @param other - Brush to copy.
     */
    BrushSettings(BrushSettings other) {
        color = other.color;
        overlayColor = other.overlayColor;
        width = other.width;
        blurRadius = other.blurRadius;
        blurType = other.blurType;
        strokeCap = other.strokeCap;
        brushType = other.brushType;
    }

    /**
     * Loads the specified style in the brush.
     * @param context - Context used to access system settings.
     * @param styleName - Name of the style.
     */
    public void loadStyle(Context context, String styleName) {
        // brushType must be set before this call. BRUSH keeps colors opaque through a white mask.
        // AIRBRUSH leaves every value unchanged.
        switch (brushType) {
            case BRUSH:
                overlayColor = Color.WHITE;
                color = Prefs.getGenBrushColor(context, styleName);
                width = Prefs.getGenBrushSize(context, styleName);
                break;
            case MARKER:
                overlayColor = Integer.MAX_VALUE;
                color = Prefs.getGenMarkerColor(context, styleName);
                width = Prefs.getGenMarkerSize(context, styleName);
                break;
            default:
                break;
        }
    }
}
