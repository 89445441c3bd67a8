/*
 * Robolectric tests of the video editor screen, which opens with three generated photos: a red
 * 640x480 one, then green and blue 480x480 ones. The tests cover rendering transition frames on a
 * background AsyncTask, playing them in the preview, switching themes and frame overlays, changing
 * the duration, and saving through a name dialog to an MP4 whose first frame ffmpeg extracts.
 * Every AsyncTask goes to a single-thread executor held behind the gate latch, so each test
 * decides when rendering begins. The editor's static fields and PhotoArrangeActivity.top are
 * shared state, so setUp resets them and tearDown stops any render still running. The last three
 * tests call the animation, scaling and frame-writing code directly, without the editor screen.
 */
package evlario.song.videomaker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import evlario.song.videomaker.activities.EVLARIO_SONG_VIDEOMAKER_PhotoArrangeActivity;
import evlario.song.videomaker.activities.EVLARIO_SONG_VIDEOMAKER_PreviewActivity;
import evlario.song.videomaker.activities.EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity;
import evlario.song.videomaker.animation.EVLARIO_SONG_VIDEOMAKER_AnimationList.ANIMATION;

import static evlario.song.videomaker.animation.EVLARIO_SONG_VIDEOMAKER_ScalingUtilities.convertSameSize;
import static evlario.song.videomaker.animation.EVLARIO_SONG_VIDEOMAKER_ScalingUtilities.scaleCenterCrop;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorTest {
    static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE;
    /**
     * Root folder the app writes to: frames go under frame/<animation>/ and saved videos under
     * videos/, as frames() and save() read them.
     */
    final String app = Environment.getExternalStorageDirectory() + "/SongVideoMaker/";
    /**
     * Paths of the three generated JPEGs in order red, green, blue; open() passes them as the
     * "selectedImageList" extra.
     */
    ArrayList<String> photos = new ArrayList<>();
    /**
     * Set by open() and read by view() and tearDown; it stays null in tests that never open the
     * editor, so tearDown skips stopping renders there.
     */
    EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity editor;
    /** Background tasks wait for this gate, so a test decides when rendering starts. */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * One thread runs tasks strictly in order, so the latch-waiting task that behind() queues
     * first holds back every task submitted after it.
     */
    final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        // Static fields keep their values between tests in the same run, so each test starts with
        // no chosen animation and the arrange flag cleared; addAndArrangeImagesGoBack depends on
        // the flag starting false.
        EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.animation = null;
        EVLARIO_SONG_VIDEOMAKER_PhotoArrangeActivity.top = false;
        // From here every AsyncTask the app starts is queued on background, behind the gate.
        ShadowPausedAsyncTask.overrideExecutor(behind(gate, background));
        int[] colours = {RED, GREEN, BLUE};
        for (int i = 0; i < 3; i++) {
            // Only the first photo is wider than it is tall, which exercises fitting a non-square
            // photo into the 480x480 frame.
            Bitmap b = Bitmap.createBitmap(i == 0 ? 640 : 480, 480, Bitmap.Config.ARGB_8888);
            b.eraseColor(colours[i]);
            File f = new File(Environment.getExternalStorageDirectory(), "p" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                // JPEG is lossy, so colour checks on anything derived from these files use near()
                // rather than exact equality.
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photos.add(f.getPath());
        }
    }

    @After
    public void tearDown() throws Exception {
        // Opening the gate lets the blocking task end; without it, queued renders never run and
        // the executor could not drain.
        gate.countDown();
        if (editor == null) return;
        // Each render is asked to stop, and the test waits until every one reports FINISHED before
        // shutting the executor down.
        for (EVLARIO_SONG_VIDEOMAKER_SaveImageAsync t : editor.saveImageAsyncArrayList) t.setRunning(false);
        until(() -> editor.saveImageAsyncArrayList.stream().allMatch(t -> t.getStatus() == AsyncTask.Status.FINISHED));
        background.shutdown();
    }

    /** The executor, its tasks held until the latch opens. */
    static ExecutorService behind(CountDownLatch latch, ExecutorService executor) {
        // Queued first on the executor: with a single thread, anything submitted later runs only
        // after the latch reaches zero. The same executor is returned.
        executor.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException ignored) {
            }
        });
        return executor;
    }

    EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity open() {
        // setup() drives the activity through create, start and resume, which already queues the
        // first render behind the gate.
        Intent i = new Intent().putStringArrayListExtra("selectedImageList", photos);
        return editor = Robolectric.buildActivity(EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.class, i).setup().get();
    }

    /** Runs the main looper (its clock at about the real pace) until the condition holds, up to 90 s. */
    static void until(Callable<Boolean> condition) throws Exception {
        // Up to 3000 rounds, each advancing the paused main looper by 30 ms and sleeping 30 ms so
        // background threads make progress: about 90 s of both clocks. The final assert fails the
        // test if the condition never held.
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            Thread.sleep(30);
        }
        assertTrue(condition.call());
    }

    void renderDone() throws Exception {
        // The last entry of saveImageAsyncArrayList is the most recent render, so this waits for
        // that one only, not for the cancelled ones before it.
        until(() -> editor.saveImageAsyncArrayList.get(editor.saveImageAsyncArrayList.size() - 1).getStatus() == AsyncTask.Status.FINISHED);
    }

    <T extends View> T view(int id) {
        return editor.findViewById(id);
    }

    static Bitmap picture(ImageView v) {
        // Null when the view has no drawable or its drawable is not a bitmap.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    static int shown(ImageView v) {
        // The resource id the drawable was created from, which tells the play and pause icons
        // apart.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * Sum of the absolute channel differences must be under 90; for example (240,10,10) against
     * pure red gives 15+10+10 = 35, which passes.
     */
    static boolean near(int colour, int expected) {
        return Math.abs(Color.red(colour) - Color.red(expected)) + Math.abs(Color.green(colour) - Color.green(expected))
                + Math.abs(Color.blue(colour) - Color.blue(expected)) < 90;
    }

    /** Whether the preview shows another picture after a second of playing time. */
    boolean previewMoves() throws Exception {
        // Compares Bitmap identity: a new Bitmap object counts as a move even if its pixels match.
        // The wait is capped at 2 s of wall time.
        Bitmap before = picture(view(R.id.img_preview));
        long end = System.currentTimeMillis() + 2000;
        until(() -> picture(view(R.id.img_preview)) != before || System.currentTimeMillis() > end);
        return picture(view(R.id.img_preview)) != before;
    }

    /** Whether the preview shows the first or second frame of the animation (plays in order). */
    boolean showsStartOf(String animation) {
        Bitmap now = picture(view(R.id.img_preview));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes the 480-pixel slide at the preview's scale so sameAs can compare exact pixels; a
        // 240-wide preview gives inSampleSize 480/240 = 2.
        o.inSampleSize = 480 / now.getWidth();
        // With the digit appended this names slide00001.jpg and slide00002.jpg, matching
        // slideNames().
        String slide = app + "frame/" + animation + "/slide0000";
        return now.sameAs(BitmapFactory.decodeFile(slide + "1.jpg", o)) || now.sameAs(BitmapFactory.decodeFile(slide + "2.jpg", o));
    }

    String[] frames(String animation) {
        String[] names = new File(app + "frame/" + animation).list();
        // File.list() returns null when the folder does not exist; that counts as no frames. The
        // sort makes the comparison with slideNames independent of the order the file system lists
        // them in.
        if (names == null) return new String[0];
        Arrays.sort(names);
        return names;
    }

    static String[] slideNames(int count) {
        String[] names = new String[count];
        // Names are 1-based with five digits, so count 2 gives slide00001.jpg and slide00002.jpg.
        for (int i = 0; i < count; i++) names[i] = String.format("slide%05d.jpg", i + 1);
        return names;
    }

    @Test
    public void rendersFramesAndPlaysThem() throws Exception {
        open();
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
        gate.countDown();
        until(() -> view(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(R.drawable.pause, shown(view(R.id.img_play_pause)));
        renderDone();
        // Three photos give 60 frames. framesForNPhotos gets 30 for two photos and none for one,
        // which fits 30 frames for each transition between neighbouring photos.
        assertArrayEquals(slideNames(60), frames("RollInTurn_BT"));
        // let the preview run to its end, where it stops by itself
        until(() -> shown(view(R.id.img_play_pause)) == R.drawable.play);
        assertNotNull(picture(view(R.id.img_preview)));

        view(R.id.play_pause).performClick();
        assertEquals(R.drawable.pause, shown(view(R.id.img_play_pause)));
        assertTrue(previewMoves());
        assertTrue(showsStartOf("RollInTurn_BT"));
        view(R.id.play_pause).performClick();
        assertEquals(R.drawable.play, shown(view(R.id.img_play_pause)));
        // The first call absorbs a picture that was already loading when play stopped; only the
        // second one must show no change.
        previewMoves(); // a picture still loading may land
        assertFalse(previewMoves());
        view(R.id.play_pause).performClick();
        assertTrue(previewMoves());
    }

    @Test
    public void anotherThemeRendersIntoItsOwnFolder() throws Exception {
        open();
        gate.countDown();
        until(() -> view(R.id.progressBar).getVisibility() == View.GONE);
        LinearLayout themes = view(R.id.linear_animation);
        // Four theme tiles; tile 2 is RollInTurn_LR. Choosing it cancels the running render at
        // index 0 and starts a new one that writes into its own folder.
        assertEquals(4, themes.getChildCount());
        themes.getChildAt(2).findViewById(R.id.img_theme).performClick();
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
        assertTrue(editor.saveImageAsyncArrayList.get(0).isCancelled());
        assertEquals(ANIMATION.RollInTurn_LR, EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.animation);
        assertEquals(View.VISIBLE, themes.getChildAt(2).findViewById(R.id.img_selected_theme).getVisibility());
        assertEquals(View.GONE, themes.getChildAt(0).findViewById(R.id.img_selected_theme).getVisibility());

        until(() -> view(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(R.drawable.pause, shown(view(R.id.img_play_pause)));
        until(() -> showsStartOf("RollInTurn_LR"));
        renderDone();
        assertArrayEquals(slideNames(60), frames("RollInTurn_LR"));
        // The cancelled render stopped early, so the old theme's folder holds fewer than the full
        // 60 frames.
        assertTrue(frames("RollInTurn_BT").length < 60);
    }

    @Test
    public void frameTileShowsOverPreviewAndFirstTileRemovesIt() throws Exception {
        open();
        LinearLayout tiles = view(R.id.linear_frame);
        // Three frame tiles: tile 0 clears the overlay, and tile 2 loads one whose border colour
        // is checked at (3,100), near the left edge.
        assertEquals(3, tiles.getChildCount());
        ImageView img_frame = view(R.id.img_frame);
        tiles.getChildAt(2).findViewById(R.id.img_theme).performClick();
        until(() -> picture(img_frame) != null);
        assertTrue(near(picture(img_frame).getPixel(3, 100), 0xFF00ACC1));
        assertEquals(View.VISIBLE, tiles.getChildAt(2).findViewById(R.id.img_selected_theme).getVisibility());
        tiles.getChildAt(0).findViewById(R.id.img_theme).performClick();
        assertNull(picture(img_frame));
        assertEquals(View.GONE, tiles.getChildAt(2).findViewById(R.id.img_selected_theme).getVisibility());
    }

    @Test
    public void durationChangesEndTime() throws Exception {
        open();
        TextView end = view(R.id.txt_end);
        assertEquals("00:08", end.getText().toString());
        view(R.id.btn_change_timer).performClick();
        until(() -> view(R.id.linear_duration).getVisibility() == View.VISIBLE);
        ListView list = view(R.id.list_timer);
        // The timer list is filled asynchronously, so the test waits for its four rows before
        // clicking one.
        until(() -> list.getChildCount() == 4);
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals("00:17", end.getText().toString());
        // The radio icon and the panel closing only happen after looper time passes, so both are
        // awaited rather than asserted at once.
        until(() -> shown(list.getChildAt(2).findViewById(R.id.img_radio)) == R.drawable.radio_press);
        until(() -> view(R.id.linear_duration).getVisibility() == View.GONE);
    }

    /** Saves under the given name through the name dialog; returns the first frame of the video. */
    Bitmap save(String name) throws Exception {
        view(R.id.btn_done).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.edt_video_name);
        // The dialog is pre-filled with a default name of the form video_*.mp4.
        assertTrue(edit.getText().toString().matches("video_.*\\.mp4"));
        // An empty name, a non-mp4 extension and an empty base name; each must add exactly one
        // toast and leave the dialog open.
        String[] bad = {"", "clip.avi", ".mp4"};
        for (int i = 0; i < 3; i++) {
            edit.setText(bad[i]);
            dialog.findViewById(R.id.img_save).performClick();
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals("File Name is Not Valid", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        edit.setText(name);
        dialog.findViewById(R.id.img_save).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The gate opens only now, so a render held since open() runs while saving is already
        // under way.
        gate.countDown();
        // One-element array so the lambda can record the intent it saw.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(editor).peekNextStartedActivity()) != null);
        assertEquals(EVLARIO_SONG_VIDEOMAKER_PreviewActivity.class.getName(), next[0].getComponent().getClassName());
        String video = app + "videos/" + name;
        assertEquals(video, next[0].getStringExtra("path"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A successful save removes the whole frame folder; saveAgainFails relies on this.
        assertFalse(new File(app + "frame").exists());
        File png = new File(Environment.getExternalStorageDirectory(), "first.png");
        Process p = new ProcessBuilder("ffmpeg", "-y", "-i", video, "-frames:v", "1", png.getPath()).redirectErrorStream(true).start();
        // Draining ffmpeg's merged output keeps it from blocking on a full pipe before waitFor
        // returns.
        p.getInputStream().skip(Long.MAX_VALUE);
        assertEquals(0, p.waitFor());
        Bitmap first = BitmapFactory.decodeFile(png.getPath());
        assertEquals(480, first.getWidth());
        assertEquals(480, first.getHeight());
        return first;
    }

    /** Saving again: the first video took the frames with it, so encoding fails and says so. */
    void saveAgainFails() throws Exception {
        view(R.id.btn_done).performClick();
        // The name field still holds its pre-filled default, so save proceeds without any typing.
        ShadowDialog.getLatestDialog().findViewById(R.id.img_save).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        assertTrue(saving.isShowing());
        until(() -> !saving.isShowing());
        assertEquals("Video Not Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWhileRenderingWithoutFrame() throws Exception {
        open(); // rendering waits at the gate until save is pressed
        Bitmap first = save("clip.mp4");
        // With no frame overlay the wide red photo reaches the left edge at (6,240).
        assertTrue(near(first.getPixel(6, 240), RED));
        saveAgainFails();
    }

    @Test
    public void saveWithFrame() throws Exception {
        open();
        gate.countDown();
        renderDone();
        ((LinearLayout) view(R.id.linear_frame)).getChildAt(2).findViewById(R.id.img_theme).performClick();
        Bitmap first = save("framed.mp4");
        // the framed slides were written and closed: no file of this process stays open on them
        Process files = new ProcessBuilder("ls", "-l", "/proc/" + ProcessHandle.current().pid() + "/fd").start();
        assertFalse(new String(files.getInputStream().readAllBytes()).contains("/frame/"));
        assertTrue(near(first.getPixel(6, 240), 0xFF00ACC1));
        assertTrue(near(first.getPixel(240, 240), RED));
        saveAgainFails();
    }

    @Test
    public void saveAfterThemeChangeWaitsForTheNewFrames() throws Exception {
        // the first render starts once the editor is open, the one that replaces it waits for the gate
        CountDownLatch go = new CountDownLatch(1);
        // Tasks started while open() runs, before editor is assigned, go to the first executor
        // held by go; all later ones go to background held by gate.
        ExecutorService first = behind(go, Executors.newSingleThreadExecutor());
        ShadowPausedAsyncTask.overrideExecutor(r -> (editor == null ? first : background).execute(r));
        open();
        go.countDown();
        while (frames("RollInTurn_BT").length < 17) Thread.sleep(1);
        shadowOf(Looper.getMainLooper()).idle(); // the first frames are shown, the render goes on
        ((LinearLayout) view(R.id.linear_animation)).getChildAt(2).findViewById(R.id.img_theme).performClick();
        // Index 0 is the first render; it must finish after being cancelled before saving begins,
        // and save() then opens the gate for the replacement.
        until(() -> editor.saveImageAsyncArrayList.get(0).getStatus() == AsyncTask.Status.FINISHED);
        save("theme.mp4");
    }

    @Test
    public void addAndArrangeImagesGoBack() throws Exception {
        // Both buttons finish the editor; only add images sets PhotoArrangeActivity.top to true.
        open().findViewById(R.id.btn_arrange_images).performClick();
        assertTrue(editor.isFinishing());
        assertFalse(EVLARIO_SONG_VIDEOMAKER_PhotoArrangeActivity.top);
        open().findViewById(R.id.btn_add_images).performClick();
        assertTrue(editor.isFinishing());
        assertTrue(EVLARIO_SONG_VIDEOMAKER_PhotoArrangeActivity.top);
    }

    static Bitmap solid(int w, int h, int colour) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        return b;
    }

    @Test
    public void transitionStartsAtItsEdgeAndEndsOnTheNextPhoto() {
        // per value: a point by the edge the roll starts at, and one by the opposite edge
        int[][] points = {{240, 475, 240, 4}, {240, 4, 240, 475}, {4, 240, 475, 240}, {475, 240, 4, 240}};
        // initBitmaps is called before getAnimatedBitmap for each animation. The points table is
        // indexed by ordinal, so it assumes exactly four values in this order.
        Bitmap from = solid(480, 480, RED), to = solid(480, 480, BLUE);
        for (ANIMATION a : ANIMATION.values()) {
            int[] p = points[a.ordinal()];
            a.initBitmaps(from, to);
            // Frame 0 is still all red. At frame 11 blue has reached the starting edge while red
            // remains at the opposite one. Frame 29 is fully blue, checked on a 40-pixel grid.
            Bitmap f0 = a.getAnimatedBitmap(from, to, 0), mid = a.getAnimatedBitmap(from, to, 11), last = a.getAnimatedBitmap(from, to, 29);
            assertEquals(480, f0.getWidth());
            assertEquals(RED, f0.getPixel(240, 240));
            assertEquals(RED, f0.getPixel(p[2], p[3]));
            assertEquals(a.name(), BLUE, mid.getPixel(p[0], p[1]));
            assertEquals(a.name(), RED, mid.getPixel(p[2], p[3]));
            for (int x = 0; x < 480; x += 40) for (int y = 0; y < 480; y += 40) assertEquals(BLUE, last.getPixel(x, y));
        }
    }

    @Test
    public void photoIsFittedWholeOverItsCentreCrop() {
        // three bands across the long side: red, green, blue
        for (boolean wide : new boolean[]{true, false}) {
            // A 300x100 or a 100x300 photo in 100-pixel bands along its long side; the centre crop
            // of a square therefore keeps only the green band.
            Bitmap photo = solid(wide ? 300 : 100, wide ? 100 : 300, GREEN);
            for (int i = 0; i < 100; i++) for (int j = 0; j < 100; j++) {
                photo.setPixel(wide ? i : j, wide ? j : i, RED);
                photo.setPixel(wide ? 200 + i : j, wide ? j : 200 + i, BLUE);
            }
            // Scaling 300 to 480 is a factor of 1.6, so the fitted whole photo is 160 thick across
            // the middle (160 to 320), with red and blue at its ends.
            Bitmap crop = scaleCenterCrop(photo, 480, 480);
            Bitmap frame = convertSameSize(photo, crop, 480, 480);
            photo.recycle();
            crop.recycle();
            assertEquals(480, frame.getHeight());
            // fitted across the middle third, the crop's green elsewhere
            int[][] at = wide ? new int[][]{{4, 240}, {475, 240}, {240, 100}, {240, 380}} : new int[][]{{240, 4}, {240, 475}, {100, 240}, {380, 240}};
            assertEquals(RED, frame.getPixel(at[0][0], at[0][1]));
            assertEquals(BLUE, frame.getPixel(at[1][0], at[1][1]));
            // 100 and 380 lie outside the 160-to-320 strip, so they show the crop's green.
            assertEquals(GREEN, frame.getPixel(at[2][0], at[2][1]));
            assertEquals(GREEN, frame.getPixel(at[3][0], at[3][1]));
        }
    }

    @Test
    public void framesForNPhotos() {
        // A plain Activity serves as the context, and doInBackground runs synchronously on the
        // test thread. The input is the static selectedImageList.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.selectedImageList = new ArrayList<>(photos.subList(0, 2));
        new EVLARIO_SONG_VIDEOMAKER_SaveImageAsync(plain, false).doInBackground();
        assertArrayEquals(slideNames(30), frames("RollInTurn_BT"));
        // the earlier run's frames go, so none of them joins the next video
        EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.selectedImageList = new ArrayList<>(photos.subList(0, 1));
        // One photo has no transition, so this run writes nothing and leaves none of the previous
        // run's 30 files.
        new EVLARIO_SONG_VIDEOMAKER_SaveImageAsync(plain, false).doInBackground();
        assertEquals(0, frames("RollInTurn_BT").length);
        // a cancelled render writes no frames
        EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.selectedImageList = new ArrayList<>(photos.subList(0, 2));
        EVLARIO_SONG_VIDEOMAKER_SaveImageAsync cancelled = new EVLARIO_SONG_VIDEOMAKER_SaveImageAsync(plain, false);
        // Cancelled before it runs, so doInBackground sees the cancellation and writes no frames.
        cancelled.cancel(true);
        cancelled.doInBackground();
        assertEquals(0, frames("RollInTurn_BT").length);
    }
}
