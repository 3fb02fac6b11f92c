/*
 * Runs a bound service that hands out cached weather data for each location code and keeps that
 * data fresh through the DCS service. A client call to get returns whatever cache the content
 * resolver holds and starts a Process thread. That thread registers the code in fetchPool and,
 * when needed, asks DCS for a one-shot fetch, a periodic fetch or both. DCS results come back
 * through each FetchData callback and are rebroadcast as intents. Content observers react to
 * current-location changes and to the auto-update setting, and either reschedule or unschedule
 * every pooled code.
 */
package com.htc.weather.agent.service;

import static com.htc.weather.agent.WeatherAgentConsts.LOG_FLAG;
import static com.htc.weather.agent.WeatherAgentConsts.LOG_TAG;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.consts.WeatherConsts;
import com.htc.dcs.DCS;
import com.htc.dcs.DCSCallback;
import com.htc.dcs.util.ComponentUtility;
import com.htc.util.weather.WeatherLocation;
import com.htc.util.weather.WeatherUtility;
import com.htc.weather.agent.WeatherAgentService;
import com.htc.weather.agent.WeatherAgentUtility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WeatherAgentServiceImpl extends Service {
	
	public final static String PREFIX = "[WeatherAgentServiceImpl] ";
	private final static String WEATHER_COMPONENT_CODE = "DCSWeatherService";
	private final static String CURRENT_LOCATION_CODE = "com.htc.htclocationservice";
	private final static String WEATHER_SETTING_CODE = "com.htc.elroy.Weather";
	private final static String WEATHER_SETTING_KEY_AUTO_UPDATE = "auto_update";
	/**
	 * Every DCS schedule call shares this bundle: 20000 for httpConnectionTimeout and 2 for
	 * httpRetryTime, filled once in the static block below.
	 */
	private final static Bundle EXTEND_SETTING = new Bundle();
	/**
	 * 3*60*60*1000 = 10,800,000 ms, three hours; it is the periodic schedule interval, and
	 * scheduleTask negates it for the forced-plus-auto-update case.
	 */
	private final static int DEFAULT_PERIOD = 3*60*60*1000;
	/**
	 * Also 10,800,000 ms: cached data whose updateTime is older than now minus this counts as
	 * overdue, and the value is the cache argument of periodic DCS tasks.
	 */
	private final static int DEFAULT_CACHE = 3*60*60*1000;
	private final static Uri URI_CURRENT_LOCATION = Uri.withAppendedPath(WeatherConsts.CONTENT_URI, "location/" + CURRENT_LOCATION_CODE);
	private final static Uri URI_WEATHER_SETTING = Uri.withAppendedPath(WeatherConsts.CONTENT_URI, "setting/" + WEATHER_SETTING_CODE);
	static {
		EXTEND_SETTING.putInt("httpConnectionTimeout", 20000);
		EXTEND_SETTING.putInt("httpRetryTime", 2);
	}
	
	private ServiceImpl serviceImpl = null;
	/**
	 * The DCS connection callbacks set and clear this field, and it can become null at any time,
	 * so readers copy it to a local before use.
	 */
	private DCS dcs = null;
	/**
	 * Lets onDestroy unbind only when a bind call was made and not yet undone.
	 */
	private boolean bound = false;
	/**
	 * Capacity-one handoff: onServiceConnected offers a token and scheduleTask polls it to wait
	 * for the first connection; if a token is already waiting, the offer simply fails.
	 */
	private ArrayBlockingQueue<Boolean> dcsReady = new ArrayBlockingQueue<Boolean>(1);
	/**
	 * Holds one FetchData per location code, keyed by the code string; Process adds entries,
	 * nothing here removes them, and scheduleAllTasks and unscheduleAllTasks iterate over this
	 * pool.
	 */
	private Map<String, FetchData> fetchPool = Collections.synchronizedMap(new HashMap<String, FetchData>());
	private CurrentLocationObserver currentLocationObserver = null;
	private WeatherSettingObserver weatherSettingObserver = null;
	private ServiceConnection DCSConnection = new ServiceConnection() {
		
		public void onServiceDisconnected(ComponentName name) {
			if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "DCS service is disconnected");
			dcs = null;
		}
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "DCS service is connected");
			dcs = DCS.Stub.asInterface(service);
			dcsReady.offer(true);
		}
	};
	/**
	 * Static mirror of the stored auto_update setting; it stays false until loadWeatherSetting
	 * first parses a value.
	 */
	private static boolean settingAutoUpdate = false;
	/**
	 * Set while a settings reload is in progress; scheduleTask sleeps in one-second steps until it
	 * clears.
	 */
	private static boolean pauseSchedule = false;

	@Override
	public void onCreate() {
		super.onCreate();
		if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "onCreate()");
		serviceImpl = new ServiceImpl(this);
		Intent dcsIntent = new Intent("com.htc.dcs.DCS");
		dcsIntent.addCategory("DCSService");
		// Binding is asynchronous, so dcs stays null until onServiceConnected runs, which is why
		// scheduleTask waits on dcsReady.
		bindService(dcsIntent, DCSConnection, Context.BIND_AUTO_CREATE);
		bound = true;
		currentLocationObserver = new CurrentLocationObserver(this);
		weatherSettingObserver = new WeatherSettingObserver(this);
		// Loading the setting and registering the observers happen off the main thread; the
		// observers are created here first so that onDestroy always has them to unregister.
		new InitHelper(this).start();
	}

	@Override
	public void onDestroy() {
		serviceImpl = null;
		// Must run before the unbind below, because it needs the live dcs reference to cancel
		// every pooled task.
		unscheduleAllTasks();
		if (bound) {
			unbindService(DCSConnection);
			dcs = null;
			bound = false;
		}
		getContentResolver().unregisterContentObserver(currentLocationObserver);
		getContentResolver().unregisterContentObserver(weatherSettingObserver);
		if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "onDestroy()");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only an intent whose action is the WeatherAgentService class name gets the binder; any
		// other action, or a bind after onDestroy, gets null.
		return (WeatherAgentService.class.getName().equals(intent.getAction()))? serviceImpl: null;
	}
	
	/**
	 * Turns a location code into the DCS parameter bundle, or returns null when the code has no
	 * known shape. reverseCode splits the code: 'cod' with two parts gives cityCode, 'loc' with
	 * three parts gives latitude and longitude, and a lone 'cur' sets currentLocation with empty
	 * coordinates. For example, a 'cod' array with an empty second part falls through to null.
	 */
	private Bundle genDCSWeatherComponentParameter(String code) {
		Bundle param = new Bundle();
		String[] c = WeatherAgentUtility.reverseCode(code);
		String codeType = c[0];
		if ("cod".equals(codeType) && c.length == 2 && c[1].length() > 0) {
			param.putString("cityCode", c[1]);
		} else if ("loc".equals(codeType) && c.length == 3 && c[1].length() > 0 && c[2].length() > 0) {
			param.putString("latitude", c[1]);
			param.putString("longitude", c[2]);
		} else if ("cur".equals(codeType) && c.length == 1) {
			param.putBoolean("currentLocation", true);
			param.putString("latitude", "");
			param.putString("longitude", "");
		} else {
			if (LOG_FLAG) Log.w(LOG_TAG, PREFIX + "unknown code: " + code);
			param = null;
		}
		return param;
	}
	
	/**
	 * Synchronized on the service, so two Process threads for the same code cannot both insert;
	 * returns the new FetchData, or null when the code was already pooled, which Process reads as
	 * "already in pool".
	 */
	private synchronized FetchData addFetchDataIfAbsent(Context context, String code) {
		FetchData fetchData = null;
		if (!fetchPool.containsKey(code)) {
			fetchData = new FetchData(context, code);
			fetchPool.put(code, fetchData);
		}
		return fetchData;
	}
	
	/**
	 * Decides which DCS tasks to schedule for one code. A forced request, or auto-update with
	 * overdue cache, first gets a one-shot task keyed 'force_'+code with zero period and cache.
	 * Auto-update then schedules a periodic task under the plain code, with period 10,800,000, or
	 * -10,800,000 when forced. Without auto-update, a forced call stops after the one-shot task,
	 * and an unforced call schedules nothing and broadcasts status 6 instead.
	 */
	private void scheduleTask(FetchData fetchData, boolean forceUpdate, boolean isCacheDataOverDue, Bundle[] params, WeatherLocation currentLocation) {
		// wait while the weather setting is being reloaded
		while (pauseSchedule) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
		try {
			// Local copy, so a disconnect partway through cannot null the reference between the
			// check and its use.
			DCS dcs = this.dcs;
			if (dcs == null) {
				try {
					// Waits up to 5 seconds for the first connection; this consumes the token, but
					// later callers find dcs already set.
					dcsReady.poll(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {}
				dcs = this.dcs;
				if (dcs == null) {
					if (LOG_FLAG) Log.w(LOG_TAG, PREFIX + "can't get DCS service, skip schedule tasks.");
					return;
				}
			}
			if (LOG_FLAG) Log.v(LOG_TAG, PREFIX + "settingAutoUpdate: " + settingAutoUpdate + ", forceUpdate: " + forceUpdate + ", isCacheDataOverDue: " + isCacheDataOverDue);
			if (forceUpdate || (settingAutoUpdate && isCacheDataOverDue)) {
				String forceUpdateKey = "force_" + fetchData.getCode();
				if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "schedule, key: " + forceUpdateKey + ", period: 0, cache: 0");
				dcs.scheduleTask(WEATHER_COMPONENT_CODE, forceUpdateKey, 0, 0, 1, EXTEND_SETTING, params, fetchData.getCallbackFunction());
			}
			int period = 0;
			if (settingAutoUpdate && forceUpdate) {
				period = -1*DEFAULT_PERIOD;
			} else if (settingAutoUpdate && !forceUpdate) {
				period = DEFAULT_PERIOD;
			} else if (!settingAutoUpdate && forceUpdate) {
				return;
			} else if (!settingAutoUpdate && !forceUpdate) {
				// Neither forced nor auto-updating: nothing is fetched, so listeners get status 6
				// instead of waiting for data.
				sendNoScheduleNotifyIntent(fetchData, currentLocation);
				return;
			}
			if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "schedule, key: " + fetchData.getCode() + ", period: " + period + ", cache: " + DEFAULT_CACHE);
			dcs.scheduleTask(WEATHER_COMPONENT_CODE, fetchData.getCode(), period, DEFAULT_CACHE, 1, EXTEND_SETTING, params, fetchData.getCallbackFunction());
		} catch (RemoteException e) {
			if (LOG_FLAG) Log.e(LOG_TAG, PREFIX + e.getMessage());
		}
	}
	
	/**
	 * Reads auto_update from the weather settings. When the value is absent and setDefault is
	 * true, the default comes from the system auto_sync_check value (a missing value counts as 1
	 * and gives "true", 0 gives "false") and is written back. When absent and setDefault is false,
	 * settingAutoUpdate keeps its previous value.
	 */
	private static void loadWeatherSetting(Context context, boolean setDefault) {
		if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "load weather setting, setDefault: " + setDefault);
		String au = WeatherUtility.loadSetting(context.getContentResolver(), WEATHER_SETTING_CODE, WEATHER_SETTING_KEY_AUTO_UPDATE);
		if (au == null && setDefault) {
			if (android.provider.Settings.System.getInt(context.getContentResolver(), "auto_sync_check", 1) == 0) {
				au = "false";
			} else {
				au = "true";
			}
			WeatherUtility.insertOrUpdateSetting(context.getContentResolver(), WEATHER_SETTING_CODE, WEATHER_SETTING_KEY_AUTO_UPDATE, au);
		}
		if (au != null) {
			settingAutoUpdate = Boolean.parseBoolean(au);
		}
	}
	
	private void unscheduleAllTasks() {
		if (dcs != null) {
			try {
				// Copies the synchronized map into an array, so the loop does not race with
				// Process threads adding codes.
				FetchData[] fetchPoolValues = fetchPool.values().toArray(new FetchData[0]);
				for (FetchData fetchData: fetchPoolValues) {
					dcs.unscheduleTask(WEATHER_COMPONENT_CODE, fetchData.getCode());
				}
			} catch (RemoteException e) {
				if (LOG_FLAG) Log.w(LOG_TAG, PREFIX + e.getMessage());
			} catch (Exception e) {
				if (LOG_FLAG) Log.w(LOG_TAG, PREFIX + e.getMessage());
			}
		}
	}
	
	private void scheduleAllTasks() {
		if (dcs != null) {
			try {
				FetchData[] fetchPoolValues = fetchPool.values().toArray(new FetchData[0]);
				for (FetchData fetchData: fetchPoolValues) {
					// Rebuilds each code's parameters from the code itself and uses the positive
					// three-hour period, as an unforced auto-update schedule does.
					dcs.scheduleTask(WEATHER_COMPONENT_CODE, fetchData.getCode(), DEFAULT_PERIOD, DEFAULT_CACHE, 1, EXTEND_SETTING, new Bundle[] {genDCSWeatherComponentParameter(fetchData.getCode())}, fetchData.getCallbackFunction());
				}
			} catch (RemoteException e) {
				if (LOG_FLAG) Log.w(LOG_TAG, PREFIX + e.getMessage());
			} catch (Exception e) {
				if (LOG_FLAG) Log.w(LOG_TAG, PREFIX + e.getMessage());
			}
		}
	}
	
	/**
	 * Builds a status-6 result and sends it through the same broadcast path as DCS results; when a
	 * current location is known, its name, state and country go in under the curLoc keys.
	 */
	private void sendNoScheduleNotifyIntent(FetchData fetchData, WeatherLocation currentLocation) {
		String _log = PREFIX + "[" + fetchData.getCode() + "] send no schedule notify because status is 6";
		if (currentLocation != null) {
			_log += ", current location - name: " + currentLocation.getName() + ",state: " + currentLocation.getState() + ",country: " + currentLocation.getCountry();
		}
		if (LOG_FLAG) Log.d(LOG_TAG, _log);
		Bundle ret = new Bundle();
		ret.putInt("status", 6);
		if (currentLocation != null) {
			ret.putBoolean("curLoc", true);
			ret.putString("curLocName", currentLocation.getName());
			ret.putString("curLocState", currentLocation.getState());
			ret.putString("curLocCountry", currentLocation.getCountry());
		}
		fetchData.sendBroadcast(ret);
	}
	
	private WeatherLocation getCurrentLocationInfo(Context context) {
		// Returns null unless exactly one current-location row exists, so zero rows and several
		// rows both count as unknown.
		WeatherLocation[] wls = WeatherUtility.loadLocations(context.getContentResolver(), CURRENT_LOCATION_CODE);
		if (wls == null || wls.length != 1) {
			return null;
		}
		return wls[0];
	}
	
	private class InitHelper extends Thread {
		
		private Context context = null;
		
		public InitHelper(Context context) {
			this.context = context;
		}
		
		@Override
		public void run() {
			// The pause holds back any scheduleTask call that starts during this first load, so it
			// sees the loaded or defaulted setting.
			pauseSchedule = true;
			loadWeatherSetting(context, true);
			pauseSchedule = false;
			if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "register current location observer");
			// The observers are registered only after the setting is loaded, so their callbacks
			// never run against the initial false value.
			getContentResolver().registerContentObserver(URI_CURRENT_LOCATION, true, currentLocationObserver);
			if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "register weather setting observer");
			getContentResolver().registerContentObserver(URI_WEATHER_SETTING, true, weatherSettingObserver);
		}
	}
	
	private class SettingChangeChecker extends Thread {
		
		private Context context = null;
		
		public SettingChangeChecker(Context context) {
			this.context = context;
		}
		
		@Override
		public void run() {
			// Captured before the reload, so only a real change of value alters schedules; with
			// setDefault false, a deleted setting leaves both the value and the schedules
			// unchanged.
			boolean lastSettingAutoUpdate = settingAutoUpdate;
			pauseSchedule = true;
			loadWeatherSetting(context, false);
			if (lastSettingAutoUpdate && !settingAutoUpdate) {
				if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "setting 'auto update' change to false, unschedule all auto update tasks");
				unscheduleAllTasks();
			} else if (!lastSettingAutoUpdate && settingAutoUpdate) {
				if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "setting 'auto update' change to true, schedule all tasks to auto update");
				scheduleAllTasks();
			}
			pauseSchedule = false;
		}
	}
	
	private class CurrentLocationObserver extends ContentObserver {
		
		private Context context = null;
		
		public CurrentLocationObserver(Context context) {
			// The Handler binds to the looper of the constructing thread, which is onCreate's main
			// thread, so onChange runs there and hands the work to a new thread.
			super(new Handler());
			this.context = context;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "receive current location change notify");
			new CurrentLocationAgent(context).start();
		}
	}
	
	private class CurrentLocationAgent extends Thread {
		
		private Context context = null;
		
		public CurrentLocationAgent(Context context) {
			this.context = context;
		}
		
		@Override
		public void run() {
			WeatherLocation wl = getCurrentLocationInfo(context);
			// Both coordinates must be non-null and non-empty; otherwise no code is built and
			// nothing is scheduled.
			if (wl == null || wl.getLatitude() == null || wl.getLatitude().equals("") || wl.getLongitude() == null || wl.getLongitude().equals("")) {
				if (LOG_FLAG) Log.i(LOG_TAG, PREFIX + "current location has no latitude/longitude info, skip process");
				return;
			}
			String code = WeatherAgentUtility.genCodeByCurrentLocation();
			Bundle param = genDCSWeatherComponentParameter(code);
			Bundle[] rets = ComponentUtility.loadWeatherData(context.getContentResolver(), new Bundle[] {param});
			// The cache counts only when exactly one result comes back and its status is 1.
			boolean hasCacheData = (rets != null && rets.length == 1 && rets[0].getInt("status") == 1);
			boolean isCacheDataOverDue = false;
			if (hasCacheData) {
				long cacheDateUpdateTime = rets[0].getLong("updateTime");
				// Example: with now at 20,000,000 ms, an updateTime below 9,200,000 is older than
				// three hours and marks the cache overdue.
				if (cacheDateUpdateTime < System.currentTimeMillis() - DEFAULT_CACHE) {
					isCacheDataOverDue = true;
				} else {
					isCacheDataOverDue = false;
				}
			}
			// Location changes never force an update; Process schedules only when the code is new,
			// uncached or overdue.
			new Process(context, code, param, false, hasCacheData, isCacheDataOverDue).start();
		}
	}
	
	private class WeatherSettingObserver extends ContentObserver {
		
		private Context context = null;
		
		public WeatherSettingObserver(Context context) {
			super(new Handler());
			this.context = context;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "receive weather setting change notify");
			new SettingChangeChecker(context).start();
		}
	}
	
	private class FetchData {
		
		private Context context = null;
		private String code = null;
		/**
		 * DCS delivers results here; only replies tagged with the weather component code and
		 * holding exactly one bundle are rebroadcast, and all others are dropped.
		 */
		private DCSCallback dcsCallbackFunction = new DCSCallback.Stub() {

			public void receiveDCSResult(String code, Bundle[] results) throws RemoteException {
				if (code.equals(WEATHER_COMPONENT_CODE)) {
					boolean result = (results != null && results.length == 1);
					if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "[" + FetchData.this.code + "] receive DCS callback, non empty result: " + result);
					if (result) {
						sendBroadcast(results[0]);
					}
				}
			}
		};
		
		public FetchData(Context context, String code) {
			this.code = code;
			this.context = context;
		}
		
		/**
		 * Always sends a status intent with category 'status'+code that carries the status int.
		 * The full bundle goes out in a second intent, with the code as its category, only for
		 * status 1 or for current-location codes. So current-location listeners also receive
		 * results such as status 6 with the curLoc extras.
		 */
		public void sendBroadcast(Bundle ret) {
			int retStatus = ret.getInt("status");
			if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "[" + code + "] send status intent, status: " + retStatus);
			Intent statusIntent = new Intent();
			statusIntent.setAction("com.htc.weather.agent");
			statusIntent.addCategory("status" + code);
			statusIntent.putExtra("status", retStatus);
			context.sendBroadcast(statusIntent);
			if (1 == retStatus || isCurrentLocationType()) {
				if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "[" + code + "] send data intent");
				Intent dataIntent = new Intent();
				dataIntent.setAction("com.htc.weather.agent");
				dataIntent.addCategory(code);
				dataIntent.putExtra("data", ret);
				context.sendBroadcast(dataIntent);
			}
		}
		
		public DCSCallback getCallbackFunction() {
			return dcsCallbackFunction;
		}
		
		public String getCode() {
			return code;
		}
		
		/**
		 * A code counts as current-location when it starts with 'cur'.
		 */
		private boolean isCurrentLocationType() {
			return (code != null && code.startsWith("cur"));
		}
	}
	
	private class Process extends Thread {
		
		private Context context = null;
		private Bundle[] params = null;
		private String code = null;
		private boolean forceUpdate = false;
		private boolean hasCacheData = false;
		private boolean isCacheDataOverDue = false;
		
		public Process(Context context, String code, Bundle param, boolean forceUpdate, boolean hasCacheData, boolean isCacheDataOverDue) {
			this.context = context;
			this.code = code;
			this.params = new Bundle[] {param};
			this.forceUpdate = forceUpdate;
			this.hasCacheData = hasCacheData;
			this.isCacheDataOverDue = isCacheDataOverDue;
		}
		
		@Override
		public void run() {
			FetchData fetchData = addFetchDataIfAbsent(context, code);
			// addFetchDataIfAbsent returns null for an existing entry, so null here means the code
			// was already pooled.
			boolean isFetchDataInPool = (fetchData == null);
			if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "[" + code + "] is fetch data in pool? " + isFetchDataInPool + 
					", is force update? " + forceUpdate + 
					", has cache data? " + hasCacheData + 
					", is cache data over due? " + isCacheDataOverDue +
					", setting-auto update? " + settingAutoUpdate);
			// Skips only a code that is already pooled, not forced and has fresh cache; a newly
			// pooled code always reaches scheduleTask.
			if (!isFetchDataInPool || forceUpdate || !hasCacheData || isCacheDataOverDue) {
				if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "[" + code + "] match schedule condition");
				if (fetchData == null) {
					// For an existing entry, the pooled FetchData is reused, so the same callback
					// and key are scheduled again.
					fetchData = fetchPool.get(code);
				}
				WeatherLocation currentLocation = null;
				if (fetchData.isCurrentLocationType()) {
					currentLocation = getCurrentLocationInfo(context);
				}
				scheduleTask(fetchData, forceUpdate, isCacheDataOverDue, params, currentLocation);
			} else {
				if (LOG_FLAG) Log.d(LOG_TAG, PREFIX + "[" + code + "] not match schedule condition");
			}
		}
	}
	
	private class ServiceImpl extends WeatherAgentService.Stub {

		private Context context = null;
		
		public ServiceImpl(Context context) {
			this.context = context;
		}

		/**
		 * Returns cached data at once and leaves any refresh to a background Process; newer
		 * results reach the caller only through the broadcasts that FetchData sends. A code with
		 * no known shape returns null and starts nothing, while a missing or non-status-1 cache
		 * also returns null but still starts the Process.
		 */
		public Bundle get(String code, boolean forceUpdate) throws RemoteException {
			Bundle param = genDCSWeatherComponentParameter(code);
			if (param == null) {
				return null;
			}
			
			Bundle[] rets = ComponentUtility.loadWeatherData(context.getContentResolver(), new Bundle[] {param});
			boolean hasCacheData = (rets != null && rets.length == 1 && rets[0].getInt("status") == 1);
			boolean isCacheDataOverDue = false;
			if (hasCacheData) {
				long cacheDateUpdateTime = rets[0].getLong("updateTime");
				if (cacheDateUpdateTime < System.currentTimeMillis() - DEFAULT_CACHE) {
					isCacheDataOverDue = true;
				} else {
					isCacheDataOverDue = false;
				}
			}			
			new Process(context, code, param, forceUpdate, hasCacheData, isCacheDataOverDue).start();
			return hasCacheData ? rets[0] : null;
		}
	}
}
