// Stand-in for the Android-Image-Cropper library (com.theartofdev.edmodo:android-image-cropper), which no
// registry serves. Written from this project's callers (CropAcitivity and its layout): an image view with a
// crop rectangle the user moves (drag inside) and resizes (drag a corner), starting over the whole picture.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    /** The picture being cropped; setImageBitmap fills it. */
    public Bitmap setBitmap;

    // the crop rectangle, in the bitmap's own pixels
    private final RectF crop = new RectF();
    private final Paint border = new Paint();
    private final Paint shade = new Paint();
    private int corner = -1; // 0..3 = corner being dragged, 4 = moving the whole rectangle
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.WHITE);
        border.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        shade.setColor(0x88000000);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        setBitmap = bm;
        if (bm != null) {
            // Starts over the whole picture; the library by default insets its initial crop window
            // by a tenth of the image.
            crop.set(0, 0, bm.getWidth(), bm.getHeight());
        }
        super.setImageBitmap(bm);
    }

    /** The part of setBitmap under the crop rectangle, in the bitmap's own pixels. */
    public Bitmap getCroppedImage() {
        // With no bitmap set this stub throws, where the library's getCroppedImage returns null.
        int left = Math.round(crop.left), top = Math.round(crop.top);
        return Bitmap.createBitmap(setBitmap, left, top,
                Math.max(1, Math.round(crop.right) - left), Math.max(1, Math.round(crop.bottom) - top));
    }

    // bitmap pixels -> view coordinates
    private Matrix toView() {
        Matrix m = new Matrix(getImageMatrix());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (setBitmap == null) {
            return;
        }
        RectF image = new RectF(0, 0, setBitmap.getWidth(), setBitmap.getHeight());
        RectF r = new RectF();
        toView().mapRect(image);
        toView().mapRect(r, crop);
        canvas.drawRect(image.left, image.top, image.right, r.top, shade);
        canvas.drawRect(image.left, r.bottom, image.right, image.bottom, shade);
        canvas.drawRect(image.left, r.top, r.left, r.bottom, shade);
        canvas.drawRect(r.right, r.top, image.right, r.bottom, shade);
        canvas.drawRect(r, border);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (setBitmap == null) {
            return false;
        }
        Matrix toBitmap = new Matrix();
        toView().invert(toBitmap);
        float[] p = {event.getX(), event.getY()};
        toBitmap.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // a corner is grabbed within 24dp of it, else the rectangle is moved when touched inside
                float[] reach = {24 * getResources().getDisplayMetrics().density, 0};
                toBitmap.mapVectors(reach);
                float slop = Math.abs(reach[0]);
                float[][] corners = {{crop.left, crop.top}, {crop.right, crop.top}, {crop.left, crop.bottom}, {crop.right, crop.bottom}};
                corner = -1;
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(p[0] - corners[i][0], p[1] - corners[i][1]) <= slop) {
                        corner = i;
                        break;
                    }
                }
                if (corner < 0 && crop.contains(p[0], p[1])) {
                    corner = 4;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float w = setBitmap.getWidth(), h = setBitmap.getHeight(), min = Math.min(w, h) / 10f;
                if (corner == 4) {
                    float dx = Math.max(-crop.left, Math.min(w - crop.right, p[0] - lastX));
                    float dy = Math.max(-crop.top, Math.min(h - crop.bottom, p[1] - lastY));
                    crop.offset(dx, dy);
                } else if (corner >= 0) {
                    if (corner == 0 || corner == 2) crop.left = Math.max(0, Math.min(p[0], crop.right - min));
                    else crop.right = Math.min(w, Math.max(p[0], crop.left + min));
                    if (corner < 2) crop.top = Math.max(0, Math.min(p[1], crop.bottom - min));
                    else crop.bottom = Math.min(h, Math.max(p[1], crop.top + min));
                }
                invalidate();
                break;
            default:
                corner = -1;
        }
        lastX = p[0];
        lastY = p[1];
        return true;
    }
}
