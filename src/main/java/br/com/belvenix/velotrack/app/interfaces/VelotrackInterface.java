package br.com.belvenix.velotrack.app.interfaces;

import android.os.Handler;

/**
 * An activity that TaskCustomizador restyles: the handler runs the changes on its main thread.
 */
public interface VelotrackInterface {

	Handler getHandler();
}
