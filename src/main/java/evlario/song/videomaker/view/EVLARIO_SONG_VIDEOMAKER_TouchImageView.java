package evlario.song.videomaker.view;

import evlario.song.videomaker.EVLARIO_SONG_VIDEOMAKER_Moving;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A sticker overlay the finger drags around inside its parent; touch start and end are reported to
 * moving.
 */
public class EVLARIO_SONG_VIDEOMAKER_TouchImageView extends ImageView {

    /**
     * Has to be set before the first touch, since a down or up reaches it.
     */
    public EVLARIO_SONG_VIDEOMAKER_Moving moving;

    private final EVLARIO_SONG_VIDEOMAKER_Dragger dragger = new EVLARIO_SONG_VIDEOMAKER_Dragger();

    public EVLARIO_SONG_VIDEOMAKER_TouchImageView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch drags; the view takes no clicks of its own.
        return dragger.onTouch(this, event, moving);
    }
}
