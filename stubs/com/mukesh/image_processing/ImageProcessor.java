// Stand-in for the Android image-processing library com.mukesh:image-processing, which no registry serves.
// Written from this project's caller (EditArrangedPhotoActivity's five filters): each filter returns a new
// bitmap and leaves its input alone.
package com.mukesh.image_processing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import java.util.Random;

public class ImageProcessor {

    private final Random random = new Random();

    private interface PixelRule {
        int apply(int r, int g, int b);
    }

    // runs the rule on every pixel of a copy of the source (alpha kept)
    private static Bitmap perPixel(Bitmap src, PixelRule rule) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = (c & 0xFF000000) | (rule.apply(Color.red(c), Color.green(c), Color.blue(c)) & 0xFFFFFF);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** Random coloured noise: each channel of each pixel shifted by a random amount. */
    public Bitmap applyFleaEffect(Bitmap src) {
        return perPixel(src, (r, g, b) -> Color.rgb(clamp(r + random.nextInt(129) - 64),
                clamp(g + random.nextInt(129) - 64), clamp(b + random.nextInt(129) - 64)));
    }

    /** Random dark pixels turned black: the darker a pixel, the likelier. */
    public Bitmap applyBlackFilter(Bitmap src) {
        return perPixel(src, (r, g, b) -> (r + g + b) / 3 < random.nextInt(128) ? Color.BLACK : Color.rgb(r, g, b));
    }

    /** Random bright pixels turned white: the brighter a pixel, the likelier. */
    public Bitmap applySnowEffect(Bitmap src) {
        return perPixel(src, (r, g, b) -> (r + g + b) / 3 > 128 + random.nextInt(128) ? Color.WHITE : Color.rgb(r, g, b));
    }

    /** Each pixel tinted by the colour (channel by channel multiplied). */
    public Bitmap applyShadingFilter(Bitmap src, int color) {
        return perPixel(src, (r, g, b) -> Color.rgb(r * Color.red(color) / 255,
                g * Color.green(color) / 255, b * Color.blue(color) / 255));
    }

    /** The picture with its mirror image below it, fading out downwards (half the picture's height). */
    public Bitmap applyReflection(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight(), reflection = Math.max(1, h / 2);
        Bitmap out = Bitmap.createBitmap(w, h + reflection, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(src, 0, 0, null);
        Matrix mirror = new Matrix();
        mirror.setScale(1, -1);
        mirror.postTranslate(0, 2 * h);
        canvas.drawBitmap(src, mirror, null);
        Paint fade = new Paint();
        fade.setShader(new LinearGradient(0, h, 0, h + reflection, 0xB0FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, h, w, h + reflection, fade);
        return out;
    }
}
