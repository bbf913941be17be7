/*
 * Callback interface that hands over a map from string keys to integer values.
 */
package com.galravio.interfas;

import java.util.Map;

/**
 * 在线状态回调
 *
 */
public interface OnlineState {
	public void state(Map<String, Integer> map);
}
