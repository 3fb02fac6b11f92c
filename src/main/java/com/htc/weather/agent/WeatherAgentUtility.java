/*
 * Splits codes at underscores, keeping empty trailing parts, and gives "cur", the current-location
 * code.
 */
package com.htc.weather.agent;

public class WeatherAgentUtility {

	public static String[] reverseCode(String code) {
		return code.split("_", -1);
	}

	public static String genCodeByCurrentLocation() {
		return "cur";
	}
}
