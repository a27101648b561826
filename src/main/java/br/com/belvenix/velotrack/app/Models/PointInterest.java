/*
 * Reads an interest point's id, name, radius, coordinates, deleted flag, alert switches, speed and
 * alert contact fields from a JSON object, and keeps the object itself in a public field.
 */
package br.com.belvenix.velotrack.app.Models;

import java.io.Serializable;

import org.json.JSONObject;

public class PointInterest implements Serializable{

	public int id;
	public String name;
	public int radius;
	public Double latitude;
	public Double longitude;
	public boolean deleted;
	public boolean alertIn;
	public boolean alertOut;
	public boolean alertSpeed;
	public String speed;
	public String alertEmail;
	public String alertSms;
	public String alertWhatsapp;

	public JSONObject object;
	
	public PointInterest(JSONObject json) {		
		try {
			// The source object is stored first, so it is kept even when a later key fails. That
			// failure stops the remaining reads and leaves those fields 0, false or null.
			this.object = json;
			this.id = json.getInt("idinterestpoint");
			this.name = json.getString("interest_point");
			this.radius = json.getInt("radius");
			this.latitude = json.getDouble("latitude");
			this.longitude = json.getDouble("longitude");
			this.deleted = json.getBoolean("deleted");
			this.alertIn = json.getBoolean("alert_in");
			this.alertOut = json.getBoolean("alert_out");
			this.alertSpeed = json.getBoolean("alert_speed");
			this.speed = json.getString("speed");
			this.alertEmail = json.getString("alert_email");
			this.alertSms = json.getString("alert_sms");
			this.alertWhatsapp = json.getString("alert_whatsapp");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
