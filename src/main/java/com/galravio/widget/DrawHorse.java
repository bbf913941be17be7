/*
 * A view that fills its whole bounds with a solid, anti-aliased rounded rectangle in one fixed
 * colour.
 */
package com.galravio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 盗版提示旁的图：原图缺失，暂画一个实心圆角矩形
 */
public class DrawHorse extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public DrawHorse(Context context) {
		super(context);
		paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		rect.set(0, 0, getWidth(), getHeight());
		// The corner radius is one eighth of the shorter side, so an 80 by 40 view gets radius 5.
		float r = Math.min(getWidth(), getHeight()) / 8f;
		canvas.drawRoundRect(rect, r, r, paint);
	}
}
