/*
 * Checks the first screen and the drawer actions of the main activity under Robolectric, each test
 * starting its own activity through App.start. Drawer rows are picked by position through
 * App.drawer and dialog buttons through App.press; rows used here are 1 for a new project, 4 for
 * setup, 7 for the sensor and 9 for the about dialog, whose buttons open the terms link and the
 * user manual.
 */
package com.melvevik.cell.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsMainScreenWithoutProject() throws Exception {
        MainActivity a = App.start();
        assertEquals("", ((TextView) a.findViewById(R.id.project_name)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.project_no_project).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.project_main_layout).getVisibility());
        // findViewsWithText matches contained text or content description, ignoring case, and adds
        // to the same list, so the total of 3 is what the three action items give.
        ArrayList<View> found = new ArrayList<>();
        for (String item : new String[]{"Battery", "Probe status", "Share"})
            a.getWindow().getDecorView().findViewsWithText(found, item, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(3, found.size());
    }

    /**
     * Lets the drawer's slide run to its end, as the frames drawn meanwhile would.
     */
    private static void slide(DrawerLayout drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        App.idle();
    }

    @Test
    public void drawerOpensFromHomeAndClosesAfterAnItem() throws Exception {
        MainActivity a = App.start();
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        View list = a.findViewById(R.id.left_drawer);
        shadowOf(a).clickMenuItem(android.R.id.home);
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(list));
        ListAdapter rows = ((ListView) list).getAdapter();
        assertEquals("Project", ((NavDrawerItem) rows.getItem(0)).getLabel());
        // Row 0 is a disabled header labelled Project.
        assertFalse(rows.isEnabled(0));
        assertEquals("Connect", ((NavDrawerItem) rows.getItem(7)).getLabel());
        App.drawer(a, 1);
        assertTrue(a.newProjectFragment.isAdded());
        // The drawer starts closing after the item is chosen; it needs a second slide, since
        // isDrawerVisible stays true while any part of it is on screen.
        slide(drawer);
        assertFalse(drawer.isDrawerVisible(list));
    }

    @Test
    public void aboutShowsVersionTermsAndManual() throws Exception {
        MainActivity a = App.start();
        App.drawer(a, 9);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) about.findViewById(R.id.popup_about)).getText().toString();
        assertTrue(text, text.contains("Version 1.0") && text.contains("unknown"));
        App.press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://example.com/terms", shadowOf(a).getNextStartedActivity().getDataString());

        // Without read permission the manual asks for it first.
        App.drawer(a, 9);
        // The negative button starts the manual; without the permission it only requests it, with
        // request code 7, which Robolectric records as a started permission activity.
        App.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The result is delivered by hand, with 0 being PackageManager.PERMISSION_GRANTED; the
        // manual button is pressed again without reopening the drawer item.
        a.onRequestPermissionsResult(7, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        App.press(AlertDialog.BUTTON_NEGATIVE);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.melvevik.cell.mobile.provider/files/user_manual.pdf", view.getDataString());
        // The manual must exist, non-empty, in the files directory, and be offered through the
        // app's content provider URI.
        assertTrue(new File(a.getFilesDir(), "user_manual.pdf").length() > 0);

        // No PDF viewer installed: the error dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        App.drawer(a, 9);
        App.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("No PDF viewer is installed.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backAsksBeforeExit() throws Exception {
        MainActivity a = App.start();
        // The first back press is declined, the second confirmed; only the confirmed one finishes
        // the activity.
        a.onBackPressed();
        App.press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        App.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void setupWithoutProjectSaysOops() throws Exception {
        MainActivity a = App.start();
        App.drawer(a, 4);
        assertEquals("Oops", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(a.configFragment.isAdded());
    }
}
