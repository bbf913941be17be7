/*
 * Stand-in for the outside map search SDK (the served one reports success as 1000, the app expects
 * 0). A latitude/longitude pair in degrees; nothing more.
 */
package com.amap.api.services.core;

public class LatLonPoint {
	private final double latitude;
	private final double longitude;

	public LatLonPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
