/*
 * Stand-in for the outside map search SDK (the served one reports success as 1000; the app was
 * written for one that reports 0). getFromLocationAsyn answers on the main looper with code 0 and
 * an address made from the coordinate in degrees, e.g. "30.250000°N, 120.160000°E". It asks no
 * server, knows no place names, and does no forward geocoding.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		LatLonPoint p = query.getPoint();
		final String address = String.format(Locale.US, "%.6f°%s, %.6f°%s",
				Math.abs(p.getLatitude()), p.getLatitude() < 0 ? "S" : "N",
				Math.abs(p.getLongitude()), p.getLongitude() < 0 ? "W" : "E");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(address)), 0);
				}
			}
		});
	}
}
