/*
 * Drives the login screen under Robolectric against server data set up by Stubs.start() before
 * each test. entrar() fills e-mail and password, presses Entrar, then waits until a dialog shows
 * or the screen is finishing. A refusal is read back through Stubs.message(); a success is seen in
 * the activity started next and in the saved session. preencher() answers the two-field dialogs
 * used for a new password and for password recovery.
 */
package br.com.belvenix.velotrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import br.com.belvenix.velotrack.app.activities.LoginActivity;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private void entrar(String email, String senha) throws Exception {
		// A dialog left from an earlier attempt is closed first, so the wait below ends on what
		// this attempt shows.
		if (Stubs.dialog() != null) Stubs.dialog().dismiss();
		((EditText) login.findViewById(R.id.edit_email)).setText(email);
		((EditText) login.findViewById(R.id.edit_senha)).setText(senha);
		login.findViewById(R.id.button_entrar).performClick();
		// Either outcome ends the wait: a message or password dialog, or the screen finishing
		// after a login.
		Stubs.await(() -> Stubs.dialog() != null || login.isFinishing());
	}

	/** Fills the two fields of the open dialog and presses OK. */
	private static void preencher(String primeiro, String segundo) {
		AlertDialog dialog = Stubs.dialog();
		// The dialog's view is a LinearLayout whose first two children are the fields to fill.
		LinearLayout campos = (LinearLayout) shadowOf(dialog).getView();
		((EditText) campos.getChildAt(0)).setText(primeiro);
		((EditText) campos.getChildAt(1)).setText(segundo);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Work posted by the OK button runs only once the main looper is idled.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	private void assertOpened(Class<?> activity) {
		// getNextStartedActivity takes the intent from the application's queue, so each started
		// activity is asserted once.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(activity.getName(), next.getComponent().getClassName());
	}

	@Test
	public void theLauncherSendsANewUserToLogin() {
		PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
		// With no session stored, the launcher activity sends the user to login and finishes
		// itself.
		assertOpened(LoginActivity.class);
		assertTrue(principal.isFinishing());
	}

	@Test
	public void loginOpensTheMap() throws Exception {
		entrar("ana@velotrack.com.br", "velotrack");
		assertOpened(PrincipalActivity.class);
		assertTrue(login.isFinishing());
		// The session now holds the logged-in user, whose id the server data gives as 10.
		assertEquals(10, VelotrackSession.getInstance(login).carregar().getId());
	}

	@Test
	public void refusalsShowAMessageAndStay() throws Exception {
		// An empty password is refused with a prompt for both fields; a wrong password and a
		// blocked customer each get their own message.
		entrar("ana@velotrack.com.br", "");
		assertEquals("Informe o e-mail e a senha.", Stubs.message());
		entrar("ana@velotrack.com.br", "errada");
		assertEquals("E-mail ou senha inválidos.", Stubs.message());
		entrar("bloqueado@velotrack.com.br", "velotrack");
		assertEquals("Cliente bloqueado: procure o financeiro.", Stubs.message());
		assertFalse(login.isFinishing());
		// None of the three refusals starts another activity or finishes the login screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void anUnreachableServerIsSaid() throws Exception {
		// The service is held in a static instance field; forgetting it makes the next use read
		// the velotrack.host property set below.
		Stubs.forget(br.com.belvenix.velotrack.app.services.WebServiceVelotrack.class, "instance");
		// The .invalid domain never resolves, so the request cannot connect.
		System.setProperty("velotrack.host", "http://velotrack.invalid/api");
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		entrar("ana@velotrack.com.br", "velotrack");
		assertEquals("Não foi possível conectar ao servidor.", Stubs.message());
	}

	@Test
	public void aFirstLoginAsksForANewPassword() throws Exception {
		// A first login with the provisional password opens a dialog asking for the new password
		// twice.
		entrar("novo@velotrack.com.br", "provisoria");
		preencher("nova1", "nova2");
		// Passwords that differ are refused and the login screen stays open.
		assertEquals("As senhas não conferem.", Stubs.message());
		assertFalse(login.isFinishing());

		entrar("novo@velotrack.com.br", "provisoria");
		preencher("nova1", "nova1");
		Stubs.await(login::isFinishing);
		assertOpened(PrincipalActivity.class);
		// Logging in with the new password gives a user no longer marked new, so the change
		// reached the server.
		assertFalse(Stubs.login("novo@velotrack.com.br", "nova1").getIsNew());
	}

	@Test
	public void passwordRecoverySendsTheEmailAndCpf() throws Exception {
		// The recovery button opens a dialog whose two fields take the e-mail and the CPF.
		login.findViewById(R.id.button_recuperar_senha).performClick();
		preencher("ana@velotrack.com.br", "12345678909");
		// The reply comes back off the main thread, so the message is awaited rather than read at
		// once.
		assertEquals("Enviamos as instruções para o seu e-mail.", Stubs.awaitMessage());
		// The success message is closed so that the second attempt's dialog is the one filled.
		Stubs.dialog().dismiss();

		login.findViewById(R.id.button_recuperar_senha).performClick();
		preencher("ana@velotrack.com.br", "00000000000");
		// A CPF that does not match the e-mail is refused with its own message.
		assertEquals("Não foi possível recuperar a senha. Confira o e-mail e o CPF.", Stubs.awaitMessage());
	}
}
