package br.com.belvenix.velotrack.app.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import br.com.belvenix.velotrack.app.R;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.AppHelper;

import java.net.URLEncoder;
import java.net.UnknownHostException;

/**
 * E-mail and password login. A first login asks for a new password; the recovery button sends the
 * e-mail and CPF to password-recovery.
 */
public class LoginActivity extends AppCompatActivity {

	private static final String TITULO = "Login";

	private EditText mEmail;
	private EditText mSenha;
	private WebServiceVelotrack webService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// The application context: checkStatusCode opens this screen from it after a 401.
		webService = WebServiceVelotrack.getInstance(getApplicationContext());
		mEmail = (EditText) findViewById(R.id.edit_email);
		mSenha = (EditText) findViewById(R.id.edit_senha);

		findViewById(R.id.button_entrar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = mEmail.getText().toString().trim();
				String senha = mSenha.getText().toString();
				if (email.isEmpty() || senha.isEmpty()) {
					AppHelper.showMessage("Informe o e-mail e a senha.", TITULO, LoginActivity.this);
					return;
				}
				new TaskLogin().execute(email, senha);
			}
		});

		findViewById(R.id.button_recuperar_senha).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int tipoEmail = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				pedirDoisCampos("Recuperar senha", "E-mail", "CPF", tipoEmail, InputType.TYPE_CLASS_NUMBER, new DoisCampos() {
					@Override
					public void onOk(String email, String cpf) {
						if (email.isEmpty() || cpf.isEmpty()) {
							AppHelper.showMessage("Informe o e-mail e o CPF.", TITULO, LoginActivity.this);
							return;
						}
						new TaskRecuperarSenha().execute(email, cpf);
					}
				});
			}
		});
	}

	private interface DoisCampos {
		void onOk(String primeiro, String segundo);
	}

	private void pedirDoisCampos(String titulo, String hint1, String hint2, int tipo1, int tipo2, final DoisCampos ok) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText primeiro = new EditText(this);
		final EditText segundo = new EditText(this);
		primeiro.setHint(hint1);
		segundo.setHint(hint2);
		primeiro.setInputType(tipo1);
		segundo.setInputType(tipo2);
		layout.addView(primeiro);
		layout.addView(segundo);
		new AlertDialog.Builder(this)
				.setTitle(titulo)
				.setView(layout)
				.setNegativeButton("Cancelar", null)
				.setPositiveButton("OK", (dialog, which) -> ok.onOk(primeiro.getText().toString().trim(), segundo.getText().toString()))
				.show();
	}

	private void entrar() {
		startActivity(new Intent(this, PrincipalActivity.class));
		finish();
	}

	private void pedirNovaSenha(final String email, final Usuario user) {
		int senha = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		pedirDoisCampos("Crie uma nova senha", "Nova senha", "Confirme a nova senha", senha, senha, new DoisCampos() {
			@Override
			public void onOk(String nova, String confirmacao) {
				if (nova.isEmpty() || !nova.equals(confirmacao)) {
					AppHelper.showMessage("As senhas não conferem.", TITULO, LoginActivity.this);
					return;
				}
				new TaskNovaSenha(email, user).execute(nova, confirmacao);
			}
		});
	}

	/** Runs the login off the main thread; an unknown host leaves user null and semServidor true. */
	private class TaskLogin extends AsyncTask<String, Void, Usuario> {
		private boolean semServidor;
		private String email;

		@Override
		protected Usuario doInBackground(String... params) {
			email = params[0];
			try {
				return webService.login(params[0], params[1]);
			} catch (UnknownHostException e) {
				semServidor = true;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Usuario user) {
			if (semServidor) {
				AppHelper.showMessage("Não foi possível conectar ao servidor.", TITULO, LoginActivity.this);
			} else if (user == null) {
				AppHelper.showMessage("E-mail ou senha inválidos.", TITULO, LoginActivity.this);
			} else if (!user.getActive()) {
				AppHelper.showMessage(user.getLoginMessage(), TITULO, LoginActivity.this);
			} else if (user.getIsNew()) {
				pedirNovaSenha(email, user);
			} else {
				entrar();
			}
		}
	}

	private class TaskNovaSenha extends AsyncTask<String, Void, Boolean> {
		private final String email;
		private final Usuario user;

		TaskNovaSenha(String email, Usuario user) {
			this.email = email;
			this.user = user;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				return webService.createNewPasswordWhenFirstLogin(params[0], params[1], email, user.getToken());
			} catch (UnknownHostException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean criada) {
			if (criada) {
				entrar();
			} else {
				AppHelper.showMessage("Não foi possível criar a nova senha.", TITULO, LoginActivity.this);
			}
		}
	}

	private class TaskRecuperarSenha extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// sendRecoverPassword appends both to "password-recovery?", so they go as query parts.
			return webService.sendRecoverPassword("email=" + URLEncoder.encode(params[0]), "&cpf=" + URLEncoder.encode(params[1]));
		}

		@Override
		protected void onPostExecute(Boolean enviada) {
			if (enviada) {
				AppHelper.showMessage("Enviamos as instruções para o seu e-mail.", "Recuperar senha", LoginActivity.this);
			} else {
				AppHelper.showMessage("Não foi possível recuperar a senha. Confira o e-mail e o CPF.", "Recuperar senha", LoginActivity.this);
			}
		}
	}
}
