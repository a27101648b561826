/*
 * Parses one position. A missing latitude or longitude becomes NaN, the optDouble default, and a
 * missing date becomes an empty string.
 */
package br.com.belvenix.velotrack.app.bean;

import org.json.JSONObject;

/**
 * One position of a vehicle's route (device/{id}/coordinates).
 */
public class Coordinate {

	private double latitude;
	private double longitude;
	private String date;

	public Coordinate(JSONObject json) {
		latitude = json.optDouble("latitude");
		longitude = json.optDouble("longitude");
		date = json.optString("date");
	}

	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public String getDate() { return date; }
}
