/*
 * The constructor registers a GATT connection interceptor that builds both services on each
 * connection, keeps the GATT handle and reports the connection; send relies on that handle and
 * service, so nothing is notified before a connection, and a characteristic reaches the app only
 * after the app has written the enable-notification value to its descriptor.
 */
package com.melvevik.cell.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;

/**
 * Test-only stand-in for the sensor device under Robolectric, built on its Bluetooth shadows. It
 * shows itself to running LE scans, answers a GATT connection with the sensor service and the
 * device-information service, and notifies values the caller has already encoded; it computes
 * nothing for the app.
 */
public class SensorStandIn {

    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattService sensor;

    public SensorStandIn(String name, final String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            ShadowBluetoothGatt shadow = shadowOf(g);
            sensor = new BluetoothGattService(UUID.fromString(SensorAttributes.SENSOR_SERVICE),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (String uuid : new String[]{SensorAttributes.SENSOR_ADC, SensorAttributes.SENSOR_TEMPERATURE,
                    SensorAttributes.SENSOR_BATTERY, SensorAttributes.SENSOR_CHARGE}) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                c.addDescriptor(new BluetoothGattDescriptor(CCC,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                sensor.addCharacteristic(c);
                shadow.allowCharacteristicNotification(c);
            }
            BluetoothGattService info = new BluetoothGattService(UUID.fromString(SensorAttributes.SERVICE_DEVICE_INFO),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic firmware = new BluetoothGattCharacteristic(
                    UUID.fromString(SensorAttributes.FIRMWARE_VERSION),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            firmware.setValue("1.0");
            info.addCharacteristic(firmware);
            shadow.addDiscoverableService(sensor);
            shadow.addDiscoverableService(info);
            gatt = g;
            shadow.notifyConnection(address);
        });
    }

    /**
     * Delivers this device to every LE scan that is running.
     */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback :
                shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
            callback.onLeScan(device, -60, new byte[0]);
    }

    /**
     * Notifies the value as the sensor does: only while connected and once the app has enabled
     * notifications of that characteristic.
     */
    public void send(String characteristicUuid, byte[] value) {
        if (gatt == null || !shadowOf(gatt).isConnected())
            return;
        BluetoothGattCharacteristic c = sensor.getCharacteristic(UUID.fromString(characteristicUuid));
        if (!Arrays.equals(c.getDescriptor(CCC).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
            return;
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
    }
}
