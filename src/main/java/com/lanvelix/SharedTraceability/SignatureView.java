/*
 * Records finger strokes into one Path and repaints it in black on white. onTouchEvent starts a
 * new subpath on each ACTION_DOWN, joins every other event to it with a line, then invalidates so
 * onDraw renders the whole accumulated path.
 */
package com.lanvelix.SharedTraceability;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The signature pad behind SignatureActivity: draws the strokes the finger makes on a white ground.
 */
public class SignatureView extends View {
	Path path = new Path();
	Paint paint = new Paint();

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_UP falls into the lineTo branch too, so the point where the finger lifts is
		// joined to its stroke.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			path.moveTo(event.getX(), event.getY());
		else
			path.lineTo(event.getX(), event.getY());
		invalidate();
		// Returning true from ACTION_DOWN is what makes Android send this view the moves and the
		// up that follow.
		return true;
	}
}
