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
    private EditText projectName;
    private CheckBox projectTC;
    private EditText projectDescription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_project, container, false);
        projectName = (EditText) rootView.findViewById(R.id.project_form_name);
        projectTC = (CheckBox) rootView.findViewById(R.id.project_form_tc);
        projectDescription = (EditText) rootView.findViewById(R.id.project_form_description);
        return rootView;
    }

    public void saveNewProject(View v) {
        MainActivity main = (MainActivity) getActivity();
        String name = projectName.getText().toString().trim();
        if (name.length() == 0) {
            Toast.makeText(main, R.string.name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!main.projectDS.isProjectNameAvailable(name)) {
            Toast.makeText(main, R.string.name_taken, Toast.LENGTH_SHORT).show();
            return;
        }
        // Dates are stored in seconds.
        long now = System.currentTimeMillis() / 1000;
        Project p = new Project();
        p.setName(name);
        p.setTC(projectTC.isChecked());
        p.setDescription(projectDescription.getText().toString());
        p.setCreateDate(now);
        p.setUpdateDate(now);
        p.setId(main.projectDS.add(p));
        main.setCurrentProject(p);
        Toast.makeText(main, R.string.project_saved, Toast.LENGTH_SHORT).show();
        main.selectItem(5);
    }

    public void cancelNewProject(View v) {
        ((MainActivity) getActivity()).selectItem(5);
    }
}
