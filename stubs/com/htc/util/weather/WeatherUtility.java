// Stand-in for the phone's weather utility: settings and locations read and written through the weather provider.
package com.htc.util.weather;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.htc.consts.WeatherConsts;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores each setting as a value row under setting/app/key, updating it or inserting one when none
 * exists; locations are read from location/app, and a missing column gives null.
 */
public class WeatherUtility {

	private static Uri settingUri(String app, String key) {
		return Uri.withAppendedPath(WeatherConsts.CONTENT_URI, "setting/" + app + "/" + key);
	}

	public static String loadSetting(ContentResolver cr, String app, String key) {
		Cursor c = cr.query(settingUri(app, key), null, null, null, null);
		try {
			return c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("value")) : null;
		} finally {
			if (c != null) c.close();
		}
	}

	public static void insertOrUpdateSetting(ContentResolver cr, String app, String key, String value) {
		ContentValues values = new ContentValues();
		values.put("value", value);
		if (cr.update(settingUri(app, key), values, null, null) == 0) {
			cr.insert(settingUri(app, key), values);
		}
	}

	public static WeatherLocation[] loadLocations(ContentResolver cr, String app) {
		Cursor c = cr.query(Uri.withAppendedPath(WeatherConsts.CONTENT_URI, "location/" + app), null, null, null, null);
		if (c == null) return null;
		List<WeatherLocation> locations = new ArrayList<WeatherLocation>();
		while (c.moveToNext()) {
			locations.add(new WeatherLocation(text(c, "name"), text(c, "state"), text(c, "country"), text(c, "latitude"), text(c, "longitude")));
		}
		c.close();
		return locations.toArray(new WeatherLocation[0]);
	}

	private static String text(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 ? null : c.getString(i);
	}
}
