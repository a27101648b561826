package br.com.belvenix.velotrack.app.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Alerta;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.net.UnknownHostException;

/**
 * One alert ("idalert" extra), marked as read when shown. A push message of another type opens it
 * without an alert.
 */
public class AlertaDetalheActivity extends AppCompatActivity {

	private long idalert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alerta_detalhe);
		idalert = getIntent().getLongExtra("idalert", -1);
		if (idalert == -1) {
			((TextView) findViewById(R.id.alerta_titulo)).setText("Não há alerta para mostrar.");
			return;
		}
		findViewById(R.id.button_silenciar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AlertaDetalheActivity.this, AlertaSilenciarActivity.class);
				intent.putExtra("idalert", idalert);
				startActivity(intent);
			}
		});
		new TaskAlerta().execute();
	}

	private class TaskAlerta extends AsyncTask<Void, Void, Alerta> {
		@Override
		protected Alerta doInBackground(Void... nothing) {
			Usuario usuario = VelotrackSession.getInstance(AlertaDetalheActivity.this).carregar();
			WebServiceVelotrack webService = WebServiceVelotrack.getInstance(getApplicationContext());
			try {
				Alerta alerta = webService.alerta(usuario.getDescUidRetorno(), usuario.getId(), usuario.getCustomerId(), idalert);
				if (alerta != null)
					webService.marcaAlertaComoLido(idalert, usuario.getId(), usuario.getCustomerId(), usuario.getDescUidRetorno());
				return alerta;
			} catch (UnknownHostException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Alerta alerta) {
			if (alerta == null) {
				((TextView) findViewById(R.id.alerta_titulo)).setText("Não há alerta para mostrar.");
				return;
			}
			((TextView) findViewById(R.id.alerta_titulo)).setText(alerta.getTitle());
			((TextView) findViewById(R.id.alerta_mensagem)).setText(alerta.getMessage());
			((TextView) findViewById(R.id.alerta_veiculo_data)).setText(alerta.getVehicle() + "   " + alerta.getDate());
			findViewById(R.id.button_silenciar).setVisibility(View.VISIBLE);
		}
	}
}
