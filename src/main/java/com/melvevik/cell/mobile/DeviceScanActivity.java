/*
 * Picker for a Bluetooth LE device. onCreate checks for an enabled adapter and requests the scan
 * permissions. onRequestPermissionsResult starts the scan only when every permission is granted.
 * The scan callback adds each newly seen address to mDevices on the UI thread. A tap stops the
 * scan and returns that row's map as result extras, because the map keys double as the extra
 * names. A missing adapter or a refused permission shows a toast and finishes.
 */
package com.melvevik.cell.mobile;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans for Bluetooth LE devices and lists each one once by name and address; a tap returns the
 * device to the caller as MainActivity.EXTRAS_DEVICE_NAME and EXTRAS_DEVICE_ADDRESS.
 */
public class DeviceScanActivity extends ListActivity {

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds one map per device, keyed by the two EXTRAS names. The adapter binds those keys to the
     * two text lines, and the tap handler copies them into the result.
     */
    private final List<Map<String, String>> mDevices = new ArrayList<>();
    private SimpleAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        // Finishing here leaves mListAdapter null. onDestroy checks it before touching
        // mBluetoothAdapter, which may be null on this path.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            notAvailable();
            return;
        }
        mListAdapter = new SimpleAdapter(this, mDevices, android.R.layout.simple_list_item_2,
                new String[]{MainActivity.EXTRAS_DEVICE_NAME, MainActivity.EXTRAS_DEVICE_ADDRESS},
                new int[]{android.R.id.text1, android.R.id.text2});
        setListAdapter(mListAdapter);
        // Scanning needs the Bluetooth permissions from Android 12 on, location before it.
        ActivityCompat.requestPermissions(this, Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array passes this loop and starts the scan.
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED) {
                notAvailable();
                return;
            }
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mListAdapter != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The scan stops before the result is sent, so no more rows are added after the choice.
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        Intent data = new Intent();
        // Copies both the name and the address entries into the result intent.
        for (Map.Entry<String, String> e : mDevices.get(position).entrySet())
            data.putExtra(e.getKey(), e.getValue());
        setResult(RESULT_OK, data);
        finish();
    }

    private void notAvailable() {
        Toast.makeText(this, R.string.bluetooth_not_available, Toast.LENGTH_SHORT).show();
        finish();
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results may come on a Bluetooth thread; the list changes on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This linear search by address gives a device that advertises repeatedly only
                    // one row.
                    for (Map<String, String> row : mDevices)
                        if (row.get(MainActivity.EXTRAS_DEVICE_ADDRESS).equals(device.getAddress()))
                            return;
                    Map<String, String> row = new HashMap<>();
                    String name = device.getName();
                    // A missing or empty name shows the unknown-device string, and that same
                    // string is returned as the name.
                    row.put(MainActivity.EXTRAS_DEVICE_NAME, name == null || name.isEmpty() ? getString(R.string.unknown_device) : name);
                    row.put(MainActivity.EXTRAS_DEVICE_ADDRESS, device.getAddress());
                    mDevices.add(row);
                    // The adapter reads mDevices directly, so a notify is enough to show the new
                    // row.
                    mListAdapter.notifyDataSetChanged();
                }
            });
        }
    };
}
