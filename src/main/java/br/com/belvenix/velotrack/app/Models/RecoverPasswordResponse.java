package br.com.belvenix.velotrack.app.Models;

import org.json.JSONObject;

/**
 * The password-recovery reply; an empty object means it failed.
 */
public class RecoverPasswordResponse {

	public boolean success;
	public String message;

	public RecoverPasswordResponse(JSONObject json) {
		this.success = json.optBoolean("success");
		this.message = json.optString("message", null);
	}
}
