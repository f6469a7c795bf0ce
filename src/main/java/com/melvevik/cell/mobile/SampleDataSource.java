/*
 * Stores and reads rows of a "sample" table through a database obtained from DatabaseHelper.
 * open() must run before any other call, because every query and write goes through the database
 * field, which stays null until then. close() releases the helper. Each read maps its rows to
 * Sample objects through cursorToSample, so the column order in allColumns and the indexes used
 * there must match.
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

public class SampleDataSource {

	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	/**
	 * Keep this order: cursorToSample reads columns by position 0 to 6, so a reordered or inserted
	 * name shifts every field it sets.
	 */
	private String[] allColumns = { 
			"_id",
			"project_id", 
			"number",
			"potential",
			"temp",
			"comment",
			"sample_date" };


	public SampleDataSource(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	public void open() throws SQLException {
		// Calling add, query or delete methods before this line dereferences a null database and
		// throws a NullPointerException.
		database = dbHelper.getWritableDatabase();
		Log.i("jdoe","database opened");
	}

	public void close() {
		dbHelper.close();
	}

	public long add(Sample sample) {
		ContentValues values = new ContentValues();
		values.put("project_id", sample.getProjectId());
		values.put("number", sample.getNumber());
		values.put("potential", sample.getPotential());
		values.put("temp", sample.getTemp());
		values.put("comment", sample.getComment());
		values.put("sample_date", sample.getSampleDate());
		// Returns the new row id, or -1 if SQLite rejects the insert; _id is not set here and is
		// left to the table.
		return database.insert("sample", null, values);
	}
	
	/**
	 * True when the project already has a sample with this number.
	 */
	public boolean isPointAlreadySelected(long projectId, int pointNumber) {
		Cursor cursor = database.query(
				"sample", allColumns, 
				"project_id = ? AND " +
				"number = ?",
				new String[] { String.valueOf(projectId), String.valueOf(pointNumber) },
				null, null, null, null);
		// Only the row count is read, so one match or several duplicates both give true.
		boolean selected = cursor.getCount() > 0;
		cursor.close();
		return selected;		
	}
	
	public void removeAllSamplesByProjectId(final long projectId) {
		database.delete(
				"sample", 
				"project_id = " + projectId, 
				null);
	}
	
	public void deleteSample(long sampleId) {
		database.delete(
				"sample", 
				"_id = " + sampleId, 
				null);
	}
	
	public Sample getSample(long projectId, int pointNumber) {
		Cursor cursor = database.query("sample", allColumns,
				"project_id = ? AND " +
				"number = ?",
				new String[] { String.valueOf(projectId), String.valueOf(pointNumber)},
				null, null, null, null);
		// A project and number with no row gives null rather than an empty Sample, so callers must
		// check for it.
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		// If several rows share this project and number, only the first row the cursor returns is
		// used.
		cursor.moveToFirst();
		Sample sample = cursorToSample(cursor);
		cursor.close();
		return sample;	
	}

	/**
	 * Only the four measured fields change; project_id and number keep their stored values, and
	 * the row is chosen by the sample's id, so an id with no row updates nothing.
	 */
	public void update(Sample sample) {
		ContentValues values = new ContentValues();
		values.put("potential", sample.getPotential());
		values.put("temp", sample.getTemp());
		values.put("comment", sample.getComment());
		values.put("sample_date", sample.getSampleDate());
		database.update(
				"sample", 
				values, 
				"_id = " + sample.getId(), 
				null);		
	}
	
	public List<Sample> getAllSamplesByProjectId(long projectId) {
		List<Sample> samples = new ArrayList<Sample>();
		Cursor cursor = database.query("sample", allColumns, 
				"project_id = ?", new String[] { String.valueOf(projectId)}, 
				null, null, null, null);
		// No matches give an empty list, never null.
		if (cursor.getCount() == 0) {
			cursor.close();
			return samples;
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			samples.add(cursorToSample(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return samples;
	}

	/**
	 * Expects the cursor to sit on a row, for example after moveToFirst; sample_date comes back as
	 * a long.
	 */
	private Sample cursorToSample(Cursor cursor) {
		Sample sample = new Sample();
		sample.setId(cursor.getLong(0));
		sample.setProjectId(cursor.getLong(1));
		sample.setNumber(cursor.getInt(2));
		sample.setPotential(cursor.getFloat(3));
		sample.setTemp(cursor.getFloat(4));
		sample.setComment(cursor.getString(5));
		sample.setSampleDate(cursor.getLong(6));
		return sample;
	}
}
