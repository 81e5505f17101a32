/*
 * Preview surface view that keeps a flag of whether its drawing surface exists. A holder callback,
 * registered from every constructor, sets the flag on creation and clears it on destruction, and
 * isReady reports it.
 */
package com.zalrotia.sdk.helpers.online.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.zalrotia.streaming.surfacehandler.SurfaceView;

/**
 * Preview surface that tracks whether its drawing surface exists.
 */
public class LvgSurface extends SurfaceView {
    /**
     * Volatile so that a read from another thread sees the value last set by the holder callbacks.
     */
    private volatile boolean ready = false;

    public LvgSurface(Context context) {
        super(context);
        init();
    }

    public LvgSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LvgSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Each constructor calls this, so the flag is tracked however the view is created.
     */
    private void init() {
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                ready = true;
            }

            // A size or format change does not change whether the surface exists, so the flag is
            // left alone.
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                ready = false;
            }
        });
    }

    /**
     * True between surfaceCreated and surfaceDestroyed of this view's own holder.
     */
    public boolean isReady() {
        return ready;
    }
}
