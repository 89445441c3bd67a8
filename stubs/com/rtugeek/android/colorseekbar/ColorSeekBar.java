// Stand-in for the ColorSeekBar library (com.rtugeek.android:colorseekbar), which no registry serves.
// Written from this project's caller (the edit screen's text colour): a horizontal band of colours; touching
// or dragging on it picks the colour under the finger and reports it to the listener.
package com.rtugeek.android.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSeekBar extends View {

    public interface OnColorChangeListener {
        /**
         * @param colorBarPosition where the finger is along the band, 0 (left) to 100 (right)
         * @param alphaBarPosition always 0: this band has no alpha bar, its colours are opaque
         * @param color            the colour under the finger
         */
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.WHITE};

    private final Paint paint = new Paint();
    private OnColorChangeListener listener;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        paint.setShader(new LinearGradient(0, 0, Math.max(1, w), 0, COLORS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    // the band's colour at fraction f (0..1) of its width, the same blend the gradient draws
    private static int colorAt(float f) {
        float pos = f * (COLORS.length - 1);
        int i = Math.min((int) pos, COLORS.length - 2);
        float t = pos - i;
        int a = COLORS[i], b = COLORS[i + 1];
        return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float f = Math.max(0f, Math.min(1f, event.getX() / Math.max(1, getWidth())));
            if (listener != null) {
                listener.onColorChangeListener(Math.round(f * 100), 0, colorAt(f));
            }
        }
        return true;
    }
}
