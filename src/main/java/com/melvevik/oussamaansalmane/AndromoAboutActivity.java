package com.melvevik.oussamaansalmane;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        // Toolbar is part of the layout
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Every findViewById result is null-checked, so a layout that lacks any of these views
        // still works; without a toolbar the theme's own action bar, if any, is customised
        // instead.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Customize Toolbar
        ActionBar actionBar = getSupportActionBar();
        // Shows the title and up arrow rather than a custom view; the title is the
        // about_dialog_title format filled with the app name.
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            // Set custom title
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // App version
        TextView tv = (TextView) findViewById(R.id.app_version);
        if (tv != null) {
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getAppVersion(this))));
        }

        // Developed by
        tv = (TextView) findViewById(R.id.app_developer);
        if (tv != null) {
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
            tv.setVisibility(View.VISIBLE);
        }

        // Build version
        tv = (TextView) findViewById(R.id.build_version);
        if (tv != null) {
            tv.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
        }

        // Copyright
        tv = (TextView) findViewById(R.id.copyright);
        if (tv != null) {
            tv.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // Hide analytics disclaimer
        View view = findViewById(R.id.analytics_notice);
        // Fixed visibility choices: the analytics notice, the platform text, logo and banner, and
        // the custom text are hidden, and only the separator is forced visible.
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // Show horizontal line
        view = findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        // Hide "about Andromo" text
        view = findViewById(R.id.about_andromo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // Hide "Andromo logo"
        view = findViewById(R.id.andromo_logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // Hide "Andromo Banner"
        view = findViewById(R.id.andromo_banner);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // Hide Custom text
        tv = (TextView) findViewById(R.id.custom_text);
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow ends this screen, but the event is still passed on and the superclass's
        // result is returned.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
