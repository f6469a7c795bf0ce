/*
 * Project picker list. onActivityCreated loads every project from MainActivity's projectDS into a
 * ProjectAdapter. A tap makes that project current and switches to drawer row 5.
 */
package com.melvevik.cell.mobile;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * Lists every project; a tap makes it the current project, and a row's remove button deletes it.
 */
public class LoadProjectFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opaque, since it lies over the project screen.
        getView().setBackgroundColor(0xFFFFFFFF);
        ProjectDataSource projectDS = ((MainActivity) getActivity()).projectDS;
        // The adapter also receives projectDS so that its rows can delete projects.
        setListAdapter(new ProjectAdapter(getActivity(), projectDS.getAllProjects(), projectDS));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        MainActivity main = (MainActivity) getActivity();
        main.setCurrentProject((Project) getListAdapter().getItem(position));
        main.selectItem(5);
    }
}
