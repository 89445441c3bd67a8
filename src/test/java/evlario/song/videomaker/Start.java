/*
 * Launches the app's entry screen under Robolectric and saves an image of it. main runs the one
 * test through JUnitCore and exits with 0 only if it passes. The test looks up the launcher
 * activity from the manifest, builds it through its lifecycle, runs the main looper's pending
 * work, and then draws the window's decor view into a PNG.
 */
package evlario.song.videomaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command. Android hosts this app; here Robolectric is that host. This does the host's
 * part only: it finds the MAIN/LAUNCHER activity in the manifest, launches it and writes its window
 * as a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Runs the test outside a build tool; each failure's stack trace goes to standard error.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The same MAIN/LAUNCHER request a home screen makes, limited to this app's own package.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // The resolved class is set on the intent, so the activity receives the same intent it
        // would get from a real launch.
        intent.setClassName(info.packageName, info.name);
        // setup() drives the activity through create, start and resume, so its views are laid out
        // before they are drawn.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                .setup().get();
        // Runs the work still waiting on the main looper, so anything posted during startup shows
        // in the image.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must already exist or the stream
        // cannot be opened.
        File png = new File("target", "start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + info.name + "; its window is in " + png);
    }
}
