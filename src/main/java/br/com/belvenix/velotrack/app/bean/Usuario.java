/*
 * Holds the logged-in user, either filled field by field through setters or parsed in one go from
 * a JSON object. The ids start at -1 and the text fields stay null when their key is absent, so
 * unset values can be told apart from real ones. getColorDrawable turns the stored colour text
 * into a drawable.
 */
package br.com.belvenix.velotrack.app.bean;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.json.JSONObject;

/**
 * The logged-in user, read from the login reply and kept by VelotrackSession under the same keys.
 */
public class Usuario {

	/**
	 * -1 marks that there is no id; both the no-argument constructor and a reply without iduser
	 * leave it this way.
	 */
	private long id = -1;
	private long customerId = -1;
	private String descUid;
	private String descData;
	private String descUserAgent;
	private String descIp;
	private String descUidRetorno;
	private String color;
	private String logo;
	private boolean active;
	private String loginMessage;
	private String bannerUrl;
	private boolean isNew;
	private String token;

	public Usuario() {
	}

	public Usuario(JSONObject json) {
		this.id = json.optLong("iduser", -1);
		this.customerId = json.optLong("idcustomer", -1);
		// The null fallback keeps an absent key as null instead of the empty string that
		// one-argument optString would give.
		this.descUid = json.optString("desc_uid", null);
		this.descData = json.optString("desc_data", null);
		this.descUserAgent = json.optString("desc_useragent", null);
		this.descIp = json.optString("desc_ip", null);
		this.descUidRetorno = json.optString("desc_uid_retorno", null);
		this.color = json.optString("color", null);
		this.logo = json.optString("logo", null);
		this.active = json.optBoolean("customer_active", false);
		this.loginMessage = json.optString("customer_message", null);
		this.bannerUrl = json.optString("url_banner", null);
		this.isNew = json.optBoolean("is_new", false);
		this.token = json.optString("token", null);
	}

	/**
	 * The user's colour for the action bar and the radio buttons; grey when none is stored.
	 */
	public ColorDrawable getColorDrawable() {
		// parseColor throws for text it cannot parse, and a null colour also ends up in the catch,
		// so any bad value falls back to dark grey instead of throwing.
		try {
			return new ColorDrawable(Color.parseColor(color));
		} catch (Exception e) {
			return new ColorDrawable(Color.DKGRAY);
		}
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public long getCustomerId() { return customerId; }
	public void setCustomerId(long customerId) { this.customerId = customerId; }
	public String getDescUid() { return descUid; }
	public void setDescUid(String descUid) { this.descUid = descUid; }
	public String getDescData() { return descData; }
	public void setDescData(String descData) { this.descData = descData; }
	public String getDescUserAgent() { return descUserAgent; }
	public void setDescUserAgent(String descUserAgent) { this.descUserAgent = descUserAgent; }
	public String getDescIp() { return descIp; }
	public void setDescIp(String descIp) { this.descIp = descIp; }
	public String getDescUidRetorno() { return descUidRetorno; }
	public void setDescUidRetorno(String descUidRetorno) { this.descUidRetorno = descUidRetorno; }
	public String getColor() { return color; }
	public void setColor(String color) { this.color = color; }
	public String getLogo() { return logo; }
	public void setLogo(String logo) { this.logo = logo; }
	public boolean getActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public String getLoginMessage() { return loginMessage; }
	public void setLoginMessage(String loginMessage) { this.loginMessage = loginMessage; }
	public String getBannerUrl() { return bannerUrl; }
	public void setBannerUrl(String bannerUrl) { this.bannerUrl = bannerUrl; }
	/**
	 * isNew and token have no setters, so only the JSON constructor fills them.
	 */
	public boolean getIsNew() { return isNew; }
	public String getToken() { return token; }
}
