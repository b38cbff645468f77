/*
 * Runs a BLE peripheral that advertises a GATT service and pushes a byte payload to one connected
 * reader as a series of characteristic notifications. initialize opens the GATT server and builds
 * the advertising settings, and startAdvertising makes the device discoverable under the given
 * name. The first device to write to the characteristic becomes remoteDevice. transferData then
 * splits the payload into 20-byte chunks, and each onNotificationSent callback calls sendNextChunk
 * to send the next one, so chunks and chunkIndex are shared between the caller and the GATT
 * callbacks. A listener must be set before advertising or transferring, because most status
 * updates call it without a null check.
 */
package app.ble;

import app.cards.util.PayloadEncoder;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleTransmitter
{
    /**
     * Payload bytes per notification; also the length of every chunk row, including a zero-padded
     * last one.
     */
    private final int chunkSize = 20;
    AdvertiseSettings.Builder settingsBuilder;
    AdvertiseData.Builder dataBuilder;
    TransferListener listener;
    BluetoothAdapter adapter;
    BluetoothManager manager;
    BluetoothGattServer gattServer;
    /**
     * Chunks of the current payload; chunkIndex counts past chunks.length by two extra steps, one
     * to send the end marker and one to report completion.
     */
    private byte[][] chunks;
    private int chunkIndex;
    BluetoothLeAdvertiser advertiser;
    BluetoothGattCharacteristic characteristic;
    /**
     * Reader that claimed the transfer by writing to the characteristic; null while idle, and
     * cleared on completion or when that reader disconnects.
     */
    BluetoothDevice remoteDevice;

    /**
     * Installs a primary service with one readable, writable and notifiable characteristic, and
     * keeps that characteristic in the field so notifications can target it.
     */
    private void setupService()
    {
        if (gattServer == null)
            return;
        UUID serviceUuid = UUID.fromString("0000713d-0000-1000-8000-00805f9b34fb");
        // Removing a service already registered under this UUID keeps repeated initialize calls
        // from hosting it twice.
        BluetoothGattService oldService = gattServer.getService(serviceUuid);
        if (oldService != null)
            gattServer.removeService(oldService);
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        int props = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString("0000713e-0000-1000-8000-00805f9b34fb"), props, permissions);
        byte[] bytes = new byte[1];
        bytes[0] =  0;
        // The initial value is a single zero byte until the first notification overwrites it.
        characteristic.setValue(bytes);
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (!service.addCharacteristic(characteristic))
        {
            Log.d("BLE", "Failed to add QR code data characteristic");
            return;
        }
        // The field is set only after the characteristic has joined the service, so a failure
        // leaves the previous value (null on first run) in place.
        this.characteristic = characteristic;
        if (!gattServer.addService(service))
        {
            Log.d("BLE", "Failed to add QR code data service to Gatt server");
            return;
        }
    }

    /**
     * Splits source into ceil(length / chunksize) rows of exactly chunksize bytes, and a short
     * tail is copied into the last row, whose remaining bytes stay zero. For example, 45 bytes
     * with size 20 gives 3 rows, the last holding 5 data bytes and then 15 zeros; an empty source
     * gives no rows.
     */
    private static byte[][] splitIntoChunks(byte[] source, int chunksize)
    {
        int rows = (int)Math.ceil(source.length / (double)chunksize);
        int cols = chunksize;
        byte[][] ret = new byte[rows][cols];
        int start = 0;
        for (int i = 0; i < ret.length; i++)
        {
            int next = start + chunksize;
            if (next > source.length)
                System.arraycopy(source, start, ret[i], 0, source.length - start);
            else
                System.arraycopy(source, start, ret[i], 0, chunksize);
            start = next;
        }
        return ret;
    }

    public static boolean isBluetoothEnabled()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return false;
        return adapter.isEnabled();
    }

    /**
     * Advances the send state by one step per call: indices 0 to n-1 send chunks, index n sends an
     * empty buffer as the end marker, index n+1 reports completion, and any later call only logs.
     * With two chunks, transferData sends chunk 0, then three onNotificationSent callbacks send
     * chunk 1, send the empty buffer and finally trigger onTransferComplete.
     */
    private void sendNextChunk()
    {
        if (chunks.length > chunkIndex)
        {
            // Percentage of chunks already sent, e.g. chunkIndex 1 of 4 gives 25.0.
            double progress = ((double)chunkIndex / chunks.length) * 100.0;
            Log.d("BLE", "Sending (" + Double.valueOf(progress).toString() + "%)");
            listener.onStatus("Transferring...");
            // Only the last chunk is passed through PayloadEncoder.encode before sending; earlier
            // chunks go out raw.
            if (chunks.length == (chunkIndex + 1))
            {
                byte[] finalBuffer = PayloadEncoder.encode(chunks[chunkIndex]);
                notifyDevice(remoteDevice, characteristic, finalBuffer);
                chunkIndex++;
            }
            else
            {
                notifyDevice(remoteDevice, characteristic, chunks[chunkIndex]);
                chunkIndex++;
            }
        }
        else if (chunks.length == chunkIndex)
        {
            Log.d("BLE", "No more dataJSON - send an empty buffer to signal end of transmission");
            byte[] endSignalBuffer = new byte[0];
            notifyDevice(remoteDevice, characteristic, endSignalBuffer);
            chunkIndex++;
        }
        else if ((chunks.length + 1) == chunkIndex)
        {
            Log.d("BLE", "Transfer completed");
            // Clearing remoteDevice lets the next writer claim a new transfer.
            remoteDevice = null;
            listener.onStatus("Transfer complete");
            listener.onTransferComplete();
        }
        else
            Log.d("BLE", "WARNING !!! - request to send more dataJSON when there isn't any");
    }

    /**
     * Stops advertising, closes the GATT server and drops the cached builders, adapter and manager
     * so that a later initialize rebuilds them; listener, characteristic and remoteDevice are
     * kept.
     */
    public void release()
    {
        if (advertiser != null)
            stopAdvertising();
        if (gattServer != null)
            gattServer.close();
        gattServer = null;
        if (dataBuilder != null)
            dataBuilder = null;
        if (settingsBuilder != null)
            settingsBuilder = null;
        if (adapter != null)
            adapter = null;
        if (manager != null)
            manager = null;
    }

    /**
     * Sets up each Bluetooth object only when its field is null, so a repeat call skips the checks
     * already passed and only reinstalls the service and adds the service UUID to the advertising
     * data. Returns 0 on success, or a negative code for the first step that failed: -1 no
     * BluetoothManager, -2 no BLE feature, -3 no multiple advertisement support, -4 GATT server
     * not opened, -5 no default adapter.
     */
    public int initialize(Context context, String qrCode)
    {
        if (manager == null)
        {
            manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null)
                return -1;
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                return -2;
        }
        if (adapter == null)
        {
            adapter = manager.getAdapter();
            if (!adapter.isMultipleAdvertisementSupported())
                return -3;
        }
        if (settingsBuilder == null)
        {
            settingsBuilder = new AdvertiseSettings.Builder();
            settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            settingsBuilder.setConnectable(true);
            settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        }
        if (dataBuilder == null)
        {
            dataBuilder = new AdvertiseData.Builder();
            // The adapter name is set to qrCode and advertised through setIncludeDeviceName, so
            // scanners see this string as the device name.
            adapter.setName(qrCode);
            dataBuilder.setIncludeDeviceName(true);
        }
        if (gattServer == null)
        {
            // serverCallback is registered here, so write requests, disconnects and
            // notification-sent events arrive only after this call.
            gattServer = manager.openGattServer(context, serverCallback);
            if (gattServer == null)
                return -4;
        }
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt == null)
            return -5;
        setupService();
        ParcelUuid compactUuid = new ParcelUuid(UUID.fromString("0000713d-0000-1000-8000-00805f9b34fb"));
        dataBuilder.addServiceUuid(compactUuid);
        return 0;
    }

    /**
     * Sends data as a notification (confirm false, not an indication); completion comes back
     * through onNotificationSent, which drives the next chunk.
     */
    public void notifyDevice(BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] data)
    {
        characteristic.setValue(data);
        gattServer.notifyCharacteristicChanged(device, characteristic, false);
        Log.d("BLE", "Sent [" + new String(data) + "] to remote device");
    }


    public void setListener(TransferListener listener)
    {
        this.listener = listener;
    }

    /**
     * Needs a successful initialize first, since it uses the adapter and both builders; it returns
     * silently if the adapter or advertiser is missing, and the outcome arrives later in
     * advertiseCallback.
     */
    public void startAdvertising()
    {
        if (adapter == null)
            return;
        if (advertiser == null)
            advertiser = adapter.getBluetoothLeAdvertiser();
        // If the advertiser remained null, there was a problem
        if (advertiser == null)
            return;
        advertiser.startAdvertising(settingsBuilder.build(), dataBuilder.build(), advertiseCallback);
    }


    /**
     * Does nothing unless a reader has claimed the session through a write request. Resets
     * chunkIndex and sends the first step, and later steps follow from onNotificationSent; an
     * empty payload goes straight to the end marker.
     */
    public void transferData(byte[] dataJSON)
    {
        if (remoteDevice == null)
            return;
        chunkIndex = 0;
        chunks = splitIntoChunks(dataJSON, chunkSize);
        Log.d("BLE", "Starting transfer of " + String.valueOf(dataJSON.length) + " bytes using " + String.valueOf(chunks.length) + " buffers");
        listener.onStatus("Sending card to reader...");
        sendNextChunk();
    }


    public void stopAdvertising()
    {
        if (advertiser != null)
            advertiser.stopAdvertising(advertiseCallback);
        advertiser = null;
        listener.onStatus("");
    }

    /**
     * Receives status text, transfer completion and data written by a reader; it is called from
     * within the GATT and advertising callbacks.
     */
    public static interface TransferListener
    {
        void onStatus(String status);
        void onTransferComplete();
        void onDataReceived(BluetoothDevice remoteDevice, String data);
    }

    private AdvertiseCallback advertiseCallback = new AdvertiseCallback()
    {
        @Override
        public void onStartFailure(int errorCode)
        {
            Log.d("BLE", "ERROR - Advertising failed with error code: " + Integer.toString(errorCode));
            listener.onStatus("Bluetooth was unable to start");
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect)
        {
            Log.d("BLE", "Service successfully advertised");
            listener.onStatus("Ready for bluetooth transfer...");
        }
    };

    private final BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState)
        {
            // Only a clean disconnect of the device that holds the transfer resets remoteDevice;
            // state changes from other devices are ignored.
            if ((listener != null) && (status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothGatt.STATE_DISCONNECTED))
            {
                if ((remoteDevice != null) && remoteDevice.getAddress().equals(device.getAddress()))
                {
                    Log.d("BLE", "WARNING - Transfer connection closed - remote device has disconnected");
                    remoteDevice = null;
                    listener.onStatus("Reader has disconnected");
                }
            }
            super.onConnectionStateChange(device, status, newState);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value)
        {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            Log.d("BLE", "We have received a write request for one of our hosted characteristics");
            // The first writer claims the session; writes from any other device while one is
            // active get no response and no callback.
            if (remoteDevice != null)
            {
                Log.d("BLE", "WARNING: dataJSON subscription request made from another device while transferring dataJSON - this will be ignored");
                return;
            }
            remoteDevice = device;
            // The written bytes are echoed back in the response, then handed to the listener as a
            // String decoded with the platform default charset.
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            listener.onDataReceived(device, new String(value));
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status)
        {
            super.onNotificationSent(device, status);
            Log.d("BLE", "Notification has been sent");
            // Each completed notification triggers the next send step, which forms the chunk loop.
            sendNextChunk();
        }
    };

}
