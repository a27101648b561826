/*
 * Sets the logged-in customer's branding on an activity's action bar. It reads the saved user from
 * VelotrackSession and, only when a user id is stored, posts a runnable through the given handler.
 * That runnable paints the bar with the customer colour and, for the principal and alert screens,
 * restyles their radio buttons as coloured tabs. It then sets the bar's logo and icon from a
 * bitmap, taken from VelotrackCache or downloaded from the user's logo URL and cached. Every view
 * change is posted through the handler, but the download itself runs on the thread that called
 * actionBar.
 */
package br.com.belvenix.velotrack.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.activities.AlertasActivity;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.activities.VeiculosActivity;
import br.com.belvenix.velotrack.app.bean.Usuario;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Customizador {

	/**
	 * Only touches views inside handler.post. Callers such as a background task can invoke this as
	 * long as the handler delivers to the thread that owns the activity's views.
	 */
	public static void actionBar(final AppCompatActivity activity, Handler handler) {



		final Usuario usuario = VelotrackSession.getInstance(activity).carregar(); 

		// -1 is the id carregar fills in when no user id is stored, so this branch runs only for a
		// saved login.
		if (usuario != null && usuario.getId() != -1) {		

			handler.post(new Runnable() {

				@Override
				public void run() {
		
					// Requires the activity to have a support action bar. getColorDrawable
					// supplies the customer colour for the background.
					activity.getSupportActionBar().setBackgroundDrawable(usuario.getColorDrawable());
					// Only these two screens get their radio buttons restyled; any other activity
					// keeps just the coloured bar.
					if (activity instanceof PrincipalActivity) {
						customizarBotoes((PrincipalActivity) activity, usuario);
					} else if (activity instanceof AlertasActivity) {
						customizarActivityAlertas((AlertasActivity) activity, usuario);
					} else if (activity instanceof VeiculosActivity) {
					}
				}
			});
			
			// Called outside the posted runnable, so a logo download blocks the caller's thread,
			// not the handler's.
			aplicarIcone(activity, usuario, handler);
		}
	}
	
	/**
	 * Turns the first three children of mRadioGroupMapa into tabs. They have a white background
	 * when focused, checked, pressed or selected and the customer colour otherwise, and their text
	 * colour flips to match on each check change.
	 */
	private static void customizarBotoes(PrincipalActivity activity, Usuario usuario) {
		final ColorDrawable color = usuario.getColorDrawable();
		ColorDrawable colorBranco = new ColorDrawable(Color.parseColor("#ffffff"));
			
		// StateListDrawable uses the first entry whose states all match, so the plain
		// state_enabled entry must stay last. A checked enabled button matches the second entry
		// and turns white, while an unchecked one reaches only the last and shows the customer
		// colour. Each button gets its own drawable because one drawable holds a single current
		// state.
		StateListDrawable sd1 = new StateListDrawable();
		sd1.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_focused }, colorBranco);
		sd1.addState(new int[]{ android.R.attr.state_checked, android.R.attr.state_enabled }, colorBranco);
		sd1.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_pressed }, colorBranco);
		sd1.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_selected }, colorBranco);
		sd1.addState(new int[]{ android.R.attr.state_enabled }, color);
		
		StateListDrawable sd2 = new StateListDrawable();
		sd2.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_focused }, colorBranco);
		sd2.addState(new int[]{ android.R.attr.state_checked, android.R.attr.state_enabled }, colorBranco);
		sd2.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_pressed }, colorBranco);
		sd2.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_selected }, colorBranco);
		sd2.addState(new int[]{ android.R.attr.state_enabled }, color);
		
		StateListDrawable sd3 = new StateListDrawable();
		sd3.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_focused }, colorBranco);
		sd3.addState(new int[]{ android.R.attr.state_checked, android.R.attr.state_enabled }, colorBranco);
		sd3.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_pressed }, colorBranco);
		sd3.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_selected }, colorBranco);
		sd3.addState(new int[]{ android.R.attr.state_enabled }, color);
			
		// Assumes the group has at least three children and that they are RadioButtons. A missing
		// child gives null and a NullPointerException below; another view type gives a
		// ClassCastException.
		RadioButton btn1 = (RadioButton) activity.mRadioGroupMapa.getChildAt(0); 
		RadioButton btn2 = (RadioButton) activity.mRadioGroupMapa.getChildAt(1); 
		RadioButton btn3 = (RadioButton) activity.mRadioGroupMapa.getChildAt(2); 
		
		btn1.setBackgroundDrawable(sd1);
		btn2.setBackgroundDrawable(sd2);
		btn3.setBackgroundDrawable(sd3);

		// Uses black text on the white checked background and white text on the coloured unchecked
		// one. It fires only on check changes, so buttons keep their layout text colour until
		// their state first changes.
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					buttonView.setTextColor(Color.parseColor("#000000"));		
				} else {
					buttonView.setTextColor(Color.parseColor("#ffffff"));
				}
			}			
		};
		
		btn1.setOnCheckedChangeListener(listener);
		btn2.setOnCheckedChangeListener(listener);
		btn3.setOnCheckedChangeListener(listener);
	}
	
	/**
	 * Applies the same tab styling as customizarBotoes, but to the first two children of
	 * mRadioGroup, which must exist and be RadioButtons.
	 */
	private static void customizarActivityAlertas(AlertasActivity activity, Usuario usuario) {
		
		
		final ColorDrawable color = usuario.getColorDrawable();
		ColorDrawable colorBranco = new ColorDrawable(Color.parseColor("#ffffff"));
			
		StateListDrawable sd1 = new StateListDrawable();
		sd1.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_focused }, colorBranco);
		sd1.addState(new int[]{ android.R.attr.state_checked, android.R.attr.state_enabled }, colorBranco);
		sd1.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_pressed }, colorBranco);
		sd1.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_selected }, colorBranco);
		sd1.addState(new int[]{ android.R.attr.state_enabled }, color);
		
		StateListDrawable sd2 = new StateListDrawable();
		sd2.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_focused }, colorBranco);
		sd2.addState(new int[]{ android.R.attr.state_checked, android.R.attr.state_enabled }, colorBranco);
		sd2.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_pressed }, colorBranco);
		sd2.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_selected }, colorBranco);
		sd2.addState(new int[]{ android.R.attr.state_enabled }, color);
				
		RadioButton btn1 = (RadioButton) activity.mRadioGroup.getChildAt(0); 
		RadioButton btn2 = (RadioButton) activity.mRadioGroup.getChildAt(1); 
		
		btn1.setBackgroundDrawable(sd1);
		btn2.setBackgroundDrawable(sd2);

		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					buttonView.setTextColor(Color.parseColor("#000000"));		
				} else {
					buttonView.setTextColor(Color.parseColor("#ffffff"));
				}
			}			
		};
		
		btn1.setOnCheckedChangeListener(listener);
		btn2.setOnCheckedChangeListener(listener);
		
	}

	/**
	 * Applies the same tab styling to three children of the vehicles screen's mRadioGroup.
	 */
	private static void customizarActivityVeiculos(VeiculosActivity activity, Usuario usuario) {
		
		
		final ColorDrawable color = usuario.getColorDrawable();
		ColorDrawable colorBranco = new ColorDrawable(Color.parseColor("#ffffff"));
			
		StateListDrawable sd1 = new StateListDrawable();
		sd1.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_focused }, colorBranco);
		sd1.addState(new int[]{ android.R.attr.state_checked, android.R.attr.state_enabled }, colorBranco);
		sd1.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_pressed }, colorBranco);
		sd1.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_selected }, colorBranco);
		sd1.addState(new int[]{ android.R.attr.state_enabled }, color);
		
		StateListDrawable sd2 = new StateListDrawable();
		sd2.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_focused }, colorBranco);
		sd2.addState(new int[]{ android.R.attr.state_checked, android.R.attr.state_enabled }, colorBranco);
		sd2.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_pressed }, colorBranco);
		sd2.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_selected }, colorBranco);
		sd2.addState(new int[]{ android.R.attr.state_enabled }, color);
		
		StateListDrawable sd3 = new StateListDrawable();
		sd3.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_focused }, colorBranco);
		sd3.addState(new int[]{ android.R.attr.state_checked, android.R.attr.state_enabled }, colorBranco);
		sd3.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_pressed }, colorBranco);
		sd3.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_selected }, colorBranco);
		sd3.addState(new int[]{ android.R.attr.state_enabled }, color);
			
		RadioButton btn1 = (RadioButton) activity.mRadioGroup.getChildAt(0); 
		RadioButton btn2 = (RadioButton) activity.mRadioGroup.getChildAt(1); 
		RadioButton btn3 = (RadioButton) activity.mRadioGroup.getChildAt(2); 
		
		btn1.setBackgroundDrawable(sd1);
		btn2.setBackgroundDrawable(sd2);
		btn3.setBackgroundDrawable(sd3);

		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					buttonView.setTextColor(Color.parseColor("#000000"));		
				} else {
					buttonView.setTextColor(Color.parseColor("#ffffff"));
				}
			}			
		};
		
		btn1.setOnCheckedChangeListener(listener);
		btn2.setOnCheckedChangeListener(listener);
		btn3.setOnCheckedChangeListener(listener);
	}

	private static void aplicarIcone(final AppCompatActivity activity, final Usuario usuario, final Handler handler) {
		
		// A null or empty logo URL takes the else branch and shows the launcher icon instead.
		if (usuario.getLogo() != null && !usuario.getLogo().equals("")) {
			try {
				// The cache key is the customer id, not the URL. Customer 42 maps to "42", so a
				// different logo URL for that customer still gets the bitmap already cached under
				// that key.
				String hash = String.valueOf(usuario.getCustomerId());
				
				VelotrackCache cache = VelotrackCache.getInstance();
				Bitmap bitmap = cache.getBitmapFromMemCache(hash);
				
				if (bitmap == null) {
					Log.i("velotrack", "CARREGANDO ICONE");
					// The network is used only on a cache miss, and the connection attempt gives
					// up after 10 000 ms.
					HttpURLConnection conn = ((HttpURLConnection)new URL(usuario.getLogo()).openConnection());
					conn.setRequestProperty("User-agent", "Mozilla/4.0");
					conn.setConnectTimeout(10*1000);
					conn.connect();
					
					InputStream is = conn.getInputStream();
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, so transparent
					// areas of the logo lose their transparency. Dithering softens the reduced
					// colour depth.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					options.inDither = true;
					
					bitmap = BitmapFactory.decodeStream(is, null, options);
					cache.addBitmapToMemoryCache(hash, bitmap);
				}
				
				// Built before posting so the runnable on the handler's thread only assigns the
				// drawable to the bar.
				final Drawable d = new BitmapDrawable(bitmap);
				
				handler.post(new Runnable() {

					@Override
					public void run() {
						activity.getSupportActionBar().setLogo(d);
						activity.getSupportActionBar().setIcon(d);
					}
					
				});
				
				
			} catch (Exception e) {
				// A bad URL or network error is only printed. No icon is posted in that case, so
				// the bar keeps whatever icon it had.
				e.printStackTrace();				
			} finally {
				Log.i("velotrack", "FIM CARREGANDO ICONE");
			}
		} else {
			handler.post(new Runnable() {

				@Override
				public void run() {
					activity.getSupportActionBar().setIcon(R.drawable.ic_launcher);				
				}
				
			});
		}
	}
	
}
