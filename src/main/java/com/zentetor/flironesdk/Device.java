package com.zentetor.flironesdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.zentetor.flironesdk.usb.UsbCommunicator;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class of every FLIR camera the SDK can talk to: an embedded one, a FLIR ONE on USB, or the
 * simulator. It also finds the camera to use and keeps the one that is currently open.
 */
public abstract class Device {

    private static final String LOG_TAG = Device.class.getSimpleName();

    /**
     * Receives connection changes of a device.
     */
    public interface Delegate {
        void onDeviceConnected(Device device);

        void onDeviceDisconnected(Device device);
    }

    /**
     * Receives every frame of a stream started with {@link #startFrameStream(StreamDelegate)}.
     */
    public interface StreamDelegate {
        void onFrameReceived(Frame frame);
    }

    /**
     * Receives power updates, such as low power and charge state changes.
     */
    public interface PowerUpdateDelegate {
    }

    /**
     * The context discovery was started with. EmbeddedDevice casts it to an Activity, so it is
     * the caller's Activity, not the application context.
     */
    static Context cachedContext;

    /**
     * The one device handed out by discovery. close() acts only on this instance and clears it.
     */
    static volatile Device cachedDevice;

    /**
     * The delegate of the last discovery; devices found later (after a close) report to it.
     */
    private static Delegate discoveryDelegate;

    Delegate delegate;
    UsbDevice usbDevice;

    Device() {
    }

    /**
     * Starts looking for a camera and reports it to the delegate. An embedded camera is used if
     * the phone has one, otherwise an attached FLIR ONE; with neither, a simulated device is
     * reported at once. A device that is already open is handed over to the new delegate, and
     * the previous delegate is told it lost it.
     *
     * @param context  The Activity that uses the camera.
     * @param delegate Notified when the device connects or disconnects.
     */
    public static synchronized void startDiscovery(Context context, Delegate delegate) {
        cachedContext = context;
        discoveryDelegate = delegate;

        Device device = cachedDevice;
        if (device != null) {
            Delegate previous = device.delegate;
            device.stopFrameStream();
            device.delegate = delegate;
            if (previous != null && previous != delegate) {
                previous.onDeviceDisconnected(device);
            }
            delegate.onDeviceConnected(device);
            return;
        }

        if (EmbeddedDevice.deviceExists()) {
            try {
                EmbeddedDevice embeddedDevice = new EmbeddedDevice(delegate);
                cachedDevice = embeddedDevice;
                // Reports the connection on a new thread.
                embeddedDevice.open();
                return;
            } catch (Exception e) {
                Log.e(LOG_TAG, "Embedded device could not be set up", e);
            }
        }

        connectToArbitraryDevice(context);
        if (cachedDevice != null) {
            return;
        }

        // No camera attached: fall back to the simulator. It has no USB connection, so it is
        // never opened, and is reported connected right away.
        try {
            SimulatedDevice simulatedDevice = new SimulatedDevice(delegate, context, new ByteArrayInputStream(new byte[0]), 100f);
            cachedDevice = simulatedDevice;
            delegate.onDeviceConnected(simulatedDevice);
        } catch (Exception | LinkageError e) {
            Log.e(LOG_TAG, "Simulated device could not be set up", e);
        }
    }

    /**
     * Opens the first attached FLIR ONE the app has permission for, unless a device is already
     * open. The device reports its connection to the discovery delegate once USB is up.
     */
    static synchronized void connectToArbitraryDevice(Context context) {
        Delegate delegate = discoveryDelegate;
        if (context == null || delegate == null || cachedDevice != null) {
            return;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return;
        }
        for (UsbDevice attachedDevice : usbManager.getDeviceList().values()) {
            if (!UsbCommunicator.deviceIsValid(attachedDevice) || !usbManager.hasPermission(attachedDevice)) {
                continue;
            }
            UsbDeviceConnection connection = usbManager.openDevice(attachedDevice);
            if (connection == null) {
                continue;
            }
            try {
                // The device's native methods run before Frame or FrameProcessor load the library.
                System.loadLibrary("systemimage");
                FlirUsbDevice flirUsbDevice = new FlirUsbDevice(attachedDevice, connection, delegate);
                cachedDevice = flirUsbDevice;
                flirUsbDevice.open();
                return;
            } catch (Exception | LinkageError e) {
                Log.e(LOG_TAG, "USB device could not be set up", e);
                connection.close();
            }
        }
    }

    /**
     * The device classes this platform can use: FlirUsbDevice with USB host support,
     * EmbeddedDevice on a phone with a built-in camera.
     */
    public static Set<Class<? extends Device>> getSupportedDeviceClasses(Context context) {
        Set<Class<? extends Device>> deviceClasses = new HashSet<>();
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            deviceClasses.add(FlirUsbDevice.class);
        }
        if (EmbeddedDevice.deviceExists()) {
            deviceClasses.add(EmbeddedDevice.class);
        }
        return deviceClasses;
    }

    /**
     * Gives the connection delegate to the device side, which reports connection changes to it.
     */
    void initNativeBridge(Delegate delegate) {
        this.delegate = delegate;
    }

    abstract void open();

    public abstract void close();

    public abstract void startFrameStream(StreamDelegate delegate);

    public abstract void stopFrameStream();

    public abstract boolean hasBattery();

    public abstract void setPowerUpdateDelegate(PowerUpdateDelegate powerUpdateDelegate);

    public abstract void performTuning();

    public abstract void setAutomaticTuning(boolean automaticTuning);

    public boolean hasTorch() {
        return false;
    }

    public void setTorchMode(boolean enabled) {
    }

    /**
     * Kelvin: 393.15 is 120 °C.
     */
    public float getUpperAccuracyBound() {
        return 393.15f;
    }

    /**
     * Kelvin: 273.15 is 0 °C.
     */
    public float getLowerAccuracyBound() {
        return 273.15f;
    }

    int getThermalFrameWidth() {
        return 120;
    }

    int getThermalFrameHeight() {
        return 160;
    }
}
