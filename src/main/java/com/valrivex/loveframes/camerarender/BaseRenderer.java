/*
 * Runs GL drawing on one dedicated thread. start launches run, which initialises EGL, calls setup
 * and then loops. Each turn it waits under the object's lock for queued events or a render
 * request, takes them, and outside the lock runs the events and, if a render was asked for, draws
 * every target. addRenderTarget and removeRenderTarget hand their EGL work to that loop through
 * queueEvent, so targets is only touched on the render thread. stop clears running and joins; the
 * loop then destroys every surface, the context and the display.
 */
package com.valrivex.loveframes.camerarender;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A render thread that owns an EGL display and context. Once the context exists it calls setup.
 * Each turn it runs the work handed to queueEvent, in order, then, if a render was asked for, makes
 * every render target current in turn and calls applyViewport and drawFrame for it. Release is
 * the owner's: it calls release once, after stop (the thread never does, so nothing is released
 * twice); by then the context, and the GL objects made in it, are already destroyed.
 */
public abstract class BaseRenderer {
    /**
     * initEgl sets these on the render thread, and subclasses read them there.
     */
    protected EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    protected EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig;
    /**
     * Only queued events and the teardown, both on the render thread, touch this list, so it takes
     * no lock.
     */
    private final List<RenderTarget> targets = new ArrayList<>();
    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    /**
     * Both flags are guarded by this object's monitor; renderRequested merges many requests into
     * one draw.
     */
    private boolean running, renderRequested;
    private Thread thread;

    public abstract void setup();

    public abstract void release();

    public abstract void applyViewport(RenderTarget target);

    public abstract void drawFrame();

    /** Starts the render thread. */
    public synchronized void start() {
        // running is set before the thread starts, so run does not see false and exit at once.
        running = true;
        thread = new Thread(this::run, "GLRenderer");
        thread.start();
    }

    /** Ends the render thread, dropping events not yet run, and waits until EGL is torn down. */
    public void stop() {
        synchronized (this) {
            running = false;
            // This wakes run if it is waiting; run then leaves the loop with any events still
            // queued.
            notifyAll();
        }
        try {
            // Joining means the EGL teardown at the end of run has finished when stop returns.
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void queueEvent(Runnable event) {
        events.add(event);
        notifyAll();
    }

    public synchronized void requestRender() {
        renderRequested = true;
        notifyAll();
    }

    /** Gives the target an EGL surface on the render thread and draws into it from then on. */
    public void addRenderTarget(final RenderTarget target) {
        // Queued events run only after initEgl, so the display and config exist even when this is
        // called before the thread is going.
        queueEvent(() -> {
            createSurface(target);
            targets.add(target);
        });
        // A draw is requested so the new target gets its first frame.
        requestRender();
    }

    /** Stops drawing into the target and returns once its EGL surface is destroyed. */
    public void removeRenderTarget(final RenderTarget target) {
        // The latch lets the caller wait for the render thread to finish the removal.
        final CountDownLatch done = new CountDownLatch(1);
        queueEvent(() -> {
            targets.remove(target);
            destroySurface(target);
            done.countDown();
        });
        try {
            // Waits while the render thread lives; a stopped thread never reaches the event.
            while (thread.isAlive() && !done.await(50, TimeUnit.MILLISECONDS)) {
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Draws again, with the targets' current bounds. */
    public void refreshPreview() {
        requestRender();
    }

    /** Makes the target's EGL surface: on its window, or offscreen at its size. */
    protected void createSurface(RenderTarget target) {
        // kind 0 is an on-screen window; every other kind is an offscreen pbuffer.
        if (target.kind == 0) {
            target.eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, target.window,
                    new int[]{EGL14.EGL_NONE}, 0);
        } else {
            RenderTarget.Viewport size = target.getViewport();
            // A pbuffer's size is fixed here, from the viewport at creation.
            target.eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig,
                    new int[]{EGL14.EGL_WIDTH, size.width, EGL14.EGL_HEIGHT, size.height, EGL14.EGL_NONE}, 0);
        }
    }

    private void destroySurface(RenderTarget target) {
        EGL14.eglDestroySurface(eglDisplay, target.eglSurface);
        target.eglSurface = EGL14.EGL_NO_SURFACE;
    }

    private void run() {
        initEgl();
        setup();
        while (true) {
            List<Runnable> batch;
            boolean render;
            synchronized (this) {
                // The thread sleeps until there is work or a stop; an interrupt is treated as a
                // stop.
                while (running && events.isEmpty() && !renderRequested) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        running = false;
                    }
                }
                if (!running) {
                    break;
                }
                // Copying and clearing under the lock, then running outside it, keeps queueEvent
                // from blocking while events run and lets an event queue more for the next turn.
                batch = new ArrayList<>(events);
                events.clear();
                render = renderRequested;
                renderRequested = false;
            }
            for (Runnable event : batch) {
                event.run();
            }
            if (render) {
                render();
            }
        }
        // Teardown runs in this order: the surfaces, then unbinding the context, destroying it,
        // and terminating the display.
        for (RenderTarget target : targets) {
            destroySurface(target);
        }
        targets.clear();
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglTerminate(eglDisplay);
    }

    private void render() {
        for (RenderTarget target : targets) {
            // Each target is made current in turn and gets its own viewport and drawFrame call, so
            // drawFrame runs once per target per render.
            EGL14.eglMakeCurrent(eglDisplay, target.eglSurface, target.eglSurface, eglContext);
            applyViewport(target);
            drawFrame();
            EGL14.eglSwapBuffers(eglDisplay, target.eglSurface);
        }
    }

    private void initEgl() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version receives the major number at index 0 and the minor at index 1.
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        // The config asks for 8 bits each of RGBA, ES 2, and both window and pbuffer support, so
        // one config serves both kinds of target.
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        // Only the first matching config is taken.
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, new int[1], 0);
        eglConfig = configs[0];
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    }
}
