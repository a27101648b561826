/*
 * Reads a place's transaction id, address, date and coordinates from a JSON object. Each key is
 * read on its own, so a missing or mistyped key leaves only that field at 0 or null, with nothing
 * reported.
 */
package br.com.belvenix.velotrack.app.Models;

import java.io.Serializable;

import org.json.JSONObject;

public class Place implements Serializable {

	public long id;
	public String address;
	public String date;
	public double latitude;
	public double longitude;

	public Place(JSONObject json) {
		try {
			this.id = json.getLong("idtransaction");
		} catch (Exception e) {}

		try {
			this.address = json.getString("address");
		} catch (Exception e) {}

		try {
			this.date = json.getString("date");
		} catch (Exception e) {}

		try {
			this.latitude = json.getDouble("latitude");
		} catch (Exception e) {}

		try {
			this.longitude = json.getDouble("longitude");
		} catch (Exception e) {}

	}
}
