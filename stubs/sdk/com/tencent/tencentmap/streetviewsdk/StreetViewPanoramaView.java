/*
 * Stand-in for the outside street-view SDK, which no package registry serves. A plain View that a
 * layout can hold and that hands out one StreetViewPanorama. It loads and draws no panorama.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class StreetViewPanoramaView extends View {
	private final StreetViewPanorama panorama = new StreetViewPanorama();

	public StreetViewPanoramaView(Context context) {
		super(context);
	}

	public StreetViewPanoramaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StreetViewPanorama getStreetViewPanorama() {
		return panorama;
	}
}
