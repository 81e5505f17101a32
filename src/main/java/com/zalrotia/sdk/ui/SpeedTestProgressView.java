/*
 * A SurfaceView that draws a speed-test gauge: a background fill, a track arc of 220 degrees
 * starting at 160 degrees, and a progress arc that grows over it. On surfaceChanged it measures
 * the display, computes the arc bounds and draws the empty gauge. startTestStream then runs a
 * SpeedTestProgressThread whose callbacks redraw the progress each step. At the end they clear
 * back to the empty gauge and forward start and completion to the registered OnTestStatusCallback.
 * Later draws reuse the rect and radius set in surfaceChanged, so that must run before a test
 * starts.
 */
package com.zalrotia.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.zalrotia.sdk.R;
import com.zalrotia.sdk.threads.SpeedTestProgressThread;

public class SpeedTestProgressView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Canvas angles are in degrees, measured clockwise from 3 o'clock. Starting at 160 and
     * sweeping 220 ends at 380, which is the same as 20, leaving a 140-degree gap at the bottom.
     */
    public static final int START_ANGLE = 160;
    /**
     * Despite its name this is a sweep length, not an end position. It is also the thread's step
     * count, so one step draws one degree.
     */
    public static final int END_ANGLE = 220;
    /**
     * The whole test duration in milliseconds, passed to the thread as testTime.
     */
    public static final int TEST_SPEED = 12000;
    public static final float TOP_OFFSET = 0.11f; // fraction of screen height

    /**
     * This is the stroke width in pixels, and the end caps are circles of radius 15.
     */
    public static final int WIDTH_OF_LINE = 30;
    private Context context;

    private Point screenSize;
    private RectF rect;
    private int radiusOfCircle;
    private SpeedTestProgressThread speedTestThread;
    private OnTestStatusCallback statusTestCallback;

    public SpeedTestProgressView(Context context) {
        super(context);
        init(context);
    }

    public SpeedTestProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SpeedTestProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        getHolder().addCallback(this); // добавляем реализацию интерфейса в текущий класс
    }

    /**
     * Nothing is drawn here, because all drawing goes onto canvases locked from the surface
     * holder.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    }

    /**
     * This sets screenSize and rect, which every later draw reads.
     */
    private void init(Canvas canvas) {
        if (canvas != null) {
            loadScreenSize();
            rect = calcPosition();
            drawBg(canvas);
            drawProgressBg(canvas, rect);
        }
    }

    /**
     * Each frame repaints the background and track before the progress, since a locked surface
     * canvas is not guaranteed to keep the previous frame.
     */
    public void reDraw(Canvas canvas, int currentProgress) {
        if (canvas != null) {
            drawBg(canvas);
            drawProgressBg(canvas, rect);
            drawProgress(canvas, rect, currentProgress);
        }
    }

    private void drawBg(Canvas canvas) {
        if (canvas != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ContextCompat.getColor(context, R.color.speed_test_bg));
            // Sizes come from the whole display, not from the view's own bounds.
            canvas.drawRect(0, 0, screenSize.x, screenSize.y, paint);
        }
    }

    /**
     * For a 1080x1920 display: radius = (int)(1080 / 3.2) = 337, top = 211.2, bottom = 885.2, left
     * = 203, right = 877.
     */
    private RectF calcPosition() {
        final float widthKoef = 3.2f; // screenSize.x / 3.2f ~~ widthScreen / 3.2f
        radiusOfCircle = (int) (screenSize.x / widthKoef); // ширина / 3.2f;

        RectF rect = new RectF();
        rect.top = screenSize.y * TOP_OFFSET;
        rect.bottom = rect.top + radiusOfCircle * 2;
        int left = screenSize.x / 2 - radiusOfCircle;
        int right = screenSize.x / 2 + radiusOfCircle;

        rect.left = left;
        rect.right = right;
        return rect;
    }

    private void drawProgress(Canvas canvas, RectF rect, float progressAngle) {
        Paint paint = new Paint();
        // endAngle is where the moving head sits, for example 160 + 50 = 210 after 50 steps.
        final float endAngle = START_ANGLE + progressAngle;

        // draw progress line
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(WIDTH_OF_LINE);
        paint.setColor(ContextCompat.getColor(context, R.color.speed_test_progress));
        canvas.drawArc(rect, START_ANGLE, progressAngle, false, paint);

        // draw circle
        paint.setStyle(Paint.Style.FILL);

        // The angle is converted to radians because Math.cos and Math.sin take radians.
        double radAngle = Math.PI / 180 * START_ANGLE;
        Point point = getPointOnCircle(radiusOfCircle, radAngle);
        // Filled circles over both BUTT ends make the arc look rounded.
        canvas.drawCircle(point.x, point.y, WIDTH_OF_LINE / 2f, paint);

        radAngle = Math.PI / 180 * endAngle;
        point = getPointOnCircle(radiusOfCircle, radAngle);
        canvas.drawCircle(point.x, point.y, WIDTH_OF_LINE / 2f, paint);
    }

    private void drawProgressBg(Canvas canvas, RectF rect) {
        Paint paint = new Paint();
        // The value is 380 degrees, which cos and sin treat the same as 20, the far end of the
        // track.
        final int endAngle = START_ANGLE + END_ANGLE;

        // draw progress line
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(WIDTH_OF_LINE);
        paint.setColor(ContextCompat.getColor(context, R.color.speed_test_progress_bg));
        canvas.drawArc(rect, START_ANGLE, END_ANGLE, false, paint);

        // draw circle
        paint.setStyle(Paint.Style.FILL);

        double radAngle = Math.PI / 180 * START_ANGLE;
        Point point = getPointOnCircle(radiusOfCircle, radAngle);
        canvas.drawCircle(point.x, point.y, WIDTH_OF_LINE / 2f, paint);

        radAngle = Math.PI / 180 * endAngle;
        point = getPointOnCircle(radiusOfCircle, radAngle);
        canvas.drawCircle(point.x, point.y, WIDTH_OF_LINE / 2f, paint);
    }

    private void loadScreenSize() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
    }

    private Point getPointOnCircle(int radiusCircle, double radAngleOfPoint) {
        Point point = new Point();
        int x = (int) (screenSize.x / 2 + Math.cos(radAngleOfPoint) * radiusCircle);
        // The centre is the horizontal screen middle and rect.top + radius, matching calcPosition.
        // For 1080x1920 at 160 degrees the point is x = (int)(540 - 316.7) = 223 and y =
        // (int)(548.2 + 115.3) = 663. Positive sin moves down on the canvas.
        int y = (int) (screenSize.y * TOP_OFFSET + radiusOfCircle + Math.sin(radAngleOfPoint) * radiusCircle);
        point.x = x;
        point.y = y;

        return point;
    }

    // stop the progress animation
    public void stop() {
        // This only sets the flag: the thread finishes its current sleep and step, then calls
        // onComplete.
        if (speedTestThread != null) {
            speedTestThread.setStop(true);
        }
    }

    public void setOnTestStatusCallback(OnTestStatusCallback callback) {
        this.statusTestCallback = callback;
    }

    // start test speed
    public void startTestStream() {
        // The thread calls onStart and onComplete, so OnTestStatusCallback runs on that thread,
        // not the UI thread.
        speedTestThread = new SpeedTestProgressThread(getHolder(), new OnRedrawCallback(), TEST_SPEED);
        speedTestThread.start();
    }

    //-- create canvas
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    //-- change canvas
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // get canvas for draw
        Canvas canvas = holder.lockCanvas();
        // lockCanvas returns null when the surface is not ready, and then nothing is drawn.
        if (canvas != null) {
            //-- начинаем рисовать
            init(canvas);
            //--
            holder.unlockCanvasAndPost(canvas);
        }
    }

    //-- destroy canvas
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    private class OnRedrawCallback implements SpeedTestProgressThread.OnDrawListener {
        @Override
        public void onStart() {
            if (statusTestCallback != null) {
                statusTestCallback.onStart();
            }
        }

        @Override
        public void onRedraw(Canvas canvas, int currentProgress) {
            reDraw(canvas, currentProgress);
        }

        @Override
        public void onComplete() {
            // Clearing and completion happen only when a callback is registered. Without one, the
            // last progress frame stays on screen.
            if (statusTestCallback != null) {
                // clear after test
                Canvas canvas = getHolder().lockCanvas();
                if (canvas != null) {
                    try {
                        drawBg(canvas);
                        drawProgressBg(canvas, rect);
                    } catch (Throwable e) {
                        try {
                            getHolder().unlockCanvasAndPost(canvas);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        throw e;
                    }
                }
                try {
                    // This posts the cleared frame, and a failure here is only logged so
                    // onComplete still fires.
                    getHolder().unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                statusTestCallback.onComplete();
            }
        }
    }

    // Interface
    public interface OnTestStatusCallback {
        public void onStart();

        public void onComplete();
    }
}
