/*
 * Moves a view with a drag by changing its left and top margins instead of its translation.
 * ACTION_DOWN records the finger's screen position and the starting margins. Each ACTION_MOVE
 * places the view at the start plus the finger's total travel, clamped inside the parent. Down and
 * up/cancel are reported to the listener, so a down must come before the moves of the same
 * gesture.
 */
package evlario.song.videomaker.view;

import evlario.song.videomaker.EVLARIO_SONG_VIDEOMAKER_Moving;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The drag shared by the movable overlays: moves the view's margins with the finger, kept inside
 * the parent, and reports the touch's start and end.
 */
class EVLARIO_SONG_VIDEOMAKER_Dragger {

    /**
     * Raw screen coordinates of the finger at ACTION_DOWN; raw values are used because the view
     * moves under the finger, which would shift its own coordinates.
     */
    private float downX, downY;
    /**
     * The margins at ACTION_DOWN; each move is measured from these, not from the previous move.
     */
    private int startLeft, startTop;

    boolean onTouch(View view, MotionEvent event, EVLARIO_SONG_VIDEOMAKER_Moving moving) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startLeft = params.leftMargin;
                startTop = params.topMargin;
                moving.movingStart(view);
                break;
            case MotionEvent.ACTION_MOVE:
                View parent = (View) view.getParent();
                // Clamped to the range 0 to parent width minus view width: a 100-wide view in a
                // 480-wide parent starting at 300 and dragged right by 250 stops at 380.
                params.leftMargin = Math.max(0, Math.min(parent.getWidth() - view.getWidth(), startLeft + Math.round(event.getRawX() - downX)));
                params.topMargin = Math.max(0, Math.min(parent.getHeight() - view.getHeight(), startTop + Math.round(event.getRawY() - downY)));
                view.setLayoutParams(params);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moving.movingFinished(view);
                break;
        }
        // The gesture is always consumed, so the view keeps getting the moves and the up of its
        // own drag.
        return true;
    }
}
