/*
 * Edit form for the current project that reuses NewProjectFragment's fields. onCreateView fills
 * the fields from MainActivity.currentProject. saveConfig checks the name, writes the edits to the
 * database, reloads the current project by id and returns to drawer row 5.
 */
package com.melvevik.cell.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * The project form filled with the current project; saving stores the edits.
 */
public class ConfigFragment extends NewProjectFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateForm(inflater, container, R.layout.fragment_config);
        Project p = MainActivity.currentProject;
        projectName.setText(p.getName());
        projectTC.setChecked(p.getTC());
        projectDescription.setText(p.getDescription());
        return rootView;
    }

    public void saveConfig(View v) {
        MainActivity main = (MainActivity) getActivity();
        Project p = MainActivity.currentProject;
        // Keeping its own name is fine; another project's name is not.
        String name = checkedName(main.projectDS.isSafeNameForEdit(p.getId(), projectName.getText().toString().trim()));
        // A null name stops the save, and nothing is changed.
        if (name == null) return;
        p.setName(name);
        p.setTC(projectTC.isChecked());
        p.setDescription(projectDescription.getText().toString());
        // The update time is stored in whole seconds; for example, 90500 ms is stored as 90.
        p.setUpdateDate(System.currentTimeMillis() / 1000);
        main.projectDS.update(p);
        // Selects the project again by its id once the stored row has been updated.
        main.setCurrentProjectById(p.getId());
        Toast.makeText(main, R.string.project_saved, Toast.LENGTH_SHORT).show();
        main.selectItem(5);
    }

    public void cancelConfig(View v) {
        cancelNewProject(v);
    }
}
