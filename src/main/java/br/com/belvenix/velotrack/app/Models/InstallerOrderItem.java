package br.com.belvenix.velotrack.app.Models;

/**
 * An installer's order item; BluetoothUtil only holds one.
 */
public class InstallerOrderItem {
}
