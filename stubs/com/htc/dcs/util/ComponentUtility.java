// Stand-in for the phone's DCS component utility: reads the weather that DCS cached in the weather provider.
package com.htc.dcs.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.htc.consts.WeatherConsts;

/**
 * Keys each param's weather Uri by current location, city code or coordinates; results copy each
 * param plus its cached status, else 0.
 */
public class ComponentUtility {

	public static Uri weatherUri(Bundle param) {
		String key = param.getBoolean("currentLocation") ? "cur"
				: param.containsKey("cityCode") ? "cod_" + param.getString("cityCode")
				: "loc_" + param.getString("latitude") + "_" + param.getString("longitude");
		return Uri.withAppendedPath(WeatherConsts.CONTENT_URI, "weather/" + key);
	}

	public static Bundle[] loadWeatherData(ContentResolver cr, Bundle[] params) {
		Bundle[] results = new Bundle[params.length];
		for (int i = 0; i < params.length; i++) {
			results[i] = new Bundle(params[i]);
			results[i].putInt("status", 0);
			Cursor c = cr.query(weatherUri(params[i]), null, null, null, null);
			if (c != null && c.moveToFirst()) {
				results[i].putInt("status", c.getInt(c.getColumnIndexOrThrow("status")));
				results[i].putLong("updateTime", c.getLong(c.getColumnIndexOrThrow("updateTime")));
			}
			if (c != null) c.close();
		}
		return results;
	}
}
