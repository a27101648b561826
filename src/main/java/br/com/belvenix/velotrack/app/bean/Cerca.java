/*
 * Reads a fence's id and name from JSON; absent keys give 0 and an empty name.
 */
package br.com.belvenix.velotrack.app.bean;

import org.json.JSONObject;

/**
 * A fence of the customer (mobile/{id}/fence).
 */
public class Cerca {

	private long id;
	private String name;

	public Cerca(JSONObject json) {
		id = json.optLong("idfence");
		name = json.optString("fence");
	}

	public long getId() { return id; }
	public String getName() { return name; }
}
