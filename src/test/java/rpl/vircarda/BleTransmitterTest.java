/*
 * Exercises BleTransmitter's public calls on Robolectric's Bluetooth shadows. The test turns on LE
 * support and the adapter, initializes the transmitter with a device name and starts advertising.
 * It then takes the private GATT server to act as a reader that writes to the characteristic and
 * acknowledges each notification. Every status the TransferListener reports goes into one list,
 * which the test reads both for the latest status and to know when the chunked transfer has ended.
 */
package rpl.vircarda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.ble.BleTransmitter;

/** BleTransmitter has no caller in the app: its public calls, against Robolectric's Bluetooth shadows. */
@RunWith(AppTestRunner.class)
public class BleTransmitterTest {
    /**
     * The service UUID expected both in the advertisement and on the GATT server.
     */
    private static final UUID SERVICE = UUID.fromString("0000713d-0000-1000-8000-00805f9b34fb");

    @Test
    public void advertisesThenSendsTheCardToAReaderInChunks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shadows are set to report LE support, an enabled adapter and multiple-advertisement
        // support before initialize runs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        List<String> seen = new ArrayList<>();
        BleTransmitter ble = new BleTransmitter();
        ble.setListener(new BleTransmitter.TransferListener() {
            public void onStatus(String status) {
                seen.add(status);
            }

            public void onTransferComplete() {
                seen.add("complete");
            }

            public void onDataReceived(BluetoothDevice remoteDevice, String data) {
                seen.add("received " + data + " from " + remoteDevice.getAddress());
            }
        });

        // On this path initialize returns 0 and renames the adapter to the given string.
        assertEquals(0, ble.initialize(app, "CSCS-QR-100234"));
        assertEquals("CSCS-QR-100234", adapter.getName());
        ble.startAdvertising();
        // Idling the main looper runs the queued callbacks, so the first status has reached the
        // listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ready for bluetooth transfer...", seen.get(0));
        assertEquals(List.of(new ParcelUuid(SERVICE)), shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids());

        // The GATT server is read from the private field so the test can drive its callbacks as a
        // remote reader would.
        Field field = BleTransmitter.class.getDeclaredField("gattServer");
        field.setAccessible(true);
        BluetoothGattServer server = (BluetoothGattServer) field.get(ble);
        ShadowBluetoothGattServer gatt = shadowOf(server);
        BluetoothGattCharacteristic data = server.getService(SERVICE).getCharacteristics().get(0);
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        // Request id 1, not a prepared write, response needed, offset 0, value "send"; the
        // listener should get the text and the reader's address.
        gatt.notifyOnCharacteristicWriteRequest(reader, 1, data, false, true, 0, "send".getBytes(StandardCharsets.UTF_8));
        assertEquals("received send from 00:11:22:33:AA:BB", seen.get(seen.size() - 1));

        byte[] card = "{\"serialNumber\":\"CSCS0001000001\",\"name\":\"Alan\"}".getBytes(StandardCharsets.UTF_8);
        List<byte[]> sent = new ArrayList<>();
        ble.transferData(card);
        // Each pass copies the characteristic's current chunk, then reports that notification as
        // sent, which moves the transmitter on, until "complete" arrives.
        while (!seen.contains("complete")) {
            sent.add(data.getValue());
            gatt.getGattServerCallback().onNotificationSent(reader, BluetoothGatt.GATT_SUCCESS);
        }
        // The card is 47 bytes, so it is sent as chunks of 20, 20 and 7 bytes followed by one
        // empty chunk: 4 notifications.
        assertEquals(4, sent.size());
        assertArrayEquals(Arrays.copyOfRange(card, 0, 20), sent.get(0));
        assertArrayEquals(Arrays.copyOfRange(card, 20, 40), sent.get(1));
        assertArrayEquals(Arrays.copyOfRange(card, 40, card.length), sent.get(2));
        assertEquals(0, sent.get(3).length);
        assertTrue(seen.contains("Transfer complete"));

        ble.stopAdvertising();
        ble.release();
        // After release, the last status reported is an empty string.
        assertEquals("", seen.get(seen.size() - 1));
        assertTrue(gatt.isClosed());
    }
}
