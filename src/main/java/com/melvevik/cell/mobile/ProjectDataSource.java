/*
 * Wraps SQLite access to the "project" table: listing, lookup by id, name-uniqueness checks,
 * insert, update, delete, row count and touching the update timestamp. open() must be called
 * before any query, because it is what sets the database field. Every read maps rows through
 * cursorToProject, which depends on the column order in allColumns. Create and update dates are
 * stored as seconds since the epoch.
 */
package com.melvevik.cell.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ProjectDataSource {
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * Column order matters: cursorToProject reads these by index 0 to 5.
     */
    private String[] allColumns = {
            "_id",
            "name",
            "tc",
            "description",
            "create_date",
            "update_date"
    };

    public ProjectDataSource(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes the helper, which closes the database opened in open().
     */
    public void close() {
        dbHelper.close();
    }

    public List<Project> getAllProjects() {
        List<Project> projects = new ArrayList<Project>();

        Cursor cursor = database.query(
                "project",
                allColumns,
                null,
                null,
                null,
                null,
                null,
                null
        );

        // An empty result closes the cursor and returns the empty list.
        if(cursor.getCount() == 0) {
            cursor.close();
            return projects;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Project entry = cursorToProject(cursor);
            projects.add(entry);
            cursor.moveToNext();
        }

        // make sure we close the cursor
        cursor.close();

        return projects;
    }

    /**
     * Returns true only when no project row has exactly this name.
     */
    public boolean isProjectNameAvailable(String name) {
        Cursor cursor = database.query(
                "project",
                allColumns,
                " name = ?",
                new String[] { name },
                null,
                null,
                null,
                null);
        boolean available = (cursor.getCount() > 0) ? false:true;
        cursor.close();
        return available;
    }

    /**
     * Same check as isProjectNameAvailable but ignores the project's own row, so keeping its
     * current name passes. E.g. id 4 named "A": the query for _id != 4 AND name = "A" finds
     * nothing, so the result is true.
     */
    public boolean isSafeNameForEdit(long id, String name) {
        String idString = String.valueOf(id);
        Cursor cursor = database.query(
                "project",
                allColumns,
                "_id != ? AND name = ?",
                new String[] { idString, name },
                null,
                null,
                null,
                null);
        boolean available = (cursor.getCount() > 0) ? false:true;
        cursor.close();
        return available;
    }

    public void deleteById(long id) {
        String idString = String.valueOf(id);
        database.delete("project",
                "_id"
                + " = ?",
                new String[] { idString });
    }

    public Project getById(long id) {
        String idString = String.valueOf(id);
        Cursor cursor = database.query(
                "project",
                allColumns,
                " _id = ?",
                new String[] { idString },
                null,
                null,
                null,
                null);
        cursor.moveToFirst();
        Project found = cursorToProject(cursor);
        cursor.close();

        return found;
    }

    /**
     * Sorts ascending by update_date and takes the last row, which is the most recently updated
     * project.
     */
    public Project getLatestUpdated() {

        Cursor cursor = database.query(
                "project",
                allColumns,
                "",
                new String[] {},
                null,
                null,
                "update_date",
                null);
        cursor.moveToLast();
        Project found = cursorToProject(cursor);
        cursor.close();
        Log.i("DatabaseHelper", found.getName());

        return found;
    }

    public int count() {
        Cursor cursor = database.query(
                "project",
                allColumns,
                "",
                new String[] {},
                null,
                null,
                null,
                null);
        cursor.moveToLast();
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Returns the value from SQLiteDatabase.insert: the new row id, or -1 if the insert fails.
     */
    public long add(Project project) {
        ContentValues values = new ContentValues();
        values.put("name", project.getName());
        values.put("tc", project.getTC());
        values.put("description", project.getDescription());
        values.put("create_date", project.getCreateDate());
        values.put("update_date", project.getUpdateDate());

        return database.insert("project", null, values);
    }

    /**
     * Writes every column, including create_date, for the row with this project's id; returns the
     * number of rows changed.
     */
    public long update(Project project) {
        ContentValues values = new ContentValues();
        values.put("name", project.getName());
        values.put("tc", project.getTC());
        values.put("description", project.getDescription());
        values.put("create_date", project.getCreateDate());
        values.put("update_date", project.getUpdateDate());

        return database.update(
                "project",
                values,
                "_id = " + String.valueOf(project.getId()),
                null
        );
    }

    private Project cursorToProject(Cursor cursor) {
        Project entry = new Project();
        entry.setId(cursor.getLong(0));
        entry.setName(cursor.getString(1));
        // The tc column is stored as an integer; any value above 0 maps to true.
        entry.setTC(cursor.getInt(2) > 0);
        entry.setDescription(cursor.getString(3));
        entry.setCreateDate(cursor.getLong(4));
        entry.setUpdateDate(cursor.getLong(5));
        return entry;
    }

    /**
     * Sets only update_date, in whole seconds, leaving the other columns as they are.
     */
    public void updateTS(long projectId) {
        Long tsLong = System.currentTimeMillis()/1000;
        ContentValues values = new ContentValues();
        values.put("update_date", tsLong);
        database.update(
                "project",
                values,
                "_id = " + String.valueOf(projectId),
                null
        );
    }
}
