/*
 * Contract for screens whose menus a host activity inflates and dispatches.
 */
package jalveno.scan;

import android.view.Menu;

public interface MenuHost {
	int getToolbarMenuResId();
	boolean onMenuItemSelected(int itemId);
	void prepareMenu(Menu menu);
	int getFullMenuResId();
	int getActionBarMenuResId();
}
