/*
 * Form screen that reads a name, a TC checkbox and a description, then builds a Project from them.
 * On save it stores the Project through the activity's projectDS, makes it current and goes to
 * drawer item 5. Checking the name is split in two: checkedName trims the name and shows the
 * message, while the caller decides availability through projectDS. That split lets a subclass
 * reuse inflateForm and checkedName with its own layout and its own rule for a taken name.
 * onCreateView must run before saveNewProject, because inflateForm is what sets the three view
 * fields.
 */
package com.melvevik.cell.mobile;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Form for a new project; saving stores it and makes it the current project.
 */
public class NewProjectFragment extends Fragment {
    protected EditText projectName;
    protected CheckBox projectTC;
    protected EditText projectDescription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateForm(inflater, container, R.layout.fragment_new_project);
    }

    /**
     * Protected so a subclass can inflate another layout, which must contain the same three form
     * ids; without them the fields stay null and the first read of them fails.
     */
    protected View inflateForm(LayoutInflater inflater, ViewGroup container, int layout) {
        View rootView = inflater.inflate(layout, container, false);
        projectName = (EditText) rootView.findViewById(R.id.project_form_name);
        projectTC = (CheckBox) rootView.findViewById(R.id.project_form_tc);
        projectDescription = (EditText) rootView.findViewById(R.id.project_form_description);
        return rootView;
    }

    /**
     * The typed name, or null after a message when it is empty or taken (available is false).
     */
    protected String checkedName(boolean available) {
        String name = projectName.getText().toString().trim();
        // Empty wins over taken: a blank name shows name_empty even when available is false.
        if (name.length() == 0 || !available) {
            Toast.makeText(getActivity(), name.length() == 0 ? R.string.name_empty : R.string.name_taken,
                    Toast.LENGTH_SHORT).show();
            return null;
        }
        return name;
    }

    public void saveNewProject(View v) {
        MainActivity main = (MainActivity) getActivity();
        // The name is trimmed here for the lookup and again inside checkedName, so both test the
        // same string; an input of "  Pier " is checked and stored as "Pier".
        String name = checkedName(main.projectDS.isProjectNameAvailable(projectName.getText().toString().trim()));
        if (name == null) return;
        // Dates are stored in seconds.
        long now = System.currentTimeMillis() / 1000;
        Project p = new Project();
        p.setName(name);
        p.setTC(projectTC.isChecked());
        p.setDescription(projectDescription.getText().toString());
        p.setCreateDate(now);
        p.setUpdateDate(now);
        // add returns the new row's id, so p carries its id before it becomes the current project.
        p.setId(main.projectDS.add(p));
        main.setCurrentProject(p);
        Toast.makeText(main, R.string.project_saved, Toast.LENGTH_SHORT).show();
        // Save and cancel both end on drawer position 5.
        main.selectItem(5);
    }

    public void cancelNewProject(View v) {
        ((MainActivity) getActivity()).selectItem(5);
    }
}
