package br.com.belvenix.velotrack.app.activities;

import android.content.Intent;
import android.graphics.Typeface;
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
import br.com.belvenix.velotrack.app.bean.Alerta;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.interfaces.VelotrackInterface;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.TaskCustomizador;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The customer's alerts, the unread ones or all of them; one tapped opens its detail.
 */
public class AlertasActivity extends AppCompatActivity implements VelotrackInterface {

	public static String TAG = "AlertasActivity";

	public RadioGroup mRadioGroup;

	private final Handler handler = new Handler();
	private final List<Alerta> alertas = new ArrayList<>();
	private ArrayAdapter<Alerta> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alertas);
		mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_alertas);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mostrar();
			}
		});

		adapter = new ArrayAdapter<Alerta>(this, R.layout.alerta_item, new ArrayList<Alerta>()) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) view = getLayoutInflater().inflate(R.layout.alerta_item, parent, false);
				Alerta alerta = getItem(position);
				TextView titulo = (TextView) view.findViewById(R.id.alerta_titulo);
				titulo.setText(alerta.getTitle());
				titulo.setTypeface(null, alerta.isRead() ? Typeface.NORMAL : Typeface.BOLD);
				((TextView) view.findViewById(R.id.alerta_veiculo_data)).setText(alerta.getVehicle() + "   " + alerta.getDate());
				return view;
			}
		};
		ListView lista = (ListView) findViewById(R.id.list_alertas);
		lista.setAdapter(adapter);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(AlertasActivity.this, AlertaDetalheActivity.class);
				intent.putExtra("idalert", adapter.getItem(position).getId());
				startActivity(intent);
			}
		});
		new TaskCustomizador().execute(this);
	}

	/** Reloads on each return, so an alert read in its detail shows read. */
	@Override
	protected void onResume() {
		super.onResume();
		new TaskAlertas().execute();
	}

	private void mostrar() {
		boolean todos = mRadioGroup.getCheckedRadioButtonId() == R.id.radio_todos;
		adapter.clear();
		for (Alerta alerta : alertas)
			if (todos || !alerta.isRead()) adapter.add(alerta);
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	private class TaskAlertas extends AsyncTask<Void, Void, List<Alerta>> {
		@Override
		protected List<Alerta> doInBackground(Void... nothing) {
			Usuario usuario = VelotrackSession.getInstance(AlertasActivity.this).carregar();
			try {
				return WebServiceVelotrack.getInstance(getApplicationContext())
						.alertas(usuario.getDescUidRetorno(), usuario.getId(), usuario.getCustomerId());
			} catch (UnknownHostException e) {
				return new ArrayList<>();
			}
		}

		@Override
		protected void onPostExecute(List<Alerta> result) {
			alertas.clear();
			alertas.addAll(result);
			mostrar();
		}
	}
}
