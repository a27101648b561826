/*
 * Robolectric tests of the alert flow. They cover a push message becoming a notification, the
 * alert list and its unread filter, the detail marking an alert read and opening silencing, the
 * detail with no alert, and saving a silencing with a motive. Each test starts after Stubs.start
 * and a login, and checks what the app stored by reading Stubs.server.data. Screens that load in
 * the background are waited on with Stubs.await before asserting.
 */
package br.com.belvenix.velotrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.belvenix.velotrack.app.activities.AlertaDetalheActivity;
import br.com.belvenix.velotrack.app.activities.AlertaSilenciarActivity;
import br.com.belvenix.velotrack.app.activities.AlertasActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		Stubs.login("ana@velotrack.com.br", "velotrack");
	}

	/**
	 * Reads from the server data, so assertions see what the app changed there rather than what a
	 * screen shows.
	 */
	private static JSONObject alert(int index) throws Exception {
		return Stubs.server.data.getJSONArray("alerts").getJSONObject(index);
	}

	@Test
	public void aDataMessageBecomesANotificationThatOpensTheAlert() throws Exception {
		Bundle data = new Bundle();
		data.putString("title", "Excesso de velocidade");
		data.putString("body", "ABC1D23 a 95 km/h");
		data.putString("ticker", "Velotrack");
		data.putString("type", "alert");
		data.putString("idalert", "1");
		// The bundle goes straight to the service, so the notification is built from the title,
		// body, ticker and idalert keys.
		Robolectric.setupService(AppFcmListenerService.class).onMessageReceived(new RemoteMessage(data));

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Excesso de velocidade", shadowOf(notification).getContentTitle().toString());
		assertEquals("ABC1D23 a 95 km/h", shadowOf(notification).getContentText().toString());
		assertEquals("Velotrack", notification.tickerText.toString());
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AlertaDetalheActivity.class.getName(), intent.getComponent().getClassName());
		// The idalert sent as the string "1" must arrive in the intent as a long extra.
		assertEquals(1L, intent.getLongExtra("idalert", -1));
	}

	/**
	 * Counts the rows the alert list shows, which are those passing its current filter.
	 */
	private static int shown(AlertasActivity list) {
		return list.<ListView>findViewById(R.id.list_alertas).getCount();
	}

	@Test
	public void theListShowsTheUnreadAlertsOrAll() throws Exception {
		AlertasActivity list = Robolectric.buildActivity(AlertasActivity.class).setup().get();
		// Waits until one alert is shown and the radio buttons' backgrounds have become
		// StateListDrawables.
		Stubs.await(() -> shown(list) == 1 && list.mRadioGroup.getChildAt(1).getBackground() instanceof StateListDrawable);
		assertEquals(1, shown(list));
		assertTrue(list.mRadioGroup.getChildAt(0).getBackground() instanceof StateListDrawable);
		// Choosing all shows both alerts, and choosing unread again brings the list back to one.
		list.findViewById(R.id.radio_todos).performClick();
		assertEquals(2, shown(list));
		list.findViewById(R.id.radio_nao_lidos).performClick();
		assertEquals(1, shown(list));
	}

	@Test
	public void theDetailMarksItsAlertRead() throws Exception {
		ActivityController<AlertasActivity> controller = Robolectric.buildActivity(AlertasActivity.class).setup();
		AlertasActivity list = controller.get();
		Stubs.await(() -> shown(list) == 1);
		ListView view = list.findViewById(R.id.list_alertas);
		// Tapping the first row must start the detail for alert 1.
		view.performItemClick(view.getChildAt(0), 0, 0);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(1L, intent.getLongExtra("idalert", -1));

		// The list is paused while the detail opens, and after it resumes the list must show
		// nothing, because the detail marked alert 1 read.
		controller.pause();
		AlertaDetalheActivity detail = Robolectric.buildActivity(AlertaDetalheActivity.class, intent).setup().get();
		Stubs.await(() -> detail.findViewById(R.id.button_silenciar).getVisibility() == View.VISIBLE);
		assertEquals("Excesso de velocidade", detail.<TextView>findViewById(R.id.alerta_titulo).getText().toString());
		assertEquals("ABC1D23 a 95 km/h", detail.<TextView>findViewById(R.id.alerta_mensagem).getText().toString());
		// Opening the detail must set read on the alert in the server data.
		assertTrue(alert(0).getBoolean("read"));

		controller.resume();
		Stubs.await(() -> shown(list) == 0);
		assertEquals(0, shown(list));

		detail.findViewById(R.id.button_silenciar).performClick();
		Intent silence = shadowOf(detail).getNextStartedActivity();
		assertEquals(AlertaSilenciarActivity.class.getName(), silence.getComponent().getClassName());
		assertEquals(1L, silence.getLongExtra("idalert", -1));
	}

	@Test
	public void theDetailWithoutAnAlertSaysSo() {
		// Without an idalert extra the detail shows the empty message and hides the silence
		// button.
		AlertaDetalheActivity detail = Robolectric.buildActivity(AlertaDetalheActivity.class).setup().get();
		assertEquals("Não há alerta para mostrar.", detail.<TextView>findViewById(R.id.alerta_titulo).getText().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.button_silenciar).getVisibility());
	}

	@Test
	public void silencingNeedsAMotiveAndIsStored() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertaSilenciarActivity.class).putExtra("idalert", 1L);
		AlertaSilenciarActivity silence = Robolectric.buildActivity(AlertaSilenciarActivity.class, intent).setup().get();
		Spinner motives = silence.findViewById(R.id.spinner_motivos);
		// Waits until the spinner holds three motives before saving.
		Stubs.await(() -> motives.getCount() == 3);
		// Saving at the initial selection must be refused with a message; the dialog is dismissed
		// so the next message can be read.
		silence.findViewById(R.id.button_salvar).performClick();
		assertEquals("Escolha o motivo para silenciar o alerta.", Stubs.message());
		Stubs.dialog().dismiss();

		motives.setSelection(2);
		silence.<TextView>findViewById(R.id.edit_observacao).setText("Já verificado");
		silence.findViewById(R.id.button_salvar).performClick();
		assertEquals("O alerta foi silenciado com sucesso.", Stubs.awaitMessage());
		// The first deactivation under the first customer must carry idalertmotive 2 for spinner
		// position 2, together with the typed observation.
		JSONObject stored = Stubs.server.data.getJSONArray("customers").getJSONObject(0).getJSONArray("deactivations").getJSONObject(0);
		assertEquals(2, stored.getInt("idalertmotive"));
		assertEquals("Já verificado", stored.getString("text"));
	}
}
