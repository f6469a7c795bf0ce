/*
 * Bound service that owns one GATT connection to the sensor. Callers bind, call initialize and
 * then connect, and afterwards use readCharacteristic or setCharacteristicNotification followed by
 * waitIdle to wait for the answers. The GATT callback decodes incoming values into the public
 * fields and broadcasts an intent for each value and each connection change. mPending is guarded
 * by the service's monitor: each request raises it, and each matching callback or refused request
 * lowers it through answered, which wakes waitIdle. A connection state change resets it to zero,
 * and unbinding closes the connection.
 */
package com.melvevik.cell.mobile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the GATT connection to the sensor and broadcasts its events.
 * Value format: each reading is a little-endian 32-bit float (ADC in mV, temperature in degrees
 * C, battery in V); charge is one byte, non-zero while charging.
 */
public class BluetoothService extends Service {

    /**
     * readValue compares each incoming characteristic against these to choose the field it fills.
     */
    public static final UUID UUID_SENSOR_ADC = UUID.fromString(SensorAttributes.SENSOR_ADC);
    public static final UUID UUID_SENSOR_TEMPERATURE = UUID.fromString(SensorAttributes.SENSOR_TEMPERATURE);
    public static final UUID UUID_SENSOR_BATTERY = UUID.fromString(SensorAttributes.SENSOR_BATTERY);
    public static final UUID UUID_SENSOR_CHARGE = UUID.fromString(SensorAttributes.SENSOR_CHARGE);
    public static final UUID UUID_INTERNAL_FIRMWARE_VERSION = UUID.fromString(SensorAttributes.FIRMWARE_VERSION);
    // Client characteristic configuration: writing it tells the device to notify.
    private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * These are written on the GATT callback thread and read by bound clients. Each keeps its last
     * value, or 0, until a new reading arrives.
     */
    public double sensor_mv, sensor_temperature, sensor_battery;
    public boolean isCharging;

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * GATT requests issued and not yet answered by their callback; guarded by this.
     */
    private int mPending;

    /**
     * onBind hands this binder to local clients, so they can call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (mBluetoothGatt != null)
            mBluetoothGatt.close();
        mBluetoothGatt = null;
        return super.onUnbind(intent);
    }

    /**
     * Must return true before connect is called, because connect uses mBluetoothAdapter. It
     * returns false when the device has no Bluetooth manager or no adapter.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public void connect(String address, String name) {
        Log.i("BLE", "connect " + name + " " + address);
        // A new connection replaces the previous one.
        if (mBluetoothGatt != null)
            mBluetoothGatt.close();
        // autoConnect false makes a direct connection attempt, and mGattCallback receives every
        // event of this connection.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
    }

    public void disconnect() {
        mBluetoothGatt.disconnect();
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt.getServices();
    }

    /**
     * The request is counted before it is issued, so an answer arriving at once, even inside the
     * call, finds mPending already raised. A refused request is undone at once.
     */
    public synchronized void readCharacteristic(BluetoothGattCharacteristic c) {
        mPending++;
        if (!mBluetoothGatt.readCharacteristic(c))
            answered();
    }

    /**
     * Turns local delivery on or off, then writes the descriptor that tells the device. Only the
     * write is counted, and onDescriptorWrite answers it. c must carry the UUID_CCC descriptor;
     * otherwise getDescriptor returns null.
     */
    public synchronized void setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enabled) {
        mBluetoothGatt.setCharacteristicNotification(c, enabled);
        BluetoothGattDescriptor d = c.getDescriptor(UUID_CCC);
        d.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mPending++;
        if (!mBluetoothGatt.writeDescriptor(d))
            answered();
    }

    /**
     * Waits until every issued request has been answered; false when ms pass first. The callbacks
     * come on another thread, or (under a test host) inside the request call itself, so this
     * never waits for the calling thread.
     */
    public synchronized boolean waitIdle(int ms) {
        // The deadline is fixed once, so a wakeup for another answer shortens left instead of
        // restarting the wait. For example, with ms 500 and a wakeup after 200, it waits up to 300
        // more.
        long end = System.currentTimeMillis() + ms;
        try {
            for (long left = ms; mPending > 0 && left > 0; left = end - System.currentTimeMillis())
                wait(left);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller, then reports whether every request was
            // answered.
            Thread.currentThread().interrupt();
        }
        return mPending == 0;
    }

    /**
     * The count never goes below zero, so an answer that arrives after onConnectionStateChange has
     * cleared the count is absorbed.
     */
    private synchronized void answered() {
        if (mPending > 0)
            mPending--;
        notifyAll();
    }

    /**
     * Connection events pass null and get no extra.
     */
    private void broadcast(String action, String data) {
        Intent intent = new Intent(action);
        if (data != null)
            intent.putExtra("com.melvevik.cell.EXTRA_DATA", data);
        sendBroadcast(intent);
    }

    private void readValue(BluetoothGattCharacteristic c) {
        UUID uuid = c.getUuid();
        byte[] v = c.getValue();
        // Charge is a single byte, and any non-zero value means charging.
        if (uuid.equals(UUID_SENSOR_CHARGE)) {
            isCharging = v[0] != 0;
        } else if (!uuid.equals(UUID_INTERNAL_FIRMWARE_VERSION)) {
            double value = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getFloat();
            if (uuid.equals(UUID_SENSOR_ADC))
                sensor_mv = value;
            else if (uuid.equals(UUID_SENSOR_TEMPERATURE))
                sensor_temperature = value;
            else if (uuid.equals(UUID_SENSOR_BATTERY))
                sensor_battery = value;
        }
        // The UUID string tells receivers which value arrived. It is sent even for a
        // characteristic that matched none of the branches.
        broadcast("com.melvevik.cell.ACTION_DATA_AVAILABLE", uuid.toString());
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Requests of a lost connection are never answered.
            synchronized (BluetoothService.this) {
                mPending = 0;
            }
            // Discovery starts as soon as the connection is up, and its result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("com.melvevik.cell.ACTION_GATT_CONNECTED", null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast("com.melvevik.cell.ACTION_GATT_DISCONNECTED", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcast("com.melvevik.cell.ACTION_GATT_SERVICES_DISCOVERED", null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // A failed read leaves the fields unchanged but still counts as answered, so waitIdle
            // is not held up.
            if (status == BluetoothGatt.GATT_SUCCESS)
                readValue(c);
            answered();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            // Notifications are not requests, so they leave mPending alone.
            readValue(c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            answered();
        }
    };
}
