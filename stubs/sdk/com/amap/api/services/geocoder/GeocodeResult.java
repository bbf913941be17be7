/*
 * Stand-in for the outside map search SDK. Only the type of forward-geocoding answers, which the
 * stand-in never gives.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
