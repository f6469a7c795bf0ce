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
 * Form that edits the current project's name, temperature correction and description.
 */
public class ConfigFragment extends Fragment {
    private EditText projectName;
    private CheckBox projectTC;
    private EditText projectDescription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config, container, false);
        projectName = (EditText) rootView.findViewById(R.id.project_form_name);
        projectTC = (CheckBox) rootView.findViewById(R.id.project_form_tc);
        projectDescription = (EditText) rootView.findViewById(R.id.project_form_description);

        Project p = MainActivity.currentProject;
        projectName.setText(p.getName());
        projectTC.setChecked(p.getTC());
        projectDescription.setText(p.getDescription());
        return rootView;
    }

    public void saveConfig(View v) {
        MainActivity main = (MainActivity) getActivity();
        Project p = MainActivity.currentProject;
        String name = projectName.getText().toString().trim();
        if (name.length() == 0) {
            Toast.makeText(main, R.string.name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Keeping its own name is fine; another project's name is not.
        if (!main.projectDS.isSafeNameForEdit(p.getId(), name)) {
            Toast.makeText(main, R.string.name_taken, Toast.LENGTH_SHORT).show();
            return;
        }
        p.setName(name);
        p.setTC(projectTC.isChecked());
        p.setDescription(projectDescription.getText().toString());
        p.setUpdateDate(System.currentTimeMillis() / 1000);
        main.projectDS.update(p);
        main.setCurrentProjectById(p.getId());
        Toast.makeText(main, R.string.project_saved, Toast.LENGTH_SHORT).show();
        main.selectItem(5);
    }

    public void cancelConfig(View v) {
        ((MainActivity) getActivity()).selectItem(5);
    }
}
