package com.zentetor.flironesdk.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * UsbCommunicator class is used to establish a communication channel with the USB device (FLIR One) connected on the handset used.
 * It polls the USB Endpoints of the device and relays OUT and IN packets.
 */
public class UsbCommunicator implements Closeable {
    /**
     * True when this instance was created with the simulated device constructor.
     */
    private boolean isSimulated = false;

    /*
     * Variables typically defined once.
     */
    static final int SUPPORTED_VENDOR_ID = 0x09CB;
    static final int SUPPORTED_PRODUCT_ID = 0x1996;
    static final int CONFIG_READ_ENDPOINT_ID = 1;
    static final int CONFIG_WRITE_ENDPOINT_ID = 2;
    static final int FILEIO_READ_ENDPOINT_ID = 3;
    static final int FILEIO_WRITE_ENDPOINT_ID = 4;
    static final int FRAME_READ_ENDPOINT_ID = 5;
    private static final String LOG_TAG = "UsbCommunicator";
    private static final int CTRL_TRANSFER_TIMEOUT = 200;
    /**
     * Standard USB SET_INTERFACE request code (11); wValue carries the alternate setting and
     * wIndex the interface number.
     */
    private static final int SET_INTERFACE = 0xB;
    private Delegate mDelegate;
    private UsbDevice mDevice;
    private Thread pollThread;


    private UsbEndpoint configWriteEndpoint;
    private UsbEndpoint fileioWriteEndpoint = null;
    final UsbRequest frameReadRequest = new UsbRequest();
    final UsbRequest fileioReadRequest = new UsbRequest();
    final UsbRequest configReadRequest = new UsbRequest();

    volatile boolean connected = false;
    volatile boolean expectFrameData = false;
    volatile boolean expectFileData = false;

    private volatile UsbDeviceConnection connection;

    /**
     * 4096, 131072 and 1048576 bytes; each read request asks for its full buffer size.
     */
    final int CONFIG_BUFFER_SIZE = 0x1000;
    final int FRAME_BUFFER_SIZE = 0x20000;
    final int FILE_BUFFER_SIZE = 0x100000;
    final ByteBuffer configBuffer = ByteBuffer.allocate(CONFIG_BUFFER_SIZE);
    final ByteBuffer frameBuffer = ByteBuffer.allocate(FRAME_BUFFER_SIZE);
    final ByteBuffer fileBuffer = ByteBuffer.allocate(FILE_BUFFER_SIZE);


    /**
     * The Delegate interface can be used to receive asynchronous callbacks related to the USB communication channel.
     */
    public interface Delegate {

        /**
         * This function will be called by the UsbCommunicator if the communication channel with the device has changed state.
         *
         * @param isOpen True if data can now sent/received to/from the FLIR One, false if the channel is no longer available.
         */
        void onCommunicationAvailabilityChange(boolean isOpen);

        /**
         * The UsbCommunicator will call this method when it receives data from the FLIR One.
         *
         * @param data         The raw data received.
         * @param protocolType The type of data received.
         */
        void onDataReceived(byte[] data, ProtocolType protocolType);

    }

