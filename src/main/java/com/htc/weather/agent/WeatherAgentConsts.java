/*
 * Holds the logging switch and tag that the agent's classes share.
 */
package com.htc.weather.agent;

public class WeatherAgentConsts {
	public final static boolean LOG_FLAG = true;
	public final static String LOG_TAG = "WeatherAgent";
}
