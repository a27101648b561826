package br.com.belvenix.velotrack.app.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON reading the tracker sends in driver mode. Each key of toJSON is one driver-mode row.
 */
public class BluetoothResponse {

	/** Speed in km/h, as the tracker reports it. */
	public String speed = "0";

	public BluetoothResponse() {
	}

	public BluetoothResponse(JSONObject json) {
		this.speed = json.optString("speed", speed);
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("speed", speed);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
