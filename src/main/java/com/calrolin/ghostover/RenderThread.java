/*
 * Draws a BDGhostoverPlayer's surface at a fixed frame rate on its own thread. Each pass locks the
 * holder's canvas, calls onDraw while holding a lock on the holder, posts the canvas and sleeps
 * out the rest of the frame. setRunning(true) must be called before start, or the loop exits at
 * once.
 */
package com.calrolin.ghostover;

import android.graphics.Canvas;

class RenderThread extends Thread {

    private static final String TAG = "BDGORenderThread";

    private BDGhostoverPlayer view;
    private volatile boolean running = false;
    private long requestedFPS;

    RenderThread(BDGhostoverPlayer view, long requestedFPS) {
        super();
        this.view = view;
        this.requestedFPS = requestedFPS;
    }

    @Override
    public void run() {
        Canvas canvas;
        final long timeInMils = 1000;
        // requestedFPS must be positive, because zero makes this division throw. For example, 30
        // fps gives 1000 / 30 = 33 ms per frame.
        final long sleepTime = timeInMils / requestedFPS;

        while (running) {
            long startTime = System.currentTimeMillis();
            canvas = null;
            try {
                canvas = this.view.getHolder().lockCanvas();
                synchronized (view.getHolder()) {
                    this.view.onDraw(canvas);
                }
            } catch (Exception e) {
                // Ignore
            }
            // The canvas is posted only if it was locked; lockCanvas may return null, for example
            // when the surface is not ready.
            if (canvas != null) {
                try {
                    this.view.getHolder().unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    // Ignore
                }
            }
            long endTime = System.currentTimeMillis();
            long waitTime = sleepTime - (endTime - startTime);
            try {
                // A 10 ms frame at 33 ms per frame sleeps 23 ms; a frame that overruns still
                // sleeps 10 ms.
                if (waitTime > 0) {
                    Thread.sleep(waitTime);
                } else {
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    void setRunning(boolean run) {
        this.running = run;
    }
}
