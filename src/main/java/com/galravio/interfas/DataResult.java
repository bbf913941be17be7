/*
 * Callback interface that receives an integer code together with a JSON array.
 */
package com.galravio.interfas;

import org.json.JSONArray;

/**
 * 拼接数据已取完回调
 *
 */
public interface DataResult {

	public void content(int code, JSONArray array);
	
}
