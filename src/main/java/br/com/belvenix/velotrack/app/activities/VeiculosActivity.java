/*
 * Lists the customer's vehicles under a radio filter and returns the tapped one as the activity
 * result. onCreate builds the adapter and listeners, then starts TaskCustomizador with this
 * activity and TaskVeiculos, which loads the vehicles in the background. Every loaded vehicle is
 * kept in veiculos, while the adapter holds only the filtered subset. mostrar rebuilds that subset
 * when the radio choice changes and when the data arrives.
 */
package br.com.belvenix.velotrack.app.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.interfaces.VelotrackInterface;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.TaskCustomizador;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The customer's vehicles: all, the connected ones or the others. One tapped goes back to the map
 * (PrincipalActivity, which started this for its result) with its "vehicle_code".
 */
public class VeiculosActivity extends AppCompatActivity implements VelotrackInterface {

	public RadioGroup mRadioGroup;

	/**
	 * Created while the activity is constructed on the main thread, so work posted through
	 * getHandler runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Every vehicle loaded, unfiltered. The adapter's contents are always rebuilt from this list.
	 */
	private final List<Veiculo> veiculos = new ArrayList<>();
	private ArrayAdapter<Veiculo> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_veiculos);
		mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_veiculos);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mostrar();
			}
		});

		// The adapter gets its own empty list, so clear and add on it never touch veiculos.
		adapter = new ArrayAdapter<Veiculo>(this, R.layout.veiculo_item, new ArrayList<Veiculo>()) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) view = getLayoutInflater().inflate(R.layout.veiculo_item, parent, false);
				Veiculo v = getItem(position);
				TextView placa = (TextView) view.findViewById(R.id.veiculo_placa);
				placa.setText(v.getVehicleCode());
				// As the vehicle panel: green when connected is "SIM", red otherwise.
				placa.setTextColor("SIM".equals(v.getConnected()) ? Color.parseColor("#55a649") : Color.RED);
				((TextView) view.findViewById(R.id.veiculo_descricao)).setText(v.getDescription() + "   " + v.getDriver());
				return view;
			}
		};
		ListView lista = (ListView) findViewById(R.id.list_veiculos);
		lista.setAdapter(adapter);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter, which is the filtered list, not veiculos.
				setResult(RESULT_OK, new Intent().putExtra("vehicle_code", adapter.getItem(position).getVehicleCode()));
				finish();
			}
		});
		new TaskCustomizador().execute(this);
		new TaskVeiculos().execute();
	}

	/**
	 * radio_todos keeps every vehicle; for any other checked id, a vehicle is kept when its
	 * connected flag matches whether radio_conectados is the one checked. Example: with
	 * radio_conectados checked, a "SIM" vehicle gives true == true and is shown. With the other
	 * filter checked it gives true == false and is hidden, while a null-flag vehicle gives false
	 * == false and is shown.
	 */
	private void mostrar() {
		int filtro = mRadioGroup.getCheckedRadioButtonId();
		adapter.clear();
		for (Veiculo v : veiculos) {
			boolean conectado = "SIM".equals(v.getConnected());
			if (filtro == R.id.radio_todos || conectado == (filtro == R.id.radio_conectados)) adapter.add(v);
		}
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	private class TaskVeiculos extends AsyncTask<Void, Void, List<Veiculo>> {
		@Override
		protected List<Veiculo> doInBackground(Void... nothing) {
			Usuario usuario = VelotrackSession.getInstance(VeiculosActivity.this).carregar();
			try {
				return WebServiceVelotrack.getInstance(getApplicationContext()).positions(usuario.getDescUidRetorno(), usuario.getCustomerId());
			} catch (UnknownHostException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Veiculo> result) {
			// A lookup failure leaves veiculos and the list empty.
			if (result == null) return;
			veiculos.addAll(result);
			mostrar();
		}
	}
}
