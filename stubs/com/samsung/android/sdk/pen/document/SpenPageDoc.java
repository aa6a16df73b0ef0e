/*
 * Stand-in for the Samsung Pen SDK (a vendor SDK, not served): a plain drawing surface with
 * strokes, an eraser, text boxes and undo, enough for the app's S Pen tool to run. See Spen.
 */
package com.samsung.android.sdk.pen.document;

import android.graphics.Path;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * A page: its background and its objects (strokes and text boxes), with an undo history of
 * whole object lists.
 */
public class SpenPageDoc {
    public interface HistoryListener {
        void onUndoable(SpenPageDoc pageDoc, boolean isUndoable);

        void onRedoable(SpenPageDoc pageDoc, boolean isRedoable);

        void onCommit(SpenPageDoc pageDoc);
    }

    public static class HistoryUpdateInfo {
    }

    /** A drawn line in page coordinates. */
    public static class Stroke {
        public final Path path = new Path();
        public int color;
        public float size;
    }

    private final int width;
    private final int height;
    private ArrayList<Object> objects = new ArrayList<Object>();
    private final Deque<ArrayList<Object>> undo = new ArrayDeque<ArrayList<Object>>();
    private final Deque<ArrayList<Object>> redo = new ArrayDeque<ArrayList<Object>>();
    private HistoryListener listener;
    private int backgroundColor = 0xFFFFFFFF;
    private String backgroundImage;

    SpenPageDoc(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * The mode is ignored and the surface always stretches the image over the page; the SDK places
     * it by this mode.
     */
    public void setBackgroundImageMode(int mode) {
    }

    public void setBackgroundImage(String path) {
        backgroundImage = path;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public void setHistoryListener(HistoryListener listener) {
        this.listener = listener;
    }

    public void clearHistory() {
        undo.clear();
        redo.clear();
        tell();
    }

    private void change() {
        undo.push(new ArrayList<Object>(objects));
        redo.clear();
        tell();
        if (listener != null)
            listener.onCommit(this);
    }

    private void tell() {
        if (listener != null) {
            listener.onUndoable(this, isUndoable());
            listener.onRedoable(this, isRedoable());
        }
    }

    public void appendObject(Object object) {
        change();
        objects.add(object);
    }

    public void removeObject(Object object) {
        change();
        objects.remove(object);
    }

    /**
     * Nothing becomes selected; the SDK selects the object on the surface.
     */
    public void selectObject(Object object) {
    }

    public void removeAllObject() {
        change();
        objects.clear();
    }

    public ArrayList<Object> getObjectList() {
        return objects;
    }

    public boolean isUndoable() {
        return !undo.isEmpty();
    }

    public boolean isRedoable() {
        return !redo.isEmpty();
    }

    public HistoryUpdateInfo[] undo() {
        redo.push(objects);
        objects = undo.pop();
        tell();
        return new HistoryUpdateInfo[]{new HistoryUpdateInfo()};
    }

    public HistoryUpdateInfo[] redo() {
        undo.push(objects);
        objects = redo.pop();
        tell();
        return new HistoryUpdateInfo[]{new HistoryUpdateInfo()};
    }
}
