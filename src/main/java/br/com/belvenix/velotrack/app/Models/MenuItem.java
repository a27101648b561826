/*
 * Reads one menu button's ids, label, button link, icon name and link, function link and browser
 * flag from a JSON object.
 */
package br.com.belvenix.velotrack.app.Models;

import org.json.JSONObject;

public class MenuItem {

	public int idSellerButton;
	public int idSeller;
	public String buttonLabel;
	public String buttonUrl;
	public String iconFilename;
	public String iconUrl;
	public String urlFunction;
	public Boolean isBrowser;






    /**
     * All fields are read in one try block, so the first missing or mistyped key stops the rest.
     * Later fields stay 0 or null, and isBrowser stays null rather than false.
     */
    public MenuItem(JSONObject json) {
        try {
            this.idSellerButton = json.getInt("idsellerbutton");
            this.idSeller = json.getInt("idseller");
            this.buttonLabel = json.getString("button_label");
            this.buttonUrl = json.getString("button_url");
            this.iconFilename = json.getString("icon_filename");
            this.iconUrl = json.getString("icon_url");
            this.urlFunction = json.getString("url_function");
            this.isBrowser = json.getBoolean("is_browser_android");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
