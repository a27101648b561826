package br.com.belvenix.velotrack.app.Models;

import org.json.JSONObject;

/**
 * A seller phone of the customer's company, saved on the device by ContactService.
 */
public class CompanyContacts {

	public String description;
	public String phone;

	public CompanyContacts(JSONObject json) {
		this.description = json.optString("description", null);
		this.phone = json.optString("phone", null);
	}
}
