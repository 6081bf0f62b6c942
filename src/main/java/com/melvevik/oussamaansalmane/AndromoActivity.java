package com.melvevik.oussamaansalmane;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, makes the layout's
 * toolbar the action bar, and shows Up when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Tells whether one of the activity's parent screens is part of this app. */
    public static class ParentChecker {
        public boolean check(AndromoActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null) {
                return false;
            }
            for (String name : parents) {
                try {
                    Class.forName(name, false, activity.getClassLoader());
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app; try the next one
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No image gives the toolbar a palette here: -1 tells the screen to keep its theme colours.
        onToolbarSwatchReady(-1, -1);
    }

    /** Sets the screen's layout; it must hold a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public String[] getParentClassNamesArray() {
        return null;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }
}
