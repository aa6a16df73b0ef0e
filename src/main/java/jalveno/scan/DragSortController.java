package jalveno.scan;

import android.widget.AbsListView;
import android.widget.ListView;

public class DragSortController {
    public interface RemoveCallback {
        RemoveAction onRemoveRequest(AbsListView parent, int position);
    }

    public interface RemoveAction {
    }

    public enum RemoveMode {SINGLE_UNDO}

    public DragSortController(ListView list, RemoveCallback callback, RemoveMode mode) {
    }

    public void setEnabled(boolean enabled) {
    }
}
