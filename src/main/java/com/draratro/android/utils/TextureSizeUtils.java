/*
 * Finds the largest texture size OpenGL ES reports and caches it, so later calls skip the query.
 * Before Lollipop it asks GLES10 directly. From Lollipop on it opens the EGL display and creates a
 * 64×64 pbuffer surface and an ES 1 context. It makes them current just long enough to read
 * GL_MAX_TEXTURE_SIZE, then unbinds and destroys them.
 */
package com.draratro.android.utils;

import android.opengl.EGL14;
import android.opengl.GLES10;
import android.os.Build;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * 获取texture最大尺寸
 */
public class TextureSizeUtils {

    /**
     * Null until the first query; once set, getMaxTextureSize returns element 0 without touching
     * GL again.
     */
    private static int[] sizeBuffer;

    public static int getMaxTextureSize() {
        if (sizeBuffer != null) {
            return sizeBuffer[0];
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return queryGlMaxTextureSize();
        } else {
            return queryEglMaxTextureSize();
        }
    }

    private static int queryGlMaxTextureSize() {
        sizeBuffer = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, sizeBuffer, 0);
        return sizeBuffer[0];
    }

    private static int queryEglMaxTextureSize() {
        sizeBuffer = new int[1];
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        egl.eglInitialize(display, version);

        int[] confAttr = {
                EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                EGL10.EGL_LEVEL, 0,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfig = new int[1];
        // Requests one config with an RGB colour buffer, main layer 0 and pbuffer support, and
        // takes only the first match.
        egl.eglChooseConfig(display, confAttr, configs, 1, numConfig);
        int configSize = numConfig[0];
        EGLConfig config = configs[0];

        int[] surfAttr = {
                EGL10.EGL_WIDTH, 64,
                EGL10.EGL_HEIGHT, 64,
                EGL10.EGL_NONE
        };

        // A GL query needs a current context, and eglMakeCurrent needs a surface to bind alongside
        // it, so this small pbuffer serves only that purpose.
        EGLSurface surf = egl.eglCreatePbufferSurface(display, config, surfAttr);

        int[] ctxAttrib = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 1,
                EGL14.EGL_NONE
        };
        EGLContext ctx = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, ctxAttrib);

        egl.eglMakeCurrent(display, surf, surf, ctx);
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, sizeBuffer, 0);
        // Unbinds first so the surface and context are no longer current when they are destroyed,
        // then terminates the display initialized above.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surf);
        egl.eglDestroyContext(display, ctx);
        egl.eglTerminate(display);
        return sizeBuffer[0];
    }

}
