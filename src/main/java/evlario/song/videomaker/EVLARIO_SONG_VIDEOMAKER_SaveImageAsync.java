/*
 * Background task that turns the editor's selected image list into numbered JPEG frames under
 * external storage. Each pair of neighbouring images is decoded, center-cropped and sized to the
 * video dimensions, handed to the chosen animation, and rendered as ANIMATION_FRAME_RATE frames.
 * Frame numbers continue across pairs, so all transitions form one sequence. The hosting Activity,
 * if it implements TaskCompleted, hears once early, during the first transition, and once more
 * through imagesDone when a run ends without being stopped. Stopping works by checking the running
 * flag and isCancelled between frames, and frames from earlier runs are deleted before writing
 * starts.
 */
package evlario.song.videomaker;

import evlario.song.videomaker.activities.EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity;
import evlario.song.videomaker.animation.EVLARIO_SONG_VIDEOMAKER_AnimationList;
import evlario.song.videomaker.animation.EVLARIO_SONG_VIDEOMAKER_MyApplication;
import evlario.song.videomaker.animation.EVLARIO_SONG_VIDEOMAKER_ScalingUtilities;
import evlario.song.videomaker.animation.EVLARIO_SONG_VIDEOMAKER_TaskCompleted;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Renders the transition frames between the selected images as JPEG files.
 */
