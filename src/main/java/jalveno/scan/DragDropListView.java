/*
 * Reorders list rows by dragging: a press on a row's visible grabber is intercepted, marks that
 * row as dragged and dims it, and the list's own touch handling then follows the finger. On
 * release, the drop or remove callback gets the row positions, and DragListener hears the start,
 * each move and the stop. Only one drag runs at a time, held in dragFrom and draggedRow.
 */
package jalveno.scan;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * A list whose rows are dragged to a new place by their R.id.grabber handle (shown only while
 * reordering). Dropping beside the list, left or right of it, asks to remove the row.
 */
public class DragDropListView extends ListView {
    public interface DropListener {
        void onDrop(int from, int to);
    }

    public interface RemoveListener {
        void onRemove(int which);
    }

    public interface DragListener {
        void onDragStart();
        void onDrag(int x, int y);
        void onDragStop();
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragListener dragListener;
    private int dragFrom = INVALID_POSITION;
    private View draggedRow;

    public DragDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting on DOWN sends the rest of the gesture to onTouchEvent; presses elsewhere
        // reach the list as usual.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) event.getX(), (int) event.getY()))
            return true;
        return super.onInterceptTouchEvent(event);
    }

    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION)
            return false;
        // Positions count from the adapter's first item and children from the first visible row,
        // hence the subtraction.
        View row = getChildAt(position - getFirstVisiblePosition());
        ImageView grabber = row.findViewById(R.id.grabber);
        // a hidden grabber holds an empty drawable (setImageBitmap(null))
        if (grabber == null || grabber.getDrawable() == null || grabber.getDrawable().getIntrinsicWidth() <= 0)
            return false;
        Rect hit = new Rect();
        grabber.getDrawingRect(hit);
        // The grabber's rectangle is in its own coordinates, so it is moved into the list's before
        // the hit test.
        offsetDescendantRectToMyCoords(grabber, hit);
        if (!hit.contains(x, y))
            return false;
        dragFrom = position;
        draggedRow = row;
        row.setAlpha(0.5f);
        if (dragListener != null)
            dragListener.onDragStart();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a drag, the list scrolls and clicks as usual.
        if (dragFrom == INVALID_POSITION)
            return super.onTouchEvent(event);
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragListener != null)
                    dragListener.onDrag(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int from = dragFrom;
                // The drag state is reset before any callback, so a callback that changes the list
                // finds no drag still running.
                dragFrom = INVALID_POSITION;
                draggedRow.setAlpha(1f);
                if (dragListener != null)
                    dragListener.onDragStop();
                // A cancel restores the row but neither drops nor removes it.
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                    break;
                // A release beside the list, for example at x -5 or past the width, is a removal.
                if (x < 0 || x > getWidth()) {
                    if (removeListener != null)
                        removeListener.onRemove(from);
                    break;
                }
                // The drop row is looked up at the list's centre with y clamped inside it: with
                // height 800, a y of 900 looks up 799.
                int to = pointToPosition(getWidth() / 2, Math.max(0, Math.min(y, getHeight() - 1)));
                if (to == INVALID_POSITION)
                    to = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                // Dropping a row on itself calls nothing.
                if (to != from && dropListener != null)
                    dropListener.onDrop(from, to);
                break;
        }
        // Every event of a drag is consumed.
        return true;
    }
}
