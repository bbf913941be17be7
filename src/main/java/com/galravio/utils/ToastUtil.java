package com.galravio.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示工具：全局复用一个短Toast，新文本替换旧文本；text为null时取消当前提示
 */
public class ToastUtil {
	private static Toast toast;

	public static void show(Context context, String text) {
		if (text == null) {
			if (toast != null) {
				toast.cancel();
				toast = null;
			}
			return;
		}
		if (toast == null) {
			// The application context keeps the shared toast from holding an activity.
			toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
}
