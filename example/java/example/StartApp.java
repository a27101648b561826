package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.activities.LoginActivity;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.ContactsStandIn;
import stubs.MapsStandIn;
import stubs.TrackerStandIn;
import stubs.VelotrackServer;

/**
 * The app's start, as its host does it: runs the launcher activity, PrincipalActivity, in
 * Robolectric against the stand-ins of stubs/, follows the activities the app starts, saves
 * target/screen.png (and target/dialog.png when a dialog is open) and prints the texts shown.
 * -Dlogin fills in the sample user on the login screen and presses its button (-Dlogin=email:password
 * for another user); -Ddata=file takes another data file than stubs/velotrack-data.json; -Dvehicle=code
 * then taps that vehicle's marker; -Dtracker pairs the tracker stand-in with the sample vehicle that
 * has a Bluetooth MAC (ABC1D23, password 1234) and turns Bluetooth on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = TrackerStandIn.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		VelotrackServer server = new VelotrackServer(Paths.get(System.getProperty("data", "stubs/velotrack-data.json")));
		System.setProperty("velotrack.host", server.url());
		MapsStandIn.install();
		ContactsStandIn.install();
		if (System.getProperty("tracker") != null) {
			TrackerStandIn.pair("00:11:22:33:44:55", "1234");
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		}

		Activity screen = follow(Robolectric.buildActivity(PrincipalActivity.class).setup().get());
		String login = System.getProperty("login");
		if (login != null && screen instanceof LoginActivity) {
			String[] credentials = (login.isEmpty() || login.equals("true") ? "ana@velotrack.com.br:velotrack" : login).split(":", 2);
			((EditText) screen.findViewById(R.id.edit_email)).setText(credentials[0]);
			((EditText) screen.findViewById(R.id.edit_senha)).setText(credentials[1]);
			screen.findViewById(R.id.button_entrar).performClick();
			screen = follow(screen);
		}
		String vehicle = System.getProperty("vehicle");
		if (vehicle != null && screen instanceof PrincipalActivity) {
			MapsStandIn.current.click(vehicle);
			screen = follow(screen);
		}

		System.out.println("Screen: " + screen.getClass().getSimpleName());
		save(screen.getWindow().getDecorView(), "target/screen.png");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			save(dialog.getWindow().getDecorView(), "target/dialog.png");
		}
		server.stop();
	}

	/** Lets the app's background work run for a while, then opens the last activity it started. */
	private static Activity follow(Activity screen) throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
				i = 0;
			}
		}
		return screen;
	}

	/** Prints the texts shown in view and saves it as a PNG file. */
	private static void save(View view, String file) throws Exception {
		printTexts(view);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
	}
}
