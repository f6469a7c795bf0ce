/*
 * Drives the main activity against a simulated Bluetooth sensor under Robolectric and checks what
 * the user sees: the probe and battery icons, the label of drawer row 7 and the project's
 * potential and temperature texts. Each test connects through App, feeds readings through send and
 * reads results back through the icon, text and sensorRow helpers, with connection state taken
 * from the static MainActivity.mConnected.
 */
package com.melvevik.cell.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ActionMenuItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {

    private MainActivity a;
    private SensorStandIn sensor;

    @Before
    public void setUp() throws Exception {
        sensor = new SensorStandIn("Cell 7", "00:11:22:AA:BB:CC");
        a = App.start();
    }

    @After
    public void tearDown() {
        // The watchdog is a real Timer; it must not fire into a later test.
        if (a.disconnectTimeout != null)
            a.disconnectTimeout.cancel();
    }

    private void send(String uuid, float value) {
        App.send(sensor, uuid, value);
    }

    /**
     * Gives the drawable resource id the item's icon was built from, so tests compare R.drawable
     * constants rather than pixels; an item not shown in the action bar makes findViewById return
     * null and the next line throw.
     */
    private int icon(int item) {
        // The action bar's view of that menu item.
        ActionMenuItemView v = a.getWindow().getDecorView().findViewById(item);
        return shadowOf(v.getItemData().getIcon()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String sensorRow() {
        ListView drawer = a.findViewById(R.id.left_drawer);
        return ((NavMenuItem) drawer.getAdapter().getItem(7)).getLabel();
    }

    @Test
    public void connectsToScannedSensorWithBluetoothOn() {
        // With the adapter off, the scan screen must toast and finish at once, and returning from
        // it must leave the app disconnected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(a).clickMenuItem(R.id.menu_probe_status);
        DeviceScanActivity off = App.scan(a);
        assertEquals("Bluetooth is off or not available.", ShadowToast.getTextOfLatestToast());
        assertTrue(off.isFinishing());
        App.returnFrom(a, off);
        assertFalse(MainActivity.mConnected);

        // The scan list must hold only this sensor; its name and address rows are joined with a
        // space so one assertion checks both.
        DeviceScanActivity s = App.connect(a, sensor);
        ListView list = s.getListView();
        assertEquals(1, list.getCount());
        TextView name = list.getChildAt(0).findViewById(android.R.id.text1);
        TextView address = list.getChildAt(0).findViewById(android.R.id.text2);
        assertEquals("Cell 7 00:11:22:AA:BB:CC", name.getText() + " " + address.getText());
        assertTrue(s.isFinishing());
        assertTrue(MainActivity.mConnected);
        assertEquals(R.drawable.probe_connected, icon(R.id.menu_probe_status));
        assertEquals("Disconnect", sensorRow());
    }

    @Test
    public void readingsShowPotentialWithAndWithoutCorrection() {
        // ADC 300 must read -372.5 here but -366.0 in Pier, created with false, a difference of
        // 6.5 at the temperature of 35 sent first; the sensor stays connected across the project
        // change.
        App.newProject(a, "Bridge", true);
        App.connect(a, sensor);
        send(SensorAttributes.SENSOR_TEMPERATURE, 35f);
        send(SensorAttributes.SENSOR_ADC, 300f);
        assertEquals("-372.5", text(R.id.project_real_potential));
        assertEquals("35.0", text(R.id.project_real_temperature));

        App.newProject(a, "Pier", false);
        send(SensorAttributes.SENSOR_ADC, 300f);
        assertEquals("-366.0", text(R.id.project_real_potential));
    }

    @Test
    public void batteryShowsFirstThenMeanOfFiveAndCharging() {
        App.connect(a, sensor);
        send(SensorAttributes.SENSOR_BATTERY, 3.9f);
        assertEquals(R.drawable.cell_battery_4, icon(R.id.menu_battery_status));
        // The icon must stay at level 4 through these; the five readings so far average 3.784,
        // while the last five after 3.66 below average 3.736, when level 2 is expected.
        for (float v : new float[]{3.80f, 3.78f, 3.74f, 3.70f})
            send(SensorAttributes.SENSOR_BATTERY, v);
        assertEquals(R.drawable.cell_battery_4, icon(R.id.menu_battery_status));
        send(SensorAttributes.SENSOR_BATTERY, 3.66f);
        assertEquals(R.drawable.cell_battery_2, icon(R.id.menu_battery_status));

        // Raw byte 1 goes straight to the charge characteristic, not through App.send's float
        // path; the next battery reading must then show the charging icon.
        sensor.send(SensorAttributes.SENSOR_CHARGE, new byte[]{1});
        send(SensorAttributes.SENSOR_BATTERY, 4.1f);
        assertEquals(R.drawable.cell_battery_charge, icon(R.id.menu_battery_status));
    }

    private void assertDisconnected() {
        assertFalse(MainActivity.mConnected);
        assertEquals(R.drawable.probe_not_connected, icon(R.id.menu_probe_status));
        assertEquals("Connect", sensorRow());
        assertEquals("--", text(R.id.project_real_potential));
    }

    @Test
    public void drawerItemDisconnects() {
        App.newProject(a, "Bridge", false);
        App.connect(a, sensor);
        send(SensorAttributes.SENSOR_ADC, 300f);
        App.drawer(a, 7);
        assertDisconnected();
    }

    @Test
    public void drawerItemDisconnectsBeforeAnyData() {
        App.newProject(a, "Bridge", false);
        // The scan result is delivered by hand and the main looper stepped one task at a time, at
        // most 20 tasks, stopping as soon as mConnected is set.
        DeviceScanActivity s = App.pick(a, sensor);
        shadowOf(a).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // Connected; the services, and so any data, have not come yet.
        for (int i = 0; i < 20 && !MainActivity.mConnected; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertNull(a.disconnectTimeout);
        App.drawer(a, 7);
        assertDisconnected();
    }

    @Test
    public void watchdogDisconnectsWhenNoDataArrives() throws Exception {
        App.newProject(a, "Bridge", false);
        App.connect(a, sensor);
        send(SensorAttributes.SENSOR_ADC, 300f);
        // Real sleeps, since the watchdog runs on wall time: half the timeout after the reading it
        // must still be connected, and the full timeout plus 1000 ms after it, which also covers
        // the millisecond integer halving may drop, it must have disconnected.
        Thread.sleep(MelvevikConfig.SENSOR_DISCONNECT_TIMEOUT / 2);
        App.idle();
        assertTrue(MainActivity.mConnected);
        Thread.sleep(MelvevikConfig.SENSOR_DISCONNECT_TIMEOUT / 2 + 1000);
        App.idle();
        assertDisconnected();
    }
}
