package com.melvevik.cell.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Test helper: starts the app as Android does and taps through it as a user would.
 */
public class App {

    /**
     * SplashActivity, the splash time, then the MainActivity it started, set up; statics are
     * cleared first as in a fresh process.
     */
    public static MainActivity start() throws Exception {
        MainActivity.currentProject = null;
        MainActivity.mConnected = false;
        for (String name : new String[]{"currentOpenedFragment", "lastOpenedFragment"}) {
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(null, 0);
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next;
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
        shadowOf(list).performItemClick(position);
        idle();
    }

    /**
     * Taps the first view under root that shows this text.
     */
    public static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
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

    public static void newProject(MainActivity a, String name, boolean tc) {
        drawer(a, 1);
        View form = a.newProjectFragment.getView();
        ((EditText) form.findViewById(R.id.project_form_name)).setText(name);
        ((CheckBox) form.findViewById(R.id.project_form_tc)).setChecked(tc);
        click(form, "Save");
    }
}
