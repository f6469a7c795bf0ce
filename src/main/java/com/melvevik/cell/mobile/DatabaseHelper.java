/*
 * SQLite open helper for the app's database. onCreate builds the project and sample tables.
 * onUpgrade drops both and builds them again, so any version change discards every stored project
 * and sample.
 */
package com.melvevik.cell.mobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the "project" and "sample" tables; the column order matches the data sources' allColumns.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "cell_mobile.db";
    /**
     * Raising this number makes onUpgrade run, which deletes all data.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids of deleted projects from being reused, since samples are keyed
        // by project id.
        db.execSQL("CREATE TABLE project (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                + "tc INTEGER, description TEXT, create_date INTEGER, update_date INTEGER)");
        // project_id refers to project._id, but no foreign key enforces the link. potential and
        // temp hold floating-point values.
        db.execSQL("CREATE TABLE sample (_id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER, "
                + "number INTEGER, potential REAL, temp REAL, comment TEXT, sample_date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS sample");
        db.execSQL("DROP TABLE IF EXISTS project");
        onCreate(db);
    }
}
