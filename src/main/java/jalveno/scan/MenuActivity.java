/*
 * Base fragment whose menus are inflated by a BaseActivity host and kept in menu; refreshMenus
 * asks the host to rebuild them while attached.
 */
package jalveno.scan;

import android.view.Menu;
import android.view.MenuInflater;

public abstract class MenuActivity extends android.support.v4.app.Fragment implements MenuHost {
	Menu menu = null;

	protected void setupMenu(Menu menu, MenuInflater menuInflater) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).inflateMenu(this, menu, menuInflater);
			this.menu = menu;
		}
	}

	protected void refreshMenus() {
		BaseActivity base=(BaseActivity) getActivity();
		if (base!=null) {
			base.refreshMenus();
		}
	}

}
