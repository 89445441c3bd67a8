// Stand-in for the response handler of the Android FFmpeg library nl.bravobit:android-ffmpeg,
// which no registry serves. FFmpeg.execute calls these hooks; callers override the ones they need.
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
