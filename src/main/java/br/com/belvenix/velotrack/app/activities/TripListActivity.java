/*
 * Fetches the vehicle's trips for the current date and shows one row per trip with its hours,
 * distance, cost estimate, times and speeds. onCreate sets the fields, wires the tap handler and
 * starts TaskViagens, which fetches in the background and installs the adapter in onPostExecute.
 * Until that happens the list has no adapter. Tapping a row starts TaskRota, which fetches that
 * trip's places, stores them and closes the activity. Both tasks read the vehicle, user and web
 * service fields, so these are assigned in onCreate before any task starts.
 */
package br.com.belvenix.velotrack.app.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.belvenix.velotrack.app.Models.Place;
import br.com.belvenix.velotrack.app.Models.Trip;
import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.SessionCache;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Today's trips of the vehicle ("veiculo" extra). A trip tapped leaves its places in SessionCache,
 * and PrincipalActivity draws them as its route.
 */
public class TripListActivity extends AppCompatActivity {

	private Veiculo vehicle;
	private Usuario usuario;
	private WebServiceVelotrack webService;
	private ListView lista;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_list);
		// The extra must be present, because its vehicle code is used for the title and its device
		// id by TaskViagens.
		vehicle = (Veiculo) getIntent().getSerializableExtra("veiculo");
		setTitle("Viagens de hoje - " + vehicle.getVehicleCode());
		usuario = VelotrackSession.getInstance(this).carregar();
		webService = WebServiceVelotrack.getInstance(getApplicationContext());
		lista = (ListView) findViewById(R.id.list_trips);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				new TaskRota().execute((Trip) parent.getItemAtPosition(position));
			}
		});
		new TaskViagens().execute();
	}

	/**
	 * Picks the start or end hour. When the getter throws ParseException or NullPointerException
	 * the row shows "--:--", so one bad trip does not break the adapter.
	 */
	private static String hora(Trip trip, boolean inicio) {
		try {
			return inicio ? trip.getStartHour() : trip.getEndHour();
		} catch (ParseException | NullPointerException e) {
			return "--:--";
		}
	}

	private class TaskViagens extends AsyncTask<Void, Void, List<Trip>> {
		@Override
		protected List<Trip> doInBackground(Void... nothing) {
			try {
				// Sends the current date. A host lookup failure becomes null, which onPostExecute
				// handles like an empty list.
				return webService.getTrips(usuario.getCustomerId(), vehicle.getIdDevice(), new Date(), usuario.getDescUidRetorno());
			} catch (UnknownHostException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Trip> trips) {
			// Both null and an empty list reveal the no-trips text and leave the list without an
			// adapter, so the list stays blank.
			if (trips == null || trips.isEmpty()) {
				findViewById(R.id.text_sem_viagens).setVisibility(View.VISIBLE);
				return;
			}
			lista.setAdapter(new ArrayAdapter<Trip>(TripListActivity.this, R.layout.trip_item, trips) {
				@Override
				public View getView(int position, View view, ViewGroup parent) {
					// The ListView's recycled row is reused when it passes one; trip_item is
					// inflated only for new rows.
					if (view == null) view = getLayoutInflater().inflate(R.layout.trip_item, parent, false);
					Trip trip = getItem(position);
					((TextView) view.findViewById(R.id.trip_horario)).setText(String.format(Locale.getDefault(),
							"%s - %s   %.1f km   %s", hora(trip, true), hora(trip, false), trip.distance, trip.getCostEstimate()));
					((TextView) view.findViewById(R.id.trip_tempos)).setText("Duração " + trip.getDurationTime()
							+ "   Em movimento " + trip.getMovingTime() + "   Parado " + trip.getStoppedTime());
					((TextView) view.findViewById(R.id.trip_velocidades)).setText("Velocidade média " + trip.getAverageSpeed()
							+ "   Máxima " + trip.getMaxSpeed());
					return view;
				}
			});
		}
	}

	private class TaskRota extends AsyncTask<Trip, Void, List<Place>> {
		@Override
		protected List<Place> doInBackground(Trip... trip) {
			try {
				return webService.getTripCoordinate(usuario.getCustomerId(), trip[0].id, usuario.getDescUidRetorno());
			} catch (UnknownHostException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Place> places) {
			// On a lookup failure the activity stays open and SessionCache keeps whatever places
			// it held before.
			if (places == null) return;
			SessionCache.getInstance().setPlaces(places);
			finish();
		}
	}
}
