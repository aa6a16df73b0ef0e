package jalveno.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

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

    public DragDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
    }

    public void setRemoveListener(RemoveListener listener) {
    }

    public void setDragListener(DragListener listener) {
    }
}
