// Stand-in for the phone's data-collection service (DCS) interface, written from the agent's calls.
package com.htc.dcs;

import com.htc.dcs.DCSCallback;

interface DCS {
	void scheduleTask(String component, String key, long period, long cache, int priority, in Bundle extendSetting, in Bundle[] params, DCSCallback callback);
	void unscheduleTask(String component, String key);
}
