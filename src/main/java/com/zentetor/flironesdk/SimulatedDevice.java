/*
 * Simulates a camera with no hardware attached. The constructor sets up the native bridge and app
 * core, then reads a zip stream of sample data into paired thermal and visible frames for the
 * native simulator. It then sets the starting battery and cable state, starts the simulator, and
 * schedules a battery timer every second. The timer charges or discharges the stored percentage,
 * clamped to 0..100. It reports only whole-percent changes and closes the device once the charge
 * drops below 1.
 */
package com.zentetor.flironesdk;

import android.content.Context;
import android.util.Log;

import com.zentetor.flironesdk.usb.UsbCommunicator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <p>
 * {@link SimulatedDevice} is an internal class used for testing that provides an interface to the {@link Device}
 * class but doesn't allow for direct connection to a physical FLIR ONE.
 * </p>
 */

public class SimulatedDevice extends FlirUsbDevice
{
    /**
     * With these values, charging adds 1000 * 100 / 5000 = 20 percent per tick and discharging
     * removes 1000 * 100 / 10000 = 10 percent per tick.
     */
    private static long BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS = 1 * 1000;
    private static long FULL_BATTERY_DISCHARGE_TIME_IN_MILLISECONDS = 10 * 1000;
    private static long FULL_BATTERY_CHARGE_TIME_IN_MILLISECONDS = 5 * 1000;

    public SimulatedDevice(Device.Delegate delegate, Context androidContext, InputStream sampleFrameData, float initialBatteryChargePercentage) throws Exception
    {
        Log.i("Device", "Simulated device constructor");

        //Buffer for reading the sample frames
        byte[] buffer = new byte[1024];
        int count;

        this.delegate = delegate;
        this.usbCommunicator = new UsbCommunicator(this.usbDelegate);

        initNativeBridge(delegate);
        // Uses the same CameraFiles path that FrameProcessor extracts into; setupAppCore skips
        // this if the app core is already set up.
        FrameProcessor.setupAppCore(androidContext.getFilesDir().getAbsolutePath() + File.separator + "CameraFiles", this);

        this.setUsbCommunicator(this.usbCommunicator);


        ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(sampleFrameData));
        try {
            // Native frames are cleared before loading, so only this stream's frames are
            // simulated.
            clearSimulatedFrames();
            ZipEntry ze;
            boolean isVis = false;
            boolean isThermal = false;
            byte[] visBlob = null;
            byte[] thermalBlob = null;
            while ((ze = zipStream.getNextEntry()) != null) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                while ((count = zipStream.read(buffer)) != -1) {
                    byteStream.write(buffer, 0, count);
                }

                // An entry is visible if its name contains "vis" and thermal otherwise. The flags
                // are never reset, so once both kinds have been seen, every later entry adds a
                // frame from the latest blob of each kind. For entries t1, v1, t2, v2 this adds
                // (t1,v1), (t2,v1), (t2,v2).
                if (ze.getName().contains("vis")) {
                    isVis = true;
                    visBlob = byteStream.toByteArray();
                } else {
                    isThermal = true;
                    thermalBlob = byteStream.toByteArray();
                }
                if (isThermal && isVis) {
                    addSimulatedFrame(thermalBlob, visBlob);
                }
            }
        } finally
        {
            zipStream.close();
        }

        storedBatteryChargePercentage = initialBatteryChargePercentage;

        // Pushes the Java-side cable and battery state to native code before the simulator starts.
        setChargeCableState(chargeCableIsConnected);
        setBatteryChargePercentage(storedBatteryChargePercentage);
        startSimulator();

        periodicEventExecutor = new ScheduledThreadPoolExecutor(1);
        final SimulatedDevice device = this;
        // The first tick runs one interval after construction, then at a fixed rate on a single
        // thread.
        periodicEventExecutor.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                device.batteryChargeTimerFired();
            }

        }, BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS, BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS, TimeUnit.MILLISECONDS);

    }

    /**
     * Synchronized with close and setChargeCableState, so the cable flag and stored charge are
     * read consistently. For example, 55 while discharging becomes 45, and because the whole part
     * changes it is reported.
     */
    private synchronized void batteryChargeTimerFired()
    {
        float oldBatteryChargePercentage = storedBatteryChargePercentage;
        float newBatteryChargePercentage = oldBatteryChargePercentage;

        if (chargeCableIsConnected) {
            newBatteryChargePercentage += BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS * 100.0f / (float)FULL_BATTERY_CHARGE_TIME_IN_MILLISECONDS;
        }
        else {
            newBatteryChargePercentage -= BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS * 100.0f / (float)FULL_BATTERY_DISCHARGE_TIME_IN_MILLISECONDS;
        }

        if (newBatteryChargePercentage > 100.0f) {
            newBatteryChargePercentage = 100.0f;
        }
        else if(newBatteryChargePercentage < 0.0f) {
            newBatteryChargePercentage = 0.0f;
        }

        storedBatteryChargePercentage = newBatteryChargePercentage;

        // Below 1 percent the device closes instead of reporting. close also stops this timer.
        if(newBatteryChargePercentage < 1.0f) {
            this.close();
        }
        else if((int)newBatteryChargePercentage != (int)oldBatteryChargePercentage){
            setBatteryChargePercentage(newBatteryChargePercentage);
        }


    }

    @Override
    public synchronized void close()
    {
        // Shutdown runs only while the inherited cachedDevice refers to this object.
        if(cachedDevice == this) {
            periodicEventExecutor.shutdownNow();

            stopSimulator();
            super.close();

        }
    }

    /**
     * Set the charge cable state to be connected (is charging) or disconnected (is discharging).
     * Charge state starts with the cable connected by default.
     *
     * @param isConnected - True if the cable is connected and the device will be charging.
     */
    public synchronized void setChargeCableState(boolean isConnected) {

        // The timer reads this field, and the native side gets the same value.
        chargeCableIsConnected = isConnected;
        setNativeChargeCableState(isConnected);
    }

    private native void startSimulator();
    private native void stopSimulator();
    private native void setNativeChargeCableState(boolean chargeCableIsConnected);
    private native void setBatteryChargePercentage(float percentage);
    private native void clearSimulatedFrames();
    private native void addSimulatedFrame(byte[] frame, byte[] jpegImage);

    private ScheduledThreadPoolExecutor periodicEventExecutor;
    private boolean chargeCableIsConnected = true;
    private float storedBatteryChargePercentage;
}
