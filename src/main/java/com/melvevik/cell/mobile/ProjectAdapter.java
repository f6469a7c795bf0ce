/*
 * Lists projects as rows showing each one's name and formatted creation date, each row with a
 * remove button. The adapter keeps the caller's list and data source by reference; one click
 * handler serves every row's remove button and finds its project through the button's tag. After a
 * confirmed delete, the row goes from the database and from the shared list, and the list view is
 * redrawn.
 */
package com.melvevik.cell.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Acts as the remove-button listener itself, so one instance handles clicks from every row.
 */
public class ProjectAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private List<Project> listProject;
    private ProjectDataSource projectDS;

    public ProjectAdapter(Context context, List<Project> listProject, ProjectDataSource projectDS){
        this.context  = context;
        this.listProject = listProject;
        this.projectDS = projectDS;
    }

    @Override
    public int getCount() {
        return listProject.size();
    }

    @Override
    public Object getItem(int i) {
        return listProject.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position, not the project's database id.
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup parent) {
        final Project entry = listProject.get(i);
        // Reuses a recycled row view when given one; only inflates a new one when none is
        // supplied.
        if(v == null){
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.project_row, null);
        }

        TextView projectRowName = (TextView) v.findViewById(R.id.project_row_name);
        projectRowName.setText(entry.getName());

        // The date pattern comes from a string resource. The stored create date is in seconds, so
        // it is multiplied by 1000 for the formatter, e.g. 1,000,000 s becomes 1,000,000,000 ms.
        SimpleDateFormat df = new SimpleDateFormat(context.getResources().getString(R.string.date_format));
        String formattedDate = df.format(entry.getCreateDate() * 1000L);

        TextView projectRowDate = (TextView) v.findViewById(R.id.project_row_date);
        projectRowDate.setText(formattedDate);

        // the remove button must not steal focus from the list row
        Button removeProjectButton = (Button) v.findViewById(R.id.project_row_remove_btn);
        removeProjectButton.setFocusableInTouchMode(false);
        removeProjectButton.setFocusable(false);
        removeProjectButton.setOnClickListener(this);
        // The tag is reset on every bind, so a recycled button always points at the project now
        // shown in its row.
        removeProjectButton.setTag(entry);

        return v;
    }

    /**
     * Asks for confirmation before deleting the project stored in the clicked button's tag.
     */
    public void onClick(View v) {
        final Project entry = (Project) v.getTag();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.delete_project_confirm)
                .setTitle(R.string.warning)
                .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Deletes the database row first, then removes the same object from the
                        // shared list and redraws, so the view matches the table.
                        projectDS.deleteById(entry.getId());
                        listProject.remove(entry);
                        notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                    }
                });

        alertDialogBuilder.show();
    }
}
