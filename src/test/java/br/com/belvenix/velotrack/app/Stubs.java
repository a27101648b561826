package br.com.belvenix.velotrack.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;

import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.fragments.VehicleFragment;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.SessionCache;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.ContactsStandIn;
import stubs.MapsStandIn;
import stubs.VelotrackServer;

/**
 * Starts the stand-ins of stubs/ for a test and forgets the app's singletons, which keep the
 * Context of the test that made them.
 */
public class Stubs {

	public static VelotrackServer server;
	public static ContactsStandIn contacts;
	public static ActivityController<PrincipalActivity> principalController;

	public static VelotrackServer start() throws Exception {
		if (server != null) server.stop();
		server = new VelotrackServer(Paths.get("stubs/velotrack-data.json"));
		System.setProperty("velotrack.host", server.url());
		forget(WebServiceVelotrack.class, "instance");
		VelotrackSession.instance = null;
		SessionCache.instance = null;
		return server;
	}

	static void forget(Class<?> type, String field) throws Exception {
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Logs the sample user in and starts the launcher on the Maps and contacts stand-ins, its vehicles shown. */
	public static PrincipalActivity principal() throws Exception {
		MapsStandIn.install();
		contacts = ContactsStandIn.install();
		login("ana@velotrack.com.br", "velotrack");
		principalController = Robolectric.buildActivity(PrincipalActivity.class).setup();
		PrincipalActivity principal = principalController.get();
		await(() -> principal.mMap != null && MapsStandIn.current.markers.size() == 2);
		return principal;
	}

	/** Taps the vehicle's marker and waits for its panel's view. */
	public static VehicleFragment panel(PrincipalActivity principal, String code) throws Exception {
		MapsStandIn.current.click(code);
		await(() -> panelOf(principal) != null && panelOf(principal).getView() != null);
		return panelOf(principal);
	}

	public static VehicleFragment panelOf(PrincipalActivity principal) {
		return (VehicleFragment) principal.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	public static WebServiceVelotrack ws() {
		return WebServiceVelotrack.getInstance(RuntimeEnvironment.getApplication());
	}

	public static Usuario login(String email, String password) throws Exception {
		return ws().login(email, password);
	}

	/** The alert dialog on screen, if any. */
	public static AlertDialog dialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	public static String message() {
		return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getMessage());
	}

	/** Waits for a dialog with a message, and gives the message. */
	public static String awaitMessage() throws InterruptedException {
		await(() -> message() != null);
		return message();
	}

	/** Waits for the app's background work, running the main looper meanwhile, until done is true. */
	public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}
}
