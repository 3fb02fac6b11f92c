/*
 * For each code in the space-separated "codes" property, prints the agent's answer to get, using
 * the "force" property as the flag, and then the broadcasts that followed.
 */
package com.htc.weather.agent.service;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The start: the agent on a Robolectric phone, asked for each code in the property "codes". */
@RunWith(RobolectricTestRunner.class)
public class WeatherAgentExample {

	@Test
	public void run() throws Exception {
		Phone phone = new Phone().start();
		// With no codes, the split still yields one empty string, so get("") runs once.
		for (String code : System.getProperty("codes", "").trim().split("\\s+")) {
			System.out.println("get(" + code + ", " + Boolean.getBoolean("force") + ") = " + phone.agent.get(code, Boolean.getBoolean("force")));
			phone.settle();
			List<Intent> broadcasts = phone.broadcasts();
			for (Intent intent : broadcasts) {
				System.out.println("  broadcast " + intent.getAction() + " " + intent.getCategories() + " " + intent.getExtras());
			}
			// Clearing the list limits the next code's listing to its own broadcasts.
			broadcasts.clear();
		}
	}
}
