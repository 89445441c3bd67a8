// Stand-in for nl.bravobit:android-ffmpeg's FFmpeg, which no registry serves and whose Android
// binary can't run here: it hands the work to the machine's own `ffmpeg` program.
package nl.bravobit.ffmpeg;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static FFmpeg instance;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    // True when an ffmpeg program runs on this machine.
    public boolean isSupported() {
        try {
            return start(new String[]{"-version"}).waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    // Runs ffmpeg with args on a background thread, reporting each output line to the handler.
    public void execute(final String[] args, final ExecuteBinaryResponseHandler handler) {
        // This stub calls the handler hooks on its own thread, unlike the library, whose AsyncTask
        // delivers them on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
                StringBuilder output = new StringBuilder();
                int exit;
                try {
                    Process process = start(args);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        handler.onProgress(line);
                    }
                    exit = process.waitFor();
                } catch (Exception e) {
                    output.append(e).append('\n');
                    exit = -1;
                }
                if (exit == 0) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
                handler.onFinish();
            }
        }).start();
    }

    private static Process start(String[] args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectInput(new File("/dev/null"))
                .start();
    }
}
