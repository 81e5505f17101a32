package com.zalrotia.sdk.managers;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;

import com.zalrotia.sdk.constants.ConstantsErrors;

import java.util.Collections;
import java.util.List;

/**
 * Tap-to-focus for the legacy camera API.
 */
public class CameraManager {
    private static final String TAG = CameraManager.class.getSimpleName();
    private static final int CAMERA_AREA_MIN = -1000;
    private static final int CAMERA_AREA_MAX = 1000;
    private static final int FOCUS_AREA_WEIGHT = 1000;

    /**
     * Maps touchRect from the view's pixels to the camera area space (-1000..1000 on both axes),
     * sets it as the focus area and starts an auto focus. Focus areas and the auto mode are set
     * only where the camera supports them. A view without a size does nothing.
     */
    public static void submitFocusAreaRect(View view, Rect touchRect, Camera camera) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        Rect focusArea = new Rect(
                toCameraSpace(touchRect.left, width),
                toCameraSpace(touchRect.top, height),
                toCameraSpace(touchRect.right, width),
                toCameraSpace(touchRect.bottom, height));
        // Camera.Area rejects empty rectangles, e.g. a touch at the very edge.
        if (focusArea.right <= focusArea.left) {
            if (focusArea.right < CAMERA_AREA_MAX) {
                focusArea.right = focusArea.left + 1;
            } else {
                focusArea.left = focusArea.right - 1;
            }
        }
        if (focusArea.bottom <= focusArea.top) {
            if (focusArea.bottom < CAMERA_AREA_MAX) {
                focusArea.bottom = focusArea.top + 1;
            } else {
                focusArea.top = focusArea.bottom - 1;
            }
        }

        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(focusArea, FOCUS_AREA_WEIGHT)));
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        try {
            camera.cancelAutoFocus();
            camera.setParameters(parameters);
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    Log.d(TAG, "Auto focus " + (success ? "succeeded" : "failed"));
                }
            });
        } catch (RuntimeException e) {
            // Thrown when the camera has been released or the preview is not running.
            Log.w(TAG, ConstantsErrors.ERROR_AUTO_FOCUS, e);
        }
    }

    private static int toCameraSpace(int value, int size) {
        int mapped = value * (CAMERA_AREA_MAX - CAMERA_AREA_MIN) / size + CAMERA_AREA_MIN;
        return Math.max(CAMERA_AREA_MIN, Math.min(CAMERA_AREA_MAX, mapped));
    }
}
