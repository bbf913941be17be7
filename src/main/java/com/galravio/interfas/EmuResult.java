/*
 * Callback interface that receives an integer mode together with a JSON array.
 */
package com.galravio.interfas;

import org.json.JSONArray;

/**
 * 终端数据回调
 *
 */
public interface EmuResult {
	
	public void content(int mode, JSONArray array);

}
