package evlario.song.videomaker.utils;

import android.graphics.Bitmap;

/**
 * Bitmap scaling for the edit screen.
 */
public class EVLARIO_SONG_VIDEOMAKER_BitmapUtils {

    /**
     * Returns a new bitmap scaled to the largest size that fits inside maxWidth by maxHeight,
     * keeping the aspect ratio.
     */
    public static Bitmap resize(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // At least one pixel per side: 4000x10 into 480x480 scales by 0.12 to 480x1 instead of 0.
        // Smaller images are scaled up.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
