/*
 * Runs the vehicle panel's Bluetooth features and BluetoothUtil itself under Robolectric, with
 * TrackerStandIn shadowing the tracker that a panel connects to. Each test resets shared state in
 * setUp and pairs a tracker by MAC and password if it needs one. It then opens a vehicle's panel
 * through panel(), which switches both Bluetooth adapters on or off before the screen is built.
 * Connection work runs off the main thread, so results are polled with Stubs.await before they are
 * asserted. The last two tests drive BluetoothUtil directly through a DeviceCallback proxy that
 * records each call in order.
 */
package br.com.belvenix.velotrack.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.belvenix.velotrack.app.activities.DriverModeActivity;
import br.com.belvenix.velotrack.app.activities.PrincipalActivity;
import br.com.belvenix.velotrack.app.fragments.VehicleFragment;
import br.com.belvenix.velotrack.app.interfaces.DeviceCallback;
import br.com.belvenix.velotrack.app.util.BluetoothUtil;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.TrackerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackerStandIn.class)
public class BluetoothTest {

	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * Set by panel() and kept so a test can reach the slide-down button and the activities the
	 * screen starts.
	 */
	private PrincipalActivity principal;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		// BluetoothUtil is held in a static instance field; clearing it makes getInstance() build
		// a fresh one, so no callback, address or link carries over from the test before.
		Stubs.forget(BluetoothUtil.class, "instance");
		// Each test begins with nothing paired; aTrackerOutOfReachFailsToConnect pairs nothing and
		// relies on this.
		TrackerStandIn.unpairAll();
	}

	@After
	public void tearDown() throws Exception {
		BluetoothUtil.getInstance().disconectaSPP();
		// The pause lets the link's background threads wind down before the next setUp drops the
		// singleton they belong to.
		Thread.sleep(300);
	}

	private VehicleFragment panel(boolean bluetoothOn, String code) throws Exception {
		// BluetoothUtil keeps the adapter of the first test in a static field.
		shadowOf(BluetoothUtil.getBluetoothAdapter()).setEnabled(bluetoothOn);
		// The current test's adapter is switched as well, so code that looks it up afresh sees the
		// same on or off state.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		principal = Stubs.principal();
		return Stubs.panel(principal, code);
	}

	private static String status(VehicleFragment panel) {
		return ((TextView) panel.getView().findViewById(R.id.textview_statusbluetooth)).getText().toString();
	}

	private static Button button(VehicleFragment panel, int id) {
		return (Button) panel.getView().findViewById(id);
	}

	@Test
	public void thePanelBlocksAndUnblocksOverBluetooth() throws Exception {
		TrackerStandIn.Tracker tracker = TrackerStandIn.pair(MAC, "1234");
		// The tracker starts blocked and its state is read once the link is up, so the button then
		// offers to unblock, which is what the wait looks for.
		tracker.blocked = true;
		VehicleFragment panel = panel(true, "ABC1D23");
		Button block = button(panel, R.id.button_blockbluetooth);
		Stubs.await(() -> block.getText().toString().equals("Desbloquear Veiculo BT"));
		assertEquals("Conectado", status(panel));
		assertEquals(View.VISIBLE, block.getVisibility());

		// One click sends the unblock; the wait ends when the reply turns the label back, and the
		// tracker's own flag confirms the change.
		block.performClick();
		Stubs.await(() -> block.getText().toString().equals("Bloquear Veiculo BT"));
		assertFalse(tracker.blocked);
		assertEquals("Bloquear Veiculo BT", block.getText().toString());

		// Closed with the slide-down button and opened again, the panel gets a new link.
		principal.findViewById(R.id.button_slidedown).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Closing the panel must also end the link: the state is back at STATE_NONE before the
		// panel is reopened.
		Stubs.await(() -> Stubs.panelOf(principal) == null && BluetoothUtil.getInstance().getState() == BluetoothUtil.STATE_NONE);
		VehicleFragment again = Stubs.panel(principal, "ABC1D23");
		Stubs.await(() -> "Conectado".equals(status(again)));
		assertEquals("Conectado", status(again));
		// The reopened panel's new link sends a block, and the tracker's flag turns true again.
		button(again, R.id.button_blockbluetooth).performClick();
		Stubs.await(() -> tracker.blocked);
		assertTrue(tracker.blocked);
	}

	@Test
	public void driverModeFollowsTheTrackersSpeed() throws Exception {
		TrackerStandIn.Tracker tracker = TrackerStandIn.pair(MAC, "1234");
		VehicleFragment panel = panel(true, "ABC1D23");
		Stubs.await(() -> "Conectado".equals(status(panel)));
		button(panel, R.id.button_wheel).performClick();
		// The wheel button only starts DriverModeActivity; the captured intent is used to build it
		// by hand.
		Intent intent = shadowOf(principal).getNextStartedActivity();
		assertEquals(DriverModeActivity.class.getName(), intent.getComponent().getClassName());

		DriverModeActivity driverMode = Robolectric.buildActivity(DriverModeActivity.class, intent).setup().get();
		// The speed changes only after the screen is up, so 88 can reach it only through the link.
		tracker.speed = 88;
		Stubs.await(() -> "88".equals(speed(driverMode)));
		assertEquals("88", speed(driverMode));
		assertEquals("Km/h", ((TextView) driverMode.findViewById(R.id.text_subvalue)).getText().toString());
		driverMode.finish();
		// A second DriverModeActivity from the same intent shows 88 with no wait, so the last
		// reading outlives the finished screen.
		assertEquals("88", speed(Robolectric.buildActivity(DriverModeActivity.class, intent).setup().get()));
	}

	private static String speed(DriverModeActivity driverMode) {
		TextView value = driverMode.findViewById(R.id.text_value);
		// Gives null instead of throwing while the view is not there yet, so an await can keep
		// polling.
		return value == null ? null : value.getText().toString();
	}

	@Test
	public void aVehicleWithoutBluetoothIsUnavailable() throws Exception {
		// No await here: for this vehicle the status and the hidden wheel button are already set
		// when the panel is built.
		VehicleFragment panel = panel(true, "XYZ9K87");
		assertEquals("Indisponível", status(panel));
		assertEquals(View.GONE, button(panel, R.id.button_wheel).getVisibility());
	}

	@Test
	public void bluetoothOffAsksToTurnItOn() throws Exception {
		TrackerStandIn.pair(MAC, "1234");
		VehicleFragment panel = panel(false, "ABC1D23");
		assertEquals("Ligue o bluetooth e tente novamente", status(panel));
		assertEquals(View.VISIBLE, button(panel, R.id.button_reconnectbluetooth).getVisibility());
	}

	@Test
	public void aRefusedPasswordLeavesNoConnection() throws Exception {
		// The tracker holds a password other than the "1234" the other tests use, so the link is
		// refused and the block button stays hidden.
		TrackerStandIn.pair(MAC, "outra");
		VehicleFragment panel = panel(true, "ABC1D23");
		Stubs.await(() -> "Sem conexão".equals(status(panel)));
		assertEquals("Sem conexão", status(panel));
		assertEquals(View.GONE, button(panel, R.id.button_blockbluetooth).getVisibility());
	}

	@Test
	public void aTrackerOutOfReachFailsToConnect() throws Exception {
		// Nothing is paired at this MAC, so the connection fails and the reconnect button is
		// offered.
		VehicleFragment panel = panel(true, "ABC1D23");
		Stubs.await(() -> "Falha na conexão".equals(status(panel)));
		assertEquals("Falha na conexão", status(panel));
		assertEquals(View.VISIBLE, button(panel, R.id.button_reconnectbluetooth).getVisibility());
	}

	/** A callback that lists what BluetoothUtil reports: each message's text, else the method's name. */
	private static DeviceCallback recorder(List<String> calls) {
		return (DeviceCallback) Proxy.newProxyInstance(DeviceCallback.class.getClassLoader(), new Class<?>[] {DeviceCallback.class},
				(proxy, method, args) -> {
					// Each onMessage call is recorded by its first argument, any other call by the
					// method's name; null is returned for every call.
					calls.add(method.getName().equals("onMessage") ? (String) args[0] : method.getName());
					return null;
				});
	}

	@Test
	public void aFullReadIsKept() throws Exception {
		List<String> calls = new CopyOnWriteArrayList<>();
		BluetoothUtil bluetooth = BluetoothUtil.getInstance();
		bluetooth.setDeviceCallback(recorder(calls));
		// Each reply is 8 characters, so 128 of them make 1024; the expected calls deliver them as
		// one 1023-character message and then a 1-character one, with nothing lost.
		String replies = "+RET:120".repeat(128);
		bluetooth.setMmInStream(new ByteArrayInputStream(replies.getBytes()));
		// run() is called on this thread rather than started, so the whole stream is read before
		// the assertion and its end is reported as onDeviceDisconnected.
		bluetooth.new ConnectedThread().run();
		assertEquals(Arrays.asList(replies.substring(0, 1023), replies.substring(1023), "onDeviceDisconnected"), calls);
	}

	@Test
	public void aSocketThatCannotBeMadeFailsTheConnection() throws Exception {
		List<String> calls = new CopyOnWriteArrayList<>();
		// With the default adapter off, no socket can be made for the address.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		BluetoothUtil bluetooth = BluetoothUtil.getInstance();
		bluetooth.setDeviceCallback(recorder(calls));
		bluetooth.setEndereco(MAC);
		bluetooth.connect();
		// connect() works in the background, so the test waits for the first recorded call and
		// then checks it is the only one.
		Stubs.await(() -> !calls.isEmpty());
		assertEquals(Arrays.asList("onConnectError"), calls);
	}
}
