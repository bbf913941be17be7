/*
 * Stand-in for the outside street-view SDK, which no package registry serves. Only the type that
 * camera-change reports carry; it holds no camera state, and the stand-in never reports one.
 */
package com.tencent.tencentmap.streetviewsdk;

public class StreetViewPanoramaCamera {
}
