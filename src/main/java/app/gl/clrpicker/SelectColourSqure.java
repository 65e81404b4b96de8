/*
 * Draws a saturation/value picker square for the current hue. A vertical white-to-black gradient
 * is multiplied with a horizontal white-to-hue gradient and fills the whole view. setHue stores
 * the hue in the shared hsv array and requests a redraw.
 */
package app.gl.clrpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public final class SelectColourSqure extends View {

	public SelectColourSqure(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	private final float[] hsv = new float[]{1F, 1F, 1F};
	
	/**
	 * Returns the live array rather than a copy, so a caller writing into it changes what the next
	 * draw shows.
	 */
	public final float[] getColor() {
		return hsv;
	}

	private Paint paint;
	private Shader valueGradient;



	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);

		// The vertical gradient is built once, on the first draw, from the height measured at that
		// moment; later size changes do not rebuild it.
		if (paint == null) {
			paint = new Paint();
			valueGradient = new LinearGradient(0, 0, 0, getMeasuredHeight(), Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		}

		// White-to-black vertically, multiplied with white-to-hue horizontally
		int rgb = Color.HSVToColor(hsv);
		// Rebuilt on every draw because its end colour follows hsv. With saturation and value left
		// at 1, this is the pure hue.
		Shader hueGradient = new LinearGradient(0, 0, getMeasuredWidth(), 0, Color.WHITE, rgb, Shader.TileMode.CLAMP);
		Shader shader = new ComposeShader(valueGradient, hueGradient, PorterDuff.Mode.MULTIPLY);
		paint.setShader(shader);

		c.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
	}


	public final void setHue(float hue) {
		hsv[0] = hue;
		invalidate();
	}

}
