/*
 * Covers project management through the drawer at positions 1 new, 2 load and 4 setup. A new
 * project becomes current, and the project screen shows its empty state. Empty and duplicate names
 * are refused. A project can be loaded from the list, and removal asks for confirmation. Setup
 * edits the current project. Each test starts the app afresh and expects the project store and the
 * current project to begin empty.
 */
package com.melvevik.cell.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void newProjectBecomesCurrent() throws Exception {
        MainActivity a = App.start();
        long before = System.currentTimeMillis() / 1000;
        App.newProject(a, "Bridge", true);
        Project p = a.projectDS.getAllProjects().get(0);
        // Dates are in seconds, so the create date must fall within 5 seconds of the test's own
        // reading.
        assertTrue(p.getTC() && p.getCreateDate() >= before && p.getCreateDate() <= before + 5);
        assertEquals("Bridge", text(a, R.id.project_name));
        assertFalse(a.newProjectFragment.isAdded());
        assertEquals(View.VISIBLE, a.findViewById(R.id.project_main_layout).getVisibility());
        // A new project has no samples, so the next point number is 1 and no potential is shown.
        assertEquals("1", text(a, R.id.project_sample_sequence));
        assertEquals("n/a", text(a, R.id.project_sample_potential));
        assertEquals("0 samples, last number 0", text(a, R.id.project_total_sample));

        App.drawer(a, 1);
        // Cancel closes the form without storing, so the count stays at 1.
        App.click(a.newProjectFragment.getView(), "Cancel");
        assertFalse(a.newProjectFragment.isAdded());
        assertEquals(1, a.projectDS.count());
    }

    @Test
    public void newProjectRefusesEmptyAndTakenNames() throws Exception {
        MainActivity a = App.start();
        App.newProject(a, "Bridge", false);
        // "  " trims to empty, so the empty-name message is shown.
        App.newProject(a, "  ", false);
        assertEquals("Please enter a project name.", ShadowToast.getTextOfLatestToast());
        // The same name again is refused as taken, and the form stays open.
        App.newProject(a, "Bridge", false);
        assertEquals("A project with this name already exists.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.newProjectFragment.isAdded());
        assertEquals(1, a.projectDS.count());
    }

    @Test
    public void loadListsProjectsAndMakesTheTappedOneCurrent() throws Exception {
        MainActivity a = App.start();
        App.newProject(a, "Pier", false);
        App.newProject(a, "Bridge", false);
        Project pier = a.projectDS.getAllProjects().get(0);
        // Pier was created first and is given the oldest possible update date, and it is still
        // expected in row 0.
        pier.setUpdateDate(1);
        a.projectDS.update(pier);
        App.drawer(a, 2);
        ListView list = ((LoadProjectFragment) a.loadProjectFragment).getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Pier", ((TextView) row.findViewById(R.id.project_row_name)).getText().toString());
        // The row shows the create date, stored in seconds, formatted as day/month/year and
        // hours:minutes.
        String date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(pier.getCreateDate() * 1000L);
        assertEquals(date, ((TextView) row.findViewById(R.id.project_row_date)).getText().toString());

        list.performItemClick(row, 0, 0);
        App.idle();
        assertEquals("Pier", text(a, R.id.project_name));
        assertEquals(pier.getId(), MainActivity.currentProject.getId());
        // Loading sets a fresh update date, so it is no longer the 1 set above.
        assertTrue(a.projectDS.getById(pier.getId()).getUpdateDate() >= pier.getCreateDate());
        assertFalse(a.loadProjectFragment.isAdded());
    }

    @Test
    public void removeAsksFirst() throws Exception {
        MainActivity a = App.start();
        App.newProject(a, "Pier", false);
        App.drawer(a, 2);
        ListView list = ((LoadProjectFragment) a.loadProjectFragment).getListView();
        // The same remove button view is tapped twice, once to cancel and once to confirm.
        View remove = list.getAdapter().getView(0, null, list).findViewById(R.id.project_row_remove_btn);
        remove.performClick();
        // Negative cancels the removal; after positive, both the store and the list adapter are
        // empty.
        App.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, a.projectDS.count());
        remove.performClick();
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, a.projectDS.count());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void setupEditsTheCurrentProject() throws Exception {
        MainActivity a = App.start();
        App.newProject(a, "Pier", false);
        App.newProject(a, "Bridge", true);
        App.drawer(a, 4);
        View form = a.configFragment.getView();
        EditText name = (EditText) form.findViewById(R.id.project_form_name);
        assertEquals("Bridge", name.getText().toString());
        assertTrue(((CheckBox) form.findViewById(R.id.project_form_tc)).isChecked());

        // Renaming to another project's name is refused.
        name.setText("Pier");
        App.click(form, "Save");
        assertEquals("A project with this name already exists.", ShadowToast.getTextOfLatestToast());
        // Keeping the project's own name is accepted, so the taken check leaves out the current
        // project.
        name.setText("Bridge");
        ((EditText) form.findViewById(R.id.project_form_description)).setText("north side");
        App.click(form, "Save");
        assertEquals("north side", a.projectDS.getById(MainActivity.currentProject.getId()).getDescription());
        assertFalse(a.configFragment.isAdded());

        App.drawer(a, 4);
        ((EditText) a.configFragment.getView().findViewById(R.id.project_form_name)).setText("Dock");
        // A rename to a free name also updates the title on the project screen.
        App.click(a.configFragment.getView(), "Save");
        assertEquals("Dock", text(a, R.id.project_name));
        App.drawer(a, 4);
        ((EditText) a.configFragment.getView().findViewById(R.id.project_form_name)).setText("Wharf");
        // Cancel leaves the stored name as it was.
        App.click(a.configFragment.getView(), "Cancel");
        assertEquals("Dock", a.projectDS.getById(MainActivity.currentProject.getId()).getName());
    }
}
