package br.com.belvenix.velotrack.app.interfaces;

import android.bluetooth.BluetoothDevice;

import br.com.belvenix.velotrack.app.Models.BluetoothResponse;

/**
 * What BluetoothUtil reports of the tracker's link, from its own threads.
 */
public interface DeviceCallback {

	void onDeviceConnected(BluetoothDevice device);

	void onDeviceDisconnected(BluetoothDevice device, String message);

	void onMessage(String message);

	void onError(int errorCode);

	void onConnectError(BluetoothDevice device, String message);

	void onResponse(BluetoothResponse bluetoothResponse);
}
