/*
 * Keeps one vehicle's state and merges later partial JSON replies into it through update, which
 * the constructor also uses for the first fill. Keys absent from a reply leave their fields
 * unchanged, while text keys present with JSON null clear the field to null. The arrays named in
 * MEDIDORES are stored by name as JSON text and read back through getMedidor.
 */
package br.com.belvenix.velotrack.app.bean;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A vehicle of positionv2, refreshed by the device calls through update. It travels in intents and
 * fragment arguments, so every field is Serializable.
 */
public class Veiculo implements Serializable {

	private static final String[] MEDIDORES = {"smc", "battery", "digital", "analog", "smpt", "temperature"};

	/**
	 * update never sets this field; it stays false until something outside the class assigns it.
	 */
	public boolean isBlocked;

	private String vehicleCode;
	private String bluetoothMac = "null";
	private String bluetoothPassword;
	private double latitude;
	private double longitude;
	private long idDevice;
	private long idTransaction;
	private String driver;
	private String connected;
	private String description;
	private String vehicleBattery;
	private String deviceBattery;
	private Integer offlineHours;
	private String commandDate;
	private String odometer;
	private String address;
	private String speed;
	/** The arrays of the device calls (smc, battery, ...), as the JSON text they came in. */
	private HashMap<String, String> medidores = new HashMap<>();

	public Veiculo(JSONObject json) {
		update(json);
	}

	/**
	 * Takes every key present in json and keeps the other fields as they are.
	 */
	public void update(JSONObject json) {
		vehicleCode = text(json, "vehicle_code", vehicleCode);
		// This field does not go through text, so a JSON null is not mapped to Java null. It
		// starts as the text "null" for a vehicle whose first reply lacks the key.
		bluetoothMac = json.optString("bluetooth_mac", bluetoothMac);
		bluetoothPassword = text(json, "bluetooth_password", bluetoothPassword);
		latitude = json.optDouble("latitude", latitude);
		longitude = json.optDouble("longitude", longitude);
		idDevice = json.optLong("iddevice", idDevice);
		idTransaction = json.optLong("idtransaction", idTransaction);
		driver = text(json, "driver", driver);
		connected = text(json, "connected", connected);
		description = text(json, "description", description);
		vehicleBattery = text(json, "vehicle_battery", vehicleBattery);
		deviceBattery = text(json, "device_battery", deviceBattery);
		commandDate = text(json, "command_date", commandDate);
		odometer = text(json, "odometer", odometer);
		address = text(json, "address", address);
		speed = text(json, "speed", speed);
		// Handled separately because the field is an Integer: a JSON null clears it to null, a
		// number is stored, and an absent key keeps the old value.
		if (json.has("offline_hours"))
			offlineHours = json.isNull("offline_hours") ? null : json.optInt("offline_hours");
		for (String medidor : MEDIDORES) {
			JSONArray array = json.optJSONArray(medidor);
			// A key whose value is not an array is skipped, and the earlier text stored under that
			// name is kept.
			if (array != null) medidores.put(medidor, array.toString());
		}
	}

	/**
	 * An absent key keeps old, a JSON null gives Java null, and anything else gives its string
	 * form. Example: {"driver": null} clears driver, while {} leaves it as it was.
	 */
	private static String text(JSONObject json, String key, String old) {
		if (!json.has(key)) return old;
		return json.isNull(key) ? null : json.optString(key);
	}

	public String getMedidor(String name) { return medidores.get(name); }
	public String getVehicleCode() { return vehicleCode; }
	public String getBluetoothMac() { return bluetoothMac; }
	public String getBluetoothPassword() { return bluetoothPassword; }
	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public long getIdDevice() { return idDevice; }
	public long getIdTransaction() { return idTransaction; }
	public String getDriver() { return driver; }
	public String getConnected() { return connected; }
	public String getDescription() { return description; }
	public String getVehicleBattery() { return vehicleBattery; }
	public String getDeviceBattery() { return deviceBattery; }
	public Integer getOfflineHours() { return offlineHours; }
	public String getCommandDate() { return commandDate; }
	public String getOdometer() { return odometer; }
	public String getAddress() { return address; }
	public String getSpeed() { return speed; }
}
