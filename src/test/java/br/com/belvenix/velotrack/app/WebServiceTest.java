package br.com.belvenix.velotrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import br.com.belvenix.velotrack.app.Models.PointInterest;
import br.com.belvenix.velotrack.app.activities.LoginActivity;
import br.com.belvenix.velotrack.app.bean.AlertDeactivation;
import br.com.belvenix.velotrack.app.bean.Comando;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.services.WebServiceVelotrack;
import br.com.belvenix.velotrack.app.util.SessionCache;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.VelotrackServer;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

	private VelotrackServer server;
	private WebServiceVelotrack ws;
	private Usuario ana;

	@Before
	public void setUp() throws Exception {
		// Stubs.start clears the service singleton, so ws is created anew and points at this
		// server's url.
		server = Stubs.start();
		ws = Stubs.ws();
		ana = Stubs.login("ana@velotrack.com.br", "velotrack");
	}

	private String uid() {
		return ana.getDescUidRetorno();
	}

	@Test
	public void loginStoresTheUserAndRefusesAWrongPassword() throws Exception {
		// login stores the user in the session; carregar reads it back from there.
		Usuario stored = VelotrackSession.getInstance(RuntimeEnvironment.getApplication()).carregar();
		assertEquals(10, stored.getId());
		assertEquals(1, stored.getCustomerId());
		assertEquals(uid(), stored.getDescUidRetorno());
		assertTrue(stored.getActive());
		// A wrong password yields null rather than an exception.
		assertNull(Stubs.login("ana@velotrack.com.br", "errada"));
	}

	@Test
	public void firstLoginSetsANewPassword() throws Exception {
		Usuario novo = Stubs.login("novo@velotrack.com.br", "provisoria");
		assertTrue(novo.getIsNew());
		// Two different passwords are refused. Matching ones, even with a non-ASCII letter, are
		// accepted; after that the temporary password fails and the new one logs in as no longer
		// new.
		assertFalse(ws.createNewPasswordWhenFirstLogin("nova1", "nova2", "novo@velotrack.com.br", novo.getToken()));
		assertTrue(ws.createNewPasswordWhenFirstLogin("nóva1", "nóva1", "novo@velotrack.com.br", novo.getToken()));
		assertNull(Stubs.login("novo@velotrack.com.br", "provisoria"));
		assertFalse(Stubs.login("novo@velotrack.com.br", "nóva1").getIsNew());
	}

	@Test
	public void passwordRecoveryNeedsTheEmailWithItsCpf() throws Exception {
		// The two arguments are query fragments, email= and &cpf=. A CPF written with dots and a
		// dash matches Ana's, while 98765432100 belongs to the novo user, as the recoverPassword
		// call below shows.
		assertTrue(ws.sendRecoverPassword("email=ana@velotrack.com.br", "&cpf=123.456.789-09"));
		assertFalse(ws.sendRecoverPassword("email=ana@velotrack.com.br", "&cpf=98765432100"));
		String url = server.url() + "/password-recovery?";
		// recoverPassword takes the endpoint url from the caller, so it is built here from the
		// server's address.
		assertTrue(ws.recoverPassword(url, "email=novo@velotrack.com.br", "&cpf=98765432100").success);
		assertFalse(ws.recoverPassword(url, "email=nobody@velotrack.com.br", "&cpf=98765432100").success);
	}

	@Test
	public void anUnknownUidEndsTheSession() throws Exception {
		// An unknown uid yields an empty list, and the session user is replaced by one with id -1.
		// The login screen is also started, which the application's shadow records.
		assertTrue(ws.fences("desconhecido", 1).isEmpty());
		assertEquals(-1, VelotrackSession.getInstance(RuntimeEnvironment.getApplication()).carregar().getId());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void positionsFillTheCacheAndAnInactiveCustomerGetsItsMessage() throws Exception {
		List<Veiculo> vehicles = ws.positions(uid(), 1);
		assertEquals(2, vehicles.size());
		assertEquals("Fiat Strada", SessionCache.getInstance().getVeiculo("ABC1D23").getDescription());
		// A vehicle without a Bluetooth MAC holds the four-letter string null, not a null
		// reference.
		assertEquals("null", SessionCache.getInstance().getVeiculo("XYZ9K87").getBluetoothMac());

		Usuario blocked = Stubs.login("bloqueado@velotrack.com.br", "velotrack");
		// For the blocked customer, positions returns null, and the stored user turns inactive and
		// carries the server's message.
		assertNull(ws.positions(blocked.getDescUidRetorno(), 2));
		Usuario stored = VelotrackSession.getInstance(RuntimeEnvironment.getApplication()).carregar();
		assertFalse(stored.getActive());
		assertEquals("Cliente bloqueado: procure o financeiro.", stored.getLoginMessage());
	}

	@Test
	public void deviceCallsUpdateTheVehicle() throws Exception {
		Veiculo v = ws.positions(uid(), 1).get(0);
		// The vehicle object is refreshed in place, so editing the server data between calls shows
		// whether each call re-read it.
		server.data.getJSONArray("vehicles").getJSONObject(0).put("address", "Rua Nova, 1");
		assertTrue(ws.info(uid(), 1, 100, v));
		assertEquals("Rua Nova, 1", v.getAddress());
		server.data.getJSONArray("vehicles").getJSONObject(0).put("driver", "Outro");
		assertTrue(ws.deviceInfo(uid(), 10, 1, 100, v));
		assertEquals("Outro", v.getDriver());
		// The && chain stops at the first false, so a failure here does not say which call failed.
		assertTrue(ws.smc(uid(), 1, 100, 1, v) && ws.battery(uid(), 1, 100, 1, v) && ws.digital(uid(), 1, 100, 1, v)
				&& ws.analog(uid(), 1, 100, 1, v) && ws.smpt(uid(), 1, 100, 1, v) && ws.temperature(uid(), 1, 100, 1, v));
		// getMedidor returns JSON array text, which is parsed here to read the first reading's
		// value.
		assertEquals(12.6, new org.json.JSONArray(v.getMedidor("battery")).getJSONObject(0).getDouble("value"), 0);
		assertEquals(4.5, new org.json.JSONArray(v.getMedidor("temperature")).getJSONObject(0).getDouble("value"), 0);
		// Device 200 is not in the data, so info reports false.
		assertFalse(ws.info(uid(), 1, 200, v));
	}

	@Test
	public void anExecutedCommandLoadsUntilItCompletes() throws Exception {
		// The command stays loading for 300 ms after it is sent; the sleep of 400 ms below waits
		// past that.
		VelotrackServer.commandMillis = 300;
		List<Comando> commands = ws.obterComandos(uid(), 1, 100);
		assertEquals(3, commands.size());
		Comando block = commands.stream().filter(c -> c.getIdModelCommand() == 1).findFirst().get();
		assertFalse(block.isLoading());
		JSONObject reply = ws.executarComando(10, uid(), 1, 100, block.getCommandText(), block.getIdModelCommand());
		assertEquals("Comando enviado com sucesso.", reply.getString("msg"));
		assertTrue(ws.obterComandos(uid(), 1, 100).stream().anyMatch(Comando::isLoading));
		Thread.sleep(400);
		assertFalse(ws.obterComandos(uid(), 1, 100).stream().anyMatch(Comando::isLoading));
		// Model command 3 is answered with erro set to true.
		assertTrue(ws.executarComando(10, uid(), 1, 100, "SIRENE", 3).getBoolean("erro"));
	}

	@Test
	public void routesAndTripsKeepToTheirBounds() throws Exception {
		// Of the three route points on that day, two fall between 08:00 and 08:30; the 00:00 to
		// 12:00 window gets all three.
		assertEquals(2, ws.coordinates(uid(), 1, 100, "16/12/2026", "08:00", "16/12/2026", "08:30").size());
		assertEquals(3, ws.coordinates(uid(), 1, 100, "16/12/2026", "00:00", "16/12/2026", "12:00").size());
		SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
		// Trip 900 is the only trip on 16/12/2026, and the next day has none; its coordinates are
		// the same three points.
		assertEquals(900L, (long) ws.getTrips(1, 100, day.parse("16/12/2026"), uid()).get(0).id);
		assertTrue(ws.getTrips(1, 100, day.parse("17/12/2026"), uid()).isEmpty());
		assertEquals(3, ws.getTripCoordinate(1, 900, uid()).size());
	}

	@Test
	public void alertsTurnReadAndDeactivationsAreStored() throws Exception {
		assertEquals(2, ws.alertas(uid(), 10, 1).size());
		assertFalse(ws.alerta(uid(), 10, 1, 1).isRead());
		// Marking alert 1 as read lasts, so the next alerta call reads it as read.
		ws.marcaAlertaComoLido(1L, 10L, 1L, uid());
		assertTrue(ws.alerta(uid(), 10, 1, 1).isRead());
		assertEquals(2, ws.alertMotives(uid(), 10, 1).size());
		// A deactivation with motive 2 is saved under the first customer; motive 99 is answered
		// with erro set to true.
		assertFalse(ws.saveAlertDeactivation(uid(), 1, new AlertDeactivation(1, 2, 10, "em manutenção")).getBoolean("erro"));
		assertEquals("em manutenção", server.data.getJSONArray("customers").getJSONObject(0).getJSONArray("deactivations").getJSONObject(0).getString("text"));
		assertTrue(ws.saveAlertDeactivation(uid(), 1, new AlertDeactivation(1, 99, 10, "x")).getBoolean("erro"));
	}

	@Test
	public void customerListsAndTokens() throws Exception {
		assertEquals("Garagem", ws.fences(uid(), 1).get(0).getName());
		assertEquals("+55 11 4000-1000", ws.getCompanyContacts(1, uid()).get(0).phone);
		assertEquals("Site", ws.getMenuActions(1, uid()).get(0).buttonLabel);
		assertEquals("#1565c0", ws.getSplash().color);

		// The SNS token is stored on the customer, while the FCM token is stored on the user and
		// removed again by unregisterToken.
		ws.registraSNS("sns-1", "10", uid(), "1");
		assertEquals("sns-1", server.data.getJSONArray("customers").getJSONObject(0).getJSONArray("sns").getJSONObject(0).getString("desc_token"));
		ws.registraToken("fcm-1", "10", uid());
		JSONObject user = server.data.getJSONArray("users").getJSONObject(0);
		assertEquals("fcm-1", user.getJSONArray("tokens").getJSONObject(0).getString("token"));
		ws.unregisterToken("fcm-1", "10", uid());
		assertEquals(0, user.getJSONArray("tokens").length());
	}

	@Test
	public void interestPointsAreAddedEditedAndDeleted() throws Exception {
		// The sample data has one point of interest, so the new one is second, at index 1.
		assertTrue(ws.addPointOfInterest(1, uid(), "Filial Niterói", new LatLng(-22.9, -43.2)));
		List<PointInterest> points = ws.getPointsOfInterest(1, uid());
		assertEquals(2, points.size());
		PointInterest filial = points.get(1);
		assertEquals("Filial Niterói", filial.name);
		filial.name = "Filial São Gonçalo";
		assertTrue(ws.editPointOfInterest(1, uid(), filial));
		assertEquals("Filial São Gonçalo", ws.getPointsOfInterest(1, uid()).get(1).name);
		assertEquals(-22.9, ws.getPointsOfInterest(1, uid()).get(1).latitude, 0);
		assertTrue(ws.deletePointOfInterest(1, uid(), filial));
		assertEquals(1, ws.getPointsOfInterest(1, uid()).size());
		// Deleting the same point a second time fails because it is already gone.
		assertFalse(ws.deletePointOfInterest(1, uid(), filial));
	}
}
