/*
 * Stand-in for the outside street-view SDK, which no package registry serves. setPosition reports,
 * on the main looper, a panorama change and then a finish: success for a valid coordinate (latitude
 * in [-90, 90], longitude in [-180, 180]), failure otherwise. The listeners are read when the
 * reports run, so ones set right after setPosition get them. It fetches no imagery and never
 * reports a camera change; the gesture and display switches are accepted and ignored.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class StreetViewPanorama {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnStreetViewPanoramaChangeListener changeListener;
	private OnStreetViewPanoramaFinishListner finishListener;

	StreetViewPanorama() {
	}

	public interface OnStreetViewPanoramaChangeListener {
		void onStreetViewPanoramaChange(String panoramaId);
	}

	public interface OnStreetViewPanoramaFinishListner {
		void OnStreetViewPanoramaFinish(boolean isSuccess);
	}

	public interface OnStreetViewPanoramaCameraChangeListener {
		void onStreetViewPanoramaCameraChange(StreetViewPanoramaCamera camera);
	}

	public void setPosition(double lat, double lon) {
		final String panoramaId = String.format(Locale.US, "%.6f,%.6f", lat, lon);
		final boolean valid = lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (changeListener != null) {
					changeListener.onStreetViewPanoramaChange(panoramaId);
				}
				if (finishListener != null) {
					finishListener.OnStreetViewPanoramaFinish(valid);
				}
			}
		});
	}

	public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
		changeListener = listener;
	}

	public void setOnStreetViewPanoramaFinishListener(OnStreetViewPanoramaFinishListner listener) {
		finishListener = listener;
	}

	/** Accepted; the stand-in never reports a camera change. */
	public void setOnStreetViewPanoramaCameraChangeListener(OnStreetViewPanoramaCameraChangeListener listener) {
	}

	public void setPanningGesturesEnabled(boolean enabled) {
	}

	public void setZoomGesturesEnabled(boolean enabled) {
	}

	public void setIndoorGuidanceEnabled(boolean enabled) {
	}

	public void setStreetGalleryEnabled(boolean enabled) {
	}

	public void setScenceNameEnabled(boolean enabled) {
	}

	public void setIndoorLinkPoiEnabled(boolean enabled) {
	}

	public void setUserNavigationEnabled(boolean enabled) {
	}

	public void setStreetNamesEnabled(boolean enabled) {
	}
}
