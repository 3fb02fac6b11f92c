// Stand-in for the phone's data-collection service (DCS): keeps the scheduled tasks by key with their period, and
// runs a task with a period of 0 or more at once: caches each param's weather in the weather provider, then hands
// what is cached to the callback.
package com.htc.dcs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.htc.dcs.util.ComponentUtility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DCSService extends DCS.Stub {

	public final Map<String, Long> tasks = Collections.synchronizedMap(new HashMap<String, Long>());
	private final ContentResolver cr;

	public DCSService(ContentResolver cr) {
		this.cr = cr;
	}

	public void scheduleTask(String component, String key, long period, long cache, int priority, Bundle extendSetting, Bundle[] params, DCSCallback callback) throws RemoteException {
		tasks.put(key, period);
		if (period < 0) {
			return;
		}
		for (Bundle param : params) {
			ContentValues values = new ContentValues();
			values.put("status", 1);
			values.put("updateTime", System.currentTimeMillis());
			Uri uri = ComponentUtility.weatherUri(param);
			if (cr.update(uri, values, null, null) == 0) {
				cr.insert(uri, values);
			}
		}
		callback.receiveDCSResult(component, ComponentUtility.loadWeatherData(cr, params));
	}

	public void unscheduleTask(String component, String key) {
		tasks.remove(key);
	}
}
