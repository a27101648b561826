package br.com.belvenix.velotrack.app.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What saveAlertDeactivation posts: the alert silenced, the motive chosen, the user and a free text.
 */
public class AlertDeactivation {

	private final long idAlert;
	private final long idAlertMotive;
	private final long idUser;
	private final String text;

	public AlertDeactivation(long idAlert, long idAlertMotive, long idUser, String text) {
		this.idAlert = idAlert;
		this.idAlertMotive = idAlertMotive;
		this.idUser = idUser;
		this.text = text;
	}

	public JSONObject getJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("idalert", idAlert);
		json.put("idalertmotive", idAlertMotive);
		json.put("iduser", idUser);
		json.put("text", text);
		return json;
	}
}
