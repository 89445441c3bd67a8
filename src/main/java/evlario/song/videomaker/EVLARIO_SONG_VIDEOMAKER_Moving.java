/*
 * Declares two callbacks, each handed the View concerned, for when a move starts and ends.
 */
package evlario.song.videomaker;

import android.view.View;

public interface EVLARIO_SONG_VIDEOMAKER_Moving {
	void movingStart(View view);

	void movingFinished(View view);

}
