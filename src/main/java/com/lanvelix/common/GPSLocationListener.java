/*
 * Callback for one location result; success is false when no fix arrived.
 */
package com.lanvelix.common;

public interface GPSLocationListener {
	void GotLocationData(double latitude, double longitude, String city, boolean success);
}
