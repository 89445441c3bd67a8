package evlario.song.videomaker.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The transitions the theme strip offers, in its order. Each cuts the picture into strips across
 * its direction of travel; strip after strip, starting at the named edge, a strip of the incoming
 * picture rolls in over the outgoing one.
 */
public class EVLARIO_SONG_VIDEOMAKER_AnimationList {
	/** Frames per transition. */
	public static final int ANIMATION_FRAME_RATE = 30;
	/**
	 * With 4 strips each strip is a quarter: a 480-pixel side gives 0, 120, 240, 360, 480.
	 */
	private static final int STRIPS = 4;

	public enum ANIMATION {
		RollInTurn_BT(true, true),
		RollInTurn_TB(true, false),
		RollInTurn_LR(false, false),
		RollInTurn_RL(false, true);

		/** True when the strips are rows travelling up or down, false for columns. */
		private final boolean vertical;
		/** True when the roll starts at the bottom or right edge. */
		private final boolean fromEnd;
		/** The strips of the incoming picture, in its own pixels, first-rolling strip first. */
		private volatile Rect[] toStrips;

		ANIMATION(boolean vertical, boolean fromEnd) {
			this.vertical = vertical;
			this.fromEnd = fromEnd;
		}

		/** Prepares a transition from one picture to the next: cuts the incoming one into strips. */
		public void initBitmaps(Bitmap from, Bitmap to) {
			toStrips = strips(to.getWidth(), to.getHeight());
		}

		/**
		 * A new VIDEO_WIDTH x VIDEO_HEIGHT frame for 0 <= frame < ANIMATION_FRAME_RATE: frame 0 is
		 * almost all from, the last frame all to.
		 */
		public Bitmap getAnimatedBitmap(Bitmap from, Bitmap to, int frame) {
			int width = EVLARIO_SONG_VIDEOMAKER_MyApplication.VIDEO_WIDTH;
			int height = EVLARIO_SONG_VIDEOMAKER_MyApplication.VIDEO_HEIGHT;
			Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(from, null, new Rect(0, 0, width, height), paint);

			// Falls back to cutting the strips here when initBitmaps has not run for this
			// constant.
			Rect[] src = toStrips != null ? toStrips : strips(to.getWidth(), to.getHeight());
			Rect[] dst = strips(width, height);
			// Strips start one after another and each takes two steps to roll in, so a few roll
			// at once.
			float progress = (frame + 1f) / ANIMATION_FRAME_RATE;
			float step = 1f / (STRIPS + 1);
			for (int k = 0; k < STRIPS; k++) {
				float rolled = Math.min(1f, (progress - k * step) / (2 * step));
				// Later strips start later, so once one has not started, none after it has.
				if (rolled <= 0) {
					break;
				}
				// src is in the incoming picture's pixels and dst in frame pixels, so to is scaled
				// into the frame.
				canvas.drawBitmap(to, src[k], rolledPart(dst[k], rolled), paint);
			}
			return result;
		}

		/** The strips of a width x height picture, counted from the edge the roll starts at. */
		private Rect[] strips(int width, int height) {
			int length = vertical ? height : width;
			Rect[] strips = new Rect[STRIPS];
			for (int k = 0; k < STRIPS; k++) {
				// Integer bounds of neighbouring strips meet exactly: for length 481 they are 0,
				// 120, 240, 360, 481, with no gap.
				int a = length * k / STRIPS;
				int b = length * (k + 1) / STRIPS;
				// Mirrored so strip 0 lies at the far edge: for length 480, 0 to 120 becomes 360
				// to 480.
				if (fromEnd) {
					int t = a;
					a = length - b;
					b = length - t;
				}
				strips[k] = vertical ? new Rect(0, a, width, b) : new Rect(a, 0, b, height);
			}
			return strips;
		}

		/** The part of a strip covered once it has rolled in by the given share, from its near side. */
		private RectF rolledPart(Rect strip, float rolled) {
			RectF part = new RectF(strip);
			if (vertical && fromEnd) {
				// Grows from the strip's bottom side, where this roll starts.
				part.top = part.bottom - strip.height() * rolled;
			} else if (vertical) {
				part.bottom = part.top + strip.height() * rolled;
			} else if (fromEnd) {
				part.left = part.right - strip.width() * rolled;
			} else {
				part.right = part.left + strip.width() * rolled;
			}
			return part;
		}
	}
}
