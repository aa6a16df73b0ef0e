/*
 * Stand-in for the device's GPU entry point (EGL), which has no native library under Robolectric.
 * The framework's javax.* classes are loaded outside Robolectric's sandbox, so this copy, first on
 * the test class path, replaces the framework's EGLContext for every test and the start runner.
 * Its EGL answers every call with "nothing": no display and no configuration, so the app falls
 * back to its smallest texture size, as on a device whose GPU reports none.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    /**
     * Every call to this EGL10 proxy is answered from the method's return type alone: false for
     * boolean, 0 for int, and null for everything else, including objects, arrays and void.
     */
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[]{EGL10.class}, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
            });

    public static EGL getEGL() {
        // The same proxy is returned on every call, so all callers see the same empty answers.
        return EGL_INSTANCE;
    }

    /**
     * Left abstract; nothing in this class creates a context.
     */
    public abstract GL getGL();
}
