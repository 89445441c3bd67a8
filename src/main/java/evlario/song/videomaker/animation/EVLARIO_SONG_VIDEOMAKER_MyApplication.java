package evlario.song.videomaker.animation;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The running application: holds the rendered frame size and sets up the image loader that every
 * screen uses.
 */
public class EVLARIO_SONG_VIDEOMAKER_MyApplication extends Application {
	/**
	 * Size of every rendered frame: square like the editor's preview, and even for the MP4 encoder.
	 */
	public static final int VIDEO_WIDTH = 480;
	public static final int VIDEO_HEIGHT = 480;

	private static EVLARIO_SONG_VIDEOMAKER_MyApplication instance;

	public static EVLARIO_SONG_VIDEOMAKER_MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set only here, so getInstance returns null until the application has been created.
		instance = this;
		// Runs before any activity starts, so every screen finds the loader initialised.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
