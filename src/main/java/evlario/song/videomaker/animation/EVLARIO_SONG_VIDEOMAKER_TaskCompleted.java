package evlario.song.videomaker.animation;

/**
 * Callbacks of the frame rendering task: the first frames are ready, and the task has ended.
 */
public interface EVLARIO_SONG_VIDEOMAKER_TaskCompleted {
	/**
	 * result is passed from the rendering task when it ends.
	 */
	void taskCompleted(boolean result);

	void imagesDone();
}
