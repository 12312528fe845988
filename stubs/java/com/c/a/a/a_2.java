// Stand-in for the icon drawable of an icon-font library known here only by its obfuscated name
// (com.c.a.a.a_2): not available. It draws the icon's Unicode character (see b.a_2) in the default
// typeface, centred, in the given colour and size.
package com.c.a.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class a_2 extends Drawable {

	private final Context context;
	private final String text;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int sizePx;

	public a_2(Context context, b.a_2 icon) {
		this.context = context;
		this.text = String.valueOf(icon.character);
		paint.setTextAlign(Paint.Align.CENTER);
		a(24);
	}

	/** Colour from a color resource. */
	public a_2 c(int colorRes) {
		paint.setColor(context.getResources().getColor(colorRes));
		invalidateSelf();
		return this;
	}

	/** Size in dp (the drawable is square). */
	public a_2 a(int sizeDp) {
		sizePx = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
		paint.setTextSize(sizePx);
		setBounds(0, 0, sizePx, sizePx);
		invalidateSelf();
		return this;
	}

	@Override
	public int getIntrinsicWidth() {
		return sizePx;
	}

	@Override
	public int getIntrinsicHeight() {
		return sizePx;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
		canvas.drawText(text, bounds.exactCenterX(), baseline, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
