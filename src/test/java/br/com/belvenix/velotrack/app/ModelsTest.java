/*
 * Checks the model classes, beans and helpers one by one, with Android services only where a
 * helper needs them. Each model is built from a JSON object in the relaxed syntax org.json
 * accepts, with unquoted keys and single quotes. The assertions pin how values are parsed,
 * defaulted and formatted. The driver-mode tests also go through the "drive_mode" shared
 * preferences, which Robolectric resets between tests, so rows saved by one provider are seen by
 * the next only within the same test.
 */
package br.com.belvenix.velotrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import br.com.belvenix.velotrack.app.Models.BluetoothResponse;
import br.com.belvenix.velotrack.app.Models.DriverModeDataProvider;
import br.com.belvenix.velotrack.app.Models.MenuItem;
import br.com.belvenix.velotrack.app.Models.Place;
import br.com.belvenix.velotrack.app.Models.PointInterest;
import br.com.belvenix.velotrack.app.Models.Trip;
import br.com.belvenix.velotrack.app.bean.Comando;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.bean.Veiculo;
import br.com.belvenix.velotrack.app.util.AppHelper;
import br.com.belvenix.velotrack.app.util.BluetoothUtil;
import br.com.belvenix.velotrack.app.util.GCMUtil;
import br.com.belvenix.velotrack.app.util.MD5;
import br.com.belvenix.velotrack.app.util.Serializador;
import br.com.belvenix.velotrack.app.util.SessionCache;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

	private static JSONObject json(String text) throws Exception {
		return new JSONObject(text);
	}

	@Test
	public void tripFormatsItsFigures() throws Exception {
		// Speeds are divided by 1000, so 45000 gives "45.0km/h"; durations are seconds shown as
		// hours:minutes with the seconds dropped, so 3725 s, which is 1 h 2 min 5 s, gives
		// "01:02".
		Trip trip = new Trip(json("{idtripdevice: 7, distance: 8.4, cost_estimate: 12.5, average_speed: 45000, speed_max: 0,"
				+ " duration_time: 3725, on_moving_time: 90000, on_idle_time: 59, qty_speed_exceeded: 7200,"
				+ " start: {date: '2026-12-16 14:05:00'}, end: {date: '2026-12-16 21:40:00'}}"));
		assertEquals(Long.valueOf(7), trip.id);
		// Cost uses Brazilian currency format, with a no-break space after R$ and a comma before
		// the cents.
		assertEquals("R$\u00a012,50", trip.getCostEstimate());
		// An absent fuel estimate and a speed_max of 0 both give empty text.
		assertEquals("", trip.getFuelEstimate());
		assertEquals("45.0km/h", trip.getAverageSpeed());
		assertEquals("", trip.getMaxSpeed());
		assertEquals("01:02", trip.getDurationTime());
		// 90000 seconds is 25 hours, so hours do not wrap at 24.
		assertEquals("25:00", trip.getMovingTime());
		// 59 seconds is under a minute and shows as "00:00".
		assertEquals("00:00", trip.getStoppedTime());
		assertEquals("02:00", trip.getMaxSpeedTime());
		assertEquals("14:05", trip.getStartHour());
		assertEquals("21:40", trip.getEndHour());
		assertNull(new Trip(json("{}")).startPlace);
	}

	@Test
	public void parsingKeepsWhatCameBeforeABadKey() throws Exception {
		Place place = new Place(json("{idtransaction: 'x', address: 'Rua A', latitude: -23.5}"));
		// A non-numeric id leaves 0 while address and latitude are still read.
		assertEquals(0, place.id);
		assertEquals("Rua A", place.address);
		assertEquals(-23.5, place.latitude, 0);

		PointInterest point = new PointInterest(json("{idinterestpoint: 3, interest_point: 'Sede', radius: 'largo', latitude: 1}"));
		assertEquals("Sede", point.name);
		// The non-numeric radius leaves 0 and latitude, given as 1, stays null, so fields read
		// after radius are not set; the raw JSON is kept in object.
		assertEquals(0, point.radius);
		assertNull(point.latitude);
		assertEquals(3, point.object.getInt("idinterestpoint"));

		MenuItem item = new MenuItem(json("{idsellerbutton: 1, idseller: 2, button_label: 'Site', button_url: 'u', icon_filename: 'f',"
				+ " icon_url: 'i', url_function: 'site', is_browser_android: true}"));
		assertEquals("Site", item.buttonLabel);
		assertTrue(item.isBrowser);
	}

	@Test
	public void beansReadTheServersKeys() throws Exception {
		Veiculo v = new Veiculo(json("{vehicle_code: 'ABC1D23', iddevice: 100, bluetooth_mac: null, offline_hours: 3, speed: '40 km/h'}"));
		// A JSON null for bluetooth_mac comes back as the text "null", not as null.
		assertEquals("null", v.getBluetoothMac());
		assertEquals(100, v.getIdDevice());
		// update changes only the keys it is given: offline_hours becomes null, speed keeps its
		// value, and battery is kept as its array's JSON text.
		v.update(json("{offline_hours: null, battery: [{value: 12}]}"));
		assertNull(v.getOfflineHours());
		assertEquals("40 km/h", v.getSpeed());
		assertEquals("[{\"value\":12}]", v.getMedidor("battery"));

		Usuario u = new Usuario(json("{iduser: 10, idcustomer: 1, desc_uid_retorno: 'r', customer_active: true, is_new: true, token: 't', color: 'azul'}"));
		assertEquals(10, u.getId());
		assertTrue(u.getActive() && u.getIsNew());
		assertEquals("t", u.getToken());
		// "azul" is not a colour Color can parse, and the user's colour comes out dark grey.
		assertEquals(android.graphics.Color.DKGRAY, u.getColorDrawable().getColor());

		Comando c = new Comando(json("{idmodelcommand: 3, command: 'SIRENE', description: 'Sirene', button_color: null, blocked: true}"));
		assertEquals(3, c.getIdModelCommand());
		// Unlike the vehicle's MAC, a null button_color comes back as null.
		assertNull(c.getButtonCollor());
		assertTrue(c.isBlocked());
	}

	@Test
	public void serializadorRoundTripsAndRefusesWhatItCannot() throws Exception {
		Place place = new Place(json("{address: 'Rua A', latitude: 1.5}"));
		Serializador<Place> s = new Serializador<>();
		assertEquals("Rua A", s.deserializarObjeto(s.serializarObjeto(place)).address);
		List<Place> list = s.deserializarLista(s.serializarLista(Arrays.asList(place, place)));
		assertEquals(1.5, list.get(1).latitude, 0);
		// An Object cannot be serialized and bytes that are no serialized object cannot be read;
		// both give null rather than an exception.
		assertNull(new Serializador<Object>().serializarObjeto(new Object()));
		assertNull(s.deserializarObjeto(new byte[] {1, 2, 3}));
	}

	@Test
	public void sessionCacheReplacesByCode() throws Exception {
		SessionCache cache = SessionCache.getInstance();
		cache.clear();
		cache.putVeiculo(new Veiculo(json("{vehicle_code: 'A', driver: 'um'}")));
		cache.putVeiculo(new Veiculo(json("{vehicle_code: 'B'}")));
		Veiculo novo = new Veiculo(json("{vehicle_code: 'A', driver: 'dois'}"));
		// putVeiculo with a code already stored replaces that vehicle rather than adding a second.
		cache.putVeiculo(novo);
		assertSame(novo, cache.getVeiculo("A"));
		assertNull(cache.getVeiculo("C"));
		cache.setPlaces(Arrays.asList(new Place(json("{}"))));
		// clear empties the vehicles only; places stay until clearPlaces, which leaves null rather
		// than an empty list.
		cache.clear();
		assertNull(cache.getVeiculo("B"));
		assertEquals(1, cache.getPlaces().size());
		cache.clearPlaces();
		assertNull(cache.getPlaces());
	}

	@Test
	public void driverModeRowsAreSeededUpdatedRearrangedAndKept() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DriverModeDataProvider rows = new DriverModeDataProvider(context);
		// With nothing saved, a new provider has one row per key of an empty BluetoothResponse's
		// JSON, speed first at "0".
		assertEquals(new BluetoothResponse().toJSON().length(), rows.getCount());
		assertEquals("speed", ((DriverModeDataProvider.DriverModeData) rows.getItem(0)).getSubId());
		assertEquals("0", rows.getItem(0).getText());

		BluetoothResponse reading = new BluetoothResponse(json("{speed: 57}"));
		rows.setData(reading);
		assertEquals("57", rows.getItem(0).getText());
		// setData also saves the rows, as a second provider on the same context shows 57.
		assertEquals("57", new DriverModeDataProvider(context).getItem(0).getText());
	}

	@Test
	public void driverModeRemoveMoveSwapAndUndo() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Rows a, b and c are saved as the provider's starting list.
		context.getSharedPreferences("drive_mode", Context.MODE_PRIVATE).edit()
				.putString("data", "[{mId:0,value:'a',sId:'a'},{mId:1,value:'b',sId:'b'},{mId:2,value:'c',sId:'c'}]").commit();
		DriverModeDataProvider rows = new DriverModeDataProvider(context);
		rows.removeItem(0);
		// Undo puts the removed row back and returns its position; a second undo has nothing left
		// and returns -1.
		assertEquals(0, rows.undoLastRemoval());
		assertEquals(-1, rows.undoLastRemoval());
		// Moving position 0 to 2 shifts the rest up, so a b c becomes b c a; the swap then
		// exchanges only positions 0 and 1.
		rows.moveItem(0, 2);
		assertEquals("b c a", texts(rows));
		rows.swapItem(0, 1);
		assertEquals("c b a", texts(rows));
		rows.removeItem(1);
		rows.moveItem(0, 1);
		// Removing b from c b a leaves c a, which the move turns into a c; undo then puts b back
		// at position 2, the end.
		assertEquals(2, rows.undoLastRemoval());
		assertEquals("a c b", texts(rows));
	}

	private static String texts(DriverModeDataProvider rows) {
		StringBuilder s = new StringBuilder();
		// Joins the rows' texts with single spaces, in display order.
		for (int i = 0; i < rows.getCount(); i++) s.append(i == 0 ? "" : " ").append(rows.getItem(i).getText());
		return s.toString();
	}

	@Test
	public void theBestLocationIsTheNewerOfGpsAndNetwork() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Reading the last known locations needs the fine-location permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// No provider has a fix yet, so there is no best location.
		assertNull(AppHelper.getLastBestLocation(activity));
		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setTime(2000);
		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		network.setTime(1000);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		// GPS at time 2000 is newer than network at 1000 and wins.
		assertEquals(LocationManager.GPS_PROVIDER, AppHelper.getLastBestLocation(activity).getProvider());
		network.setTime(2000);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
		// With both at 2000 the tie goes to the network fix.
		assertEquals(LocationManager.NETWORK_PROVIDER, AppHelper.getLastBestLocation(activity).getProvider());
	}

	@Test
	public void textHelpers() {
		// A line breaks after every second word; a null text gives an empty string.
		assertEquals("um dois\ntres quatro\ncinco", AppHelper.wrapText("um dois tres quatro cinco", 2));
		assertEquals("", AppHelper.wrapText(null, 2));
		// Reads the value of the default key out of the bundle's text form.
		assertEquals("Olá", GCMUtil.getContent("{default=Olá, android.support.content.wakelockid=1}"));
		// Both give the MD5 of "363" in hex: getMD5 pads it to 32 digits, while MD5.parse drops
		// the leading zeros.
		assertEquals("00411460f7c92d2124a67ea0f4cb5f85", BluetoothUtil.getMD5("363"));
		assertEquals("411460f7c92d2124a67ea0f4cb5f85", MD5.parse("363"));
	}
}