    /**
     * The UsbCommunicator class instance will enum the interfaces and bind appropriate endpoints.
     *
     * @param device        The USB device to establish the communication channel with.
     * @param usbConnection The USB device connection.
     * @param delegate      The delegate that should receive asynchronous communication callbacks.
     * @throws Exception
     */
    public UsbCommunicator(final UsbDevice device, final UsbDeviceConnection usbConnection, final Delegate delegate) throws Exception {
        // Rejects devices with the wrong vendor, product or a missing endpoint before any
        // interface is claimed.
        validateDevice(device);
        mDelegate = delegate;
        connection = usbConnection;
        mDevice = device;
        // Begin looking up endpoints and hooking them up for IO.
        int ifaceCount = device.getInterfaceCount();
        for (int i = 0; i < ifaceCount; i++) {
            final UsbInterface usbInterface = device.getInterface(i);
            // Claimed without force, so the claim fails if another driver holds the interface; the
            // delegate is then told the channel is unavailable and the constructor throws.
            if (connection.claimInterface(usbInterface, false)) {
                int endpointCount = usbInterface.getEndpointCount();
                for (int j = 0; j < endpointCount; j++) {
                    final UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        // Endpoints are matched by number and direction only, whichever interface
                        // they come from; any other number is logged and ignored.
                        switch (endpoint.getEndpointNumber()) {
                            case CONFIG_READ_ENDPOINT_ID:
                                configReadRequest.initialize(connection, endpoint);
                                break;
                            case FILEIO_READ_ENDPOINT_ID:
                                fileioReadRequest.initialize(connection, endpoint);
                                break;
                            case FRAME_READ_ENDPOINT_ID:
                                frameReadRequest.initialize(connection, endpoint);
                                break;
                            default:
                                Log.w(LOG_TAG, "Unknown USB_DIR_IN Endpoint on device!");
                                break;
                        }
                    } else {
                        switch (endpoint.getEndpointNumber()) {
                            case CONFIG_WRITE_ENDPOINT_ID:
                                configWriteEndpoint = endpoint;
                                break;
                            case FILEIO_WRITE_ENDPOINT_ID:
                                fileioWriteEndpoint = endpoint;
                                break;
                            default:
                                Log.w(LOG_TAG, "Unknown USB_DIR_OUT Endpoint on device!");
                                break;
                        }
                    }
                }
            } else {
                Log.e(LOG_TAG, "Unable to claim interface " + usbInterface.getId() + ", close connection and try again.");
                delegate.onCommunicationAvailabilityChange(false);
                throw new Exception("Unable to claim USB interface");
            }
        }
        // If the FileIO write endpoint is missing, report the channel as unavailable.
        if (fileioWriteEndpoint != null) {
            // With the write endpoints bound, both switchable interfaces are set back to alternate
            // setting 0, so the channel begins with frames and FileIO stopped until connect()
            // runs.
            stopCommunication(ProtocolType.FRAME);
            stopCommunication(ProtocolType.FILEIO);
        } else {
            delegate.onCommunicationAvailabilityChange(false);
        }
    }

    /**
     * Checks whether the given device is supported by this class.
     *
     * @param device The USB device to check.
     * @return If this device is valid for the current application (of correct type)
     */
    public static boolean deviceIsValid(UsbDevice device) {
        try {
            validateDevice(device);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Invalid device: " + e.getMessage());
            return false;
        }
    }

    /**
     * Validates that the requested device is valid, and throws an exception if not. We check for supported vendor/product,
     * and make sure that it has all expected endpoints.
     *
     * @param device The USB device to be used in communication.
     * @throws Exception
     */
    public static void validateDevice(UsbDevice device) throws Exception {
        if (device.getVendorId() != SUPPORTED_VENDOR_ID) {
            throw new Exception("Unsupported USB Vendor ID of " + Integer.toHexString(device.getVendorId()));
        }
        if (device.getProductId() != SUPPORTED_PRODUCT_ID) {
            throw new Exception("Unsupported USB Product ID of " + Integer.toHexString(device.getProductId()));
        }

        // Record which of the expected endpoints the device has.
        int ifaceCount = device.getInterfaceCount();
        // Every required endpoint is seeded as false, so only the ones actually found become true;
        // extra endpoints add true entries that never cause a rejection.
        HashMap<Integer, Boolean> inEndpointsFound = new HashMap<>();
        HashMap<Integer, Boolean> outEndpointsFound = new HashMap<>();
        inEndpointsFound.put(FILEIO_READ_ENDPOINT_ID, false);
        inEndpointsFound.put(CONFIG_READ_ENDPOINT_ID, false);
        inEndpointsFound.put(FRAME_READ_ENDPOINT_ID, false);
        outEndpointsFound.put(CONFIG_WRITE_ENDPOINT_ID, false);
        outEndpointsFound.put(FILEIO_WRITE_ENDPOINT_ID, false);
        for (int i = 0; i < ifaceCount; i++) {
            final UsbInterface usbInterface = device.getInterface(i);
            int endpointCount = usbInterface.getEndpointCount();
            for (int j = 0; j < endpointCount; j++) {
                final UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpointsFound.put(endpoint.getEndpointNumber(), true);
                } else {
                    outEndpointsFound.put(endpoint.getEndpointNumber(), true);
                }
            }
        }
        //If not all endpoints were found, the device is rejected.
        final HashSet<Map.Entry<Integer, Boolean>> allEndpointsFound = new HashSet<>();
        allEndpointsFound.addAll(inEndpointsFound.entrySet());
        allEndpointsFound.addAll(outEndpointsFound.entrySet());
        // The set is unordered, so when several endpoints are missing, which one the message names
        // can vary.
        for (Map.Entry<Integer, Boolean> endpoint : allEndpointsFound) {
            if (!endpoint.getValue()) {
                throw new Exception("Unable to communicate with USB device, endpoint " + endpoint.getKey().toString() + " not found");
            }
        }
    }

    //Begin polling the device endpoints to receive data
    private void pollEndpoints() {
        configBuffer.clear();
        frameBuffer.clear();
        fileBuffer.clear();
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //The configReadRequest is used as the lock object for each polling iteration
                Log.d("configReadRequest", "Starting configReadRequest poll loop...");
                // All three reads are queued before the loop so requestWait has something to
                // return; each is queued again only after its data has been handed on.
                configReadRequest.queue(configBuffer, CONFIG_BUFFER_SIZE);
                frameReadRequest.queue(frameBuffer, FRAME_BUFFER_SIZE);
                fileioReadRequest.queue(fileBuffer, FILE_BUFFER_SIZE);
                while (connected) {
                    // Blocks until any of the three queued requests completes and returns that
                    // request, so the identity checks below choose which buffer holds the data.
                    final UsbRequest requestResult = connection.requestWait();
                    // The lock is configReadRequest, the same one pause() holds, so a completed
                    // request is never handled while its buffer is being cleared or cancelled, and
                    // connected is checked again because pause() may have run while this thread
                    // was blocked in requestWait.
                    synchronized (configReadRequest) {
                        if (!connected) {
                            break;
                        }
                        if (requestResult == configReadRequest) {
                            // The received length is taken from the buffer position; the bytes are
                            // copied into a new array before clear() so the delegate keeps its
                            // data after the buffer is reused.
                            byte[] data = new byte[configBuffer.position()];
                            configBuffer.flip();
                            configBuffer.get(data);
                            if (data.length > 0) {
                                mDelegate.onDataReceived(data, ProtocolType.CONFIGURATION);
                            }
                            configBuffer.clear();
                            configReadRequest.queue(configBuffer, CONFIG_BUFFER_SIZE);
                        } else if (requestResult == frameReadRequest) {
                            byte[] data = new byte[frameBuffer.position()];
                            frameBuffer.flip();
                            frameBuffer.get(data);
                            // Frame data is dropped unless frames were started, but the request is
                            // still re-queued so the endpoint keeps being drained.
                            if (data.length > 0 && expectFrameData) {
                                mDelegate.onDataReceived(data, ProtocolType.FRAME);
                            }
                            frameBuffer.clear();
                            frameReadRequest.queue(frameBuffer, FRAME_BUFFER_SIZE);
                        } else if (requestResult == fileioReadRequest) {
                            byte[] data = new byte[fileBuffer.position()];
                            fileBuffer.flip();
                            fileBuffer.get(data);
                            if (data.length > 0) {
                                mDelegate.onDataReceived(data, ProtocolType.FILEIO);
                            }
                            fileBuffer.clear();
                            fileioReadRequest.queue(fileBuffer, FILE_BUFFER_SIZE);
                        }
                    }
                }
            }
        });
        pollThread.start();
    }

    // Send Data to the device (over usb), until every byte has been transferred or a transfer fails
    private void sendData(UsbEndpoint endpoint, byte[] data, int len) {
        int startPos = 0;
        Log.d(LOG_TAG, "Sending " + len + " bytes on EP" + endpoint.getEndpointNumber());
        // Held on the connection so bulk writes from different threads and the control transfers
        // in toggleCommunication do not interleave.
        synchronized (connection) {
            while (startPos < len) {
                // Each attempt waits up to 500 ms.
                int nSent = connection.bulkTransfer(endpoint, data, startPos, len - startPos, 500);
                // The offset moves only on a positive count; a failed or timed-out transfer is
                // logged and ends the send, so an unplugged device does not keep the lock.
                if (nSent > 0) {
                    startPos += nSent;
                    Log.d(LOG_TAG, "Bulk transfer sent " + nSent + " bytes on Endpoint " + endpoint.getEndpointNumber());
                } else {
                    Log.w(LOG_TAG, "Bulk Transfer Failed on Endpoint " + endpoint.getEndpointNumber());
                    break;
                }
            }
        }
    }

    public void sendDataToDevice(byte[] data, ProtocolType protocolType) {

        if (isSimulated) {
            //If in Simulated Mode
            switch (protocolType) {
                // In simulated mode only configuration data goes to the native side; FileIO and
                // frame data are dropped.
                case CONFIGURATION:
                    sendConfigDataToSimulatedDevice(data);
                    break;
                case FILEIO:
                    break;
                case FRAME:
                    break;
            }
        } else {
            //If not in Simulated Mode
            final UsbEndpoint destinationEndpoint;
            switch (protocolType) {
                case CONFIGURATION:
                    destinationEndpoint = configWriteEndpoint;
                    break;
                case FILEIO:
                    destinationEndpoint = fileioWriteEndpoint;
                    break;
                default:
                    // FRAME has no OUT endpoint, so frame data cannot be sent to the device.
                    Log.w(LOG_TAG, "Attempted to send data on knosupported protocol!");
                    return;
            }
            sendData(destinationEndpoint, data, data.length);
        }
    }

    public void sendConfigData(byte[] data) {
        sendDataToDevice(data, ProtocolType.CONFIGURATION);
    }

    public void sendFileioData(byte[] data) {
        sendDataToDevice(data, ProtocolType.FILEIO);
    }

    native void sendConfigDataToSimulatedDevice(byte[] data);

    /**
     * Returns all resources associated with a UsbCommunicator. {@link Delegate} callbacks will terminate after this method is called.
     */
    @Override
    public void close() {
        // While connected, pause() stops the poll loop, join() waits for it to exit, and only then
        // is the connection closed. After a pause, or without a connect, only the connection is
        // closed; the simulated constructor leaves none.
        if (connected) {
            pause();
            try {
                pollThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                pollThread = null;
            }
            connection.close();
            mDelegate.onCommunicationAvailabilityChange(false);
            Log.d(LOG_TAG, "Connection closed.");
        } else if (null != connection) {
            connection.close();
        }

    }

    /**
     * Stops the live image stream and associated polling thread with this UsbCommunicator, and terminates FileIO communication. No further
     * {@link Delegate} callbacks will happen.
     */
    public void pause() {
        if (connected) {
            /*This block ensures that the current polling iteration is finished
            before the requests are cancelled*/
            synchronized (configReadRequest) {
                stopFrames();
                stopCommunication(ProtocolType.FILEIO);
                connected = false;
                // connected is already false, so when requestWait hands back a cancelled request
                // the poll loop breaks instead of re-queuing it; close() relies on this to let its
                // join() finish.
                configReadRequest.cancel();
                configBuffer.clear();
                fileioReadRequest.cancel();
                fileBuffer.clear();
                frameReadRequest.cancel();
                frameBuffer.clear();
            }
            if (mDelegate != null) {
                mDelegate.onCommunicationAvailabilityChange(false);
            }
        }
    }

    private void startFrames() {
        startCommunication(ProtocolType.FRAME);
    }

    private void stopFrames() {
        stopCommunication(ProtocolType.FRAME);
    }

    private void startCommunication(final ProtocolType communicationProtocol) {
        toggleCommunication(communicationProtocol, true);
    }

    private void stopCommunication(final ProtocolType communicationProtocol) {
        toggleCommunication(communicationProtocol, false);
    }

    private void toggleCommunication(final ProtocolType protocolType, boolean starting) {
        // In simulated mode there is no connection, so starting or stopping does nothing and the
        // expect flags stay unchanged.
        if (!isSimulated) {
            final int interfaceNumber;
            switch (protocolType) {
                case CONFIGURATION:
                    Log.w(LOG_TAG, "Configuration Protocol cannot be started or stopped.");
                    return;
                case FILEIO:
                    // FileIO is interface 1 and frames are interface 2; starting selects alternate
                    // setting 1 and stopping selects setting 0.
                    interfaceNumber = 1;
                    // The expect flag is set before the control transfer, and a failed transfer is
                    // only logged, so the flag can disagree with the device.
                    expectFileData = starting;
                    break;
                case FRAME:
                    interfaceNumber = 2;
                    expectFrameData = starting;
                    break;
                default:
                    return;
            }
            synchronized (connection) {
                int value = starting ? 1 : 0;
                // Request type 0x01: host-to-device standard request addressed to an interface
                int result = connection.controlTransfer(0x01,
                        SET_INTERFACE, value, interfaceNumber, null, 0, CTRL_TRANSFER_TIMEOUT);
                Log.d(LOG_TAG, "Result from control transfer: " + result);
            }
        }
    }

    public void connect() {
        if (!connected) {
            // Set before the poll thread starts, since the loop runs only while this is true.
            connected = true;
            mDelegate.onCommunicationAvailabilityChange(true);
            // FileIO and frames are both started here, so frame reads are handed on.
            startCommunication(ProtocolType.FILEIO);
            startFrames();
            pollEndpoints();
        }
    }

    public enum ProtocolType {
        /**
         * Each value is a single distinct bit.
         */
        CONFIGURATION((byte) 0x01),
        FILEIO((byte) 0x02),
        FRAME((byte) 0x04);
        private final byte value;

        ProtocolType(byte value) {
            this.value = value;
        }

        byte getValue() {
            return value;
        }
    }

    /**
     * For simulated devices. DO NOT USE this contructor unless you know what you are doing.
     *
     * @param usbDelegate A reference to the usbDelegate to be used for method reports and data transfers.
     */
    public UsbCommunicator(Delegate usbDelegate) {
        // No connection, endpoints or requests are set up here; sending and toggling take their
        // simulated paths.
        Log.i(LOG_TAG, "Simulated device constructor");
        mDelegate = usbDelegate;
        isSimulated = true;
    }
}
