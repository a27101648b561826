package stubs;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the vehicle's tracker, a Bluetooth device: a Robolectric shadow of BluetoothSocket
 * (give it with @Config(shadows = TrackerStandIn.class)) that connects only to a paired tracker's MAC
 * and answers on the socket's streams as the tracker does: BTSENHA with its password, BTCSENHA with
 * the hash of its IMEI, the block status query, block and unblock, speed readings in JSON between
 * askSpeed and stopSpeed, and the voice simulation.
 */
@Implements(BluetoothSocket.class)
public class TrackerStandIn extends ShadowBluetoothSocket {

	private static final Map<String, Tracker> paired = new ConcurrentHashMap<>();
	private static final Pattern COMMAND = Pattern.compile("BTSENHA: (\\S*)\n|BTCSENHA: (\\w{10})|AT\\+CRWP=([\\d,]+)|HeartBeat=\\d+");

	@RealObject
	private BluetoothSocket socket;

	/** Pairs a tracker with that MAC and password; the one paired before at that MAC is gone. */
	public static Tracker pair(String mac, String password) {
		Tracker tracker = new Tracker(password);
		paired.put(mac.toUpperCase(), tracker);
		return tracker;
	}

	public static void unpairAll() {
		paired.clear();
	}

	/** Fails as a connection out of reach does, unless a tracker is paired at the socket's MAC. */
	@Implementation
	@Override
	protected void connect() throws IOException {
		Tracker tracker = paired.get(socket.getRemoteDevice().getAddress());
		if (tracker == null) throw new IOException("read failed, socket might closed or timeout");
		super.connect();
		new Thread(() -> tracker.serve(this), "tracker").start();
	}

	public static class Tracker {
		public final String password;
		public String imei = "358240051111110";
		public volatile boolean blocked;
		/** The speed in km/h of the next reading. */
		public volatile int speed;
		private volatile boolean streaming;
		private boolean loggedIn;

		Tracker(String password) {
			this.password = password;
		}

		private void serve(TrackerStandIn socket) {
			StringBuilder received = new StringBuilder();
			long nextReading = 0;
			// A link's session starts with no readings and no login; only the blocked state is the tracker's.
			streaming = false;
			loggedIn = false;
			try (OutputStream out = socket.getInputStreamFeeder(); InputStream in = socket.getOutputStreamSink()) {
				while (socket.isConnected()) {
					int available = in.available();
					if (available > 0) {
						byte[] bytes = new byte[available];
						received.append(new String(bytes, 0, in.read(bytes), StandardCharsets.UTF_8));
					}
					Matcher m = COMMAND.matcher(received);
					int end = 0;
					while (m.find()) {
						end = m.end();
						if (!answer(m, out)) return;
					}
					received.delete(0, end);
					if (streaming && System.currentTimeMillis() >= nextReading) {
						send(out, "{\"speed\": " + speed + "}");
						nextReading = System.currentTimeMillis() + 500;
					}
					Thread.sleep(20);
				}
			} catch (Exception e) {
				// The app closed the link.
			}
		}

		/** Answers one command; false drops the link. */
		private boolean answer(Matcher command, OutputStream out) throws Exception {
			if (command.group(1) != null) {
				send(out, command.group(1).equals(password) ? "BT+AUTENTICADO:V1.0*" + imei + "/" + imei : "BT+ERRO1");
				return true;
			}
			if (command.group(2) != null) {
				loggedIn = command.group(2).equals(VelotrackServer.md5Padded("oIbAfXbXx " + imei + " xBxCx").substring(0, 10));
				return loggedIn;
			}
			if (command.group(3) == null || !loggedIn) return true;
			switch (command.group(3)) {
				case "9,54,8": send(out, "OK:54," + (blocked ? 1 : 0)); break;
				case "9,71,1,1": blocked = true; send(out, "OK:71,1"); break;
				case "9,71,1,0": blocked = false; send(out, "OK:71,0"); break;
				case "9,119,1": streaming = true; break;
				case "9,119,0": streaming = false; break;
				case "9,120,161": send(out, "+RET:120"); break;
				default: send(out, "+RET:ERRO");
			}
			return true;
		}

		/** One message a write, with a pause, so that the app reads each on its own. */
		private static void send(OutputStream out, String message) throws IOException, InterruptedException {
			out.write(message.getBytes(StandardCharsets.UTF_8));
			out.flush();
			Thread.sleep(100);
		}

	}
}
