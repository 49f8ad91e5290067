/*
 * LinearLayout that paints its own background: a translucent blue rounded rectangle over its
 * measured bounds, with a 2-pixel opaque border in the same color, and then its children.
 */
package com.lanvelix.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomAlertWindow extends LinearLayout {
	public CustomAlertWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		Paint fill = new Paint();
		fill.setARGB(230, 47, 135, 176); //fill color

		Paint border = new Paint();
		border.setARGB(255, 47, 135, 176); //border color
		border.setAntiAlias(true);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(2);

		RectF rect = new RectF();
		rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRoundRect(rect, 5, 5, fill);
		canvas.drawRoundRect(rect, 5, 5, border);
		// Children are drawn after the background so they appear on top of it.
		super.dispatchDraw(canvas);
	}
  
}
