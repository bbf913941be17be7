/*
 * Stand-in for the outside map search SDK. The address of a reverse-geocoding answer: the stand-in
 * knows no places, so the formatted address is the coordinate itself and the city code is empty.
 */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
	private final String formatAddress;

	RegeocodeAddress(String formatAddress) {
		this.formatAddress = formatAddress;
	}

	public String getFormatAddress() {
		return formatAddress;
	}

	public String getCityCode() {
		return "";
	}
}
