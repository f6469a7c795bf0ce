/*
 * Drives sample recording end to end. A SensorStandIn connects through the scan flow and sends ADC
 * and temperature readings. The store button records them for the current project, and prev, next
 * and the point number field move between samples. Once the current number holds a sample, the
 * store button shows a change-point icon. Tapping it then opens a QuickAction popup offering
 * Return, Replace and Delete.
 */
package com.melvevik.cell.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SamplesTest {
    private MainActivity a;
    private SensorStandIn sensor;

    @Before
    public void setUp() throws Exception {
        a = App.start();
        // The scan list shows this name and address, and connect picks row 0.
        sensor = new SensorStandIn("Cell 7", "00:11:22:AA:BB:CC");
    }

    @After
    public void tearDown() {
        // A disconnect timer may still be running after connect; cancelling it keeps it from
        // firing after the test.
        if (a.disconnectTimeout != null)
            a.disconnectTimeout.cancel();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void store(float mv) {
        // Sends the ADC reading first so the store tap records it.
        App.send(sensor, SensorAttributes.SENSOR_ADC, mv);
        a.findViewById(R.id.project_store_button).performClick();
        App.idle();
    }

    private int storeIcon() {
        // Tells record from change_point by the resource the button's background was created from.
        return shadowOf(a.findViewById(R.id.project_store_button).getBackground()).getCreatedFromResId();
    }

    private Sample sample(int number) {
        return a.sampleDS.getSample(MainActivity.currentProject.getId(), number);
    }

    @Test
    public void recordStoresLiveReadings() throws Exception {
        // Before any project exists, storing only shows a dialog.
        a.findViewById(R.id.project_store_button).performClick();
        assertEquals("No project selected. Create a new project or load one first.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        App.newProject(a, "Bridge", false);
        a.findViewById(R.id.project_store_button).performClick();
        // With a project but no sensor, a different dialog appears and nothing is stored.
        assertEquals("Sensor not connected.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, sample(1));

        App.connect(a, sensor);
        App.send(sensor, SensorAttributes.SENSOR_TEMPERATURE, 22f);
        ((EditText) a.findViewById(R.id.project_sample_comment)).setText("north pier");
        long before = System.currentTimeMillis() / 1000;
        store(300f);
        assertEquals("Sample stored", ShadowToast.getTextOfLatestToast());
        Sample s = sample(1);
        // The ADC reading is not stored as sent: 300 becomes -366.0 here and 400 becomes -466.0
        // below, so for these inputs the potential is -(reading + 66).
        assertEquals(-366.0f, s.getPotential(), 0);
        assertEquals(22.0f, s.getTemp(), 0);
        assertEquals("north pier", s.getComment());
        assertTrue(s.getSampleDate() >= before && s.getSampleDate() <= before + 5);
        // Once number 1 holds a sample, the store button shows change_point instead of record.
        assertEquals(R.drawable.change_point, storeIcon());
        assertEquals("1 samples, last number 1", text(R.id.project_total_sample));
    }

    @Test
    public void stepSavesCommentAndShowsStoredValues() throws Exception {
        App.newProject(a, "Bridge", false);
        App.connect(a, sensor);
        App.send(sensor, SensorAttributes.SENSOR_TEMPERATURE, 22f);
        store(300f);
        ((EditText) a.findViewById(R.id.project_sample_comment)).setText("edited");
        // Next writes the edited comment into the stored sample, then moves to number 2, which is
        // still empty.
        a.findViewById(R.id.project_next).performClick();
        assertEquals("edited", sample(1).getComment());
        assertEquals("2", text(R.id.project_sample_sequence));
        assertEquals("n/a", text(R.id.project_sample_potential));
        assertEquals(R.drawable.record, storeIcon());
        store(310f);
        ((EditText) a.findViewById(R.id.project_sample_sequence)).setText("5");
        store(320f);
        // Numbers 1, 2 and 5: three samples, the last one numbered 5.
        assertEquals("3 samples, last number 5", text(R.id.project_total_sample));

        ((EditText) a.findViewById(R.id.project_sample_sequence)).setText("1");
        // Typing a stored number shows that sample's potential, temperature and comment.
        assertEquals("-366.0 mV CSE", text(R.id.project_sample_potential));
        assertEquals("22.0 °C", text(R.id.project_sample_temperature));
        assertEquals("edited", text(R.id.project_sample_comment));
        // Prev at number 1 stays at 1.
        a.findViewById(R.id.project_prev).performClick();
        assertEquals("1", text(R.id.project_sample_sequence));
    }

    private void choose(String action) {
        a.findViewById(R.id.project_store_button).performClick();
        // On a stored number the store tap opens the popup instead of storing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        App.click(popup.getContentView(), action);
        assertFalse(popup.isShowing());
    }

    @Test
    public void changePointReturnsReplacesOrDeletes() throws Exception {
        App.newProject(a, "Bridge", false);
        App.connect(a, sensor);
        App.send(sensor, SensorAttributes.SENSOR_TEMPERATURE, 22f);
        ((EditText) a.findViewById(R.id.project_sample_comment)).setText("north pier");
        store(300f);
        // A new reading arrives, but Return leaves the stored potential as it was.
        App.send(sensor, SensorAttributes.SENSOR_ADC, 400f);
        choose("Return");
        assertEquals(-366.0f, sample(1).getPotential(), 0);

        // Replace stores the latest reading, 400 as -466.0, and keeps the comment.
        choose("Replace");
        assertEquals(-466.0f, sample(1).getPotential(), 0);
        assertEquals("north pier", sample(1).getComment());
        assertEquals("-466.0 mV CSE", text(R.id.project_sample_potential));

        // Delete removes the sample, clears the shown potential and turns the button back to
        // record.
        choose("Delete");
        assertEquals(null, sample(1));
        assertEquals("n/a", text(R.id.project_sample_potential));
        assertEquals(R.drawable.record, storeIcon());
    }
}
