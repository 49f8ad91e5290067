package com.lanvelix.SharedTraceability;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a bitmap that zooms with two fingers, up to the factor given to setMaxZoom, and pans with
 * one finger while zoomed.
 */
public class ZoomableImageView extends ImageView {
	float maxZoom = 1;
	float zoom = 1;
	float lastX, lastY;
	Matrix matrix = new Matrix();
	ScaleGestureDetector scaleDetector;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = Math.max(1 / zoom, Math.min(detector.getScaleFactor(), maxZoom / zoom));
				zoom *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	public void setMaxZoom(float max) {
		maxZoom = max;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getScaleType() != ScaleType.MATRIX) {
			// start from the fitted picture the first time it is touched
			matrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		scaleDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && zoom > 1) {
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			setImageMatrix(matrix);
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
