package com.zentetor.flironesdk;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.zentetor.flironesdk.usb.UsbCommunicator;

/**
 * Instances of this class are used to encapsulate a connected FLIR camera.
 * It is responsible for routing messages to and from the device, in addition to overall lifecycle management.
 */
public class FlirUsbDevice extends Device {

    private static String LOG_TAG = FlirUsbDevice.class.getName();

    /**
     * USB availability changes and incoming data are forwarded straight to the native side.
     */
    protected UsbCommunicator.Delegate usbDelegate = new UsbCommunicator.Delegate() {
        @Override
        public void onCommunicationAvailabilityChange(boolean transportDidBecomeAvailable) {
            Log.d(LOG_TAG, "onCommunicationAvailabilityChange!");
            deviceConnectionDidChange(transportDidBecomeAvailable);
        }

        @Override
        public void onDataReceived(byte[] data, UsbCommunicator.ProtocolType protocolType) {
            handleDataFromDevice(data, protocolType);
        }
    };
    protected UsbCommunicator usbCommunicator;

    protected FlirUsbDevice() throws Exception {
        super();
    }

    /**
     * The communicator is built first but handed to the native side only after initNativeBridge.
     */
    FlirUsbDevice(UsbDevice usbDevice, UsbDeviceConnection usbConnection, Delegate delegate) throws Exception {
        this();
        Log.i("Device", "Physical device constructor");

        this.usbDevice = usbDevice;

        // set up communications
        usbCommunicator = new UsbCommunicator(usbDevice, usbConnection, usbDelegate);

        this.delegate = delegate;
        initNativeBridge(delegate);

        setUsbCommunicator(usbCommunicator);
    }

    @Override
    void open() {
        Log.i("Device", "Opening device");
        // A device built through the protected constructor has no communicator, so opening it does
        // nothing.
        if (null != usbCommunicator)
        {
            Log.i("Device", "Opening USB device");
            usbCommunicator.connect();
        }
    }

    public static boolean isExternal() {
        return true;
    }

    @Override
    public void close() {
        Log.i("Device", "Closing device");
        // Only the cached instance is closed. It is cleared before reconnecting, so a second close
        // takes the warning branch.
        if (this == cachedDevice)
        {
            stopFrameStream();
            if (null != usbCommunicator) {
                usbCommunicator.close();
            }
            cachedDevice = null;
            FlirUsbDevice.connectToArbitraryDevice(cachedContext);
        } else {
            Log.w("Device", "Attempted to close already-closed device instance!");
        }
    }

    @Override
    public boolean hasBattery() {
        return true;
    }

    /**
     * A native function used to start a frame stream from the device.
     * After requesting frames, the SDK will obtain frames as often as it can, passing them to the client when available.
     * The provided Device.StreamDelegate instance receives these frames as messages to its onFrameReceived method.
     *
     * @param delegate A delegate to be notified in case of events.  Note: the class of this object implement the Device.StreamDelegate interface, containing the onFrameReceived() method used to handle frames.
     */
    @Override
    public native void startFrameStream(StreamDelegate delegate);

    /**
     * A native function used to stop the frame stream from the device.
     */
    @Override
    public native void stopFrameStream();

    /**
     * A native function used to perform a tuning.
     */
    @Override
    public native void performTuning();

    /**
     * A native function used to set whether the device should automatically perform tuning operations.
     *
     * @param autoCal <c>true</c> if the device should perform automatic tuning, <c>false</c> if tuning is controlled by the user.
     */
    @Override
    public native void setAutomaticTuning(boolean autoCal);

    /**
     * @param powerUpdateDelegate The delegate to be notified with power update messages, such as low power and charge state change.
     */
    @Override
    public native void setPowerUpdateDelegate(PowerUpdateDelegate powerUpdateDelegate);

    /**
     * A native function used to report a change in availability of the FLIR device's USB interface.
     *
     * @param connected <c>true</c> if USB transport is now available.
     */
    native void deviceConnectionDidChange(boolean connected);

    /**
     * A native function used to process data from the FLIR device's USB interface.
     *
     * @param data Raw bytes received from USB interface.
     * @param type Type (Bulk / Control) of message received.
     */
    native void handleDataFromDevice(byte[] data, UsbCommunicator.ProtocolType type);

    native void setUsbCommunicator(UsbCommunicator usbCommunicator);
}
