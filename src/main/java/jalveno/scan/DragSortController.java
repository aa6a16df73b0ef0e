/*
 * Adds swipe-to-remove to a list through its touch listener. DOWN records the start point and the
 * row under it. A mostly sideways move beyond the touch slop starts a swipe that slides the row
 * with the finger. Release resets the row and asks the callback to remove it if it travelled far
 * enough. setEnabled(false) leaves every event to the list.
 */
package jalveno.scan;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe to remove: a row pulled sideways by more than half the list's width asks the callback to
 * remove it; a shorter pull springs back. Only SINGLE_UNDO exists: the callback may hand back one
 * action that undoes the removal, or null for none.
 */
public class DragSortController {
    public interface RemoveCallback {
        RemoveAction onRemoveRequest(AbsListView parent, int position);
    }

    public interface RemoveAction {
    }

    public enum RemoveMode {SINGLE_UNDO}

    private final ListView list;
    private final RemoveCallback callback;
    private final int slop;
    private boolean enabled = true;
    private boolean swiping;
    private float downX, downY;
    private int position;
    private View row;

    public DragSortController(ListView list, RemoveCallback callback, RemoveMode mode) {
        this.list = list;
        this.callback = callback;
        // The system touch slop in pixels: travel below it is not yet a swipe.
        slop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return onListTouch(event);
            }
        });
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean onListTouch(MotionEvent event) {
        if (!enabled)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                position = list.pointToPosition((int) downX, (int) downY);
                row = position == AbsListView.INVALID_POSITION ? null : list.getChildAt(position - list.getFirstVisiblePosition());
                swiping = false;
                // False lets the list still handle taps and scrolls that begin with this DOWN.
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // A swipe needs more sideways than vertical travel, so vertical scrolling is not
                // taken for one.
                if (!swiping && row != null && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    // Stops parents from taking over the gesture once the swipe has begun.
                    list.requestDisallowInterceptTouchEvent(true);
                }
                if (swiping)
                    row.setTranslationX(dx);
                // While swiping, the moves are consumed, so the list does not scroll as well.
                return swiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping)
                    return false;
                swiping = false;
                row.setTranslationX(0);
                // Only UP removes, and only past half the width: a 1080-pixel list needs more than
                // 540 pixels of travel. A cancel just springs back.
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) > list.getWidth() / 2)
                    callback.onRemoveRequest(list, position);
                return true;
        }
        return false;
    }
}
