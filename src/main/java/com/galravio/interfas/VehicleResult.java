/*
 * Callback interface that receives an integer code together with a JSON array.
 */
package com.galravio.interfas;

import org.json.JSONArray;

/**
 * 获取车辆列表回调
 *
 */
public interface VehicleResult {
	public void content(int code, JSONArray array);
}