public class EVLARIO_SONG_VIDEOMAKER_SaveImageAsync extends AsyncTask<Void, Void, Void> {
	/**
	 * Static, so it is shared by every instance; it is passed unchanged to taskCompleted with the
	 * early notification.
	 */
	public static boolean isMain;
	/**
	 * Index for the next frame file, starting at 1 and never reset, so numbering runs on from one
	 * image pair to the next.
	 */
	private int frameNumber = 1;
	public boolean iscanceled = false;
	public EVLARIO_SONG_VIDEOMAKER_AnimationList.ANIMATION animation;
	Activity act;
	private EVLARIO_SONG_VIDEOMAKER_TaskCompleted taskCompleted;
	boolean doScale;
	onUpdateAdapter onUpdateAdapter;
	public ArrayList<String> originalImages;
	private boolean running = true;
	/**
	 * Static count of selected images, refreshed each time doInBackground starts.
	 */
	public static int imageTotal;

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * If act does not implement TaskCompleted, the cast fails, the exception is printed, and
	 * taskCompleted stays null.
	 */
	public EVLARIO_SONG_VIDEOMAKER_SaveImageAsync(Activity act, boolean doScale) {
		this.act = act;
		this.doScale = doScale;
		try {
			taskCompleted = (EVLARIO_SONG_VIDEOMAKER_TaskCompleted) act;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onCancelled() {
		// Runs only once doInBackground has returned; its loops check isCancelled() themselves, so
		// cancelling stops frame writing after the current frame.
		running = false;
		Log.e("running", String.valueOf(running));
	}

	@Override
	protected Void doInBackground(Void... param) {
		Bitmap preBitmap = null;
		Bitmap processedBitmap = null;

		try {
			if (!running) {
				return null;
			}

			// keep a copy of the images as originally selected
			if (originalImages == null) {
				originalImages = new ArrayList<String>();
				originalImages.addAll(EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.selectedImageList);
			}

			// Taken from the live selection list, not from the originalImages copy.
			imageTotal = EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.selectedImageList.size();
			try {
				createImages();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Old frames are removed before any new frame is written, so the folder holds only
			// this run's output.
			deleteFrameFile();

			Calendar calendar = Calendar.getInstance();
			Log.d("startTime", calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND));

			// Falls back to RollInTurn_BT and writes the same value into the editor's static
			// field, so both sides name the same animation.
			if (animation == null) {
				animation = EVLARIO_SONG_VIDEOMAKER_AnimationList.ANIMATION.RollInTurn_BT;
				EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.animation = EVLARIO_SONG_VIDEOMAKER_AnimationList.ANIMATION.RollInTurn_BT;
			}
			Log.e("animation", animation.name());

			// Works on a snapshot, so changes to selectedImageList during rendering do not shift
			// the loop.
			ArrayList<String> imagesList = new ArrayList<String>(EVLARIO_SONG_VIDEOMAKER_VideoEditorActivity.selectedImageList);

			// Frames go to a subfolder named after the animation, inside the frame folder that
			// deleteFrameFile clears.
			File dirFrame = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + act.getResources().getString(R.string.app_name) + "/frame/" + animation.name());

			if (running) {

				Log.e("animation main", animation.name());

				Bitmap nextBitmap = null;

				int i = 0;
				// n images give n-1 transitions, and 0 or 1 image writes no frames; for example, 3
				// images render pairs (0,1) and (1,2), which is 2 × ANIMATION_FRAME_RATE files.
				while (i < imagesList.size() - 1 && running && !isCancelled()) {

					// mkdirs does nothing when the folder already exists, so repeating it each
					// pass is harmless.
					dirFrame.mkdirs();

					Runtime.getRuntime().gc();

					if (i == 0) {
						Bitmap decoded = EVLARIO_SONG_VIDEOMAKER_ScalingUtilities.checkBitmap(imagesList.get(i));
						Bitmap cropped = EVLARIO_SONG_VIDEOMAKER_ScalingUtilities.scaleCenterCrop(decoded, EVLARIO_SONG_VIDEOMAKER_MyApplication.VIDEO_WIDTH, EVLARIO_SONG_VIDEOMAKER_MyApplication.VIDEO_HEIGHT);
						preBitmap = EVLARIO_SONG_VIDEOMAKER_ScalingUtilities.convertSameSize(decoded, cropped, EVLARIO_SONG_VIDEOMAKER_MyApplication.VIDEO_WIDTH, EVLARIO_SONG_VIDEOMAKER_MyApplication.VIDEO_HEIGHT);
						cropped.recycle();
						decoded.recycle();
						Runtime.getRuntime().gc();
					} else {

						// Reloads the current image only when the previous pass's bitmap is
						// unusable; normally preBitmap is the last pass's nextBitmap.
						if (preBitmap == null || preBitmap.isRecycled()) {
							Bitmap decoded = EVLARIO_SONG_VIDEOMAKER_ScalingUtilities.checkBitmap(imagesList.get(i));
							Bitmap cropped = EVLARIO_SONG_VIDEOMAKER_ScalingUtilities.scaleCenterCrop(decoded, EVLARIO_SONG_VIDEOMAKER_MyApplication.VIDEO_WIDTH, EVLARIO_SONG_VIDEOMAKER_MyApplication.VIDEO_HEIGHT);
							preBitmap = EVLARIO_SONG_VIDEOMAKER_ScalingUtilities.convertSameSize(decoded, cropped, EVLARIO_SONG_VIDEOMAKER_MyApplication.VIDEO_WIDTH, EVLARIO_SONG_VIDEOMAKER_MyApplication.VIDEO_HEIGHT);
							cropped.recycle();
							decoded.recycle();
							Runtime.getRuntime().gc();

						}

					}

					// The right-hand image of the pair is decoded on every pass; its decoded and
					// cropped intermediates are recycled once convertSameSize has produced the
					// final bitmap.
					Bitmap decoded = EVLARIO_SONG_VIDEOMAKER_ScalingUtilities.checkBitmap(imagesList.get(i + 1));
					Bitmap cropped = EVLARIO_SONG_VIDEOMAKER_ScalingUtilities.scaleCenterCrop(decoded, EVLARIO_SONG_VIDEOMAKER_MyApplication.VIDEO_WIDTH, EVLARIO_SONG_VIDEOMAKER_MyApplication.VIDEO_HEIGHT);
					nextBitmap = EVLARIO_SONG_VIDEOMAKER_ScalingUtilities.convertSameSize(decoded, cropped, EVLARIO_SONG_VIDEOMAKER_MyApplication.VIDEO_WIDTH, EVLARIO_SONG_VIDEOMAKER_MyApplication.VIDEO_HEIGHT);
					cropped.recycle();
					decoded.recycle();
					Runtime.getRuntime().gc();
					// The animation is primed with the pair before any frame is requested from it.
					animation.initBitmaps(preBitmap, nextBitmap);
					Log.e("animation initBitmaps", animation.name());

					// j runs from 0 to ANIMATION_FRAME_RATE - 1 and is the frame's position inside
					// this transition.
					for (int j = 0; j < EVLARIO_SONG_VIDEOMAKER_AnimationList.ANIMATION_FRAME_RATE && running && !isCancelled(); j++) {

						processedBitmap = animation.getAnimatedBitmap(preBitmap, nextBitmap, j);

						// Five-digit zero padding, so frameNumber 7 gives slide00007.jpg and names
						// sort in order.
						final String FRAME_NAME = String.format("slide%05d.jpg", frameNumber);

						File outFile = new File(dirFrame, FRAME_NAME);

						try {
							outFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The counter advances as soon as the file is created, before the stop
						// check.
						frameNumber++;

						if (!running) {
							Log.d("break", animation.name());
							break;
						}

						OutputStream output = null;
						try {
							output = new FileOutputStream(outFile);
							Log.e("animation saving", animation.name());
							if (running) {
								// JPEG quality 70 out of 100.
								processedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, output);
							}
							output.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// notify once the first transition has enough frames
						if (j == 15 && i == 0) {
							// Fires at the 16th frame of the first pair; a null taskCompleted
							// skips the call.
							if (taskCompleted != null)
								taskCompleted.taskCompleted(isMain);
						}
					}

					Runtime.getRuntime().gc();

					i++;

					// Each image after the first is decoded only once, as nextBitmap, and then
					// serves as the left side of the next pair.
					preBitmap = nextBitmap;

				}

			}

			Log.d("endTime", calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND));
			// A cancelled render is not done: the render that replaced it reports instead.
			if (running && !isCancelled())
				taskCompleted.imagesDone();

		}

		catch (Exception e) {

			e.printStackTrace();
		}
		return null;
	}

	private void createImages() {

	}

	/**
	 * Children are removed first, because File.delete fails on a directory that is not empty;
	 * listFiles returns null for a plain file, which is then deleted directly.
	 */
	public static void deleteFolder(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		file.delete();
	}

	/**
	 * Runs on the main thread after a normal finish (a cancelled task gets onCancelled instead)
	 * and empties both Universal Image Loader caches.
	 */
	@Override
	protected void onPostExecute(Void result) {

		ImageLoader.getInstance().clearDiskCache();
		ImageLoader.getInstance().clearMemoryCache();
		super.onPostExecute(result);
	}

	public interface onUpdateAdapter {
		void onBitmapSaved();
	}

	public void onUpdateListener(onUpdateAdapter _onUpdateAdapter) {
		onUpdateAdapter = _onUpdateAdapter;
	}

	/**
	 * Queries the content resolver for the DATA column and returns the first row's value, or null
	 * when the query returns no rows.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = {MediaColumns.DATA};
		Cursor cursor = act.getContentResolver().query(contentUri, proj, null, null, null);
		String path = null;
		if (cursor.moveToFirst()) {
			int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
			path = cursor.getString(column_index);
		}
		cursor.close();
		return path;
	}

	/**
	 * Removes the app's frame folder with every animation's frames, so a run never mixes in frames
	 * left by an earlier, longer one.
	 */
	private void deleteFrameFile() {
		File framePath = new File(Environment.getExternalStorageDirectory().getPath() + "/" + act.getResources().getString(R.string.app_name) + "/frame");
		if (framePath.exists()) {
			File[] children = framePath.listFiles();
			if (children != null) {
				for (File f : children) {
					deleteFolder(f);
				}
			}
			// The frame folder itself can only be deleted once its children are gone.
			framePath.delete();
		}
	}
}
