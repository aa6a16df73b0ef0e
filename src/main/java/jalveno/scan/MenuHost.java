package jalveno.scan;

import android.view.Menu;

/**
 * setupMenu passes the implementer as this to BaseActivity.inflateMenu.
 */
public interface MenuHost {
	int getMenuResId();
	boolean onMenuItemSelected(int itemId);
	void prepareMenu(Menu menu);
	int getTitleResId();
	int getHomeResId();
}
