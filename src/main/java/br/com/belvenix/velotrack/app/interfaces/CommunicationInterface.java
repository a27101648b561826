package br.com.belvenix.velotrack.app.interfaces;

import android.content.Intent;

/**
 * What the vehicle panel hands its activity: a vehicle to follow and a route filter.
 */
public interface CommunicationInterface {

	void onFollowVehicle(Intent data);

	void onSuccess(Intent data);
}
