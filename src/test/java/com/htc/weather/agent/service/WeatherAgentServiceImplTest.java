/*
 * Drives WeatherAgentServiceImpl end to end on a Phone. Each test starts the service, asks for
 * weather through the bound agent and settles. It then checks the tasks the DCS stub recorded, the
 * broadcasts and the provider rows. The DCS stub records every scheduleTask key with its period.
 * When the period is 0 or more, the stub at once stores status 1 and the current updateTime for
 * each param and calls back, so a fetch completes within settle().
 */
package com.htc.weather.agent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.htc.consts.WeatherConsts;
import com.htc.dcs.util.ComponentUtility;
import com.htc.util.weather.WeatherUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WeatherAgentServiceImplTest {

	/**
	 * Three hours in milliseconds (10,800,000), the period the service schedules a code with; task
	 * periods are compared against it.
	 */
	private static final long PERIOD = 3 * 60 * 60 * 1000L;
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh Phone, provider and
	 * tasks map.
	 */
	private final Phone phone = new Phone();
	private final ContentResolver cr = phone.app.getContentResolver();
	/**
	 * The location row that the current location is read from; stopping the service must leave no
	 * observer on it.
	 */
	private final Uri currentLocation = Uri.withAppendedPath(WeatherConsts.CONTENT_URI, "location/com.htc.htclocationservice");

	/**
	 * Checks one fetch's broadcasts in order and returns the data bundle. First comes a status
	 * intent in category "status"+code, then the data intent in category code, whose bundle
	 * carries the same status. For "cod_X1", the categories are "statuscod_X1" and then "cod_X1".
	 */
	private static Bundle assertFetched(List<Intent> broadcasts, String code, int status) {
		assertEquals(2, broadcasts.size());
		for (Intent intent : broadcasts) {
			assertEquals("com.htc.weather.agent", intent.getAction());
		}
		assertEquals(Collections.singleton("status" + code), broadcasts.get(0).getCategories());
		assertEquals(status, broadcasts.get(0).getIntExtra("status", -1));
		assertEquals(Collections.singleton(code), broadcasts.get(1).getCategories());
		Bundle data = broadcasts.get(1).getBundleExtra("data");
		assertEquals(status, data.getInt("status"));
		return data;
	}

	/**
	 * Writes the Weather app's auto_update setting through the provider and waits for the service
	 * to react. It returns the DCS stub's own tasks map, not a copy.
	 */
	private Map<String, Long> tasksAfter(String setting) throws InterruptedException {
		WeatherUtility.insertOrUpdateSetting(cr, "com.htc.elroy.Weather", "auto_update", setting);
		phone.settle();
		return phone.dcs.tasks;
	}

	@Test
	public void servesClientThroughDCS() throws Exception {
		phone.start();
		assertNull(phone.controller.get().onBind(new Intent("other")));
		assertNotNull(phone.agent);
		// An empty city code gets null and, as the singleton check below shows, schedules nothing.
		// A new code also gets null, since nothing is cached until DCS answers through the
		// broadcasts.
		assertNull(phone.agent.get("cod_", false));
		assertNull(phone.agent.get("cod_X1", false));
		phone.settle();
		assertEquals(Collections.singletonMap("cod_X1", PERIOD), phone.dcs.tasks);
		assertEquals("X1", assertFetched(phone.broadcasts(), "cod_X1", 1).getString("cityCode"));

		// Simulates DCS dropping and coming back on another thread. The main thread is blocked in
		// join meanwhile, so the reconnect must finish within 5 s without the main looper. The
		// later request is still scheduled, which shows the service uses the reconnected binder.
		ServiceConnection connection = shadowOf(phone.app).getBoundServiceConnections().get(0);
		Thread reconnect = new Thread(() -> {
			connection.onServiceDisconnected(null);
			connection.onServiceConnected(null, phone.dcs);
		});
		reconnect.start();
		reconnect.join(5000);
		assertFalse(reconnect.isAlive());
		phone.agent.get("cod_X2", false);
		phone.settle();
		assertEquals(PERIOD, (long) phone.dcs.tasks.get("cod_X2"));
	}

	@Test
	public void answersFromCacheUntilItIsOverdue() throws Exception {
		phone.start().agent.get("cod_X1", false);
		phone.settle();
		// Clearing both records makes it visible below that the next get neither schedules nor
		// broadcasts.
		phone.dcs.tasks.clear();
		phone.broadcasts().clear();
		// The second get answers from the provider row that the stub wrote: status 1 and cityCode
		// X1.
		Bundle cached = phone.agent.get("cod_X1", false);
		phone.settle();
		assertEquals(1, cached.getInt("status"));
		assertEquals("X1", cached.getString("cityCode"));
		assertTrue(phone.dcs.tasks.isEmpty());
		assertTrue(phone.broadcasts().isEmpty());

		// Backdating updateTime to one period plus 1 s ago makes the cache overdue. get then still
		// returns the old bundle, but it also schedules a force_ task with period 0, which the
		// stub runs at once, and keeps the periodic task.
		ContentValues overdue = new ContentValues();
		overdue.put("updateTime", System.currentTimeMillis() - PERIOD - 1000);
		cr.update(ComponentUtility.weatherUri(cached), overdue, null, null);
		assertNotNull(phone.agent.get("cod_X1", false));
		phone.settle();
		assertEquals(0L, (long) phone.dcs.tasks.get("force_cod_X1"));
		assertEquals(PERIOD, (long) phone.dcs.tasks.get("cod_X1"));
	}

	@Test
	public void forceUpdateFetchesNowAndKeepsPeriodicTask() throws Exception {
		// With force true, the service schedules an immediate force_ task with period 0. It
		// records the periodic task with -PERIOD, which the stub stores without running. The
		// service builds the fetched param's latitude and longitude from the code, so the
		// longitude is "121.56".
		phone.start().agent.get("loc_25.03_121.56", true);
		phone.settle();
		assertEquals(0L, (long) phone.dcs.tasks.get("force_loc_25.03_121.56"));
		assertEquals(-PERIOD, (long) phone.dcs.tasks.get("loc_25.03_121.56"));
		assertEquals("121.56", assertFetched(phone.broadcasts(), "loc_25.03_121.56", 1).getString("longitude"));
	}

	@Test
	public void autoUpdateOffSchedulesNothingAndSendsStatus6() throws Exception {
		// auto_sync_check 0 makes the service write auto_update "false" into the provider. Instead
		// of scheduling, it sends status 6 with the current location's name, state and country
		// taken from the location row.
		Settings.System.putInt(cr, "auto_sync_check", 0);
		ContentValues location = new ContentValues();
		location.put("name", "Taipei");
		location.put("state", "Taipei City");
		location.put("country", "Taiwan");
		cr.insert(currentLocation, location);
		assertNull(phone.start().agent.get("cur", false));
		phone.settle();
		assertEquals("false", WeatherUtility.loadSetting(cr, "com.htc.elroy.Weather", "auto_update"));
		assertTrue(phone.dcs.tasks.isEmpty());
		Bundle data = assertFetched(phone.broadcasts(), "cur", 6);
		assertTrue(data.getBoolean("curLoc"));
		assertEquals("Taipei", data.getString("curLocName"));
		assertEquals("Taipei City", data.getString("curLocState"));
		assertEquals("Taiwan", data.getString("curLocCountry"));
	}

	@Test
	public void settingChangeUnschedulesOrReschedulesKnownCodes() throws Exception {
		// Turning auto_update off unschedules every code asked for so far; turning it back on
		// reschedules each one with PERIOD.
		phone.start().agent.get("cod_X1", false);
		phone.settle();
		assertTrue(tasksAfter("false").isEmpty());
		assertEquals(Collections.singletonMap("cod_X1", PERIOD), tasksAfter("true"));
	}

	@Test
	public void currentLocationWithCoordinatesIsFetched() throws Exception {
		// A current location without latitude and longitude fetches nothing. Once an update adds
		// both, the provider's change notice makes the service schedule "cur".
		phone.start();
		ContentValues location = new ContentValues();
		location.put("name", "Taipei");
		cr.insert(currentLocation, location);
		phone.settle();
		assertTrue(phone.dcs.tasks.isEmpty());
		assertTrue(phone.broadcasts().isEmpty());

		location.put("latitude", "25.03");
		location.put("longitude", "121.56");
		cr.update(currentLocation, location, null, null);
		phone.settle();
		assertEquals(Collections.singletonMap("cur", PERIOD), phone.dcs.tasks);
		assertTrue(assertFetched(phone.broadcasts(), "cur", 1).getBoolean("currentLocation"));
	}

	@Test
	public void stopUnschedulesUnbindsAndDropsObservers() throws Exception {
		phone.start().agent.get("cod_X1", false);
		phone.settle();
		// destroy must undo start: it removes the tasks, releases the DCS binding and unregisters
		// the observers on the location and setting Uris.
		phone.controller.destroy();
		assertTrue(phone.dcs.tasks.isEmpty());
		assertEquals(1, shadowOf(phone.app).getUnboundServiceConnections().size());
		assertTrue(shadowOf(cr).getContentObservers(currentLocation).isEmpty());
		assertTrue(shadowOf(cr).getContentObservers(Uri.withAppendedPath(WeatherConsts.CONTENT_URI, "setting/com.htc.elroy.Weather")).isEmpty());
	}

	@Test
	public void manifestRoutesTheActionToTheService() {
		// Resolves Phone.ACTION through the app's manifest, so the service must be declared there
		// with that action.
		assertEquals(WeatherAgentServiceImpl.class.getName(), phone.app.getPackageManager().resolveService(new Intent(Phone.ACTION), 0).serviceInfo.name);
	}
}
