/*
 * Runs the real activities under Robolectric. start resets static state and carries the splash
 * screen into MainActivity. The other helpers tap drawer rows, views by their text, dialog
 * buttons, and the Bluetooth scan flow. Almost every helper ends with idle, so queued main-looper
 * work has run before the test checks anything. Sensor traffic goes through a SensorStandIn, whose
 * advertise and send calls feed the scan screen and the connected screen.
 */
package com.melvevik.cell.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Test helper: starts the app as Android does and taps through it as a user would.
 */
public class App {

    /**
     * SplashActivity, the splash time, then the MainActivity it started, set up. Statics start
     * afresh, as in a new process.
     */
    public static MainActivity start() throws Exception {
        // These statics would otherwise carry a project or a connection from one test into the
        // next in the same JVM.
        MainActivity.currentProject = null;
        MainActivity.mConnected = false;
        // The fragment trackers are private, so reflection sets both back to 0.
        for (String name : new String[]{"currentOpenedFragment", "lastOpenedFragment"}) {
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(null, 0);
        }
        // FileProvider keeps its path roots in a static map; clearing it makes each test resolve
        // them afresh.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next;
        // Polls for the activity the splash screen starts: 100 tries at 50 ms wait about 5 seconds
        // at most.
        for (int i = 0; (next = shadowOf(splash).getNextStartedActivity()) == null && i < 100; i++)
            Thread.sleep(50);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the drawer row at this list position.
     */
    public static void drawer(MainActivity a, int position) {
        ListView list = (ListView) a.findViewById(R.id.left_drawer);
        // Positions used by the tests: 1 new project, 2 load, 4 setup, 7 connect.
        shadowOf(list).performItemClick(position);
        idle();
    }

    /**
     * Taps the first view under root that shows this text.
     */
    public static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view shows the text; when several do, only the
        // first found is tapped.
        found.get(0).performClick();
        idle();
    }

    /**
     * Presses a button of the latest alert dialog, e.g. AlertDialog.BUTTON_POSITIVE.
     */
    public static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /**
     * The scan screen MainActivity asked for, started as Android would.
     */
    public static DeviceScanActivity scan(MainActivity a) {
        // Uses the very intent MainActivity passed to startActivityForResult, so the scan screen
        // sees its extras and the result can be routed back.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DeviceScanActivity.class, request).setup().get();
    }

    public static void returnFrom(MainActivity a, Activity s) {
        // Delivers the scan screen's result code and data to MainActivity under the original
        // request, as the system does after finish.
        shadowOf(a).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        idle();
    }

    /**
     * Connect in the drawer, the scan permissions granted, the sensor picked from the list.
     */
    public static DeviceScanActivity connect(MainActivity a, SensorStandIn sensor) {
        DeviceScanActivity s = pick(a, sensor);
        returnFrom(a, s);
        return s;
    }

    /**
     * As connect, but the scan screen's result is not yet handed back.
     */
    public static DeviceScanActivity pick(MainActivity a, SensorStandIn sensor) {
        // Bluetooth is switched on in the shadow before connect is tapped at drawer position 7.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        drawer(a, 7);
        DeviceScanActivity s = scan(a);
        ShadowActivity.PermissionsRequest p = shadowOf(s).getLastRequestedPermission();
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested permission
        // is answered as granted.
        s.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[p.requestedPermissions.length]);
        // The sensor advertises again and again; the list shows it once.
        sensor.advertise();
        sensor.advertise();
        idle();
        // Row 0 is the sensor, the only device advertising.
        shadowOf(s.getListView()).performItemClick(0);
        return s;
    }

    /**
     * The sensor notifies a reading, encoded as it sends them.
     */
    public static void send(SensorStandIn sensor, String uuid, float value) {
        // The value goes out as the 4 bytes of a little-endian float, so 1.0f is sent as 00 00 80
        // 3F.
        sensor.send(uuid, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array());
        idle();
    }

    public static void newProject(MainActivity a, String name, boolean tc) {
        drawer(a, 1);
        // Drawer position 1 adds newProjectFragment, so its view exists only after that tap.
        View form = a.newProjectFragment.getView();
        ((EditText) form.findViewById(R.id.project_form_name)).setText(name);
        ((CheckBox) form.findViewById(R.id.project_form_tc)).setChecked(tc);
        // Save is found by its label text, so this depends on the button reading "Save".
        click(form, "Save");
    }
}
