/*
 * List-fragment counterpart of MenuActivity; refreshMenus casts getActivity() straight to
 * BaseActivity before asking it to rebuild.
 */
package jalveno.scan;

import android.view.Menu;
import android.view.MenuInflater;

public abstract class MenuFragment extends android.support.v4.app.ListFragment implements MenuHost {
	Menu menu = null;

	protected void setupMenu(Menu menu, MenuInflater menuInflater) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).inflateMenu(this, menu, menuInflater);
			this.menu = menu;
		}
	}

	protected void refreshMenus() {
		((BaseActivity) getActivity()).refreshMenus();
	}

}
