package br.com.belvenix.velotrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.activities.TripListActivity;
import br.com.belvenix.velotrack.app.util.SessionCache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MapsStandIn;

@RunWith(RobolectricTestRunner.class)
public class TripTest {

	private PrincipalActivity principal;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		// The sample trip moved to today, and a second one after it.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		JSONArray trips = Stubs.server.data.getJSONArray("vehicles").getJSONObject(0).getJSONArray("trips");
		JSONObject first = trips.getJSONObject(0);
		first.getJSONObject("start").put("date", today + " 08:00:00");
		first.getJSONObject("end").put("date", today + " 09:00:00");
		// The copy goes through toString, so the second trip is a separate object and later edits
		// to first do not touch it; it gets its own id 901 and the 3.2 km that the second row
		// shows.
		JSONObject second = new JSONObject(first.toString()).put("idtripdevice", 901).put("distance", 3.2);
		second.getJSONObject("start").put("date", today + " 10:30:00");
		second.getJSONObject("end").put("date", today + " 11:15:00");
		// Removing the third place leaves this trip with two places, the two polyline points that
		// aTappedTripIsDrawnOnTheMap expects; trip 900 keeps its three.
		second.getJSONArray("places").remove(2);
		trips.put(second);
		// The launcher starts only after the data is edited, so its first load already sees both
		// trips.
		principal = Stubs.principal();
	}

	/**
	 * Robolectric records the started intent but does not launch it, so the list activity is built
	 * by hand from that intent.
	 */
	private TripListActivity trips(String code) throws Exception {
		Stubs.panel(principal, code).getView().findViewById(R.id.btn_trips).performClick();
		Intent intent = shadowOf(principal).getNextStartedActivity();
		assertEquals(TripListActivity.class.getName(), intent.getComponent().getClassName());
		TripListActivity list = Robolectric.buildActivity(TripListActivity.class, intent).setup().get();
		// The wait ends on rows or on the empty-day text, so one helper serves both the listing
		// tests and aDayWithoutTripsSaysSo.
		Stubs.await(() -> list.<ListView>findViewById(R.id.list_trips).getChildCount() > 0
				|| list.findViewById(R.id.text_sem_viagens).getVisibility() == View.VISIBLE);
		return list;
	}

	/**
	 * getChildAt counts only laid-out rows, so position must be a row that is on screen.
	 */
	private static String row(TripListActivity list, int position, int id) {
		return ((TextView) list.<ListView>findViewById(R.id.list_trips).getChildAt(position).findViewById(id)).getText().toString();
	}

	@Test
	public void todaysTripsAreListedWithTheirFigures() throws Exception {
		TripListActivity list = trips("ABC1D23");
		assertEquals(2, list.<ListView>findViewById(R.id.list_trips).getCount());
		assertEquals("08:00 - 09:00   8.4 km   R$\u00a012,50", row(list, 0, R.id.trip_horario));
		assertEquals("Duração 01:00   Em movimento 00:50   Parado 00:10", row(list, 0, R.id.trip_tempos));
		assertEquals("Velocidade média 32.0km/h   Máxima 61.0km/h", row(list, 0, R.id.trip_velocidades));
		assertTrue(row(list, 1, R.id.trip_horario).startsWith("10:30 - 11:15   3.2 km"));
	}

	@Test
	public void aDayWithoutTripsSaysSo() throws Exception {
		TripListActivity list = trips("XYZ9K87");
		assertEquals(View.VISIBLE, list.findViewById(R.id.text_sem_viagens).getVisibility());
		assertEquals(0, list.<ListView>findViewById(R.id.list_trips).getCount());
	}

	@Test
	public void aTappedTripIsDrawnOnTheMap() throws Exception {
		TripListActivity list = trips("ABC1D23");
		ListView view = list.findViewById(R.id.list_trips);
		// The second row is the 3.2 km trip, which has two places; the list finishes and leaves
		// those places in SessionCache for the launcher.
		view.performItemClick(view.getChildAt(1), 1, 1);
		Stubs.await(list::isFinishing);
		assertEquals(2, SessionCache.getInstance().getPlaces().size());

		// Pausing and resuming the launcher makes it read the cached places, draw them as one
		// polyline and empty the cache, as the last two asserts check.
		Stubs.principalController.pause().resume();
		List<?> points = (List<?>) MapsStandIn.current.polylines.get(0).get("Points");
		assertEquals(2, points.size());
		assertNull(SessionCache.getInstance().getPlaces());
	}
}
