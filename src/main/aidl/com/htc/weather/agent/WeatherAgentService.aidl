package com.htc.weather.agent;

interface WeatherAgentService {
	Bundle get(String code, boolean forceUpdate);
}
