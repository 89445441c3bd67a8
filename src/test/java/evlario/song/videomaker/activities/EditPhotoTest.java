/*
 * Robolectric tests of the single-photo edit screen and the crop screen, using a test photo split
 * into four coloured quadrants. openEditor opens the editor for that photo at position 2 and waits
 * for it to load. editPhoto walks through adding text, choosing a font and colour, picking a
 * sticker through StickerActivity's result, dragging, deleting and filtering, then checks the
 * image saved on done. cropPhoto flips and rotates the photo in the crop screen and feeds the
 * result back to the editor. resizeFitsTheBox checks resizing to fit a box.
 */
package evlario.song.videomaker.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import evlario.song.videomaker.R;
import evlario.song.videomaker.utils.EVLARIO_SONG_VIDEOMAKER_BitmapUtils;
import evlario.song.videomaker.view.EVLARIO_SONG_VIDEOMAKER_MovableTextView;
import evlario.song.videomaker.view.EVLARIO_SONG_VIDEOMAKER_TouchImageView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Editing a photo (text, font, colour, sticker, filter, delete, done) and cropping it. */
@RunWith(RobolectricTestRunner.class)
public class EditPhotoTest {

    // the test photo's quadrants: top-left, top-right, bottom-left, bottom-right
    private static final int TL = Color.RED, TR = Color.BLUE, BL = Color.GREEN, BR = Color.YELLOW;

    /**
     * Each call overwrites photo.jpg, saved at quality 100 to limit JPEG loss at the quadrant
     * borders.
     */
    private static String photo(int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[] q = {TL, TR, BL, BR};
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) b.setPixel(x, y, q[(y < h / 2 ? 0 : 2) + (x < w / 2 ? 0 : 1)]);
        File f = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return f.getAbsolutePath();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1200 rounds of 20 ms looper time and a 50 ms sleep, about a minute of wall time;
        // the final assert fails the test on timeout.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Bitmap bitmap(ImageView v) {
        Drawable d = v.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** The colour at a fraction of the bitmap's size is close to the expected one (JPEG is lossy). */
    private static void assertColor(int expected, Bitmap b, float fx, float fy) {
        // The fraction is scaled and truncated: 0.25 of 200 picks column 50. Each channel must be
        // within 40 of the expected colour.
        int c = b.getPixel((int) (b.getWidth() * fx), (int) (b.getHeight() * fy));
        String msg = Integer.toHexString(expected) + " vs " + Integer.toHexString(c);
        assertTrue(msg, Math.abs(Color.red(c) - Color.red(expected)) < 40
                && Math.abs(Color.green(c) - Color.green(expected)) < 40
                && Math.abs(Color.blue(c) - Color.blue(expected)) < 40);
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time 0 and meta state 0; x and y are relative to the view receiving the event.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static Activity openEditor(String path) throws InterruptedException {
        // Position 2 is passed in so the done result can be checked to return the same value.
        Intent intent = new Intent().putExtra("path", path).putExtra("position", 2);
        Activity edit = Robolectric.buildActivity(EVLARIO_SONG_VIDEOMAKER_EditArrangedPhotoActivity.class, intent).setup().get();
        ImageView original = edit.findViewById(R.id.img_original);
        waitFor(() -> bitmap(original) != null);
        return edit;
    }

    @Test
    public void editPhoto() throws Exception {
        Activity edit = openEditor(photo(200, 200));
        ViewGroup sub = edit.findViewById(R.id.frame_sub);
        ImageView original = edit.findViewById(R.id.img_original);
        Bitmap shown = bitmap(original);
        // the photo is sized to the frame's room, so no edge of it is hidden
        View main = edit.findViewById(R.id.frame_main);
        // The loaded bitmap must fit inside frame_main minus its padding on both axes.
        assertTrue(shown.getWidth() <= main.getWidth() - main.getPaddingLeft() - main.getPaddingRight()
                && shown.getHeight() <= main.getHeight() - main.getPaddingTop() - main.getPaddingBottom());
        assertColor(TL, shown, .25f, .25f);
        assertColor(BR, shown, .75f, .75f);

        edit.findViewById(R.id.img_text).performClick();
        EditText edt = edit.findViewById(R.id.edt_text);
        assertEquals(View.VISIBLE, edt.getVisibility());
        // Done with empty text adds no view; sub still holds only its first child.
        edt.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, sub.getChildCount());
        edt.setText("Hello");
        edt.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2, sub.getChildCount());
        TextView text = (EVLARIO_SONG_VIDEOMAKER_MovableTextView) sub.getChildAt(1);
        assertEquals("Hello", text.getText().toString());

