package br.com.belvenix.velotrack.app.bean;

import org.json.JSONObject;

/**
 * A reason the customer offers for silencing an alert (alertMotive).
 */
public class AlertMotive {

	private long id;
	private String description;

	public AlertMotive(JSONObject json) {
		id = json.optLong("idalertmotive");
		description = json.optString("description");
	}

	public long getId() { return id; }

	/** The motive's text, as a spinner shows it. */
	@Override
	public String toString() { return description; }
}
