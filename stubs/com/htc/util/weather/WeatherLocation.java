// Stand-in for the phone's weather location: a row of the weather provider's location table.
package com.htc.util.weather;

public class WeatherLocation {

	private final String name, state, country, latitude, longitude;

	public WeatherLocation(String name, String state, String country, String latitude, String longitude) {
		this.name = name;
		this.state = state;
		this.country = country;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public String getState() {
		return state;
	}

	public String getCountry() {
		return country;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}
}
