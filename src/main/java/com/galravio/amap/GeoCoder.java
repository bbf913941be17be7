/*
 * Reverse-geocodes one coordinate through the AMap search service and passes the outcome to a
 * CoderResult callback. The constructor stores the callback, registers itself as the search
 * listener and starts an asynchronous query. Each instance therefore serves a single lookup, and
 * its answer arrives later in onRegeocodeSearched.
 */
package com.galravio.amap;

import android.content.Context;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.galravio.interfas.CoderResult;

/** 地理搜索 */
public class GeoCoder implements GeocodeSearch.OnGeocodeSearchListener
{
	private CoderResult coderResult;
	private GeocodeSearch geocoderSearch;

	public GeoCoder(Context context, LatLng latLon, CoderResult coderResult)
	{
		this.coderResult = coderResult;

		// 搜索
		geocoderSearch = new GeocodeSearch(context);
		geocoderSearch.setOnGeocodeSearchListener(this);

		// 经纬度传换
		LatLonPoint latLonPoint = new LatLonPoint(latLon.latitude, latLon.longitude);
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 0, "autonavi");
		// This call returns at once and the result comes back on the listener set above, so the
		// listener has to be registered before the query is sent.
		geocoderSearch.getFromLocationAsyn(query);
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int code)
	{

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int code)
	{
		// Both values start as null, so a success code that carries no formatted address reaches
		// the callback as null, null.
		String address = null, city = null;

		if (code == 0)
		{
			boolean addressRight = result != null && result.getRegeocodeAddress() != null;
			addressRight = addressRight && result.getRegeocodeAddress().getFormatAddress() != null;

			if (addressRight)
			{
				address = result.getRegeocodeAddress().getFormatAddress();
				city = result.getRegeocodeAddress().getCityCode();

				// An empty formatted address is replaced by a single space, and so is any code
				// other than 0 or 27. Code 27 sends a fixed error text instead, and city stays
				// null everywhere outside the success branch.
				if (address.length() == 0)
				{
					address = " ";
				}
			}
		} else if (code == 27)
		{
			address = "网络错误";
		} else
		{
			address = " ";
		}

		// 回传结果
		coderResult.address(address, city);
	}

}
