/*
 * Exercises the map screen and its vehicle panel under Robolectric, with MapsStandIn recording the
 * markers, camera and polylines drawn and Stubs.server holding the data the app fetches. setUp
 * builds a fresh PrincipalActivity through Stubs and closes any dialog it opened at start. Tests
 * either change the server data and run the main looper 30 seconds ahead so a refresh picks it up,
 * or open a vehicle's panel by code and wait for its list of items. Replies arrive off the main
 * thread, so results are awaited, and some tests lock Stubs.server to hold its answers while the
 * main looper runs.
 */
package br.com.belvenix.velotrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import br.com.belvenix.velotrack.app.activities.AlertasActivity;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.activities.VeiculosActivity;
import br.com.belvenix.velotrack.app.fragments.VehicleFragment;
import br.com.belvenix.velotrack.app.util.GCMUtil;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.MapsStandIn;
import stubs.VelotrackServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private PrincipalActivity principal;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		principal = Stubs.principal();
		// The screen may open with a dialog already showing; closing it leaves Stubs.dialog() for
		// the dialogs the tests expect.
		if (Stubs.dialog() != null) Stubs.dialog().dismiss();
	}

	/** Taps the vehicle's marker and waits for its panel, with its items ("Seguir veículo" and the commands). */
	private VehicleFragment panel(String code, int items) throws Exception {
		Stubs.panel(principal, code);
		// The count is the panel's list rows: "Seguir veículo" plus one per command, so 4 for
		// ABC1D23 and 1 for XYZ9K87.
		Stubs.await(() -> recycler().getChildCount() == items);
		return panel();
	}

	private VehicleFragment panel() {
		// Null once the panel is closed, which several tests wait on.
		return Stubs.panelOf(principal);
	}

	private RecyclerView recycler() {
		return (RecyclerView) panel().getView().findViewById(R.id.recycler_view);
	}

	private String text(int id) {
		return ((TextView) principal.findViewById(id)).getText().toString();
	}


	@Test
	public void vehiclesAreMarkersThatOpenTheirPanel() throws Exception {
		// The first marker comes from the first vehicle in the server data, titled by its code and
		// placed at its coordinates.
		assertEquals("ABC1D23", MapsStandIn.current.markers.get(0).get("Title"));
		assertEquals(new LatLng(-23.5505, -46.6333), MapsStandIn.current.markers.get(0).get("Position"));
		panel("ABC1D23", 4);
		assertTrue(principal.vehicleFragmentIsShown);
		assertEquals("ABC1D23", panel().getVehicle().getVehicleCode());
		assertEquals(View.VISIBLE, principal.findViewById(R.id.layout_infocar).getVisibility());
	}

	@Test
	public void aRefreshMovesTheMarkers() throws Exception {
		// Moving the vehicle in the server data changes nothing on screen until the next refresh.
		Stubs.server.data.getJSONArray("vehicles").getJSONObject(0).put("latitude", -23.6);
		// Running the main looper 30 seconds ahead lets the periodic refresh fire; its reply lands
		// later, hence the wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Stubs.await(() -> ((LatLng) MapsStandIn.current.markers.get(0).get("Position")).latitude == -23.6);
		// Equality is exact, as the latitude is the same literal put into the data.
		assertEquals(-23.6, ((LatLng) MapsStandIn.current.markers.get(0).get("Position")).latitude, 0);
	}

	@Test
	public void anInactiveCustomerSeesItsMessage() throws Exception {
		// Marks the first customer inactive with a message, which the next refresh shows.
		Stubs.server.data.getJSONArray("customers").getJSONObject(0).put("active", false).put("customer_message", "Pagamento pendente.");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("Pagamento pendente.", Stubs.awaitMessage());
	}

	@Test
	public void theRadioButtonsSwitchTheMapType() {
		principal.findViewById(R.id.radio_satelite).performClick();
		// Each radio button sets the type directly on mMap, so no wait is needed.
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, principal.mMap.getMapType());
		principal.findViewById(R.id.radio_hibrido).performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, principal.mMap.getMapType());
		principal.findViewById(R.id.radio_normal).performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, principal.mMap.getMapType());
	}

	@Test
	public void theActionBarAndButtonsTakeTheUsersColour() throws Exception {
		// The last radio button's background turning into a StateListDrawable marks the user's
		// colour as applied; the first is then checked to be styled the same way.
		Stubs.await(() -> principal.mRadioGroupMapa.getChildAt(2).getBackground() instanceof StateListDrawable);
		assertTrue(principal.mRadioGroupMapa.getChildAt(0).getBackground() instanceof StateListDrawable);
		View actionBar = principal.findViewById(androidx.appcompat.R.id.action_bar_container);
		// The action bar container keeps its background in the private field mBackground, read
		// here by reflection.
		java.lang.reflect.Field background = actionBar.getClass().getDeclaredField("mBackground");
		background.setAccessible(true);
		assertEquals(Color.parseColor("#1565c0"), ((ColorDrawable) background.get(actionBar)).getColor());
	}

	@Test
	public void thePushTokenAndCompanyContactsAreSent() throws Exception {
		JSONObject ana = Stubs.server.data.getJSONArray("users").getJSONObject(0);
		// The push token is sent on start; the wait ends once the user's record holds a tokens
		// list.
		Stubs.await(() -> ana.has("tokens"));
		assertEquals("android", ana.getJSONArray("tokens").getJSONObject(0).getString("type"));
		// A later registration id is appended as the last entry of the same list.
		new GCMUtil(principal).sendRegistrationId("fcm-2");
		JSONArray tokens = ana.getJSONArray("tokens");
		assertEquals("fcm-2", tokens.getJSONObject(tokens.length() - 1).getString("token"));
		// The contacts rows are divided by two per contact, so this checks that two contacts were
		// saved.
		assertEquals(2, Stubs.contacts.rows.size() / 2);
		assertEquals("Central Velotrack", Stubs.contacts.name(1L));
	}

	@Test
	public void onlyMissingContactsAreSaved() throws Exception {
		// Removes every row holding this phone number, so one contact is missing before a new
		// screen is built.
		Stubs.contacts.rows.removeIf(row -> "+55 11 4000-1000".equals(row.getAsString("data1")));
		org.robolectric.Robolectric.buildActivity(PrincipalActivity.class).setup();
		// The message names only the contact that was missing, so contacts already present are not
		// saved again.
		assertEquals("Os contatos 'Central Velotrack', foram salvos com sucesso.", Stubs.message());
	}

	@Test
	public void theMenuOpensVehiclesAndAlerts() {
		// Menu items 1 and 2 open the vehicles list and the alerts list, each through a started
		// activity.
		assertTrue(shadowOf(principal).clickMenuItem(1));
		assertEquals(VeiculosActivity.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(principal).clickMenuItem(2));
		assertEquals(AlertasActivity.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePanelShowsTheVehiclesInfo() throws Exception {
		panel("ABC1D23", 4);
		// The info card fills in once the vehicle's details come back, so the plate is awaited
		// before anything is read.
		Stubs.await(() -> text(R.id.infocar_plate).length() > 0);
		assertEquals("ABC1D23", text(R.id.infocar_plate));
		// ABC1D23's plate shows in the green "#55a649"; XYZ9K87's below shows in red.
		assertEquals(Color.parseColor("#55a649"), ((TextView) principal.findViewById(R.id.infocar_plate)).getCurrentTextColor());
		assertEquals("Carlos Souza", text(R.id.infocar_driver_name));
		assertEquals("12.6V", text(R.id.infocar_battery));
		assertEquals("Praça da Sé, São Paulo", text(R.id.infocar_address));
		assertEquals("42 km/h", text(R.id.speed));

		// XYZ9K87 has no commands, so its list holds only the follow item.
		panel("XYZ9K87", 1);
		Stubs.await(() -> text(R.id.infocar_plate).equals("XYZ9K87"));
		assertEquals(Color.RED, ((TextView) principal.findViewById(R.id.infocar_plate)).getCurrentTextColor());
	}

	private AppCompatTextView item(int position) {
		// For ABC1D23, positions 0 to 3 are the follow item, "Bloquear", a second command and
		// "Sirene".
		return (AppCompatTextView) recycler().findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void aConfirmedCommandRunsAndABlockedOneIsRefused() throws Exception {
		panel("ABC1D23", 4);
		assertEquals(4, recycler().getAdapter().getItemCount());
		assertEquals("Sirene", item(3).getText().toString());
		// Sirene is blocked, so a click gives a toast and asks no confirmation.
		item(3).performClick();
		assertEquals("Comando bloqueado", ShadowToast.getTextOfLatestToast());

		assertEquals("Bloquear", item(1).getText().toString());
		VelotrackServer.commandMillis = 60000;
		item(1).performClick();
		// A confirmation dialog comes first; nothing is sent until OK.
		assertEquals("O veículo será bloqueado.", Stubs.message());
		JSONArray commands = Stubs.server.data.getJSONArray("vehicles").getJSONObject(0).getJSONArray("commands");
		// A command is added to the vehicle on the server before confirming, so the poll the sent
		// command starts finds five items.
		commands.put(new JSONObject("{idmodelcommand: 4, command: 'BUZINA', description: 'Buzina'}"));
		Stubs.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// The reply, then the poll it starts, come in off the main thread: the list changes only on it.
		idleWhileTheServerWaits();
		// The pause lets the reply arrive; the next idle then shows its toast on the main thread.
		Thread.sleep(1000);
		idleWhileTheServerWaits();
		assertEquals("Comando enviado com sucesso.", ShadowToast.getTextOfLatestToast());
		Thread.sleep(1000);
		RecyclerView list = recycler();
		// Right after the toast the list still has 4 items; the fifth comes only with the poll.
		assertEquals(4, list.getAdapter().getItemCount());
		Stubs.await(() -> list.getAdapter().getItemCount() == 5);

		// A second command while the first loads leaves one poll, which the closed panel stops.
		item(2).performClick();
		// A second command is confirmed while the first one's poll is still running.
		Stubs.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// Three toasts by now: the blocked Sirene, the first command sent and the second command's
		// reply.
		Stubs.await(() -> ShadowToast.shownToastCount() == 3);
		slideDown();
		Stubs.await(() -> panel() == null);
		// Dropping the added command on the server would shrink the list to 4 on any further poll.
		commands.remove(3);
		// A poll has 5.5 seconds to come back, yet the list stays at 5, so the closed panel's poll
		// no longer updates it.
		Thread.sleep(5500);
		ShadowLooper.idleMainLooper();
		assertEquals(5, list.getAdapter().getItemCount());
	}

	@Test
	public void repliesThatComeAfterThePanelClosedCrashNothing() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		// Exceptions left unhandled on any thread are collected here instead of ending the run.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		panel("ABC1D23", 4);
		item(1).performClick();
		// The server answers nothing meanwhile: the command is sent, another panel opens and closes.
		synchronized (Stubs.server) {
			// With the server's lock held, the command's reply cannot come back while a second
			// panel opens and the slide-down closes it.
			Stubs.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
			panel("XYZ9K87", 1);
			slideDown();
			Stubs.await(() -> panel() == null);
		}
		// Once the lock is released the reply lands after its panel is gone, and no crash may
		// follow.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(), crashes);
		// The default handler is cleared so later tests are not affected.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** Runs the main looper while the server holds its answers, so that what it sends out waits. */
	private static void idleWhileTheServerWaits() {
		// Holding the server's lock while the main looper runs keeps the server's answers waiting
		// until the posted work is done.
		synchronized (Stubs.server) {
			ShadowLooper.idleMainLooper();
		}
	}

	private void slideDown() {
		// The event gets the current uptime, and ACTION_DOWN alone is enough for the slide-down
		// button to close the panel.
		long now = SystemClock.uptimeMillis();
		principal.findViewById(R.id.button_slidedown).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	@Test
	public void followingKeepsTheVehicleCentred() throws Exception {
		panel("ABC1D23", 4);
		assertEquals("Seguir\nveículo", item(0).getText().toString());
		// Following closes the panel and keeps the camera on this vehicle from then on.
		item(0).performClick();
		Stubs.await(() -> panel() == null);
		assertFalse(principal.vehicleFragmentIsShown);
		Stubs.server.data.getJSONArray("vehicles").getJSONObject(0).put("latitude", -23.7).put("longitude", -46.7);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// After the next refresh the camera's target moves to the vehicle's new place.
		Stubs.await(() -> MapsStandIn.current.camera.target.latitude == -23.7);
		assertEquals(new LatLng(-23.7, -46.7), MapsStandIn.current.camera.target);
	}

	@Test
	public void theRouteFilterNeedsBothDatesAndDrawsTheRoute() throws Exception {
		VehicleFragment panel = panel("ABC1D23", 4);
		TextView inicio = panel.getView().findViewById(R.id.begin_date_routefilter);
		TextView fim = panel.getView().findViewById(R.id.end_date_routefilter);
		View filtrar = panel.getView().findViewById(R.id.button_filterroute);
		// A date without a time is refused as a start, and then a start with no end is refused
		// too.
		inicio.setText("16/12/2026");
		filtrar.performClick();
		assertEquals("É necessário selecionar a data e hora inicial.", ShadowToast.getTextOfLatestToast());
		inicio.setText("16/12/2026 08:00");
		filtrar.performClick();
		assertEquals("É necessário selecionar a data e hora final.", ShadowToast.getTextOfLatestToast());
		// The end through its pickers: the date, then the time.
		fim.performClick();
		ShadowLooper.idleMainLooper();
		// The end field opens a date picker first; accepting it opens a time picker.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, so 11 is December and the field reads "16/12/2026".
		date.updateDate(2026, 11, 16);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 0);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("16/12/2026 09:00", fim.getText().toString());
		filtrar.performClick();
		// Filtering closes the panel and, once the route is back, draws it as one polyline.
		Stubs.await(() -> !MapsStandIn.current.polylines.isEmpty());
		assertNull(panel());
		List<?> points = (List<?>) MapsStandIn.current.polylines.get(0).get("Points");
		// The route for this range has three points in the server data.
		assertEquals(3, points.size());
	}

	@Test
	public void theSlideDownButtonAndASwipeClose() throws Exception {
		panel("ABC1D23", 4);
		slideDown();
		Stubs.await(() -> panel() == null);
		assertFalse(principal.vehicleFragmentIsShown);
		assertEquals(View.GONE, principal.findViewById(R.id.layout_infocar).getVisibility());

		panel("ABC1D23", 4);
		// A swipe down that starts on the Bluetooth status, where no child takes the touch.
		long t = SystemClock.uptimeMillis();
		// The swipe moves down 200 pixels per step, 20 ms apart, from y 80 to 480 at x 20.
		float[] ys = {80, 280, 480};
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Sent to the panel's root view, so the panel's own touch handling sees the whole
			// gesture.
			panel().getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 20, ys[i], 0));
		}
		Stubs.await(() -> panel() == null);
		assertNull(panel());
		assertFalse(principal.vehicleFragmentIsShown);
	}
}
