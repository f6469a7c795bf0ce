/*
 * Save-as dialog built in code. newInstance packs the extension, labels, title, default name and
 * icon into the arguments. onCreateDialog builds a name field, a folder label and a folder list,
 * and onStart makes this fragment the OK button's listener. List taps change folder, and
 * showFolder refreshes the label and rows. OK adds the extension if needed and asks the host
 * activity, which must implement Callbacks, before saving.
 */
package com.melvevik.cell.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Save dialog: shows the current folder with its subfolders to move through, and a file name.
 * OK asks the activity through Callbacks.onCanSave and, only when it agrees, calls onConfirmSave
 * and closes; otherwise the dialog stays open.
 */
public class FileSaveFragment extends DialogFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public interface Callbacks {
        boolean onCanSave(String dirName, String fileName);

        void onConfirmSave(String dirName, String fileName);
    }

    File folder = Environment.getExternalStorageDirectory(); // folder shown, saved into on OK
    TextView folderText;
    ListView folderList;        // ".." then the subfolders of folder
    EditText nameText;
    private ArrayAdapter<String> folders;

    /**
     * The labels, title and icon are resource ids. Storing them as arguments lets them survive
     * when the fragment is re-created.
     */
    public static FileSaveFragment newInstance(String extension, int okLabel, int cancelLabel,
                                               int title, String defaultFileName, int icon) {
        Bundle args = new Bundle();
        args.putString("extension", extension);
        args.putInt("ok", okLabel);
        args.putInt("cancel", cancelLabel);
        args.putInt("title", title);
        args.putString("name", defaultFileName);
        args.putInt("icon", icon);
        FileSaveFragment frag = new FileSaveFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * The name without its extension: "site_a.csv" gives "site_a", a name without a dot is kept.
     */
    public static String NameNoExtension(String fileName) {
        // lastIndexOf keeps any earlier dots, so "a.b.csv" gives "a.b".
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * True when the name part holds only letters, digits and '_'; the extension after the last dot
     * is not checked.
     */
    public static boolean IsAlphaNumeric(String fileName) {
        // An empty name, or one that is all extension such as ".csv", passes because no character
        // is checked.
        for (char c : NameNoExtension(fileName).toCharArray()) {
            // isLetterOrDigit also accepts non-ASCII letters and digits, such as "é".
            if (!Character.isLetterOrDigit(c) && c != '_')
                return false;
        }
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Activity activity = getActivity();
        nameText = new EditText(activity);
        nameText.setText(args.getString("name"));
        folderText = new TextView(activity);
        folderList = new ListView(activity);
        folders = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
        folderList.setAdapter(folders);
        folderList.setOnItemClickListener(this);
        // Fills the label and list before the dialog is shown, starting from folder's initial
        // value.
        showFolder();

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(nameText);
        layout.addView(folderText);
        layout.addView(folderList);

        // OK gets its own listener in onStart, so a refused name does not close the dialog.
        return new AlertDialog.Builder(activity)
                .setTitle(args.getInt("title"))
                .setIcon(args.getInt("icon"))
                .setView(layout)
                .setPositiveButton(args.getInt("ok"), null)
                .setNegativeButton(args.getInt("cancel"), null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
    }

    // OK: the extension is added unless the typed name already ends with it.
    public void onClick(View v) {
        String extension = getArguments().getString("extension");
        String fileName = nameText.getText().toString();
        // With extension E, "name" becomes "nameE", and a name that already ends in E is kept as
        // it is.
        if (!fileName.endsWith(extension))
            fileName += extension;
        // The cast throws ClassCastException when the host activity does not implement Callbacks.
        Callbacks callbacks = (Callbacks) getActivity();
        // Both calls receive the same absolute folder path and the same final file name.
        if (callbacks.onCanSave(folder.getAbsolutePath(), fileName)) {
            callbacks.onConfirmSave(folder.getAbsolutePath(), fileName);
            dismiss();
        }
    }

    // Row 0 ("..") goes up a level, unless at the root; any other row opens that subfolder.
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Rows after the first are folder names relative to folder, so the new File is one level
        // down.
        if (position > 0)
            folder = new File(folder, folders.getItem(position));
        else if (folder.getParentFile() != null)
            folder = folder.getParentFile();
        showFolder();
    }

    private void showFolder() {
        folderText.setText(folder.getAbsolutePath());
        List<String> names = new ArrayList<String>();
        File[] files = folder.listFiles();
        // listFiles gives null for a folder that cannot be read; it then shows only "..".
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory())
                    names.add(f.getName());
            }
        }
        // Sorts by plain String order, which is case-sensitive. ".." is added after sorting, so it
        // is always the first row.
        Collections.sort(names);
        // Clearing and re-adding the rows refreshes the ListView through the adapter's own change
        // notification.
        folders.clear();
        folders.add("..");
        folders.addAll(names);
    }
}
