/*
 * Background task that applies action bar branding to the passed activity through
 * Customizador.actionBar, always returning null.
 */
package br.com.belvenix.velotrack.app.util;

import android.os.AsyncTask;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import br.com.belvenix.velotrack.app.bean.medidores.Battery;
import br.com.belvenix.velotrack.app.interfaces.VelotrackInterface;

public class TaskCustomizador extends AsyncTask<AppCompatActivity, Void, Battery> {

	@Override
	protected Battery doInBackground(AppCompatActivity... params) {
		AppCompatActivity act = params[0];
		// The activity must implement VelotrackInterface, otherwise this cast throws.
		Handler handler = ((VelotrackInterface)act).getHandler();
		Customizador.actionBar(act, handler);
		return null;
	}

}
