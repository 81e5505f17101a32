package com.zalrotia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.zalrotia.sdk.activities.LvgStreamActivity;
import com.zalrotia.sdk.activities.StreamActivity;
import com.zalrotia.sdk.activities.link.LauncherActivity;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zentetor.flironesdk.ShadowFlirUsbDevice;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import standin.MediaServer;

/**
 * The phone that the app runs on under Robolectric, in one place for StartApp and the tests: a back camera with
 * a torch, auto focus and a 480p camcorder profile, motion sensors, surfaces that are created when their screen
 * shows, the camera's preview frames and the app's traffic counters. install() sets up the device before the app
 * asks for it; openStreamScreen() and showPreview() bring a stream screen up as a device would.
 */
public final class HostDevice
{
    /** Preview frames per second the camera delivers. */
    public static final int PREVIEW_FPS = 15;
    private static final long FRAMES_FOR_AT_MOST_MS = 10 * 60 * 1000;

    private HostDevice()
    {
    }

    /** The camera info, camcorder profile and motion sensors the app reads: call before the app starts (each test). */
    public static void install()
    {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    /**
     * Each test starts as a newly started process of the app: stream screens an earlier test left open are closed
     * (closeStreamScreens), and the app's EventBus starts afresh, with no subscriber and no main-thread delivery
     * pending; the location manager too, with no best fix an earlier test's device reported. Robolectric drops the main looper's queue between tests, which a phone never does; the old bus,
     * whose main-thread poster waits for a dropped message, would hand no later test an event on the main thread.
     * Registered in META-INF/services.
     */
    public static class ProcessStart implements TestEnvironmentLifecyclePlugin
    {
        @Override
        public void onSetupApplicationState()
        {
            try
            {
                closeStreamScreens();
                Field bus = EventBus.class.getDeclaredField("defaultInstance");
                bus.setAccessible(true);
                bus.set(null, null);
                Field location = LvgLocationManager.class.getDeclaredField("lvgLocationManager");
                location.setAccessible(true);
                location.set(null, null);
            } catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The launcher, for a user who has agreed before, opens the stream screen, which comes up showing the
     * preview (showPreview). The API stand-in must be running (StandIns.api(), or StandIns.media() to stream).
     */
    public static ActivityController<StreamActivity> openStreamScreen() throws Exception
    {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(LvgConf.permissions);
        install();
        CommonSingleton.getInstance().getAppSetting().setAgree(true);
        ActivityController<StreamActivity> screen = Robolectric.buildActivity(StreamActivity.class, launch()).setup();
        showPreview(screen.get());
        return screen;
    }

    /**
     * The user starts the app from its launcher: returns the intent of the screen the launcher opens, whose new
     * task clears the launcher's, so the system destroys the launcher.
     */
    public static Intent launch() throws Exception
    {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent next = StandIns.waitFor(() -> shadowOf(launcher.get()).getNextStartedActivity());
        launcher.pause().stop().destroy();
        return next;
    }

    /** The user leaves the screen (home button): it pauses and stops, and its surfaces are destroyed. */
    public static void leave(ActivityController<? extends LvgStreamActivity> screen)
    {
        screen.pause().stop();
        destroySurfaces(screen.get().getWindow().getDecorView());
    }

    /** The user comes back to a screen left with leave(): it shows the preview again. */
    public static void comeBack(ActivityController<? extends LvgStreamActivity> screen) throws Exception
    {
        screen.restart().start().resume();
        showPreview(screen.get());
    }

    /**
     * Shows a stream screen as the device does: its visible surfaces are created, the main looper runs (with
     * the clock moving, for the screen's 200 ms poll) until the background init has opened the camera and the
     * progress overlay is gone; then the camera gets its abilities and starts delivering preview frames.
     * Returns the camera.
     */
    public static Camera showPreview(final LvgStreamActivity screen) throws Exception
    {
        createSurfaces(screen.getWindow().getDecorView());
        Camera camera = StandIns.waitFor(() ->
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            boolean ready = screen.uiStream != null && screen.findViewById(R.id.dialog_init).getVisibility() == View.GONE;
            return ready ? screen.uiStream.getCamera() : null;
        });
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        shadowOf(parameters).setMaxNumFocusAreas(1);
        startFrames(camera);
        return camera;
    }

    /**
     * What the FLIR camera sees from now on (the input of the FLIR stand-in, ShadowFlirUsbDevice): a warm hand at
     * 34 °C over the left half of a room at 20 °C.
     */
    public static void showIRScene()
    {
        ShadowFlirUsbDevice.setScene(2, 1, new float[] {307.15f, 293.15f});
    }

    /**
     * The Wi-Fi signal changes to rssi dBm, which the radio rates at percent of full strength: the connection
     * info of screen's WifiManager says so and the system broadcasts the change.
     */
    public static void wifiSignal(Context screen, int rssi, float percent)
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(rssi);
        shadowOf((WifiManager) screen.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ShadowWifiManager.setSignalLevelInPercent(percent);
        screen.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Mounts the shared storage; returns its public folder of that type (e.g. Environment.DIRECTORY_MOVIES). */
    public static File mountStorage(String type)
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Environment.getExternalStoragePublicDirectory(type);
    }

    /**
     * The device log from now on is kept where the logcat stand-in (src/test/bin/logcat, on the tests' PATH) dumps
     * it from: the file named by ZALROTIA_DEVICE_LOG.
     */
    public static void keepLog() throws IOException
    {
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getenv("ZALROTIA_DEVICE_LOG")), true);
    }

