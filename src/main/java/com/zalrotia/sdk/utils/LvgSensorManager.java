/*
 * A process-wide singleton that combines accelerometer and magnetometer readings into device
 * orientation and reports the pitch in degrees. getInstance(Context) creates it once under a lock
 * and looks up the default sensors. onResume registers for both sensors, and onPause or onDestroy
 * unregisters them. Each event replaces the latest values for its sensor, then both are turned
 * into a rotation matrix and orientation angles, and the pitch goes to sensorUtilEvents on the
 * first such reading and every fifteenth after it. getInstance() without a context returns null
 * until the context variant has run.
 */
package com.zalrotia.sdk.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class LvgSensorManager implements SensorEventListener
{
    /*-------------------------
    *
    *   Singleton Code
    *
    *-------------------------*
     */

    private static LvgSensorManager instance = null;
    /**
     * Guards creation so that two threads racing past the first null check build only one
     * instance.
     */
    private static Object lock = new Object();

    private LvgSensorManager(Context context)
    {
        this.context = context;
        initSensor();
    }

    /**
     * The context is used only on the first call, and later calls return the existing instance
     * whatever context they pass.
     */
    public static LvgSensorManager getInstance(Context context)
    {
        if (instance == null)
            synchronized (lock)
            {
                if (instance == null)
                    instance = new LvgSensorManager(context);
            }

        return instance;
    }

    public static LvgSensorManager getInstance()
    {
        return instance;
    }

    /*-------------------------
    *
    *   Interfaces Code
    *
    *-------------------------*
     */

    public interface LvgSensorManagerEvents
    {
        void onChanged(float newPitch);
    }

    /**
     * Set by callers. While it is null, angles are still computed but nothing is reported.
     */
    public LvgSensorManagerEvents sensorUtilEvents;

    private SensorManager sensorManager;
    private Sensor magnetometer;
    private Sensor accelerometer;
    private Context context;
    /**
     * Both arrays start as zero vectors and are only ever replaced by clones, never set to null.
     */
    private float[] magData = new float[3];
    private float[] accelData = new float[3];
    private int counter;

    //  Compute the three orientation angles based on the most recent readings from
    //  the device's accelerometer and magnetometer.
    private float[] mRIn = new float[9];
    /**
     * Sized to match mRIn, which is a 3x3 matrix of nine values.
     */
    private float[] mROut = new float[mRIn.length];
    private float[] inclineMatrix = new float[9];
    private float[] orientationValues = new float[3];
    private float azimuth;
    private float pitch;
    private float roll;

    private void initSensor()
    {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // getDefaultSensor returns null on a device without that sensor type.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    private void registerListeners()
    {
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Requires getInstance(Context) to have run, because sensorManager is set only in the
     * constructor.
     */
    public void onResume()
    {
        registerListeners();
    }

    public void onPause()
    {
        sensorManager.unregisterListener(this);
    }

    public void onDestroy()
    {
        sensorManager.unregisterListener(this);
    }


    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // The values are cloned because the system may reuse SensorEvent objects after this
        // callback returns.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            accelData = event.values.clone();
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            magData = event.values.clone();
        if (magData != null && accelData != null)
            if (SensorManager.getRotationMatrix(mRIn, inclineMatrix, accelData, magData))
            {
                // Mapping AXIS_X to AXIS_Y is the identity remap, so mROut ends up equal to mRIn.
                SensorManager.remapCoordinateSystem(mRIn, SensorManager.AXIS_X, SensorManager.AXIS_Y, mROut);

                // getOrientation fills azimuth, pitch and roll in radians, and pitch lies between
                // -π/2 and π/2, which is -90 to 90 degrees.
                SensorManager.getOrientation(mROut, orientationValues);
                azimuth = (float) Math.toDegrees(orientationValues[0]);
                pitch = (float) Math.toDegrees(orientationValues[1]);
                roll = (float) Math.toDegrees(orientationValues[2]);

                // notify on every 15th reading
                if (counter++ % 15 == 0)
                {
                    if (sensorUtilEvents != null)
                    {
                        sensorUtilEvents.onChanged(pitch);
                    }
                    // The counter is 0 on the first successful reading, so that reading notifies.
                    // Resetting it to 1 means the next fourteen readings see 1 to 14 and the
                    // fifteenth sees 15, so notifications fall on readings 1, 16, 31 and so on.
                    counter = 1;
                }
            }
    }

    /**
     * Accuracy changes are ignored, and every reading is used as given.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // NOP
    }
}
