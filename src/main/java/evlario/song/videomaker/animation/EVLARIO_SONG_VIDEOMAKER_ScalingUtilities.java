package evlario.song.videomaker.animation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Decoding and scaling of the selected photos into video frames. Every result is a new bitmap, as
 * callers recycle their inputs.
 */
public class EVLARIO_SONG_VIDEOMAKER_ScalingUtilities {

	public static Bitmap checkBitmap(String path) {
		// Null when the file cannot be decoded as an image.
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * A new newWidth x newHeight bitmap fully covered by the source, scaled and centred, with the
	 * overflow cropped.
	 */
	public static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
		// The larger ratio covers the frame: 960x640 into 480x480 gives scale 0.75, so 720x480 at
		// left -120, and the sides are cropped.
		float scale = Math.max((float) newWidth / source.getWidth(), (float) newHeight / source.getHeight());
		return drawCentred(source, null, scale, newWidth, newHeight);
	}

	/**
	 * A new width x height frame: cropped fills it as the background, and the whole original is
	 * scaled to fit and centred on top.
	 */
	public static Bitmap convertSameSize(Bitmap original, Bitmap cropped, int width, int height) {
		// The smaller ratio fits: 960x640 into 480x480 gives 480x320 at top 80, and cropped shows
		// in the bands.
		float scale = Math.min((float) width / original.getWidth(), (float) height / original.getHeight());
		return drawCentred(original, cropped, scale, width, height);
	}

	private static Bitmap drawCentred(Bitmap source, Bitmap background, float scale, int width, int height) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		if (background != null) {
			// Stretched to the whole frame whatever its own aspect ratio.
			canvas.drawBitmap(background, null, new RectF(0, 0, width, height), paint);
		}
		float w = source.getWidth() * scale;
		float h = source.getHeight() * scale;
		float left = (width - w) / 2;
		float top = (height - h) / 2;
		canvas.drawBitmap(source, null, new RectF(left, top, left + w, top + h), paint);
		return result;
	}
}
