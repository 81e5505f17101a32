/*
 * Tests of the stream screen that HostDevice opens, with a new screen built before each test and
 * destroyed after it. Most tests act on the camera object that uiStream exposes and read its
 * parameters back through Robolectric's camera shadow. The location test drives the
 * LocationManager shadow around a pause and resume and then reads CommonSingleton's current
 * location. The sensor tests use HostDevice.tilt and the SensorManager shadow.
 */
package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The stream screen that the launcher opens for an agreed user: once its surface exists it builds the live
 * streamer and the recorder on one camera session, shows the camera preview and enables its controls; its
 * flashlight button, tap-to-focus and pitch gauge act on the camera and the phone's sensors, and the location fixes
 * it listens to, also after it is resumed, become the current location.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamScreenTest
{
    @BeforeClass
    public static void startServers() throws Exception
    {
        // Only the API server is started, since none of these tests publishes a stream.
        StandIns.api();
    }

    private ActivityController<StreamActivity> controller;
    private StreamActivity screen;

    @Before
    public void openStreamScreen() throws Exception
    {
        controller = HostDevice.openStreamScreen();
        screen = controller.get();
    }

    @After
    public void tearDown()
    {
        // closedScreenListensToNoMotionSensor destroys the screen itself, so only a screen still
        // alive is torn down here.
        if (!screen.isDestroyed())
        {
            controller.pause().stop().destroy();
        }
        LvgStream.dispose();
    }

    @Test
    public void streamScreenOpensWithCameraPreview() throws Exception
    {
        Camera camera = screen.uiStream.getCamera();
        // videoStream and uiStream are the same object, and the camera that drives the preview is
        // the one held by its RTSP session.
        assertSame(screen.videoStream, screen.uiStream);
        assertSame(screen.videoStream.getSessionRTSP().getHardwareCamera(), camera);
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(((com.zalrotia.sdk.helpers.online.ui.LvgSurface) screen.findViewById(R.id.surface_view)).getHolder(),
                shadowOf(camera).getPreviewDisplay());
        assertTrue(screen.videoRecorder != null);
        // The screen opens idle, with its stream and speed test buttons already enabled.
        assertEquals(StreamState.NOT_STREAM, screen.videoStream.getStreamState());
        assertTrue(screen.findViewById(R.id.stream_btn).isEnabled());
        assertTrue(screen.findViewById(R.id.speed_test_btn).isEnabled());
    }

    @Test
    public void flashlightButtonTurnsCameraTorchOnAndOff()
    {
        Camera camera = screen.uiStream.getCamera();
        View button = screen.findViewById(R.id.flash_light);

        button.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(button.isActivated());

        // The second click turns the torch off, and the button's activated state follows the flash
        // mode each time.
        button.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(button.isActivated());
    }

    @Test
    public void tapOnPreviewFocusesCameraThere()
    {
        Camera camera = screen.uiStream.getCamera();
        View surface = screen.findViewById(R.id.surface_view);
        // Camera focus areas use coordinates from -1000 to 1000 across the preview. A touch a
        // quarter of the way in maps to -1000 + 0.25 × 2000 = -500 on both axes, with a tolerance
        // of 5 for rounding.
        float x = surface.getWidth() / 4f;
        float y = surface.getHeight() / 4f;

        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));

        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        Rect area = camera.getParameters().getFocusAreas().get(0).rect;
        assertEquals(-500, area.left, 5);
        assertEquals(-500, area.top, 5);
    }

    @Test
    public void locationFixAfterResumeReachesCurrentLocation()
    {
        ShadowLocationManager gps = shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE));
        // The first fix arrives before the pause. The second, 1000 ms later and at latitude 20,
        // arrives after resume, so reading 20 shows the listener is active again after resume.
        gps.simulateLocation(fix(10, System.currentTimeMillis()));
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause().resume();
        gps.simulateLocation(fix(20, System.currentTimeMillis() + 1000));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(20, CommonSingleton.getInstance().getCurrentLocation().latitude, 0);
    }

    private static Location fix(double latitude, long time)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // Longitude is the same in both fixes; only latitude tells the two fixes apart.
        location.setLongitude(5);
        location.setTime(time);
        return location;
    }

    @Test
    public void pitchGaugeShowsHowFarThePhoneIsTilted()
    {
        screen.findViewById(R.id.gauge).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pitch_gauge_view).getVisibility());

        // The phone is tilted by 30, and the gauge must report that value.
        HostDevice.tilt(30);

        // The gauge shows the whole part and the decimal part in separate views. They are joined
        // and parsed, then compared with a tolerance of 0.15.
        String shown = ((TextView) screen.findViewById(R.id.pitch_gauge_value)).getText().toString()
                + ((TextView) screen.findViewById(R.id.pitch_gauge_value_decimal)).getText();
        assertEquals(30, Float.parseFloat(shown), 0.15);
    }

    @Test
    public void closedScreenListensToNoMotionSensor()
    {
        controller.pause().stop().destroy();

        // The application's SensorManager is checked because the listeners are registered there,
        // not on the destroyed activity.
        SensorManager sensors = (SensorManager) screen.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
