// Stand-in for the phone's weather content provider: rows kept in memory by Uri path, each change notified on its Uri.
package com.htc.util.weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps rows in memory per Uri path and ignores selections: query returns every row under the path
 * with the union of their columns, update changes all of them, delete removes nothing and getType
 * gives null.
 */
public class WeatherProvider extends ContentProvider {

	private final Map<String, List<ContentValues>> rows = new HashMap<String, List<ContentValues>>();

	@Override
	public boolean onCreate() {
		return true;
	}

	private synchronized List<ContentValues> rows(Uri uri) {
		if (!rows.containsKey(uri.getPath())) {
			rows.put(uri.getPath(), new ArrayList<ContentValues>());
		}
		return rows.get(uri.getPath());
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Set<String> columns = new LinkedHashSet<String>();
		for (ContentValues row : rows(uri)) {
			columns.addAll(row.keySet());
		}
		MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
		for (ContentValues row : rows(uri)) {
			MatrixCursor.RowBuilder builder = cursor.newRow();
			for (String column : columns) {
				builder.add(column, row.get(column));
			}
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		rows(uri).add(new ContentValues(values));
		getContext().getContentResolver().notifyChange(uri, null);
		return uri;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<ContentValues> matched = rows(uri);
		for (ContentValues row : matched) {
			row.putAll(values);
		}
		if (!matched.isEmpty()) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return matched.size();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
