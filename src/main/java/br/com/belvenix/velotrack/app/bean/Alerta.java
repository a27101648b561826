/*
 * Parses one alert in the constructor and exposes it only through getters, with no setters.
 */
package br.com.belvenix.velotrack.app.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An alert of the customer's vehicles (customer/{id}/alerts).
 */
public class Alerta implements Serializable {

	private long id;
	private String title;
	private String message;
	private String vehicle;
	private String date;
	private boolean read;

	/**
	 * Missing keys fall back to the optX defaults: 0 for the id, empty strings for the texts and
	 * false for read.
	 */
	public Alerta(JSONObject json) {
		id = json.optLong("idalert");
		title = json.optString("title");
		message = json.optString("message");
		vehicle = json.optString("vehicle_code");
		date = json.optString("date");
		read = json.optBoolean("read");
	}

	public long getId() { return id; }
	public String getTitle() { return title; }
	public String getMessage() { return message; }
	public String getVehicle() { return vehicle; }
	public String getDate() { return date; }
	public boolean isRead() { return read; }
}
