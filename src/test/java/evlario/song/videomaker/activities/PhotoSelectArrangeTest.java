/*
 * Robolectric tests that drive the photo flow from start to end. Real JPEG files are written under
 * the emulated external storage, and the selection screen is polled until its folder scan fills
 * the folder strip. Clicks on folders, grid items, delete and done are then checked against
 * counts, tick marks, toasts and the started intent. A second test hands a path list to the
 * arrange screen and drives drag reordering with synthetic touch events, then deletes, an edit
 * round-trip and done. A third calls the folder loader directly, and every test depends on the
 * static state that the @Before method resets.
 */
package evlario.song.videomaker.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import evlario.song.videomaker.R;
import evlario.song.videomaker.adapter.EVLARIO_SONG_VIDEOMAKER_DynamicGridPhotoAdapter;
import evlario.song.videomaker.utils.EVLARIO_SONG_VIDEOMAKER_FolderLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoSelectArrangeTest {

    /**
     * Both activities keep static fields that outlive a single test, so one test's picks or top
     * flag would otherwise leak into the next.
     */
    @Before
    public void reset() {
        EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity.selectedImages.clear();
        EVLARIO_SONG_VIDEOMAKER_PhotoArrangeActivity.top = false;
    }

    /**
     * Writes a 40x30 single-colour JPEG into dir, creating dir if needed, and returns its absolute
     * path. The colour comes from the name's hash with full alpha forced, so each file's pixels
     * depend on its name. The extension never changes the encoding: "c.png" still holds JPEG
     * bytes.
     */
    private static String photo(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff000000 | name.hashCode());
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getAbsolutePath();
    }

    /**
     * Runs every task now queued on the paused main looper, so posted UI updates land before the
     * next assertion.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void selectPhotosThenDone() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root, "Pics");
        // Three files in Pics and one in DCIM/Trip, so two folder tiles are expected, holding 3
        // and 1 images.
        String a = photo(dir, "a.jpg"), b = photo(dir, "b.jpg"), c = photo(dir, "c.png");
        photo(new File(root, "DCIM/Trip"), "x.jpeg");
        Activity act = Robolectric.buildActivity(EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity.class).setup().get();
        LinearLayout folders = act.findViewById(R.id.linear_folders);
        // The folder scan finishes off the main thread, so the loop alternates running the looper
        // with a 50 ms sleep. After 1200 rounds, about a minute, it stops and lets the assertion
        // below report the failure.
        for (int i = 0; i < 1200 && folders.getChildCount() == 0; i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(2, folders.getChildCount());
        View pics = null, trip = null;
        // Tile order is not asserted, so tiles are matched by label; any tile not labelled Pics is
        // taken as Trip, which the next assertion confirms.
        for (int i = 0; i < 2; i++) {
            View tile = folders.getChildAt(i);
            if (((TextView) tile.findViewById(R.id.txt_folder)).getText().toString().equals("Pics")) pics = tile;
            else trip = tile;
        }
        assertEquals("Trip", ((TextView) trip.findViewById(R.id.txt_folder)).getText().toString());
        GridView grid = act.findViewById(R.id.grid_folder_images);
        // A folder click refills the grid from that folder: Trip gives 1 item, then Pics moves the
        // selected marker to its own tile and gives 3 items, with a.jpg first.
        trip.performClick();
        assertEquals(1, grid.getAdapter().getCount());
        pics.performClick();
        idle();
        assertEquals(View.VISIBLE, pics.findViewById(R.id.img_selected_folder).getVisibility());
        assertEquals(View.GONE, trip.findViewById(R.id.img_selected_folder).getVisibility());
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(a, grid.getAdapter().getItem(0));

        // Picking one photo sets the counter to "1" and shows its tick. Done with a single photo
        // is refused with a toast and starts nothing.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        assertEquals("1", text(act, R.id.txt_imagetotal));
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.img_tick).getVisibility());
        act.findViewById(R.id.btn_done).performClick();
        assertEquals("Select 2 Photos Minimum", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedActivity());

        // After b and c are picked the strip holds a, b, c. Deleting the strip's first entry
        // removes a from both the strip and the counter and also clears a's tick in the grid, so
        // the two views stay in step.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        LinearLayout selected = act.findViewById(R.id.linear_selected);
        assertEquals(3, selected.getChildCount());
        assertEquals("3", text(act, R.id.txt_imagetotal));
        selected.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        idle();
        assertEquals(2, selected.getChildCount());
        assertEquals("2", text(act, R.id.txt_imagetotal));
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.img_tick).getVisibility());

        // With two photos, done opens the arrange screen and passes the remaining paths, in the
        // order picked, as the serializable extra "selectedImages".
        act.findViewById(R.id.btn_done).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(EVLARIO_SONG_VIDEOMAKER_PhotoArrangeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Arrays.asList(b, c), next.getSerializableExtra("selectedImages"));

        // a screen closed while its scan still runs takes the loading dialog with it
        ShadowPausedAsyncTask.overrideExecutor(scan -> { });
        // Because the no-op executor swallows the scan task, the scan never finishes and the
        // loading dialog is still showing when setup returns.
        ActivityController<EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity> closing = Robolectric.buildActivity(EVLARIO_SONG_VIDEOMAKER_PhotoSelectionActivity.class).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        closing.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    /**
     * Dispatches one MotionEvent of the given action to v at the centre of over. Over's left and
     * top are relative to its parent, so over must be a direct child of v, here a grid cell.
     */
    private static void touch(View v, int action, View over) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                over.getLeft() + over.getWidth() / 2f, over.getTop() + over.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void arrangeDragDeleteEditDone() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pics");
        ArrayList<String> photos = new ArrayList<>();
        for (String n : new String[]{"a.jpg", "b.jpg", "c.jpg", "d.jpg"}) photos.add(photo(dir, n));
        String a = photos.get(0), b = photos.get(1), c = photos.get(2), d = photos.get(3);
        // The arrange screen reads the same "selectedImages" extra that the selection screen
        // sends.
        ActivityController<EVLARIO_SONG_VIDEOMAKER_PhotoArrangeActivity> ctl = Robolectric.buildActivity(
                EVLARIO_SONG_VIDEOMAKER_PhotoArrangeActivity.class,
                new Intent().putExtra("selectedImages", new ArrayList<>(photos))).setup();
        Activity act = ctl.get();
        idle();
        GridView grid = act.findViewById(R.id.grid_arrange);
        EVLARIO_SONG_VIDEOMAKER_DynamicGridPhotoAdapter adapter = (EVLARIO_SONG_VIDEOMAKER_DynamicGridPhotoAdapter) grid.getAdapter();
        // With two columns, a and b form the top row and c and d the second, so child indexes
        // match list positions.
        assertEquals(2, grid.getNumColumns());
        assertEquals(4, grid.getChildCount());
        assertEquals(photos, adapter.photosList);

        // Long press on a, drag it over b, then over c, lift: a ends in c's place.
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        for (int i = 0; i < 2; i++) // the tap check, then the long-press check it posts
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(1));
        idle();
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(2));
        idle();
        // Starting from a, b, c, d, the held a passes b and then c, leaving b, c, a, d.
        assertEquals(Arrays.asList(b, c, a, d), adapter.photosList);
        // The drop ended the drag: a later move without a long press reorders nothing.
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(0));
        assertEquals(Arrays.asList(b, c, a, d), adapter.photosList);

        // After the drag, child 3 is d and child 0 is b, so these deletes leave c, a. With only
        // two left, a third delete is refused with a toast and the count stays 2.
        grid.getChildAt(3).findViewById(R.id.img_delete).performClick();
        idle();
        grid.getChildAt(0).findViewById(R.id.img_delete).performClick();
        idle();
        assertEquals(Arrays.asList(c, a), adapter.photosList);
        assertEquals(2, grid.getChildCount());
        grid.getChildAt(0).findViewById(R.id.img_delete).performClick();
        assertEquals("Minimum 2 Images are required", ShadowToast.getTextOfLatestToast());
        assertEquals(2, grid.getCount());

        // Child 1 is now a. Edit opens the edit screen for result with a's path and request code
        // 100. The reply carries a new file and position 1, which replaces a in that slot, as the
        // done intent later shows.
        grid.getChildAt(1).findViewById(R.id.img_edit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(EVLARIO_SONG_VIDEOMAKER_EditArrangedPhotoActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(a, edit.intent.getStringExtra("path"));
        assertEquals(100, edit.requestCode);
        String edited = photo(dir, "edited.jpeg");
        shadowOf(act).receiveResult(edit.intent, Activity.RESULT_OK,
                new Intent().putExtra("imagePath", edited).putExtra("position", 1));
        idle();

        // Done passes the current order, c then the edited file, to the video editor as the string
        // list "selectedImageList".
        act.findViewById(R.id.btn_done).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Arrays.asList(c, edited), next.getStringArrayListExtra("selectedImageList"));

        // The editor's "add images" sets top and goes back: this screen closes too.
        EVLARIO_SONG_VIDEOMAKER_PhotoArrangeActivity.top = true;
        // A pause and resume re-runs the resume step, which must react to the flag: the screen is
        // expected to be finishing and the flag reset, so a later arrival is not closed as well.
        ctl.pause().resume();
        assertTrue(act.isFinishing());
        assertFalse(EVLARIO_SONG_VIDEOMAKER_PhotoArrangeActivity.top);
    }

    @Test
    public void folderLoaderKeepsImageExtensionsOnly() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Mixed");
        String a = photo(dir, "a.jpg"), b = photo(dir, "b.PNG"), c = photo(dir, "c.jpeg");
        photo(dir, "d.gif");
        photo(dir, "e.txt");
        new File(dir, "f.jpg").mkdir();
        ArrayList<String> found = new ArrayList<>();
        for (File f : EVLARIO_SONG_VIDEOMAKER_FolderLoader.getSpecificFile(dir)) found.add(f.getAbsolutePath());
        assertEquals(Arrays.asList(a, b, c), found);
        assertEquals(a, EVLARIO_SONG_VIDEOMAKER_FolderLoader.getFirstFile(dir));
    }
}
