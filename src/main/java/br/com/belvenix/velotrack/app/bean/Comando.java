/*
 * Built from one JSON object. Besides the fixed texts and id, the button colour, blocked and
 * loading fields have setters, so a caller can change them on this instance.
 */
package br.com.belvenix.velotrack.app.bean;

import org.json.JSONObject;

/**
 * A remote command of a vehicle's model (model-command). blocked and loading also change in the
 * panel until the next poll replaces the list.
 */
public class Comando {

	private long idModelCommand;
	private String commandText;
	private String description;
	private String textConfirm;
	private String buttonCollor;
	private boolean blocked;
	private boolean loading;

	public Comando(JSONObject json) {
		idModelCommand = json.optLong("idmodelcommand");
		commandText = json.optString("command");
		description = json.optString("description");
		textConfirm = json.optString("text_confirm");
		// isNull is true for an absent key as well as a JSON null, so both give Java null here;
		// plain optString would have turned a JSON null into text.
		buttonCollor = json.isNull("button_color") ? null : json.optString("button_color");
		blocked = json.optBoolean("blocked");
		loading = json.optBoolean("loading");
	}

	public long getIdModelCommand() { return idModelCommand; }
	public String getCommandText() { return commandText; }
	public String getDescription() { return description; }
	public String getTextConfirm() { return textConfirm; }
	public String getButtonCollor() { return buttonCollor; }
	public void setButtonCollor(String buttonCollor) { this.buttonCollor = buttonCollor; }
	public boolean isBlocked() { return blocked; }
	public void setBlocked(boolean blocked) { this.blocked = blocked; }
	public boolean isLoading() { return loading; }
	public void setLoading(boolean loading) { this.loading = loading; }
}
