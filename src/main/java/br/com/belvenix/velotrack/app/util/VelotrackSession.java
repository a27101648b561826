/*
 * Keeps the logged-in user in the private preferences file "usuario". guardar writes a user,
 * carregar rebuilds one and sair wipes the file. logado and check use the stored id to decide
 * whether someone is logged in, and check sends the user to the login screen when not. One shared
 * instance keeps the context it was first created with.
 */
package br.com.belvenix.velotrack.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.belvenix.velotrack.app.activities.LoginActivity;
import br.com.belvenix.velotrack.app.bean.Usuario;

/**
 * Classe que mantém as informacoes do usuario armazenadas em SharedPreferences.
 * */
public class VelotrackSession {
	public static VelotrackSession instance;
	
	
	private Context context;
	
	public static VelotrackSession getInstance(Context context) {
		// Created lazily without synchronisation; later calls ignore their context argument and
		// reuse the first one.
		if (instance == null) instance = new VelotrackSession(context);
		return instance;
	}
	
	private VelotrackSession(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns a new Usuario on every call and never null. Missing keys give null strings, -1 ids
	 * and an inactive customer, so an empty file yields id -1.
	 */
	public Usuario carregar() {
		SharedPreferences sp = context.getSharedPreferences("usuario", Context.MODE_PRIVATE);

		Usuario u = new Usuario();
		u.setDescUid(sp.getString("desc_uid", null));
		u.setDescData(sp.getString("desc_data", null));
		u.setDescUserAgent(sp.getString("desc_useragent", null));
		u.setDescIp(sp.getString("desc_ip", null));
		u.setDescUidRetorno(sp.getString("desc_uid_retorno", null));
		u.setId(sp.getLong("iduser", -1));
		u.setCustomerId(sp.getLong("idcustomer", -1));
		u.setColor(sp.getString("color", null));
		u.setLogo(sp.getString("logo", null));
		u.setActive(sp.getBoolean("customer_active", false));
		u.setLoginMessage(sp.getString("customer_message", null));
		u.setBannerUrl(sp.getString("url_banner", null));

		Log.i("velotrack", "SESSION CARREGAR");

		return u;
	}
	
	public void guardar(Usuario u) {

		SharedPreferences.Editor editor = context.getSharedPreferences("usuario", Context.MODE_PRIVATE).edit();

		// Clearing drops keys from an earlier user that this write would not overwrite. is_new and
		// token are stored here but never read back by carregar.
		editor.clear();
		
		editor.putString("desc_uid", u.getDescUid());
		editor.putString("desc_data", u.getDescData());
		editor.putString("desc_useragent", u.getDescUserAgent());
		editor.putString("desc_ip", u.getDescIp());
		editor.putString("desc_uid_retorno", u.getDescUidRetorno());
		editor.putLong("iduser", u.getId());
		editor.putLong("idcustomer", u.getCustomerId());
		editor.putString("color", u.getColor());
		editor.putString("logo", u.getLogo());
		editor.putBoolean("customer_active", u.getActive());
		editor.putString("customer_message", u.getLoginMessage());
		editor.putString("url_banner", u.getBannerUrl());
		editor.putBoolean("is_new", u.getIsNew());
		editor.putString("token", u.getToken());

		editor.commit();
		editor.apply();

		Log.i("velotrack", "SESSION GUARDAR");
	}
	
	public void sair() {
		SharedPreferences.Editor editor = context.getSharedPreferences("usuario", Context.MODE_PRIVATE).edit();
		
		editor.clear();
		editor.commit();

		Log.i("velotrack", "SESSION SAIR");
	}
	
	public boolean logado() {

		Log.i("velotrack", "SESSION CHECK LOGADO");

		return carregar().getId() != -1;
	}
	
	/**
	 * When no user id is stored, wipes the file and starts LoginActivity with the retained
	 * context.
	 */
	public void check() {

		Log.i("velotrack", "SESSION CHECK");

		if (!logado()) {

			Log.i("velotrack", "SESSION N\u00c3O LOGADO");

			sair();
			Intent trocaTela = new Intent();
			trocaTela.setClass(context, LoginActivity.class);
			context.startActivity(trocaTela);
		}
	}
}