    /** Fires surfaceCreated on every shown SurfaceView under root, as the window manager does. */
    public static void createSurfaces(View root)
    {
        forEachSurface(root, true, SurfaceHolder.Callback::surfaceCreated);
    }

    /**
     * Holds the phone tilted by pitch degrees about its short axis, facing north: a run of accelerometer and
     * magnetometer readings to whoever listens.
     */
    public static void tilt(double pitch)
    {
        double radians = Math.toRadians(pitch);
        float[] gravity = {0f, (float) (-9.81 * Math.sin(radians)), (float) (9.81 * Math.cos(radians))};
        float[] field = {0f, (float) (40 * Math.cos(radians)), (float) (40 * Math.sin(radians) - 20)};
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        for (int i = 0; i < 16; i++)
        {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity.clone())
                    .setTimestamp(System.nanoTime()).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, field.clone())
                    .setTimestamp(System.nanoTime()).build());
        }
    }

    /**
     * Closes every stream screen that is still started (a subscriber of the app's EventBus), as the user leaving
     * it does: a live stream is stopped, then the screen is paused, its surfaces are destroyed and it is stopped.
     * ProcessStart closes those an earlier test left open; a test closes its own with it where it must.
     */
    @SuppressWarnings("unchecked")
    public static void closeStreamScreens() throws Exception
    {
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        List<Object> open;
        synchronized (EventBus.getDefault())
        {
            open = new ArrayList<>(((Map<Object, ?>) subscribers.get(EventBus.getDefault())).keySet());
        }
        // Not the test's instrumentation: before a test (ProcessStart) none is registered.
        Instrumentation instrumentation = new Instrumentation();
        for (Object subscriber : open)
        {
            if (subscriber instanceof LvgStreamActivity)
            {
                final LvgStreamActivity screen = (LvgStreamActivity) subscriber;
                if (screen.videoStream != null && screen.videoStream.getStreamState() == StreamState.STREAMING)
                {
                    screen.videoStream.stopStream(false, null);
                    StandIns.waitFor(() -> screen.videoStream.getStreamState() == StreamState.NOT_STREAM);
                }
                instrumentation.callActivityOnPause(screen);
                destroySurfaces(screen.getWindow().getDecorView());
                instrumentation.callActivityOnStop(screen);
            }
        }
    }

    /**
     * Fires surfaceDestroyed on every SurfaceView under root, as the window manager does when the screen goes to
     * the background.
     */
    public static void destroySurfaces(View root)
    {
        forEachSurface(root, false, SurfaceHolder.Callback::surfaceDestroyed);
    }

    /** Hands each callback of every SurfaceView under root (only those shown, if shownOnly) the event. */
    private static void forEachSurface(View root, boolean shownOnly, BiConsumer<SurfaceHolder.Callback, SurfaceHolder> event)
    {
        if (root instanceof SurfaceView && (!shownOnly || root.isShown()))
        {
            SurfaceHolder holder = ((SurfaceView) root).getHolder();
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) root).getFakeSurfaceHolder().getCallbacks())
            {
                event.accept(callback, holder);
            }
        }
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                forEachSurface(((ViewGroup) root).getChildAt(i), shownOnly, event);
            }
        }
    }

    /**
     * The camera's preview frames (NV21 at the preview size, a moving gradient) at PREVIEW_FPS while it
     * previews, until it is released or for ten minutes at most.
     */
    private static void startFrames(final Camera camera)
    {
        final ShadowCamera shadow = shadowOf(camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        Thread frames = new Thread(() ->
        {
            long end = System.currentTimeMillis() + FRAMES_FOR_AT_MOST_MS;
            for (int n = 0; !shadow.isReleased() && System.currentTimeMillis() < end; n++)
            {
                if (shadow.isPreviewing())
                {
                    byte[] frame = new byte[width * height * 3 / 2];
                    for (int i = 0; i < width * height; i++)
                    {
                        frame[i] = (byte) (i % width + i / width + n);
                    }
                    shadow.invokePreviewCallback(frame);
                }
                try
                {
                    Thread.sleep(1000 / PREVIEW_FPS);
                } catch (InterruptedException e)
                {
                    return;
                }
            }
        }, "camera-preview-frames");
        frames.setDaemon(true);
        frames.start();
    }

    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    /**
     * Runs the services the app asked to start, as the system does: a service not running yet is created, and
     * each start request is handed to its onStartCommand.
     */
    public static void runServices() throws ClassNotFoundException
    {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
        {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null)
            {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, services.size());
        }
    }

    /** Destroys the services runServices started, as the system does when the app's process ends. */
    public static void stopServices()
    {
        for (ServiceController<? extends Service> service : services.values())
        {
            service.destroy();
        }
        services.clear();
    }

    /**
     * The camera's still pictures: Robolectric's camera hands the picture callbacks an empty array; this one hands
     * the JPEG callback a real JPEG at the camera's picture size (a gradient), as a device's camera does. Registered
     * in robolectric.properties.
     */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera
    {
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
        {
            if (shutter != null)
            {
                shutter.onShutter();
            }
            if (raw != null)
            {
                raw.onPictureTaken(null, camera);
            }
            if (jpeg != null)
            {
                Camera.Size size = camera.getParameters().getPictureSize();
                int width = size != null ? size.width : 1280;
                int height = size != null ? size.height : 960;
                int[] pixels = new int[width * height];
                for (int i = 0; i < pixels.length; i++)
                {
                    pixels[i] = Color.rgb(i % width * 255 / width, i / width * 255 / height, 128);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
                jpeg.onPictureTaken(out.toByteArray(), camera);
            }
        }
    }

    /**
     * The device's traffic counters for the app's uid (TrafficStats), which Robolectric keeps fixed: the app's
     * sent bytes are those that reached the media stand-in, its received bytes those the media stand-in answered.
     * A test class that reads them runs with @Config(shadows = HostDevice.TrafficCounters.class).
     */
    @Implements(TrafficStats.class)
    public static class TrafficCounters extends ShadowTrafficStats
    {
        @Implementation
        protected static long getUidTxBytes(int uid)
        {
            return uid == Process.myUid() ? media().receivedBytes() : 0;
        }

        @Implementation
        protected static long getUidRxBytes(int uid)
        {
            return uid == Process.myUid() ? media().sentBytes() : 0;
        }

        private static MediaServer media()
        {
            try
            {
                return StandIns.media();
            } catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The device's media player plays any sound the app hands it (ring tones), ready at once; each lasts ten
     * minutes, so a looping one never wraps while a test runs.
     */
    public static void playSounds()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10 * 60 * 1000, 0));
    }
}
