package br.com.belvenix.velotrack.app.Models;

import org.json.JSONObject;

/**
 * The app's splash screen of the seller ({package}/splash); empty when there is none.
 */
public class Splash {

	public String imageUrl;
	public String color;

	public Splash(JSONObject json) {
		this.imageUrl = json.optString("url_splash", null);
		this.color = json.optString("color", null);
	}
}
