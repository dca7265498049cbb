package com.evvolin.view.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.evvolin.util.AppUtils;

/**
 * Darkens the camera preview outside a centred ID-card frame (85% of the view width, card ratio
 * 85.6 x 54 mm). The frame is given in view pixels, so a picture scaled to the view size can be
 * cropped to it.
 */
public class CameraTopRectView extends View {

	private Paint paint = new Paint();

	public CameraTopRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getViewWidth() {
		return getWidth();
	}

	public int getViewHeight() {
		return getHeight();
	}

	public int getRectLeft() {
		return getWidth() * 3 / 40;
	}

	public int getRectRight() {
		return getWidth() - getRectLeft();
	}

	public int getRectTop() {
		return (getHeight() - getRectHeight()) / 2;
	}

	public int getRectBottom() {
		return getRectTop() + getRectHeight();
	}

	private int getRectHeight() {
		return Math.min(getHeight(), (getRectRight() - getRectLeft()) * 54 / 86);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = getRectLeft(), top = getRectTop(), right = getRectRight(), bottom = getRectBottom();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(AppUtils.COLOR_TRANSLUCENT_DARK);
		canvas.drawRect(0, 0, getWidth(), top, paint);
		canvas.drawRect(0, bottom, getWidth(), getHeight(), paint);
		canvas.drawRect(0, top, left, bottom, paint);
		canvas.drawRect(right, top, getWidth(), bottom, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(Color.WHITE);
		canvas.drawRect(left, top, right, bottom, paint);
	}
}
