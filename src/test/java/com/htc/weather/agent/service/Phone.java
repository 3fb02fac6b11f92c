/*
 * Builds the Robolectric device that the agent tests run on. The constructor wires the weather
 * provider and the DCS bind, and start() creates and binds the service. settle() must follow every
 * request so that asserts see finished work. Tests read back what happened from the tasks map of
 * the DCSService and from broadcasts().
 */
package com.htc.weather.agent.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.htc.consts.WeatherConsts;
import com.htc.dcs.DCSService;
import com.htc.util.weather.WeatherProvider;
import com.htc.weather.agent.WeatherAgentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** Does the phone's part for the agent under Robolectric: the weather provider, the DCS routing, the start and the bind. */
public class Phone {

	/**
	 * The tests expect onBind to return null for any action other than this one.
	 */
	public static final String ACTION = WeatherAgentService.class.getName();
	public final Application app = RuntimeEnvironment.getApplication();
	public final DCSService dcs = new DCSService(app.getContentResolver());
	public ServiceController<WeatherAgentServiceImpl> controller;
	public WeatherAgentService agent;

	public Phone() {
		Robolectric.setupContentProvider(WeatherProvider.class, WeatherConsts.CONTENT_URI.getAuthority());
		Intent dcsIntent = new Intent("com.htc.dcs.DCS").addCategory("DCSService");
		// Binding an Intent equal to this one connects the service to dcs in-process, so its
		// scheduleTask calls land in the same tasks map the tests read.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(dcsIntent, new ComponentName("com.htc.dcs", "DCS"), dcs);
	}

	public Phone start() throws InterruptedException {
		controller = Robolectric.buildService(WeatherAgentServiceImpl.class, new Intent(ACTION)).create();
		// onBind is called directly rather than through bindService, which gives the test a client
		// proxy at once.
		agent = WeatherAgentService.Stub.asInterface(controller.get().onBind(new Intent(ACTION)));
		settle();
		return this;
	}

	/** Runs the main looper and waits, bounded, until none of the service's threads is left. */
	public void settle() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean running = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Only threads whose own class is declared inside WeatherAgentServiceImpl count. A
				// plain Thread running one of its Runnables would not match.
				if (thread.getClass().getName().startsWith(WeatherAgentServiceImpl.class.getName() + "$")) {
					running = true;
					// join(0) would wait without limit, so every wait is at least 1 ms. Once the
					// deadline has passed, each join lasts that 1 ms and the check below throws.
					thread.join(Math.max(1, deadline - System.currentTimeMillis()));
				}
			}
			// The loop runs again because finished threads may have posted work that the next
			// idle() runs, and that work may start more threads.
			if (!running) return;
			if (System.currentTimeMillis() > deadline) throw new AssertionError("the service's threads did not finish");
		}
	}

	public List<Intent> broadcasts() {
		return shadowOf(app).getBroadcastIntents();
	}
}
