/*
 * Background thread that animates the speed-test arc. Each step it sleeps, advances progress by
 * one, locks the holder's canvas, lets the listener draw on it and posts it. It stops when
 * progress reaches SpeedTestProgressView.END_ANGLE, then calls onComplete. The step delay is
 * testTime / END_ANGLE in integer division, for example 12000 / 220 = 54 ms. A setStop(true) call
 * from another thread ends the loop early, but onComplete still runs.
 */
package com.zalrotia.sdk.threads;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.zalrotia.sdk.ui.SpeedTestProgressView;

public class SpeedTestProgressThread extends Thread {
    private SurfaceHolder holder;
    private int progress = 0;
    private int stepDelay;
    /**
     * This is volatile because setStop is called from another thread while run loops.
     */
    private volatile boolean isStop = false;
    private OnDrawListener onDrawListener;

    public SpeedTestProgressThread(SurfaceHolder holder, OnDrawListener onDrawListener, int testTime) {
        this.holder = holder;
        this.onDrawListener = onDrawListener;
        stepDelay = testTime / SpeedTestProgressView.END_ANGLE;
    }

    @Override
    public void run() {
        if (holder != null) {
            onDrawListener.onStart();
            do {
                try {
                    // The flag is checked before each sleep, and the break jumps straight to
                    // onComplete.
                    if (isStop) break;
                    sleep(stepDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ++progress;

                // lockCanvas can return null while the surface is not usable; that step still
                // advances progress but draws nothing.
                Canvas canvas = holder.lockCanvas();
                if (canvas != null) {
                    try {
                        onDrawListener.onRedraw(canvas, progress);
                    } finally {
                        // finally ensures the canvas is posted and its lock released even if
                        // drawing throws.
                        holder.unlockCanvasAndPost(canvas);
                    }
                }

            } while (progress != SpeedTestProgressView.END_ANGLE);
            onDrawListener.onComplete();
        }
    }

    public void setStop(boolean stop) {
        isStop = stop;
    }

    public interface OnDrawListener {
        public void onRedraw(Canvas canvas, int currentProgress);

        public void onStart();

        public void onComplete();
    }
}
