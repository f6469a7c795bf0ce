/*
 * Checks the share-and-save flow started from the action bar. It covers the format dialog and the
 * CSV that is written to a temporary folder and handed to a chooser through FileProvider. It also
 * covers the TXT save dialog with its folder list and file name rules, and the toasts for no
 * project, a missing permission and a target that cannot be written. Each test starts the app
 * afresh, and project() stores two samples directly through sampleDS so that the exported rows are
 * known in advance.
 */
package com.melvevik.cell.mobile;

import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.*;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * The permission DeviceManager requests for writing.
     */
    static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Each CSV column header is underlined with this run of dashes.
     */
    static final String DASH = "-------------------------------------";
    private MainActivity a;

    // The started app; project "Site A" (TC on) with two samples.
    private void project() throws Exception {
        a = App.start();
        App.newProject(a, "Site A", true);
        for (int n = 1; n <= 2; n++) {
            Sample s = new Sample();
            s.setProjectId(MainActivity.currentProject.getId());
            s.setNumber(n);
            // Sample n gets potential -300.5·n and temperature 20+n, so the rows are 1, -300.5,
            // 21.0 and 2, -601.0, 22.0.
            s.setPotential(-300.5f * n);
            s.setTemp(20 + n);
            s.setComment("c" + n);
            a.sampleDS.add(s);
        }
    }

    // Share in the action bar, with write permission.
    private AlertDialog open() {
        // Granting first lets the permission check pass, so the dialog opens at once instead of
        // asking.
        shadowOf(a.getApplication()).grantPermissions(WRITE);
        shadowOf(a).clickMenuItem(R.id.menu_share);
        App.idle();
        // Null when the menu action opened no dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static GridView pick(AlertDialog d, int cell) {
        GridView g = (GridView) d.findViewById(R.id.gridview);
        // Cell 0 is CSV and cell 1 is TXT; the grid's click handler marks the chosen cell.
        g.performItemClick(g.getChildAt(cell), cell, cell);
        return g;
    }

    private void toast(int id) {
        assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareCsv() throws Exception {
        project();
        ResolveInfo r = new ResolveInfo(); // an allowed share target
        r.activityInfo = new ActivityInfo();
        // Registers one activity for text/plain ACTION_SEND, so the share has a target to offer.
        r.activityInfo.name = r.activityInfo.packageName = "com.google.android.gm";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), r);
        GridView g = pick(open(), 0);
        assertEquals("CSV", ((TextView) g.getChildAt(0)).getText());
        assertEquals("TXT", ((TextView) g.getChildAt(1)).getText());
        // Only the picked cell is activated.
        assertTrue(g.getChildAt(0).isActivated() && !g.getChildAt(1).isActivated());
        App.press(BUTTON_POSITIVE);
        // The CSV lives under SDCARD_TMP_PATH in a folder named by getCanonicalName, so "Site A"
        // gives "Site_A".
        File f = new File(MelvevikConfig.SDCARD_TMP_PATH + "/Site_A/data.csv");
        // Expected layout: project header, TC shown as On, and the create date converted from
        // seconds to milliseconds by the factor 1000. The description is blank, then the column
        // headers and dashes follow. Each sample row holds number, potential, temperature followed
        // by a space, and comment, with no trailing newline.
        assertEquals("Project Name: Site A\nTemperature Correction: On\nDate Created: "
                + new SimpleDateFormat(a.getString(R.string.date_format))
                .format(MainActivity.currentProject.getCreateDate() * 1000L)
                + "\nDescription: \n,\nTest Data\nPoint Number,Potential,Temperature,Comment\n"
                + DASH + "," + DASH + "," + DASH + "," + DASH
                + "\n1,-300.5,21.0 ,c1\n2,-601.0,22.0 ,c2", new String(Files.readAllBytes(f.toPath())));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(FileProvider.getUriForFile(a, "com.melvevik.cell.mobile.provider", f),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                        .getParcelableExtra(Intent.EXTRA_STREAM));
        // Returning from the chooser with RESULT_OK deletes the temporary CSV.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertFalse(f.exists());
    }

    @Test
    public void shareNoProject() throws Exception {
        a = App.start();
        // With no current project the menu opens no dialog and shows a toast instead.
        assertNull(open());
        toast(R.string.no_project_to_share);
    }

    // Granted, the dialog opens; Share with no format keeps it open.
    @Test
    public void sharePermission() throws Exception {
        project();
        shadowOf(a).clickMenuItem(R.id.menu_share);
        // 6 is REQUEST_WRITE_STORAGE: without the permission the menu only asks for it and holds
        // the dialog back.
        assertEquals(6, shadowOf(a).getLastRequestedPermission().requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(a.getApplication()).grantPermissions(WRITE);
        // Handing the grant back under code 6 opens the dialog that was held back.
        a.onRequestPermissionsResult(6, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        App.idle();
        // No format cell was picked, so the positive button only warns.
        App.press(BUTTON_POSITIVE);
        toast(R.string.please_select_format);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void saveTxt() throws Exception {
        project();
        // A subfolder on external storage gives the folder list something to enter.
        File sub = new File(Environment.getExternalStorageDirectory(), "sub");
        sub.mkdirs();
        pick(open(), 1);
        // The neutral button opens the save dialog, tagged "txt" because cell 1 was picked.
        App.press(BUTTON_NEUTRAL);
        FileSaveFragment f = (FileSaveFragment) a.getFragmentManager().findFragmentByTag("txt");
        AlertDialog d = (AlertDialog) f.getDialog();
        assertEquals(a.getString(R.string.save_project_txt), shadowOf(d).getTitle());
        assertEquals("site_a", f.nameText.getText().toString());
        int at = ((ArrayAdapter) f.folderList.getAdapter()).getPosition("sub");
        f.folderList.performItemClick(null, at, at); // into sub, up (".."), into sub
        assertEquals(sub.getPath(), f.folderText.getText().toString());
        // Row 0 is the parent entry, so the folder moves up to sub's parent.
        f.folderList.performItemClick(null, 0, 0);
        assertEquals(sub.getParent(), f.folderText.getText().toString());
        f.folderList.performItemClick(null, at, at);
        f.nameText.setText("");
        // An empty name is refused before any file is touched.
        App.press(BUTTON_POSITIVE);
        toast(R.string.specify_filename);
        // A space makes the name fail the file name check, and the dialog stays open until a valid
        // name saves.
        f.nameText.setText("site a");
        App.press(BUTTON_POSITIVE);
        toast(R.string.bad_filename);
        assertTrue(d.isShowing());
        f.nameText.setText("site_a");
        App.press(BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertEquals("Saved site_a.txt", ShadowToast.getTextOfLatestToast());
        // TXT differs from CSV: one name line, then one "point n,potential" line per sample, each
        // ending in a newline.
        assertEquals("Project Name Site A\npoint 1,-300.5\npoint 2,-601.0\n",
                new String(Files.readAllBytes(new File(sub, "site_a.txt").toPath())));
    }

    // A folder holds the file's name: the share and the save say that nothing was written.
    @Test
    public void shareAndSaveFailuresAreReported() throws Exception {
        project();
        // A directory sitting at the CSV's path makes writing the file fail.
        new File(MelvevikConfig.SDCARD_TMP_PATH + "/Site_A/data.csv").mkdirs();
        pick(open(), 0);
        App.press(BUTTON_POSITIVE);
        toast(R.string.cannot_save);
        for (int cell = 0; cell < 2; cell++) {
            String extension = MelvevikConfig.SAVE_EXTENSIONS_NAME[cell];
            // The same trick is used for each save format's default file; SAVE_EXTENSIONS_NAME
            // follows the grid's cell order.
            new File(Environment.getExternalStorageDirectory(), "site_a." + extension).mkdirs();
            pick(open(), cell);
            App.press(BUTTON_NEUTRAL);
            // Neutral opens the save dialog, and positive saves straight away with the suggested
            // name and folder.
            App.press(BUTTON_POSITIVE);
            toast(R.string.cannot_save);
        }
    }

    @Test
    public void fileNameRules() {
        // Only the last extension is dropped: "a.b.txt" keeps "a.b".
        assertEquals("a.b", FileSaveFragment.NameNoExtension("a.b.txt"));
        assertTrue(FileSaveFragment.IsAlphaNumeric("Site_1.csv"));
        // One dot before the extension passes, with underscores and digits allowed; a second dot,
        // as in "a.b.csv", fails.
        assertFalse(FileSaveFragment.IsAlphaNumeric("a.b.csv"));
    }
}
