/*
 * Part of the GPU stand-in (see javax.microedition.khronos.egl.EGLContext in the tests): the
 * framework's EGL context handle without its native GL binding, so that EGL10's constants can
 * be created under Robolectric. A context of the stand-in has no GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Keeps only the handle value, and getGL() always returns null, so nothing in the tests can draw
 * through this context.
 */
public class EGLContextImpl extends EGLContext {
    /**
     * The handle as given to the constructor; nothing here reads it.
     */
    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    /**
     * Null: there is no GL object to return.
     */
    @Override
    public GL getGL() {
        return null;
    }
}
