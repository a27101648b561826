package br.com.belvenix.velotrack.app.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.AlertDeactivation;
import br.com.belvenix.velotrack.app.bean.AlertMotive;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.AppHelper;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Silences an alert ("idalert" extra) for a motive the customer offers, with a note.
 */
public class AlertaSilenciarActivity extends AppCompatActivity {

	public static String TAG = "AlertaSilenciarActivity";

	private static final String TITULO = "Silenciar alerta";

	private long idalert;
	private Usuario usuario;
	private WebServiceVelotrack webService;
	private Spinner motivos;
	/** The spinner's first row asks for a motive; the motives follow it. */
	private ArrayAdapter<Object> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alerta_silenciar);
		setTitle(TITULO);
		idalert = getIntent().getLongExtra("idalert", -1);
		usuario = VelotrackSession.getInstance(this).carregar();
		webService = WebServiceVelotrack.getInstance(getApplicationContext());

		adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, new ArrayList<Object>());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add("Escolha o motivo");
		motivos = (Spinner) findViewById(R.id.spinner_motivos);
		motivos.setAdapter(adapter);

		findViewById(R.id.button_salvar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object motivo = motivos.getSelectedItem();
				if (!(motivo instanceof AlertMotive)) {
					AppHelper.showMessage("Escolha o motivo para silenciar o alerta.", TITULO, AlertaSilenciarActivity.this);
					return;
				}
				String observacao = ((EditText) findViewById(R.id.edit_observacao)).getText().toString();
				new TaskSilenciar().execute(new AlertDeactivation(idalert, ((AlertMotive) motivo).getId(), usuario.getId(), observacao));
			}
		});
		new TaskMotivos().execute();
	}

	private class TaskMotivos extends AsyncTask<Void, Void, List<AlertMotive>> {
		@Override
		protected List<AlertMotive> doInBackground(Void... nothing) {
			try {
				return webService.alertMotives(usuario.getDescUidRetorno(), usuario.getId(), usuario.getCustomerId());
			} catch (UnknownHostException e) {
				return new ArrayList<>();
			}
		}

		@Override
		protected void onPostExecute(List<AlertMotive> result) {
			adapter.addAll(result);
		}
	}

	private class TaskSilenciar extends AsyncTask<AlertDeactivation, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(AlertDeactivation... deactivation) {
			return webService.saveAlertDeactivation(usuario.getDescUidRetorno(), usuario.getCustomerId(), deactivation[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			AppHelper.showMessage(result.optString("msg", "Falha ao silenciar o alerta."), TITULO, AlertaSilenciarActivity.this);
		}
	}
}
