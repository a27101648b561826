/*
 * Opens the vehicle list from the launcher's menu item 1 and checks its all, connected and
 * not-connected filters and the plate colours. It also checks that a tapped vehicle goes back to
 * the launcher as an activity result, which opens that vehicle's panel and moves the map to it.
 */
package br.com.belvenix.velotrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.activities.VeiculosActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MapsStandIn;

@RunWith(RobolectricTestRunner.class)
public class VehiclesTest {

	private PrincipalActivity principal;
	private Intent intent;
	private VeiculosActivity list;
	private ListView view;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		principal = Stubs.principal();
		// clickMenuItem returns true only when an item with id 1 exists and was handled.
		assertTrue(shadowOf(principal).clickMenuItem(1));
		intent = shadowOf(principal).getNextStartedActivity();
		list = Robolectric.buildActivity(VeiculosActivity.class, intent).setup().get();
		view = list.findViewById(R.id.list_veiculos);
		// Both sample vehicles must be laid out before the tests read rows with getChildAt.
		Stubs.await(() -> view.getChildCount() == 2);
	}

	private TextView plate(int position) {
		return view.getChildAt(position).findViewById(R.id.veiculo_placa);
	}

	@Test
	public void theListFiltersConnectedAndNotConnectedVehicles() {
		assertEquals(2, view.getCount());
		assertEquals("Fiat Strada   Carlos Souza", ((TextView) view.getChildAt(0).findViewById(R.id.veiculo_descricao)).getText().toString());
		list.findViewById(R.id.radio_conectados).performClick();
		assertEquals(1, view.getCount());
		assertEquals("ABC1D23", ((br.com.belvenix.velotrack.app.bean.Veiculo) view.getItemAtPosition(0)).getVehicleCode());
		list.findViewById(R.id.radio_desconectados).performClick();
		assertEquals(1, view.getCount());
		assertEquals("XYZ9K87", ((br.com.belvenix.velotrack.app.bean.Veiculo) view.getItemAtPosition(0)).getVehicleCode());
		list.findViewById(R.id.radio_todos).performClick();
		assertEquals(2, view.getCount());
		// Row 0 is ABC1D23, the connected vehicle, so its plate shows green; XYZ9K87 is not
		// connected, so its plate shows red.
		assertEquals(Color.parseColor("#55a649"), plate(0).getCurrentTextColor());
		assertEquals(Color.RED, plate(1).getCurrentTextColor());
	}

	@Test
	public void aTappedVehicleOpensItsPanelOnTheMap() throws Exception {
		view.performItemClick(view.getChildAt(1), 1, 1);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// Robolectric does not route the finished activity's result, so it is handed to the
		// launcher here with the intent that started the list.
		shadowOf(principal).receiveResult(intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		Stubs.await(() -> Stubs.panelOf(principal) != null);
		assertEquals("XYZ9K87", Stubs.panelOf(principal).getVehicle().getVehicleCode());
		assertEquals(-22.9068, MapsStandIn.current.camera.target.latitude, 1e-9);
	}
}