        ViewGroup fonts = edit.findViewById(R.id.linear_fonts);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.horizontal_fonts).getVisibility());
        // The typeface is compared by identity: picking font 1 must install a different Typeface
        // object.
        Object typeface = text.getTypeface();
        fonts.getChildAt(1).performClick();
        assertNotSame(typeface, text.getTypeface());
        assertEquals(View.VISIBLE, fonts.getChildAt(1).findViewById(R.id.img_font_selected).getVisibility());
        View bar = edit.findViewById(R.id.colorPicker);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Running pending looper work first gives the colour bar its layout; a touch at x = 0 then
        // picks black.
        shadowOf(Looper.getMainLooper()).idle();
        touch(bar, MotionEvent.ACTION_DOWN, 0, 5);
        assertEquals(Color.BLACK, text.getCurrentTextColor());

        // the sticker screen lists the assets' stickers; the tapped one comes back as a movable image
        edit.findViewById(R.id.img_sticker).performClick();
        // Request code 101. The sticker screen is built from the same intent, lists three
        // stickers, and returns the tapped one's asset path.
        ShadowActivity.IntentForResult forSticker = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(101, forSticker.requestCode);
        Activity stickers = Robolectric.buildActivity(EVLARIO_SONG_VIDEOMAKER_StickerActivity.class, forSticker.intent).setup().get();
        GridView grid = stickers.findViewById(R.id.grid_stickers);
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(stickers).getResultCode());
        Intent sticker = shadowOf(stickers).getResultIntent();
        assertEquals("stickers/sticker_2_triangle.png", sticker.getStringExtra("stickerPath"));
        shadowOf(edit).receiveResult(forSticker.intent, Activity.RESULT_OK, sticker);
        ImageView stickerView = (EVLARIO_SONG_VIDEOMAKER_TouchImageView) sub.getChildAt(2);
        // The sticker view is added as the third child of sub, and its image loads asynchronously.
        waitFor(() -> bitmap(stickerView) != null);

        // dragging the text moves it with the finger, and makes it the one delete removes
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) text.getLayoutParams();
        // The finger moves from (5,5) to (25,15), so the margins must shift by exactly 20 and 10.
        int left = lp.leftMargin, top = lp.topMargin;
        touch(text, MotionEvent.ACTION_DOWN, 5, 5);
        touch(text, MotionEvent.ACTION_MOVE, 25, 15);
        touch(text, MotionEvent.ACTION_UP, 25, 15);
        assertEquals(left + 20, lp.leftMargin);
        assertEquals(top + 10, lp.topMargin);
        edit.findViewById(R.id.img_delete).performClick();
        // The dragged text was removed, so the sticker moves up to index 1.
        assertEquals(2, sub.getChildCount());
        assertSame(stickerView, sub.getChildAt(1));
        // a text just added is the one delete removes
        edt.setText("Bye");
        edt.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Text added most recently is removed by delete, leaving the count at 2 again.
        edit.findViewById(R.id.img_delete).performClick();
        assertEquals(2, sub.getChildCount());

        // a filter tile replaces the picture: the blue shading turns the red quarter black
        edit.findViewById(R.id.img_filter).performClick();
        ViewGroup filters = edit.findViewById(R.id.linear_filters);
        // Five filter tiles; the wait relies on tile 3 installing a new Bitmap object.
        assertEquals(5, filters.getChildCount());
        filters.getChildAt(3).findViewById(R.id.img_theme).performClick();
        waitFor(() -> bitmap(original) != shown);
        assertColor(Color.BLACK, bitmap(original), .25f, .25f);
        assertColor(TR, bitmap(original), .75f, .25f);

        edit.findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals(2, result.getIntExtra("position", 0));
        Bitmap saved = BitmapFactory.decodeFile(result.getStringExtra("imagePath"));
        // The saved image has the size of frame_sub, so overlays are drawn at their on-screen
        // positions.
        assertEquals(sub.getWidth(), saved.getWidth());
        assertEquals(sub.getHeight(), saved.getHeight());
        assertColor(TR, saved, .9f, .1f);
        // The sticker's own colour is sampled at its centre, expressed as a fraction of sub's
        // size.
        assertColor(0xFF43A047, saved, (stickerView.getLeft() + stickerView.getWidth() / 2f) / sub.getWidth(),
                (stickerView.getTop() + stickerView.getHeight() / 2f) / sub.getHeight());
    }

    @Test
    public void cropPhoto() throws Exception {
        // A wide 200x100 photo, so the rotation later shows as the width and height swapping.
        Activity edit = openEditor(photo(200, 100));
        edit.findViewById(R.id.img_crop).performClick();
        ShadowActivity.IntentForResult forCrop = shadowOf(edit).getNextStartedActivityForResult();
        // Crop requests use code 100; cropper.setBitmap holds the bitmap the cropper currently
        // shows.
        assertEquals(100, forCrop.requestCode);
        Activity crop = Robolectric.buildActivity(EVLARIO_SONG_VIDEOMAKER_CropAcitivity.class, forCrop.intent).setup().get();
        com.theartofdev.edmodo.cropper.CropImageView cropper = crop.findViewById(R.id.img_cropper);
        waitFor(() -> cropper.setBitmap != null);

        crop.findViewById(R.id.btn_flip_vertical).performClick();
        assertColor(BL, cropper.setBitmap, .25f, .25f);
        // Both flips together amount to a half turn, so the top-left now holds BR, the top-right
        // BL and the bottom-left TR.
        crop.findViewById(R.id.btn_flip_horizontal).performClick();
        assertColor(BR, cropper.setBitmap, .25f, .25f);
        crop.findViewById(R.id.btn_reset).performClick(); // rotates a quarter turn counter-clockwise
        assertEquals(100, cropper.setBitmap.getWidth());
        assertEquals(200, cropper.setBitmap.getHeight());
        // A quarter turn counter-clockwise brings the old top-right (BL after the flips) to the
        // top-left, giving 100x200.
        assertColor(BL, cropper.setBitmap, .25f, .25f);

        crop.findViewById(R.id.btn_done).performClick();
        Intent result = shadowOf(crop).getResultIntent();
        Bitmap saved = BitmapFactory.decodeFile(result.getStringExtra("croppedImage"));
        assertEquals(100, saved.getWidth());
        assertEquals(200, saved.getHeight());
        assertColor(BL, saved, .25f, .25f);
        // The bottom-right came from the flipped bottom-left, which held TR.
        assertColor(TR, saved, .75f, .75f);

        // Feeds the crop result back to the editor; the reloaded photo is now taller than it is
        // wide.
        shadowOf(edit).receiveResult(forCrop.intent, Activity.RESULT_OK, result);
        ImageView original = edit.findViewById(R.id.img_original);
        waitFor(() -> bitmap(original).getHeight() > bitmap(original).getWidth());
        assertColor(BL, bitmap(original), .25f, .25f);
    }

    @Test
    public void resizeFitsTheBox() {
        // Aspect ratio is kept within the box: 400x100 into 200x300 scales by min(0.5, 3) = 0.5,
        // giving 200x50; the tall case likewise scales by 0.5, giving 50x200.
        Bitmap wide = EVLARIO_SONG_VIDEOMAKER_BitmapUtils.resize(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888), 200, 300);
        assertEquals(200, wide.getWidth());
        assertEquals(50, wide.getHeight());
        Bitmap tall = EVLARIO_SONG_VIDEOMAKER_BitmapUtils.resize(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888), 300, 200);
        assertEquals(50, tall.getWidth());
        assertEquals(200, tall.getHeight());
    }
}
