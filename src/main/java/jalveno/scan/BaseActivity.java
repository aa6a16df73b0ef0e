/*
 * Base screen for the app's activities. On creation it reads the back-as-up flag from the
 * launching intent, initializes the app and binds a BillingManager, which onDestroy unbinds and
 * getValue hands out. Menus come from MenuHost handlers registered through inflateMenu. Their
 * items are split between the action bar and an optional split toolbar by orientation, and toolbar
 * clicks go to the handlers in registration order. Subclasses supply the up target and the help
 * page, which the home button, the back key and the help item use.
 */
package jalveno.scan;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity implements ValueHolder {
    /**
     * Split toolbar, null if the layout has none
     */
    protected Toolbar toolbar;
    /**
     * Action bar menu from the first inflateMenu call. onConfigurationChanged and refreshMenus
     * need it to rebuild or re-prepare items, and they skip that work while it is null.
     */
    protected Menu menu;

    /**
     * Every handler registered since onCreate, in registration order. dispatchMenuItem asks them
     * in this order and the first to accept an item wins.
     */
    ArrayList<MenuHost> menuHandlers;

    /**
     * Set from the launching intent's BACK_AS_UP extra and passed on to the up intent, so a chain
     * of screens opened this way keeps treating back as up.
     */
    public boolean backAsUp = false;
    /**
     * True until setMenu stores the first menu. Only the first inflateMenu call of a screen
     * records the menu and sets the toolbar's visibility.
     */
    boolean menuInitNeeded = true;

    /**
     * The store's purchase state for this screen, handed out by getValue.
     */
    BillingManager billing;

    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        menuHandlers = new ArrayList<MenuHost>();
        menuInitNeeded = true;

        // check if the caller asked to treat back as up
        backAsUp = getIntent().getBooleanExtra("BACK_AS_UP", false);

        ScanApp.initialize(this);

        // Bound here and unbound in onDestroy. onActivityResult forwards results to it and
        // getValue hands it out.
        billing = new BillingManager();
        billing.bind(this);
        // Run again in onActivityResult after billing has seen each result.
        MarketConfig.refreshWatermarkOptions(this);
    }

    @Override
    public void onDestroy() {
        billing.unbind(this);
        super.onDestroy();
    }

    /**
     * Themes 3 and 4 keep their own colors. Otherwise the action bar gets a gradient from half
     * brightness down to the given color, and the split bar and toolbar get the same gradient from
     * bottom to top. The window background gets 90% brightness. For example, rgb (200,100,50)
     * gives dark (100,50,25) and light (180,90,45).
     */
    public void applyThemeColor( int rgb) {

        switch(Prefs.getUiTheme(this)) {
            case 3:
            case 4:
                return;

            default:
                break;
        }

        int red = Color.red(rgb);
        int green = Color.green(rgb);
        int blue = Color.blue(rgb);

        int dark_rgb = Color.rgb(red/2, green/2, blue/2);
        int medium_rgb = rgb;
        int light_rgb = Color.rgb(red*9/10, green*9/10, blue*9/10);

        int[] colors = new int[] { dark_rgb, medium_rgb};


        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                colors);

        int[] colors2 = new int[] { dark_rgb, medium_rgb};
        GradientDrawable drawable2 = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                colors2);

        android.support.v7.app.ActionBar abar = this.getSupportActionBar();
        if(abar != null) {
            abar.setBackgroundDrawable(drawable);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                abar.setSplitBackgroundDrawable(drawable2);
        }
        // toolbar stays null until setContentView finds a split toolbar. Before that, or on
        // layouts without one, only the bar and the window are colored.
        if(toolbar!=null) {
            toolbar.setBackgroundDrawable(new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    colors2));
        }
        getWindow().getDecorView().setBackgroundColor(light_rgb);

    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The toolbar is looked up after the layout is set, and coloring comes after it so the
        // gradient also reaches the toolbar. It stays null when the layout has no split_toolbar
        // view.
        toolbar = this.findViewById(R.id.split_toolbar);

        applyThemeColor(ScanApp.getBackgroundColor());
    }

    @Override
    public void setTheme(int resid) {
        // When the night theme preference is on, the requested theme is swapped for AppLightTheme;
        // otherwise it passes through unchanged.
        int theme = resid;
        if( Prefs.isNightTheme(this) )
            theme = R.style.AppLightTheme;
        super.setTheme(theme);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // With an up intent, CLEAR_TOP brings back an existing instance of the target from the
            // back stack, the back-as-up flag goes along, and this screen finishes. Without one,
            // this screen just finishes.
            case android.R.id.home: {
                // home action
                Intent intent = getUpIntent();
                if (intent != null) {
                    intent.putExtra("BACK_AS_UP", backAsUp);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
                break;
            }

            case R.id.action_about:
                HelpNavigator.showAboutDialog(this );
                return true;

            case R.id.action_help:
                HelpNavigator.showHelpPage(this, getHelpUrl());
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {

        // Either the user's back-as-up preference or the launching intent's flag turns back into
        // up navigation. With no up intent, back behaves normally.
        boolean act = Prefs.isBackAsUp(this);
        if(act || backAsUp) {

            Intent intent = getUpIntent();
            if(intent != null) {
                intent.putExtra("BACK_AS_UP", backAsUp);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                super.onBackPressed();
            }

        } else {
            super.onBackPressed();
        }
    }


    /**
     * True when the layout preference is 1 or the display is at least as wide as it is tall, so a
     * square display counts as landscape. For example, 1080x1920 with any other layout value is
     * portrait.
     */
    protected boolean isLandscape() {
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return Prefs.getUiLayout(this) == 1 || metrics.widthPixels >= metrics.heightPixels;
    }

    /**
     * Hides the split toolbar in landscape, where the full menu sits in the action bar, and shows
     * it in portrait.
     */
    public void setMenu(Menu m) {
        menuInitNeeded = false;
        menu = m;

        if(toolbar!=null) {
            if(isLandscape())
                toolbar.setVisibility(android.view.View.GONE);
            else
                toolbar.setVisibility(android.view.View.VISIBLE);
        }

    }

    public void addMenuHandler(MenuHost handler) {
        menuHandlers.add(handler);
    }

    /**
     * The first call records the menu. Without a split toolbar, the full menu goes to the action
     * bar. With one, the action bar gets the full menu in landscape, or in portrait only the
     * handler's action-bar menu, where zero means none. The toolbar gets the handler's toolbar
     * menu in both cases. prepareMenu runs on each menu after inflation.
     */
    public void inflateMenu(MenuHost handler, Menu m, MenuInflater mi) {
        if(menuInitNeeded)
            setMenu(m);
        addMenuHandler(handler);

        if(this.toolbar == null) {

            mi.inflate(handler.getFullMenuResId(), m);
            handler.prepareMenu(m);

        } else {
            // toolbar not null
            if (isLandscape()) {
                // landscape
                mi.inflate(handler.getFullMenuResId(), m);
            } else {
                // portrait
                if (handler.getActionBarMenuResId() != 0)
                    mi.inflate(handler.getActionBarMenuResId(), m);
            }

            handler.prepareMenu(m);

            if (toolbar != null) {
                toolbar.inflateMenu(handler.getToolbarMenuResId());

                // The listener is replaced on every call. Each listener dispatches to all
                // registered handlers, so the last one set serves every handler.
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        return dispatchMenuItem(item);
                    }
                });

                handler.prepareMenu(toolbar.getMenu());
            }

        }
    }

    /**
     * About and help are answered here before any handler sees them. Then each handler gets the id
     * in registration order until one returns true; false means none took it.
     */
    private boolean dispatchMenuItem(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_about) {
            HelpNavigator.showAboutDialog(this );
            return true;
        }
        if(id == R.id.action_help) {
            HelpNavigator.showHelpPage(this, getHelpUrl());
            return true;
        }

        int n = menuHandlers.size();
        for(int i=0; i<n; i++)
        {
            boolean processed = menuHandlers.get(i).onMenuItemSelected(item.getItemId());
            if(processed)
                return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Boucle sur tous les handlers pour remettre tout en ordre

        if(toolbar==null || menu==null)
            return;

        // The action bar menu is rebuilt from every handler for the new orientation, with the same
        // landscape and portrait split as inflateMenu. The toolbar keeps its inflated items and is
        // only shown or hidden.
        menu.clear();
        int n = menuHandlers.size();
        if(isLandscape()) {
            toolbar.setVisibility(Toolbar.GONE);
            for(int i=0; i<n; i++)
                getMenuInflater().inflate(menuHandlers.get(i).getFullMenuResId(), menu);
        } else {
            // portrait
            for(int i=0; i<n; i++)
                if(menuHandlers.get(i).getActionBarMenuResId()!=0)
                    getMenuInflater().inflate(menuHandlers.get(i).getActionBarMenuResId(), menu);
            toolbar.setVisibility(Toolbar.VISIBLE);
        }

        // prepare all menus, otherwise the toolbar is in ghost state
        for(int i=0; i<n; i++) {
            menuHandlers.get(i).prepareMenu(menu);
            menuHandlers.get(i).prepareMenu(toolbar.getMenu());
        }

    }

    /**
     * Re-runs prepareMenu on both menus for every handler, skipping a menu that is null.
     */
    public void refreshMenus()
    {
        int n = menuHandlers.size();
        for(int i=0; i<n; i++) {
            if(menu!=null)
                menuHandlers.get(i).prepareMenu(menu);
            if(toolbar!=null)
                menuHandlers.get(i).prepareMenu(toolbar.getMenu());
        }
    }

    /**
     * Back from the Dropbox sign-in: the upload or download that waited for it goes on.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DropboxSender.resumeAuth(this);
        DropboxBackupManager.resumeAfterAuth();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result goes first to billing, then the watermark options are refreshed and the
        // Drive backup sees it. Only after that may the Drive uploader claim it.
        billing.onActivityResult(this, requestCode, resultCode, intent);
        MarketConfig.refreshWatermarkOptions(this);
        // the Drive backup's connection, once the user resolved its problem
        DriveBackup.onActivityResult(this, requestCode, resultCode, intent);

        // see if we called an activity from a menu handler
        boolean processed = DriveUploader.handleActivityResult(this, requestCode, resultCode, intent);
        // A result claimed by the Drive uploader is not passed on to fragments.
        if(processed)
            return;

        // dispatch the result
        for (android.support.v4.app.Fragment f : this.getSupportFragmentManager().getFragments()) {
            if (f != null) {
                // Requests started from a fragment carry its index in the upper 16 bits, and
                // masking restores the fragment's own code; for example, 0x00020005 becomes 5.
                // Each fragment gets the result and has to check the code itself.
                f.onActivityResult(requestCode & 0xFFFF, resultCode, intent);
            }
        }
    }


    /**
     * Requests built from a fragment carry its index in the high bits and go back to it; the
     * others were built from this screen by CameraHelper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For example, 0x00010003 shifts to 1 and is left to the superclass's fragment dispatch,
        // while 3 shifts to 0 and goes to CameraHelper.
        if ((requestCode >> 16) == 0)
            CameraHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public Object getValue() {
        // The ValueHolder value is the billing manager created in onCreate, null before that.
        return billing;
    }

    /**
     * Target of up navigation from home and back. A null intent makes home just finish and back
     * act normally.
     */
    protected abstract Intent getUpIntent();
    /**
     * Page opened by the help item, from either the action bar or the toolbar.
     */
    protected abstract String getHelpUrl();

}
