package br.com.belvenix.velotrack.app;

import java.lang.reflect.Field;
import java.nio.file.Paths;

import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.SessionCache;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.VelotrackServer;

/**
 * Starts the stand-ins of stubs/ for a test and forgets the app's singletons, which keep the
 * Context of the test that made them.
 */
public class Stubs {

	public static VelotrackServer server;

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

	public static WebServiceVelotrack ws() {
		return WebServiceVelotrack.getInstance(RuntimeEnvironment.getApplication());
	}

	public static Usuario login(String email, String password) throws Exception {
		return ws().login(email, password);
	}

	/** Waits for the app's background work, running the main looper meanwhile, until done is true. */
	public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}
}
